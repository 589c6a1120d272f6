/*
 * Animator end listener bound to a SwipeMenuLayout and a mode. When the animation ends, both mode
 * branches run the same two steps.
 */
package app.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

public final class SwipeEndListener extends AnimatorListenerAdapter {
    public final int mode;
    public final SwipeMenuLayout layout;
    public SwipeEndListener(SwipeMenuLayout layout, int mode) {
        this.mode = mode;
        this.layout = layout;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.mode) {
            case 0:
                SwipeMenuLayout cachedLayout = SwipeMenuLayout.s;
                // Calling getClass on the field acts as a null check. A null layout fails here
                // with NullPointerException when the animation ends.
                this.layout.getClass();
                break;
            default:
                SwipeMenuLayout cachedLayout2 = SwipeMenuLayout.s;
                this.layout.getClass();
                break;
        }
    }
}
