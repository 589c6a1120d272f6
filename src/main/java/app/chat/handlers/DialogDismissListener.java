/*
 * Closes the dialog it is attached to; both kinds do the same, and the kind only labels which
 * dialog the listener belongs to.
 */
package app.chat.handlers;

import androidx.appcompat.app.AlertDialog;

import com.galderix.dyxhh.utils.DialogUtils;

/**
 * Plain "取消" buttons of the settings dialogs: they only close the dialog. Kind 9 is the
 * auto-start guide, kind 10 the background-run reminder.
 */
public final class DialogDismissListener implements DialogUtils.OnClickListener {
    public final int kind;

    public DialogDismissListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(AlertDialog dialog) {
        // Both branches only dismiss, so any kind value, known or not, closes the dialog.
        switch (this.kind) {
            case 9: // auto_start -> 取消
                dialog.dismiss();
                return;
            default: // background_run -> 取消
                dialog.dismiss();
                return;
        }
    }
}
