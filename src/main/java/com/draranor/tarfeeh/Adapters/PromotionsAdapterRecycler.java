/*
 * Shows promotion banners as a list: each row gets its banner text and an image loaded through
 * GlideApp, and slides in in the direction of scrolling. The private helpers can also save a row's
 * displayed image into a public pictures folder and notify the media scanner, or write a bitmap to
 * a PNG file and return its file URI. The previous_position field is shared across binds to choose
 * the animation direction.
 */
package com.draranor.tarfeeh.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.draranor.tarfeeh.Model.Promotion;
import com.draranor.tarfeeh.R;
import com.draranor.tarfeeh.Utils.AnimationUtil;
import com.draranor.tarfeeh.Utils.GlideApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PromotionsAdapterRecycler extends RecyclerView.Adapter<PromotionsAdapterRecycler.ViewHolder>{

    private Context context;
    private List<Promotion> promotions;
    /**
     * Last bound position, used to decide whether the list is moving forward or backward.
     */
    int previous_position=0;
    public PromotionsAdapterRecycler(List<Promotion> promotionsList, Context vi) {
        this.promotions = promotionsList;
        this.context = vi;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView bannerText;


        public ImageView bannerImage;


        public ViewHolder(View view) {
            super(view);
            bannerText = (TextView) view.findViewById(R.id.bannerText);
            bannerImage = (ImageView) view.findViewById(R.id.bannerImageView);


        }
    }

    /**
     * Each position gets its own view type, so RecyclerView never moves a holder between rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;

    }
    @Override
    public PromotionsAdapterRecycler.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.promotions_new, parent, false);

        return new PromotionsAdapterRecycler.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final PromotionsAdapterRecycler.ViewHolder holder, final int position) {
        final Promotion promotion = promotions.get(position);
        holder.bannerText.setText(promotion.getBannerString());
        String image_url=  promotion.getBannerImage();
        // Spaces in the banner path are percent-encoded before loading so the URL stays valid.
        image_url = image_url.replaceAll(" ", "%20");
        try {

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.ic_logo_primary);
            requestOptions.error(R.drawable.ic_logo_primary);

            // centerInside scales the banner to fit inside the view without cropping; the same
            // drawable serves as placeholder and error image.
            GlideApp.with(context)
                    .load(image_url)
                    .apply(requestOptions).centerInside()
                    .into(holder.bannerImage);
            }catch (Exception  e){
            // Any exception from the load request is only printed, so the animation below still
            // runs.
            e.printStackTrace();
        }

        //Load Animation
            if (position > previous_position) {
                // animateX gets true when the new position is past the last one bound, and false
                // otherwise.
                AnimationUtil.animateX(holder, true);
            } else {
                AnimationUtil.animateX(holder, false);
            }
            previous_position = position;
    }

    /**
     * Needs the view to hold a BitmapDrawable, because the cast fails for any other drawable;
     * write errors surface as IOException to the caller.
     */
    private void downlaodItem(ImageView imageView) throws IOException {
        Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

            File directory =Environment.getExternalStorageDirectory() ;
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }
            // The app's label names the folder, with "Unknown" used if the package info cannot be
            // read.
            final String applicationName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");

            // Folder is the external storage root plus the label plus "Promotions"; mkdirs creates
            // it if missing.
            File mypath = new File(directory.getAbsolutePath() + "/"+applicationName+"Promotions");
            mypath.mkdirs();

            // Millisecond timestamps name the files, so each save writes a new file.
            String filename = String.format("%d.jpg", System.currentTimeMillis());
            File file = new File(mypath, filename );
            FileOutputStream fos = null;


                // JPEG at quality 100 keeps the most detail the lossy format allows.
                fos = new FileOutputStream(file);

                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();

            // Tell the media scanner about the new file so that it is immediately available to the user.
                updateGallery(file);
    }

    /**
     * Announces the saved file to the media scanner so that gallery apps list it, then tells the
     * user with a toast.
     */
    private void updateGallery(File file){

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
        Toast.makeText(context.getApplicationContext(),context.getText(R.string.savedToGallery),Toast.LENGTH_SHORT).show();
    }

    // Saves the bitmap as a PNG file and returns its file URI, or null on failure
    public Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
            // Writes to the app-specific external pictures folder, under a timestamped name so
            // each call makes a new file.
            File file =  new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = null;
            try {
                out= new FileOutputStream(file);
                // PNG is lossless, so the quality value of 90 does not change the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                // The URI is only set after the stream closes without error, so any IOException
                // leaves the result null.
                bmpUri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }

        return bmpUri;



    }
    @Override
    public int getItemCount() {
        // One row per promotion in the list passed to the constructor.
        return promotions.size();
    }





}
