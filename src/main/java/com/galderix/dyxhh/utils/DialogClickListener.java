/*
 * Routes a click to one of four DialogUtils handlers, chosen by the action code fixed at
 * construction: 0 goes to cancel, 1 to close, 2 to ok, and any other value to dismiss.
 */
package com.galderix.dyxhh.utils;

import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;

    public DialogClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                DialogUtils.onCancelClick(v);
                break;
            case 1:
                DialogUtils.onCloseClick(v);
                break;
            case 2:
                DialogUtils.onOkClick(v);
                break;
            default:
                DialogUtils.onDismissClick(v);
                break;
        }
    }
}
