/*
 * Dispatches a click by the kind fixed at construction. Kinds 0 and 1 cast the target to
 * DialogUtils.OnClickListener and pass it to the negative or positive notifier. Any other kind
 * passes it to MaterialDatePicker.a. The target's runtime type must match the kind, or the cast
 * throws ClassCastException.
 */
package com.galderix.dyxhh.utils;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;

public final class TaggedClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public TaggedClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                DialogUtils.notifyNegativeClick((DialogUtils.OnClickListener) target, v);
                break;
            case 1:
                DialogUtils.notifyPositiveClick((DialogUtils.OnClickListener) target, v);
                break;
            default:
                MaterialDatePicker.a((MaterialDatePicker<?>) target, v);
                break;
        }
    }
}
