/*
 * Backs an expandable list in which parent rows show a TitleParent title and child rows show an
 * image loaded with Glide from the TitleChild URL. Parent and child holders are inflated from the
 * promotions row layouts. Each bind casts the incoming object to the matching model type, so the
 * item list must hold those types. getLocalBitmapUri writes a bitmap to a PNG in the app's
 * external pictures directory and returns its file Uri, or null when writing fails.
 */
package com.draranor.tarfeeh.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.draranor.tarfeeh.Model.TitleChild;
import com.draranor.tarfeeh.Model.TitleParent;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.ViewHolders.TitleChildViewHolder;
import com.draranor.tarfeeh.ViewHolders.TitleParentViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MyAdapter extends ExpandableRecyclerAdapter<TitleParentViewHolder, TitleChildViewHolder> {

    LayoutInflater inflater;
    Context _context;

    public MyAdapter(Context context, List<ParentObject> itemList) {
        super(context, itemList);
        this._context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public TitleParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = inflater.inflate(R.layout.promotions_parent_row, parentViewGroup, false);
        return new TitleParentViewHolder(view);
    }

    @Override
    public TitleChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = inflater.inflate(R.layout.promotions_child_row, childViewGroup, false);
        return new TitleChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(TitleParentViewHolder titleParentViewHolder, int position, Object parentObject) {
        // Cast fails with ClassCastException if a parent in the list is not a TitleParent.
        TitleParent titleParent = (TitleParent) parentObject;
        titleParentViewHolder.textView.setText(titleParent.getTitle());
    }

    @Override
    public void onBindChildViewHolder(TitleChildViewHolder titleChildViewHolder, int position, Object childObject) {
        TitleChild titleChild = ((TitleChild) childObject);
        // Sets a default drawable first; Glide then replaces it with the placeholder and finally
        // the loaded image, or the error drawable if loading fails.
        titleChildViewHolder.imageView.setImageDrawable(ContextCompat.getDrawable(_context, R.drawable.ic_card_brand));
        try {
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.progress_animation);
            options.error(R.drawable.ic_logo_primary);
            // An IllegalArgumentException from Glide is swallowed, leaving whichever drawable the
            // view already shows.
            Glide.with(_context).load(titleChild.getImgURL()).apply(options).into(titleChildViewHolder.imageView);
        } catch (IllegalArgumentException e) {
        }
    }

    public Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            // The millisecond timestamp gives each call a new file name, e.g.
            // share_image_1700000000000.png, so earlier images are not overwritten.
            File file =  new File( _context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value 90.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file could not be opened or written.
        return bmpUri;
    }


}
