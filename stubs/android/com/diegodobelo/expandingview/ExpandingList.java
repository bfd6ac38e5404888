// Stand-in for the ExpandingView library's ExpandingList: a vertical LinearLayout that inflates
// ExpandingItem layouts and stacks them.
package com.diegodobelo.expandingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class ExpandingList extends LinearLayout {

    public ExpandingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Inflates the layout and adds it when its root is an ExpandingItem; otherwise adds nothing
     * and returns null.
     */
    public ExpandingItem createNewItem(int layoutRes) {
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        if (!(view instanceof ExpandingItem)) {
            return null;
        }
        addView(view);
        return (ExpandingItem) view;
    }
}
