/*
 * Supplies the pages of a ViewPager slider, one page per promotion in the given list. Each page is
 * the order_promotion_slider layout, and Glide loads its image into it without blocking. The
 * inflated page view is also the page key, so isViewFromObject compares views and destroyItem
 * removes that same view. No pager state is saved or restored.
 */
package com.draranor.tarfeeh.Ordering.Adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.draranor.tarfeeh.Model.PromotionSlider_Object;
import com.draranor.tarfeeh.R;

import java.util.List;

public class OrderingPromoSliderAdapter extends PagerAdapter {

    /**
     * Kept by reference, not copied. getCount reads its size, so after the list changes the pager
     * must be told through notifyDataSetChanged.
     */
    private List<PromotionSlider_Object> imageModelArrayList;
    private LayoutInflater inflater;
    private Context context;


    public OrderingPromoSliderAdapter(Context context, List<PromotionSlider_Object> imageModelArrayList){
        this.context = context;
        this.imageModelArrayList = imageModelArrayList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return imageModelArrayList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Inflating against the container without attaching it lets the page take the container's
        // layout params; the page is attached by hand below.
        View imageLayout = inflater.inflate(R.layout.order_promotion_slider, view, false);

        final ImageView imageView = (ImageView) imageLayout
                .findViewById(R.id.image);


        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // If building or starting the image request throws, the error is printed and the page is
        // still added, without a loaded image.
        try {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions = requestOptions.error(R.drawable.ic_logo_primary);

            Glide.with(context).load(imageModelArrayList.get(position).getImage_drawable()).
                    apply(requestOptions).
                    into(imageView);
        }catch (Exception e){
            e.printStackTrace();
        }


        // Index 0 puts each new page first among the container's children; the same view is
        // returned as the key that isViewFromObject and destroyItem rely on.
        view.addView(imageLayout, 0);

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {

    }

    @Nullable
    @Override
    public Parcelable saveState() {
        return null;
    }


}
