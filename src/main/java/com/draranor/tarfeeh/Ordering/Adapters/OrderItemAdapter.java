/*
 * Lists the products of an order with name, quantity and net price, either view-only or editable
 * for CheckoutActivity. In editable mode, tapping the name, the quantity or the edit icon asks
 * CheckoutActivity to open the editor for that row. The remove icon deletes the product from the
 * shared list and has CheckoutActivity recompute the price from what remains. The editable and
 * remove paths cast the Context to CheckoutActivity, so that is the only host they work under.
 */
package com.draranor.tarfeeh.Ordering.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.tarfeeh.Ordering.CheckoutActivity;
import com.draranor.tarfeeh.Ordering.Objects.OrderObject;
import com.draranor.tarfeeh.R;

import java.util.List;

public class OrderItemAdapter extends RecyclerView.Adapter<OrderItemAdapter.ViewHolder> {
    /**
     * Read on every bind and count call, so edits made by outside code show only after a notify
     * call.
     */
    public List<OrderObject.ProductsObject> itemsList;
    private Context activity;
    /**
     * False by default, so the two-argument constructor gives an editable list.
     */
    private boolean viewOnly=false;
    public OrderItemAdapter(List<OrderObject.ProductsObject> itemsList, Context activity) {
        this.itemsList = itemsList;
        this.activity = activity;
    }
    public OrderItemAdapter(List<OrderObject.ProductsObject> itemsList, Context activity, boolean viewOnly) {
        this.itemsList = itemsList;
        this.activity = activity;
        this.viewOnly = viewOnly;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_summary_items, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are not shared between rows.
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final OrderObject.ProductsObject productsObject = itemsList.get(position);
        holder.itemNameTV.setText(productsObject.Name);
        // A Quantity of 2 shows as "x2".
        holder.itemQtyTV.setText("x" + productsObject.Quantity);
        holder.itemPriceTV.setText(productsObject.NetPrice);

        // View-only rows hide the remove icon and get no edit listeners; the remove listener below
        // is still attached, but its view is gone and cannot be tapped.
        if(viewOnly){
            holder.removeItemIV.setVisibility(View.GONE);
        }else {
            // The edit taps pass the position captured at bind; the range refresh after a removal
            // rebinds later rows, which gives them their new positions.
            holder.itemNameTV.setOnClickListener(v -> ((CheckoutActivity) activity).OpenItemEditor(position));
            holder.itemQtyTV.setOnClickListener(v -> ((CheckoutActivity) activity).OpenItemEditor(position));
            holder.editItemIV.setOnClickListener(v -> ((CheckoutActivity) activity).OpenItemEditor(position));
        }
        // Removal changes itemsList in place. That list is public and is the one passed in by the
        // caller. The total is then recomputed from the shortened list. The row's position is read
        // at the tap, so a second tap on a row already removed does nothing.
        holder.removeItemIV.setOnClickListener(v -> {
            int current = holder.getAdapterPosition();
            if (current == RecyclerView.NO_POSITION) {
                return;
            }
            Log.e("itemsList.size()",itemsList.size()+" ");
            itemsList.remove(current);
            // notifyItemRemoved animates the row out, and the range refresh rebinds the rows from
            // the removed index onward so their positions shift down. For example, removing index
            // 1 of four items leaves three and refreshes from index 1.
            notifyItemRemoved(current);
            notifyItemRangeChanged(current, itemsList.size());
            ((CheckoutActivity) activity).CalculatePrice(itemsList);
            Log.e("itemsList.size()",itemsList.size()+" ");
        });

    }


    @Override
    public int getItemCount() {
        // Logs the size on every call, and RecyclerView calls this often during layout and
        // animation.
        Log.e("itemsList.size",itemsList.size()+" ");
        return itemsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView removeItemIV, editItemIV;
        TextView itemNameTV, itemQtyTV, itemPriceTV;

        public ViewHolder(View itemView) {
            super(itemView);
            editItemIV = itemView.findViewById(R.id.editItemIV);
            itemNameTV = itemView.findViewById(R.id.itemNameTV);
            itemPriceTV = itemView.findViewById(R.id.itemPriceTV);
            itemQtyTV = itemView.findViewById(R.id.itemQtyTV);
            removeItemIV = itemView.findViewById(R.id.removeItemIV);
        }
    }
}
