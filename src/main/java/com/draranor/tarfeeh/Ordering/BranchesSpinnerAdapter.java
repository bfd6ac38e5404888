/*
 * Feeds a Spinner with branch rows, each showing the branch title and its distance followed by the
 * localized KMAway text. getView inflates a fresh row on every call, while getDropDownView reuses
 * convertView and also sets the status background from whether the branch is open today. Both read
 * items through the superclass getItem, so the list given to the constructor is the data source.
 */
package com.draranor.tarfeeh.Ordering;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draranor.tarfeeh.Model.OurBrandsObject;
import com.draranor.tarfeeh.R;

import java.util.List;

class BranchesSpinnerAdapter extends ArrayAdapter<OurBrandsObject.Branches> {

    LayoutInflater flater;
    List<OurBrandsObject.Branches>list;

    /**
     * The resource and text view ids go to ArrayAdapter, but both overrides inflate
     * branch_spinner_item_layout directly, and the inflater comes from the passed Activity.
     */
    public BranchesSpinnerAdapter(Activity context, int resouceId, int textviewId, List<OurBrandsObject.Branches> list){

        super(context,resouceId,textviewId, list);
        flater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        OurBrandsObject.Branches rowItem = getItem(position);

        // A new row is inflated on each call, and convertView is ignored, so the closed spinner
        // view never recycles a row; with a null root, attachToRoot has no effect.
        View rowview = flater.inflate(R.layout.branch_spinner_item_layout, null,true);

        TextView titleTV = (TextView) rowview.findViewById(R.id.branchTitle);
        titleTV.setText(rowItem.BranchTitle);

        TextView branchKMTV=(TextView)rowview.findViewById(R.id.branchDistance);
        // Distance is joined as it stands, so a Distance of 2.5 shows "2.5 " followed by the
        // KMAway string.
        branchKMTV.setText(rowItem.Distance+" "+getContext().getText(R.string.KMAway));
        return rowview;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The parent is passed with attachToRoot false so the row gets layout params from the
            // spinner's list without being added to it here.
            view = flater.inflate(R.layout.branch_spinner_item_layout, parent, false);
        }

        OurBrandsObject.Branches rowItem = getItem(position);

        TextView titleTV = (TextView) view.findViewById(R.id.branchTitle);
        titleTV.setText(rowItem.BranchTitle);
        TextView branchKMTV=(TextView)view.findViewById(R.id.branchDistance);
        branchKMTV.setText(rowItem.Distance+" "+getContext().getText(R.string.KMAway));

        TextView statusView = (TextView)view.findViewById(R.id.branchStatusView);
        // today must be non-null, or this line throws and the drop-down row cannot be drawn.
        boolean IsBranchOpen = rowItem.openingHours.today.Open;
        if (IsBranchOpen){
            // Only open branches get the DARKEN green filter on the status background. Closed
            // branches keep the drawable's own colour. The background is mutated first so the
            // filter stays off the rows that share its drawable state, and a reused row of a
            // closed branch has the filter cleared.
            statusView.getBackground().mutate().setColorFilter(Color.parseColor("#00ff00"), PorterDuff.Mode.DARKEN);
        } else {
            statusView.getBackground().clearColorFilter();
        }

        return view;
    }

}
