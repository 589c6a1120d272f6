/*
 * Sets the view's scale and alpha back to 1 when the animation it listens to ends, so the view
 * ends at full size and opacity. Start and repeat events are ignored.
 */
package app.chat.handlers;

import android.view.View;
import android.view.animation.Animation;

public final class ScaleResetListener implements Animation.AnimationListener {
    public final View view;

    public ScaleResetListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.view.setScaleX(1.0f);
        this.view.setScaleY(1.0f);
        this.view.setAlpha(1.0f);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
