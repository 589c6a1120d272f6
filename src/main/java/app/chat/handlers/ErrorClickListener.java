/*
 * Acts on ErrorActivity through its binding. The copy click reads the report from binding.title,
 * and restart goes through CrashHandler before leaving for a fresh MainActivity.
 */
package app.chat.handlers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.galderix.dyxhh.ErrorActivity;
import com.galderix.dyxhh.MainActivity;
import com.galderix.dyxhh.utils.CrashHandler;

/**
 * Clicks on the crash screen: kind 0 (back icon) closes it, 1 (copy icon) copies the report,
 * any other kind (restart card) clears the report and starts the app again.
 */
public final class ErrorClickListener implements View.OnClickListener {

    public final ErrorActivity activity;
    public final int kind;

    public ErrorClickListener(ErrorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ErrorActivity a = this.activity;
        switch (kind) {
            case 0:
                a.finish();
                return;
            case 1:
                ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                // Without a clipboard service, nothing is copied and no toast is shown.
                if (cm != null) {
                    // The clip label is crash, and the text is whatever title shows at click time.
                    cm.setPrimaryClip(ClipData.newPlainText("crash", a.binding.title.getText().toString()));
                    Toast.makeText(a, "报错信息已复制", Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                // The report is removed first, so the new start does not show it again.
                CrashHandler.clearLatestCrash(a);
                Intent intent = new Intent(a, MainActivity.class);
                // CLEAR_TASK empties the task, so neither the crash screen nor older screens stay
                // under the new login screen; the chat screen's back-to-login uses CLEAR_TOP
                // instead.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                a.startActivity(intent);
                a.finish();
        }
    }
}
