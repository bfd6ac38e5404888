/*
 * Parent row holder for an expandable list that looks up the brand logo, share icon, text and
 * magicBtn views once in the constructor. Binding code then sets content and click handlers on
 * these public fields directly.
 */
package com.draranor.tarfeeh.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.draranor.tarfeeh.R;

public class TitleParentViewHolder extends ParentViewHolder {

    public ImageView brandlogo;
    public ImageView sharepromotion;
    public ImageView alfacoicon;
    public TextView textView;

    public TitleParentViewHolder(View itemView) {
        super(itemView);
        brandlogo = (ImageView)itemView.findViewById(R.id.promotionsBrand);
        sharepromotion = (ImageView)itemView.findViewById(R.id.sharepromotion);
        textView = (TextView)itemView.findViewById(R.id.promotions_text);
        // The field alfacoicon holds the view with id magicBtn; any lookup returns null if the
        // inflated layout lacks that id.
        alfacoicon = (ImageView) itemView.findViewById(R.id.magicBtn);
    }

}
