// Stand-in for the expandablerecyclerview 1.x library's ParentViewHolder: the holder of a parent
// row (ExpandableRecyclerAdapter makes a tap on it expand or collapse the children).
package com.bignerdranch.expandablerecyclerview.ViewHolder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ParentViewHolder extends RecyclerView.ViewHolder {

    public ParentViewHolder(View itemView) {
        super(itemView);
    }
}
