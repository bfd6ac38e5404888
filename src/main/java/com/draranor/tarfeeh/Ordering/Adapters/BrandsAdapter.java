/*
 * Binds brand objects to cards that show the name, the BrandID and a logo loaded with Glide, and
 * opens the OurMenu screen when a card is tapped. The tapped brand goes to that screen as Gson
 * JSON under "mObject". Its name is also sent as a separate string extra, and so are its delivery
 * charges and discount when present. One click timestamp is shared by all cards, so taps are
 * throttled across the whole list rather than per card.
 */
package com.draranor.tarfeeh.Ordering.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Model.SampleMenuObject;
import com.draranor.tarfeeh.Ordering.OurMenu;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.GlideApp;

import java.util.List;

public class BrandsAdapter extends RecyclerView.Adapter<BrandsAdapter.ViewHolder> {
    /**
     * Time of the last accepted tap, in elapsedRealtime milliseconds, shared by every card's
     * listener; 0 means no tap has been accepted yet.
     */
    private long mLastClickTime = 0;
    /**
     * Kept by reference, so binding and getItemCount read the caller's list directly and see its
     * changes once a notify call is made.
     */
    private List<SampleMenuObject.BrandsObject> brandsList;

    private Context activity;
    SharedPreferences sp;

    public BrandsAdapter(List<SampleMenuObject.BrandsObject> brandsList, Context activity) {
        this.brandsList = brandsList;
        this.activity = activity;
        this.sp = activity.getSharedPreferences("program_128", Context.MODE_PRIVATE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.brands_card_layout, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Returning the position gives every row its own view type, so RecyclerView never hands a
     * holder built for one position to another.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Together with the per-position view type, this keeps each bound holder out of the
        // recycle pool, so the logo and click listener set below stay with this brand.
        holder.setIsRecyclable(false);
        final SampleMenuObject.BrandsObject brandObject = brandsList.get(position);
        holder.brandName.setText(brandObject.BrandName);
        holder.brandDetail.setText(brandObject.BrandID);
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_logo_primary)
                    .error(R.drawable.ic_logo_primary);

            // The app logo shows while loading and again if the load fails; an exception while
            // building the request is only printed, and the card keeps its text.
            GlideApp.with(activity).load(brandObject.Logo).apply(requestOptions)
                    .centerInside()
                    .into(holder.brandImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                // Example: after a tap accepted at 5000 ms, a tap at 5600 ms returns early because
                // 600 < 1000, while one at 6100 ms is accepted and becomes the new mark.
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(activity.getApplicationContext(),
                        OurMenu.class);
                Gson gson = new Gson();

                // The whole brand is serialized, so the next screen can rebuild it without another
                // lookup; the name is still sent on its own for direct use.
                intent.putExtra("mObject", gson.toJson(brandObject));
                intent.putExtra("selectedBrandName", brandObject.BrandName);

                // Null or empty values are left out here and below, so the receiving screen finds
                // the extra absent rather than blank.
                if (brandObject.DeliveryCharges != null && brandObject.DeliveryCharges.length() > 0)
                    intent.putExtra("deliveryCharges", brandObject.DeliveryCharges);

                if (brandObject.Discount != null && brandObject.Discount.length() > 0)
                    intent.putExtra("discount", brandObject.Discount);

                // The held Context may not be an Activity, and starting an activity from a
                // non-Activity Context without this flag throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                activity.startActivity(intent);
            }
        });

    }


    @Override
    public int getItemCount() {
        return brandsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView _cardView;
        RelativeLayout bagLayout;
        TextView noOfItems, brandName, brandDetail;
        ImageView brandImage;

        public ViewHolder(View itemView) {
            super(itemView);
            bagLayout = itemView.findViewById(R.id.bagLayout);
            noOfItems = itemView.findViewById(R.id.noOfItems);
            brandName = itemView.findViewById(R.id.brandNameTV);
            brandDetail = itemView.findViewById(R.id.brandDetailTV);
            brandImage = itemView.findViewById(R.id.brandImgIV);
            _cardView = itemView.findViewById(R.id.brandCard);
        }
    }
}
