package com.draranor.tarfeeh.Utils;

import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row slide-ins for the lists (from the side or from below, following the scroll direction) and
 * the slide out and back of OurMenu's cart bar.
 */
public class AnimationUtil {

    public static void animateX(RecyclerView.ViewHolder holder, boolean goesDown) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "translationX", goesDown ? 300 : -300, 0);
        animator.setDuration(500);
        animator.start();
    }

    public static void animateY(RecyclerView.ViewHolder holder, boolean goesDown) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "translationY", goesDown ? 200 : -200, 0);
        animator.setDuration(500);
        animator.start();
    }

    // Called as the list is pushed up: moves the bottom bar down out of sight.
    public static void slideUp(View view) {
        view.animate().translationY(view.getHeight()).setDuration(300).start();
    }

    // Called as the list is pulled down: brings the bottom bar back into place.
    public static void slideDown(View view) {
        view.animate().translationY(0).setDuration(300).start();
    }
}
