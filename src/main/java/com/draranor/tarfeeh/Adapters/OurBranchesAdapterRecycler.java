/*
 * Lists branches in a RecyclerView, showing each branch's name, title and Glide-loaded banner. The
 * navigation icon opens Google Maps for that branch through CommonFunctions. Tapping a card drops
 * a marker on one MapView that the caller passes in and every holder shares. The adapter-level
 * fields brnch, lat, lng and previous_position are overwritten on every bind, so each row's
 * listeners capture their own final copies. Each bind also plays a fade-in and a horizontal slide
 * whose direction depends on the previous bound position.
 */
package com.draranor.tarfeeh.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draranor.tarfeeh.Model.OurBranche;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.AnimationUtil;
import com.draranor.tarfeeh.Utils.CommonFunctions;

import java.util.List;

public class OurBranchesAdapterRecycler extends RecyclerView.Adapter<OurBranchesAdapterRecycler.ViewHolder> {
    private List<OurBranche> OurBranches;
    private Context activity;
    /**
     * One MapView shared by every row; tapping any card draws on it.
     */
    MapView __mapView;
    public OurBranchesAdapterRecycler(List<OurBranche> OurBranches, Context activity, MapView __mapView) {
        this.OurBranches = OurBranches;
        this.activity = activity;
        this.__mapView = __mapView;
    }

    /**
     * Position of the last bound row, compared with the next to pick the slide direction.
     */
    int previous_position = 0;
    String brnch;
    /**
     * Hold only the most recently bound row's coordinates; listeners must not read these fields.
     */
    double lat = 0.0D, lng = 0.0D;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ourbranches_list_row, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final OurBranche ourbranch = OurBranches.get(position);
        holder.noOfMallStoresTV.setText(ourbranch.getBranchName());
        holder.bannerText.setText(ourbranch.getBranchTitle());
        brnch = ourbranch.getBranchTitle();
        // parseDouble throws NumberFormatException for non-numeric text and NullPointerException
        // for null, so every branch needs parseable coordinates.
        lat = Double.parseDouble(ourbranch.getLatitude());
        lng = Double.parseDouble(ourbranch.getLongitude());
        // coordinates of this row, the fields are overwritten by later rows
        final double branchLat = lat;
        final double branchLng = lng;
        // Text copies of the coordinates for the map callback, parsed back to doubles in
        // onMapReady.
        final String[] latlng = {ourbranch.getBranchName(), String.valueOf(lat), String.valueOf(lng)};

        //Loading image from url
        String _url = ourbranch.getBranchImg().replaceAll(" ", "%20");

        // Every holder points at the same MapView object rather than a view from its own row.
        holder.mapView = __mapView;


        try {
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_loading);
            options.error(R.drawable.ic_logo_primary);
            Glide.with(activity).load(_url).apply(options).into(holder.bannerImage);
        } catch (IllegalArgumentException e) {
        }

        holder.navImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new CommonFunctions().OpenGoogleMaps(activity.getApplicationContext(),
                        branchLat, branchLng, ourbranch.getBranchTitle());
            }
        });

        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A coordinate of exactly 0.0 on either axis skips the map, e.g. latitude 24.7
                // with longitude 0.0 shows nothing.
                if ((branchLat != 0.0D) && (branchLng != 0.0D)) {

                // The MapView's onCreate and onResume lifecycle calls run again on every tap, not
                // once.
                holder.mapView.onCreate(null);
                holder.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {


                        // Add a marker at the branch and move the camera

                        double markerLat = Double.parseDouble(latlng[1]);
                        double markerLng = Double.parseDouble(latlng[2]);
                        LatLng markerPosition = new LatLng(markerLat, markerLng);
                        // addMarker adds to the markers the map already holds; markers from
                        // earlier taps are not removed here.
                        googleMap.addMarker(new MarkerOptions().position(markerPosition).title(ourbranch.getBranchName()));
                        // Moves the camera to the branch at zoom level 15 with animation.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 15));
                    }

                });
                holder.mapView.onResume();


                }
            }
        });


        //Add animation for List View appear list pattern
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        holder._cardView.startAnimation(animation);


        // Compares with the previous bind: scrolling from 4 to 5 slides one way, from 5 to 4 the
        // other; the first bind at 0 counts as going up.
        if (position > previous_position) {
            //going down
            AnimationUtil.animateX(holder, true);
        } else {
            //going up
            AnimationUtil.animateX(holder, false);
        }
        previous_position = position;
    }

    @Override
    public int getItemViewType(int position) {

        // Returning the position gives every row its own view type, so a holder is only ever
        // reused for the same position.
        return position;
    }

    @Override
    public int getItemCount() {
        return OurBranches.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView bannerText, noOfMallStoresTV;
        public ImageView bannerImage;
        public ImageView navImage;
        CardView _cardView;
        /**
         * Not looked up from the row layout; onBindViewHolder assigns the shared MapView here.
         */
        public MapView mapView ;

        public ViewHolder(View view) {
            super(view);

            bannerText = view.findViewById(R.id.OurBrandnameTV);
            noOfMallStoresTV = view.findViewById(R.id.noOfMallStoresTV);
            _cardView = view.findViewById(R.id.cardlayout_ourBrands);
            bannerImage = view.findViewById(R.id.logoIV);
            navImage = view.findViewById(R.id.navImage);

        }


    }
}
