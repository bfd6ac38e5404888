// Stand-in for the ExpandingView library's ExpandingItem: a vertical LinearLayout holding the
// item view (inflated once from app:item_layout) above a collapsed box of sub-item views (each
// inflated from app:sub_item_layout by createSubItems). Tapping the item view shows or hides the
// sub-items. The attributes are looked up by name at run time (declared in attrs_stubs.xml). No
// indicator is drawn, so its colour and icon are ignored.
package com.diegodobelo.expandingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class ExpandingItem extends LinearLayout {

    private final LinearLayout subItems;
    private final int subItemLayout;

    public ExpandingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        int itemAttr = context.getResources().getIdentifier("item_layout", "attr", context.getPackageName());
        int subItemAttr = context.getResources().getIdentifier("sub_item_layout", "attr", context.getPackageName());
        // obtainStyledAttributes needs the attribute ids in ascending order.
        boolean itemFirst = itemAttr < subItemAttr;
        int[] attrIds = itemFirst ? new int[]{itemAttr, subItemAttr} : new int[]{subItemAttr, itemAttr};
        TypedArray a = context.obtainStyledAttributes(attrs, attrIds);
        int itemLayout = a.getResourceId(itemFirst ? 0 : 1, 0);
        subItemLayout = a.getResourceId(itemFirst ? 1 : 0, 0);
        a.recycle();

        View item = LayoutInflater.from(context).inflate(itemLayout, this, false);
        addView(item);
        subItems = new LinearLayout(context);
        subItems.setOrientation(VERTICAL);
        subItems.setVisibility(GONE);
        addView(subItems, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        item.setOnClickListener(v -> subItems.setVisibility(subItems.getVisibility() == GONE ? VISIBLE : GONE));
    }

    public void setIndicatorColorRes(int colorRes) {
    }

    public void setIndicatorIconRes(int iconRes) {
    }

    public void createSubItems(int count) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            subItems.addView(inflater.inflate(subItemLayout, subItems, false));
        }
    }

    public int getSubItemsCount() {
        return subItems.getChildCount();
    }

    public View getSubItemView(int index) {
        return subItems.getChildAt(index);
    }
}
