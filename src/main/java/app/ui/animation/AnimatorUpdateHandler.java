/*
 * Per-frame animator listener whose mode decides how each update is applied to the target. Modes 0
 * and 1 scroll a SwipeMenuLayout horizontally. Any other mode pushes a progress value to a
 * callback the target holds. The target is stored as a Drawable.Callback and cast per mode, so the
 * mode must match the object passed in, or a ClassCastException follows.
 */
package app.ui.animation;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

import com.airbnb.lottie.v_2;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import layer.ValueCallback2;

public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final Drawable.Callback target;

    public AnimatorUpdateHandler(Drawable.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.mode) {
            case 0:
                // The animated value is cast to Integer, so this needs an int animator. For
                // example, a value of 120 gives scrollTo(120, 0) with vertical scroll fixed at 0.
                int scrollX = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                ((SwipeMenuLayout) this.target).scrollTo(scrollX, 0);
                break;
            case 1:
                int scrollX2 = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                ((SwipeMenuLayout) this.target).scrollTo(scrollX2, 0);
                break;
            default:
                // Nothing is forwarded while the target's m field is null.
                v_2 v2 = (v_2) this.target;
                ValueCallback2 valueCallback = v2.m;
                if (valueCallback != null) {
                    valueCallback.setProgress(v2.c_2.a());
                    break;
                }
                break;
        }
    }
}
