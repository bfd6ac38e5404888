/*
 * Child row holder for an expandable list that looks up its banner ImageView once in the
 * constructor, so binding code reuses the reference.
 */
package com.draranor.tarfeeh.ViewHolders;

import android.view.View;
import android.widget.ImageView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.draranor.tarfeeh.R;

public class TitleChildViewHolder extends ChildViewHolder {

    public ImageView imageView;

    public TitleChildViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView)itemView.findViewById(R.id.promotions_banner);
    }

}
