/*
 * Forwards each touch to DialogUtils.onScrollTouch; its boolean result tells Android whether the
 * event was consumed.
 */
package com.galderix.dyxhh.utils;

import android.view.MotionEvent;
import android.view.View;

public final class DialogTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return DialogUtils.onScrollTouch(v, event);
    }
}
