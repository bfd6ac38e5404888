/*
 * Shows expiring loyalty points as a list of cards, one per ExpiringPts entry, each with its
 * reformatted expiry date, its point count with a points label, and its value with a currency
 * label.
 */
package com.draranor.tarfeeh.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.tarfeeh.Model.ExpiringPts;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.CommonFunctions;

import java.util.List;

public class PointsExpiring_adapter extends RecyclerView.Adapter<PointsExpiring_adapter.ViewHolder> {

    /**
     * The list is kept by reference, so changes to it show only after the caller notifies the
     * adapter.
     */
    private List<ExpiringPts> expiringPtsList;
    private Context mcontext;
    int previous_position=0;

    public PointsExpiring_adapter(List<ExpiringPts> expiringPtsList, Context cntx) {
        this.expiringPtsList = expiringPtsList;
        this.mcontext =cntx;
    }



    public class ViewHolder extends RecyclerView.ViewHolder{
        // Each holder keeps its own views, so a rebind writes to the row being bound.
        private CardView _card;
        private TextView expiringDateTV,expiringPtsTV,expiringPtsValTV;

        public ViewHolder(View view) {
            super(view);
            _card = view.findViewById(R.id.expring_points_card);
            expiringDateTV=  view.findViewById(R.id.expiringDateTV);
            expiringPtsTV=  view.findViewById(R.id.expiringPtsTV);
            expiringPtsValTV = view.findViewById(R.id.expiringPtsValTV);
        }
    }

    /**
     * A distinct view type per position means a holder is only reused for the same row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public PointsExpiring_adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.points_expiring_layout, parent, false);

        return new PointsExpiring_adapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final PointsExpiring_adapter.ViewHolder holder, final int position) {

final ExpiringPts expiringPts = expiringPtsList.get(position);

// The stored timestamp is read with the pattern yyyy-MM-dd'T'HH:mm:ss and rewritten as
// day-month-year, dropping the time.
String date =CommonFunctions.FormateDate(expiringPts.getExpiringDate(),"yyyy-MM-dd'T'HH:mm:ss","dd-MM-yyyy");
holder.expiringDateTV.setText(date);
// Appends the localized points label after a single space, and the next line does the same with
// the currency label.
holder.expiringPtsTV.setText(expiringPts.getExpiringPts()+" "+ mcontext.getText(R.string.pts));
holder.expiringPtsValTV.setText(expiringPts.getExpiringPtsVal()+" "+ mcontext.getText(R.string.SAR));

        previous_position = position;
    }

    @Override
    public int getItemCount() {
        // Row count equals the list size; an empty list shows no cards.
        return expiringPtsList.size();
    }








}
