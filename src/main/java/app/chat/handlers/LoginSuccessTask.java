/*
 * Completes a login in two steps. Kind 0 hides the progress, QR and login views and closes the
 * in-app browser if it is open. It then sets the status text, shows a toast, logs a WebView
 * major-version note and posts a kind-1 task for the same adapter 800 ms later. Kind 1 starts
 * ChatActivity in a new task and finishes the MainActivity.
 */
package app.chat.handlers;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.galderix.dyxhh.App;
import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.MainActivity;

/**
 * Runnable bound to a {@link LoginCallbackAdapter}: kind 0 updates the UI after login,
 * any other kind opens {@link ChatActivity}.
 */
public final class LoginSuccessTask implements Runnable {

    public final LoginCallbackAdapter holder;
    public final int kind;

    public LoginSuccessTask(LoginCallbackAdapter adapter, int kind) {
        this.kind = kind;
        this.holder = adapter;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                MainActivity a = holder.activity;
                Intent intent = new Intent(a, ChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                a.startActivity(intent);
                a.finish();
                return;
            case 0:
                MainActivity activity = holder.activity;
                activity.binding.progressView.setVisibility(View.GONE);
                activity.binding.qrContainer.setVisibility(View.GONE);
                activity.binding.loginButton.setVisibility(View.GONE);
                if (activity.browserVisible) {
                    activity.hideBrowser();
                }
                activity.binding.statusText.setText("已登录");
                Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                int curVer = App.getWebViewMajorVersion();
                int checkVer = App.getWebViewMajorVersion();
                // A version of 0 or below counts as normal, as does 80 and above; e.g. 75 takes
                // the second branch and logs the lower-version note.
                String verNote = (checkVer <= 0 || checkVer >= 80)
                        ? "[Kernel] 登录后校验：系统 WebView 内核 v" + curVer + " ≥v80，正常。"
                        : "[Kernel] 登录后校验：当前系统 WebView 内核 v" + curVer + " < 80，进入 ChatActivity 后将显示更新提示卡片。";
                activity.appendLog(verNote);
                // The new task shares this adapter, so kind 1 acts on the same MainActivity, and
                // that activity is finished only after this 800 ms delay.
                new Handler(Looper.getMainLooper()).postDelayed(new LoginSuccessTask(holder, 1), 800L);
        }
    }
}
