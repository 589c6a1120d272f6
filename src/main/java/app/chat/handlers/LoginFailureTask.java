package app.chat.handlers;

import android.view.View;
import android.widget.Toast;

import com.galderix.dyxhh.MainActivity;

/**
 * Runnable bound to a {@link LoginCallbackAdapter}: kind 0 reports a QR code failure,
 * any other kind appends the message to the activity log.
 */
public final class LoginFailureTask implements Runnable {

    public final LoginCallbackAdapter holder;
    public final String message;
    public final int kind;

    public LoginFailureTask(LoginCallbackAdapter adapter, String message, int kind) {
        this.kind = kind;
        this.holder = adapter;
        this.message = message;
    }

    @Override
    public void run() {
        // This touches views and shows a Toast, so it must run on the main thread. Kind 0 also
        // hides the progress and resets the status. Other kinds only log.
        switch (kind) {
            default:
                holder.activity.appendLog(this.message);
                return;
            case 0:
                MainActivity activity = holder.activity;
                activity.binding.progressView.setVisibility(View.GONE);
                activity.binding.statusText.setText("未登录");
                activity.appendLog("二维码获取失败: " + this.message);
                Toast.makeText(activity, "二维码获取失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }
}
