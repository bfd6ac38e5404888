/*
 * Pages through promotion images in a ViewPager, one inflated layout per image loaded with Glide.
 * instantiateItem adds each page to the container and returns the page view itself as its key, and
 * isViewFromObject and destroyItem rely on that identity. No pager state is saved or restored.
 */
package com.draranor.tarfeeh.Adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.draranor.tarfeeh.Model.PromotionSlider_Object;
import com.draranor.tarfeeh.R;

import java.util.List;

public class PromotionsSliderAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<PromotionSlider_Object> imageModelArrayList;

    public PromotionsSliderAdapter(Context context,List<PromotionSlider_Object> imageModelArrayList) {

        this.context = context;
        this.imageModelArrayList =imageModelArrayList;
        // One inflater is created up front and reused for every page.
        inflater = LayoutInflater.from(context);
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key returned by instantiateItem is the page view itself, so it can be removed
        // directly.
        container.removeView((View) object);

    }
    @Override
    public int getCount() {
        return imageModelArrayList.size();
    }
    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Inflated without attaching so that instantiateItem can add the page at a chosen index.
        View imageLayout = inflater.inflate(R.layout.promotion_slider, view, false);
        ImageView imageView = (ImageView)  imageLayout.findViewById(R.id.image);
        // CENTER_CROP fills the page and crops the overflow instead of leaving empty bands.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try {

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.ic_logo_primary);

            // Loads whatever getImage_drawable returns, showing a progress drawable while loading
            // and the logo on error; an IllegalArgumentException is swallowed and the page is
            // still added.
            Glide.with(context).load(imageModelArrayList.get(position).getImage_drawable()).apply(requestOptions).into(imageView);
            }catch (IllegalArgumentException e){

        }

        // Adding at index 0 puts the new page first among the container's children; the pager
        // positions pages itself.
        view.addView(imageLayout, 0);
        return imageLayout;
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches its key only when they are the same view object, as returned from
        // instantiateItem.
        return view.equals(object);
    }
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
    @Override
    public Parcelable saveState() {
        // Returning null here, together with the empty restoreState, means no page state is kept
        // across configuration changes.
        return null;
    }





}
