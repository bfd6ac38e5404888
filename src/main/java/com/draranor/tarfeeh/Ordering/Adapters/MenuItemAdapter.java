/*
 * Renders one flat list that mixes category headers, text-only rows and full menu items, choosing
 * each row's layout from which fields of the entry are null. Full items show the name, details,
 * price with the riyal label, and the same image in two views. A tap on a full item opens
 * ShowMenuItemDetails for a result, passing the item as Gson JSON. The result returns to the
 * hosting activity under request code OurMenu.ITEMDETAIL_ACT.
 */
package com.draranor.tarfeeh.Ordering.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Ordering.Objects.MenuItemObject;
import com.draranor.tarfeeh.Ordering.OurMenu;
import com.draranor.tarfeeh.Ordering.ShowMenuItemDetails;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.GlideApp;

import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ViewHolder> {
    private List<MenuItemObject> menuItemsList;
    private Context activity;

    public MenuItemAdapter(List<MenuItemObject> menuItemsList, Context activity) {
        this.menuItemsList = menuItemsList;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_item_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // A separate view type per position keeps holders from being reused across the three row
        // kinds.
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Holders are kept out of the recycle pool, so visibility changes made for one row kind
        // never carry over to another.
        holder.setIsRecyclable(false);
        final MenuItemObject menuItemObject = menuItemsList.get(position);
        // No details marks a category header, and only CatName is shown; an entry with both fields
        // null also lands here and shows an empty header.
        if (menuItemObject.ItemDetails == null) {
            holder.itemDetailsLayout.setVisibility(View.GONE);
            holder.catNameTV.setVisibility(View.VISIBLE);
            holder.catNameTV.setText(menuItemObject.CatName);
        } else if (menuItemObject.CatName == null) {
            holder.catNameTV.setVisibility(View.GONE);
            holder.itemDetailsLayout.setVisibility(View.VISIBLE);
            holder.itemNameTV.setText(menuItemObject.ItemDetails);
            holder.itemDetailsTV.setVisibility(View.GONE);
            holder.itemPriceTV.setVisibility(View.GONE);
        } else {
            holder.catNameTV.setVisibility(View.GONE);
            holder.itemDetailsLayout.setVisibility(View.VISIBLE);
            holder.itemNameTV.setText(menuItemObject.ItemName);
            holder.itemDetailsTV.setText(menuItemObject.ItemDetails);
            // For example an ItemPrice of 25 shows as "25 " followed by the riyal string.
            holder.itemPriceTV.setText(menuItemObject.ItemPrice + " " + activity.getText(R.string.riyal));
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.ic_logo_primary)
                        .error(R.drawable.ic_logo_primary);

                // First copy of the image, scaled to fit inside itemImageIV without cropping.
                GlideApp.with(activity).load(menuItemObject.ItemImage).apply(requestOptions)
                        .centerInside()
                        .into(holder.itemImageIV);

                // Second copy: it is cropped to fill the view and then given corners with a
                // 20-pixel radius, in that order.
                RequestOptions requestOptions2 = new RequestOptions()
                        .placeholder(R.drawable.ic_logo_primary)
                        .transform(new CenterCrop(), new RoundedCorners(20))
                        .error(R.drawable.ic_logo_primary);

                GlideApp.with(activity).load(menuItemObject.ItemImage)
                        .apply(requestOptions2)
                        .into(holder.itemImageIVRound);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Only full items get a click handler; the cast requires the Context to be an
            // Activity, since startActivityForResult needs one.
            holder._cardView.setOnClickListener(v -> {
                Gson gson = new Gson();
                ((Activity) activity).startActivityForResult(new Intent(activity, ShowMenuItemDetails.class)
                        .putExtra("mObject", gson.toJson(menuItemObject)),
                        OurMenu.ITEMDETAIL_ACT);

            });
        }
    }


    @Override
    public int getItemCount() {
        return menuItemsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView catNameTV, itemNameTV, itemPriceTV, itemDetailsTV;
        ImageView itemImageIV, itemImageIVRound;
        RelativeLayout itemDetailsLayout;
        CardView _cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            catNameTV = itemView.findViewById(R.id.catNameTV);
            itemDetailsLayout = itemView.findViewById(R.id.itemDetailsLayout);
            itemImageIV = itemView.findViewById(R.id.itemImageIV);
            itemImageIVRound = itemView.findViewById(R.id.itemImageIVRound);
            itemNameTV = itemView.findViewById(R.id.itemNameTV);
            itemPriceTV = itemView.findViewById(R.id.itemPriceTV);
            itemDetailsTV = itemView.findViewById(R.id.itemDetailsTV);
            _cardView = itemView.findViewById(R.id.menuItem_card);
        }
    }
}
