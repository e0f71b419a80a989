/*
 * Plays a short heart burst on an overlay image. like_animation sets the drawable, makes the view
 * visible, runs a combined grow-and-fade, and hides the view when it ends.
 */
package com.app.myaigirlfriend;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * The heart that flies up over a liked post.
 */
public class _anim_like {

    public static class AnimatorEx {

        /**
         * Shows the drawable on the overlay view, grows and fades it, then hides the view again.
         */
        public static void like_animation(int drawable, ImageView target) {

            target.setImageResource(drawable);
            target.setVisibility(View.VISIBLE);

            // Passing true makes both child animations share the set's interpolator.
            AnimationSet set = new AnimationSet(true);
            // The heart grows from 30% to 120% of its size around its own centre, because both
            // pivots are at 0.5 relative to the view.
            set.addAnimation(new ScaleAnimation(0.3f, 1.2f, 0.3f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
            set.addAnimation(new AlphaAnimation(1f, 0f));
            // The duration set on the set applies to both the scale and the fade, so they run
            // together for 800 ms.
            set.setDuration(800);
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    // Without fillAfter, the view would snap back to full opacity when the
                    // animation ends; setting it to GONE keeps the heart from reappearing.
                    target.setVisibility(View.GONE);
                }
            });
            target.startAnimation(set);
        }
    }
}
