/*
 * Binds a list of OurBrand items into brand cards that can expand and collapse, and routes taps on
 * each card out to other screens. onBindViewHolder fills a card from its brand: it picks the about
 * text for the locale, loads the logo with Glide, and wires the click listeners. The locations
 * view works out a menu file name and starts OurBrandsDetails, the card toggles the about text,
 * and the social icons call CommonFunctions. The previous_position field is shared by every bind
 * and sets which way the entry animation slides. The static openSocialNetwork helper opens an app
 * URI, falling back to a web URI, and then opens a fixed Config pair chosen by type.
 */
package com.draranor.tarfeeh.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.draranor.tarfeeh.Activities.OurBrandsDetails;
import com.draranor.tarfeeh.Model.OurBrand;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.AnimationUtil;
import com.draranor.tarfeeh.Utils.CommonFunctions;
import com.draranor.tarfeeh.Utils.Config;

import java.util.List;

public class OurBrandsAdapterRecycler extends RecyclerView.Adapter<OurBrandsAdapterRecycler.ViewHolder>  {

    /**
     * Used for Glide, string lookups, preferences and starting activities, so it must stay valid
     * for as long as the adapter binds rows.
     */
    private Context activity;
    private List<OurBrand> ourBrands;
    /**
     * Compared case-insensitively with "ar" to decide which half of a split about text is shown.
     */
    String localcode;
    /**
     * Position of the last row bound, shared across all binds; compared with each new position to
     * pick the slide direction.
     */
    int previous_position=0;
    public OurBrandsAdapterRecycler(List<OurBrand> ourBrandsList, Context vi, String localcode) {
        this.ourBrands = ourBrandsList;
        activity = vi;
        this.localcode= localcode;

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView bannerText;
        public TextView noOfMallStoresTV;
        public TextView brandInfoTV;
        public TextView directionsTV;
        CardView _cardView;
        ImageView bannerImage;
        View showlocationsView;
        ImageView fbImg,igImg,twtImg,scImg, directionsImg;


        /**
         * Each holder looks up its row views once, so binding only sets their content and
         * listeners.
         */
        public ViewHolder(View view) {
            super(view);
            bannerText = (TextView) view.findViewById(R.id.OurBrandnameTV);
            noOfMallStoresTV = (TextView) view.findViewById(R.id.noOfMallStoresTV);
            _cardView = (CardView) view.findViewById(R.id.cardlayout_ourBrands);
            bannerImage = (ImageView) view.findViewById(R.id.logoIV);
            brandInfoTV=(TextView) view.findViewById(R.id.brandInfoTV);
            _cardView=(CardView) view.findViewById(R.id.cardlayout_ourBrands);
            fbImg = (ImageView) view.findViewById(R.id.facebookIV);
            igImg = (ImageView) view.findViewById(R.id.instagramIV);
            twtImg = (ImageView)view.findViewById(R.id.twitterIV);
            directionsImg =(ImageView)view.findViewById(R.id.directionsImg);
            directionsTV =(TextView) view.findViewById(R.id.directionsTV);
            showlocationsView = view.findViewById(R.id.showlocationsView);



        }
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView only reuses a
     * holder for the same position; onCreateViewHolder ignores the type and always inflates the
     * same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return position;

    }
    @Override
    public OurBrandsAdapterRecycler.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ourbrands_list_row, parent, false);

        return new OurBrandsAdapterRecycler.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final OurBrandsAdapterRecycler.ViewHolder holder, final int position) {
        final OurBrand brand = ourBrands.get(position);
        holder.bannerText.setText(brand.getBrandName());
        Log.e("name",brand.getBrandName()+" ");
        // The branch count is stored as a String; the locations click handler below compares this
        // same text with "0".
        holder.noOfMallStoresTV.setText(brand.getNoOfBranches());
        // About text may hold two language versions joined by "__": with "English__Arabic" an "ar"
        // localcode shows index 1, and any other code shows index 0; text without the separator is
        // shown whole.
        if( brand.getAbout().split("__").length> 1){
            if(localcode.equalsIgnoreCase("ar")){
                holder.brandInfoTV.setText(brand.getAbout().split("__")[1]);
            }else{
                holder.brandInfoTV.setText(brand.getAbout().split("__")[0]);
            }

        }else {
            holder.brandInfoTV.setText(brand.getAbout());

        }
        String image_url=  brand.getBrandImage();
        // Spaces are percent-encoded so that an image path containing spaces still forms a
        // loadable URL.
        image_url = image_url.replaceAll(" ", "%20");
        try {

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.ic_loading);
            requestOptions.error(R.drawable.ic_logo_primary);

            // An IllegalArgumentException from this Glide request is swallowed, so the rest of the
            // bind (text, listeners, animation) still runs.
            Glide.with(activity).load(image_url).apply(requestOptions).into(holder.bannerImage);
        }catch (IllegalArgumentException e){

        }
        holder.showlocationsView.setOnClickListener(view -> {
            try{
                //Checks for No branches
                if (brand.getNoOfBranches().equalsIgnoreCase("0")){

                    // The dialog is built from the clicked view's context rather than the stored
                    // one; it only appears when the branch count text is exactly "0", ignoring
                    // case.
                    AlertDialog.Builder blder = new AlertDialog.Builder(view.getContext());
                    blder.setTitle(  activity.getText(R.string.No_branches));
                    blder.setMessage(   activity.getText(R.string.no_branches_toShow));
                    blder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                        }
                    });
                    blder.show();
                }else {
                    // This file name is kept when the branches string is empty or its brand code
                    // matches none of the cases below.
                    String link = "default.pdf";
                    if(brand.getBranchesJSON().length() > 0){
                        String urlString=brand.getBranchesJSON();
                        // Reads the five characters after "&Brand=" (which is 7 characters long):
                        // "...&Brand=10008&x" gives "10008". A string too short for this throws,
                        // and the catch below turns that into a toast.
                        String brand_code = urlString.substring(urlString.indexOf("&Brand=") + 7, urlString.indexOf("&Brand=") + 12).trim();

                        if(brand_code.equalsIgnoreCase("10003")) {
                        // For brand 10003 the stored "Locale" preference is read, but both
                        // branches pick the same file.
                        String firstLanguage=  PreferenceManager.getDefaultSharedPreferences(activity).getString("Locale","en");
                        if(firstLanguage.equalsIgnoreCase("ar")){
                            link= "ab_mn.pdf";
                        }else { link= "ab_mn.pdf"; }
                        }else if(brand_code.equalsIgnoreCase("10006")){
                            // The name comes from a string resource, so the resource system
                            // decides which file name is used.
                            link=  activity.getString(R.string.cg_menu)+".pdf";

                        }else if(brand_code.equalsIgnoreCase("10008")){
                            // The stored "Locale" preference defaults to "en"; "ar" selects the
                            // Arabic file and any other value selects the English one.
                            String firstLanguage=  PreferenceManager.getDefaultSharedPreferences(activity).getString("Locale","en");
                            if(firstLanguage.equalsIgnoreCase("ar")){
                                link= "ob_ar.pdf";
                            }else { link= "ob_en.pdf"; }


                        }
                        // Several menu files are joined with '&', the separator that
                        // OurBrandsDetailsPagerAdapter splits on to give each file its own menu
                        // page.
                        if(brand_code.equalsIgnoreCase("10032")) {
                            link = "breakfast_menu.pdf&wrsg_menu.pdf&coffee_menu.pdf";

                        }

                    }
                    // The raw branches string, the brand name and the chosen menu link are passed
                    // under fixed extra keys that the details screen must read back by the same
                    // names.
                    Intent i = new Intent(activity.getApplicationContext(),OurBrandsDetails.class);
                    i.putExtra("BranchesURL",brand.getBranchesJSON());
                    i.putExtra("BrandName",brand.getBrandName());
                    i.putExtra("MenuUrl",link);
                    // Needed because the activity is started from the application context, which
                    // is not an activity and so cannot start one without a new task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);

                }

            }catch(Exception ex){
                // Any failure inside the handler, such as a short branches string, ends here with
                // the no-branches message instead of a crash.
                Toast.makeText(activity.getApplicationContext(),   activity.getText(R.string.no_branches_toShow), Toast.LENGTH_SHORT).show();
            }
        });

// Resets the about text to visible on every bind, matching the toggle state created just below.
holder.brandInfoTV.setVisibility(View.VISIBLE);
// A one-element array lets the lambda flip a flag that lives only for this bind; true means the
// next card tap hides the about text.
final boolean[] animate = {true};
        holder._cardView.setOnClickListener(view -> {

            // The first tap hides the text (GONE, so the card shrinks), the second shows it again,
            // and so on.
            if(!animate[0]) {
                holder.brandInfoTV.setVisibility(View.VISIBLE);
            }else {
                holder.brandInfoTV.setVisibility(View.GONE);

            }
                animate[0] = !animate[0];

        });
        // Each icon passes a type code and the brand's own ID to
        // CommonFunctions.openSocialNetwork, not to the static method in this class.
        holder.fbImg.setOnClickListener(v -> new CommonFunctions().openSocialNetwork(activity,"fb",brand.getFbID()));

        holder.igImg.setOnClickListener(v -> new CommonFunctions().openSocialNetwork(activity,"ig",brand.getInstID()));

        holder.twtImg.setOnClickListener(v -> new CommonFunctions().openSocialNetwork(activity,"tw",brand.getTwID()));


        //Load Animation
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        // The fade-in restarts on every bind, and the horizontal slide below is added on top of
        // it.
        holder._cardView.startAnimation(animation);
        // A position larger than the last one bound means the list is moving forward, so animateX
        // gets true; equal or smaller positions get false.
        if (position > previous_position) {
            AnimationUtil.animateX(holder, true);
        } else {
            AnimationUtil.animateX(holder, false);
        }
        previous_position = position;


    }

    /**
     * Opens AppUrl, or WebUrl if that start throws, and then always goes on to the switch, which
     * opens a second screen from Config for "fb", "ig" or "tw" and does nothing for any other
     * type. Exceptions from the fallback starts are not caught and reach the caller.
     */
    public static void openSocialNetwork(Context mcontext, String type, String AppUrl, String WebUrl){

        try {
            mcontext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUrl)));
        }catch (Exception e){
            mcontext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebUrl)));
        }

        switch (type){

            case "fb":
                try {
                    mcontext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Config.FBAddressURI)));
                } catch(Exception e) {
                    //no Facebook app, revert to browser
                    mcontext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Config.FBAddressComplete)));
                }

                break;
            case "ig":

                try {
                    mcontext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Config.InstaURI)));
                } catch(Exception e) {
                    //no instagram app, revert to browser
                    mcontext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Config.InstaComplete)));
                }

                break;
            case "tw":
                try {
                    mcontext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Config.TwitterURI)));
                } catch(Exception e) {
                    //no twitter app, revert to browser
                    mcontext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Config.TwitterComplete)));
                }

                break;
        }

    }


    @Override
    public int getItemCount() {
        // The row count follows the list passed in, so the caller must notify the adapter after
        // changing that list.
        return ourBrands.size();
    }






}
