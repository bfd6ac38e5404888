/*
 * Shows each product category as a labelled card with an image loaded by Glide. On a tap it asks
 * the OurMenu screen to scroll its items list for that category's index. The adapter only reads
 * the list it is given and sends nothing but the position back to OurMenu.
 */
package com.draranor.tarfeeh.Ordering.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.draranor.tarfeeh.Model.SampleMenuObject;
import com.draranor.tarfeeh.Ordering.OurMenu;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.GlideApp;

import java.util.List;

public class MenuCategoryAdapter extends RecyclerView.Adapter<MenuCategoryAdapter.ViewHolder> {
    /**
     * Held by reference; the adapter never changes it, so its order is the order of the index sent
     * to OurMenu.
     */
    private List<SampleMenuObject.ProductCategoriesObject> categoriesList;
    private Context activity;
    /**
     * The screen that owns the items list; every card tap is routed to it.
     */
    private OurMenu ourMenu;

    public MenuCategoryAdapter(List<SampleMenuObject.ProductCategoriesObject> categoriesList, Context activity, OurMenu ourMenu) {
        this.categoriesList = categoriesList;
        this.activity = activity;
        this.ourMenu = ourMenu;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_label_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is never reused for a different
        // category.
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final SampleMenuObject.ProductCategoriesObject productCategoriesObject = categoriesList.get(position);
        holder.categoryName.setText(productCategoriesObject.Name);
        try {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_logo_primary)
                    .error(R.drawable.ic_logo_primary);

            // The app logo is both placeholder and error image; exceptions while setting up the
            // load are printed and the label still shows.
            GlideApp.with(activity).load(productCategoriesObject.Image).apply(requestOptions)
                    .centerInside()
                    .into(holder.categoryIV);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the position captured at bind time; since holders stay tied to one
                // position, it still names this card's category when tapped.
                ourMenu.scrollItemsRVToPosition(position);
            }
        });
    }


    @Override
    public int getItemCount() {
        return categoriesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView _cardView;
        TextView categoryName;
        ImageView categoryIV;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.categoryTV);
            categoryIV = itemView.findViewById(R.id.categoryIV);
            _cardView = itemView.findViewById(R.id.categoryCard);

        }
    }
}
