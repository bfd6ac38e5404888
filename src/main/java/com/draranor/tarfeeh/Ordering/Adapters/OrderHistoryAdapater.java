/*
 * Fills order-history cards from order detail objects. Each card shows a product summary, the
 * order date relative to now, the net price in SAR, the order ID, a status label and colour picked
 * from a numeric status code, and the brand image. A tap sends the order as Gson JSON to
 * OrderDetails, together with its ID, translated status label and raw code. OrderDetails is
 * started for a result with request code 2000, so the hosting activity can react when it returns.
 * One click timestamp throttles taps across every card.
 */
package com.draranor.tarfeeh.Ordering.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.draranor.tarfeeh.Ordering.Objects.OrderHistoryObject;
import com.draranor.tarfeeh.Ordering.Objects.OrderObject;
import com.draranor.tarfeeh.Ordering.OrderDetails;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.GlideApp;

import java.util.List;

public class OrderHistoryAdapater extends RecyclerView.Adapter<OrderHistoryAdapater.ViewHolder> {
    private List<OrderHistoryObject.OrderDetailsObject> ordersList;
    private Context activity;
    /**
     * Last accepted tap time in elapsedRealtime milliseconds, shared by all order cards.
     */
    private long mLastClickTime = 0;

    public OrderHistoryAdapater(List<OrderHistoryObject.OrderDetailsObject> ordersList, Context activity) {
        this.ordersList = ordersList;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_history_card_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so holders are never shared between orders.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Combined with the per-position view type, this keeps every bound card tied to its own
        // order, including its status colour.
        holder.setIsRecyclable(false);
        final OrderHistoryObject.OrderDetailsObject orderDetailsObject = ordersList
                .get(position);
        // An entry without an order object keeps the inflated layout's defaults and gets no click
        // handler.
        if (orderDetailsObject.orderObject == null) return;
        // orderDate must be epoch milliseconds written as a decimal string, or Long.parseLong
        // throws NumberFormatException. The text is relative to the moment of binding, such as "5
        // minutes ago", and is not refreshed while the card stays on screen.
        String orderDate = DateUtils.getRelativeTimeSpanString(Long.parseLong(orderDetailsObject.orderDate), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
        String orderProducts = "";
        // Products named A and B build "A, B, "; the trailing separator is stripped below.
        for (OrderObject.ProductsObject productObject : orderDetailsObject.orderObject.products) {
            orderProducts += productObject.Name + ", ";
        }

        // brandID stays as the text only when the order has no products, because a non-empty
        // summary replaces it on the next line.
        holder.orderBrandTV.setText(orderDetailsObject.orderObject.brandID);
        // The pattern ", $" removes only the final separator, so "A, B, " becomes "A, B".
        if (orderProducts.length() > 0)
            holder.orderBrandTV.setText(orderProducts.replaceAll(", $", ""));

        holder.orderDateTV.setText(orderDate);
        holder.orderCostTV.setText(orderDetailsObject.orderObject.orderNetPrice + " " + activity.getText(R.string.SAR));
        // This raw status is replaced by the translated label set after the code check below.
        holder.orderStatusTV.setText(orderDetailsObject.orderStatus);
        holder.orderIDTV.setText(activity.getText(R.string.IDLabel) + " : " + orderDetailsObject.orderID);

        // Codes outside "1" to "5" keep this processing label and get the brand colour.
        String orderStatus = activity.getString(R.string.processingLabel);
        if (orderDetailsObject.orderStatusCode.equalsIgnoreCase("1")) {
            orderStatus = activity.getString(R.string.newLable);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.newOrder));
        } else if (orderDetailsObject.orderStatusCode.equalsIgnoreCase("2")) {
            orderStatus = activity.getString(R.string.inTheKitchen);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.inKitchen));
        } else if (orderDetailsObject.orderStatusCode.equalsIgnoreCase("3")) {
            orderStatus = activity.getString(R.string.outForDelivery);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.outForDelivery));
        } else if (orderDetailsObject.orderStatusCode.equalsIgnoreCase("4")) {
            orderStatus = activity.getString(R.string.completedLabel);
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.completed));
        } else if (orderDetailsObject.orderStatusCode.equalsIgnoreCase("5")) {
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.orderCancelled));
            orderStatus = activity.getString(R.string.cancelledLabel);
        } else {
            holder.statusColorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.BrandColor));
        }

        holder.orderStatusTV.setText(orderStatus);

        try {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_animated_loading)
                    .error(R.drawable.ic_logo_primary);

            // Spaces in the image address are encoded as %20 before loading. A null brand object
            // or image throws inside this block and is only printed, so the image view keeps its
            // layout default.
            Log.e("BrandImage", orderDetailsObject.orderObject.brandObject.brandImage.replaceAll(" ", "%20"));

            GlideApp.with(activity).load(orderDetailsObject.orderObject.brandObject.brandImage.replaceAll(" ", "%20")).apply(requestOptions)
                    .centerInside()
                    .into(holder.brandImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Copied to a final local so the anonymous listener can capture the label chosen above.
        final String finalOrderStatus = orderStatus;
        holder._cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                // Same 1000 ms window as the brand cards, measured against the one timestamp of
                // this adapter.
                mLastClickTime = SystemClock.elapsedRealtime();

                Intent intent = new Intent(activity.getApplicationContext(), OrderDetails.class);
                Gson gson = new Gson();
                // The receiver gets the full order as JSON, plus the ID, the translated label and
                // the raw code so it can branch on the code.
                intent.putExtra("orderObj", gson.toJson(orderDetailsObject.orderObject));
                intent.putExtra("orderID", orderDetailsObject.orderID);
                intent.putExtra("orderStatus", finalOrderStatus);
                intent.putExtra("orderStatusCode", orderDetailsObject.orderStatusCode);
                try {
                    ((Activity) activity).startActivityForResult(intent, 2000);
                } catch (Exception ex) {
                    // A failed cast or launch is only logged, and the tap then has no effect.
                    Log.e("e", ex.getMessage());
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return ordersList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView orderBrandTV, orderIDTV, orderStatusTV, orderDateTV, orderCostTV, statusColorView;
        ImageView brandImage;
        CardView _cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            brandImage = itemView.findViewById(R.id.brandImage);
            orderBrandTV = itemView.findViewById(R.id.orderBrand);
            orderIDTV = itemView.findViewById(R.id.orderID);
            orderStatusTV = itemView.findViewById(R.id.orderStatus);
            orderDateTV = itemView.findViewById(R.id.orderDate);
            orderCostTV = itemView.findViewById(R.id.orderCost);
            statusColorView = itemView.findViewById(R.id.statusColorView);
            _cardView = itemView.findViewById(R.id.brandCard);

        }
    }
}
