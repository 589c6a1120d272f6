package app.chat.handlers;

import android.graphics.Bitmap;
import android.util.Log;

import com.galderix.dyxhh.MainActivity;
import com.galderix.dyxhh.web.DouyinWebViewManager;

/**
 * Every callback posts its work through runOnUiThread, so the tasks run on the main thread
 * whichever thread the manager calls from.
 */
public final class LoginCallbackAdapter implements DouyinWebViewManager.Callback {
    public final MainActivity activity;

    public LoginCallbackAdapter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // com.galderix.dyxhh.web.DouyinWebViewManager.Callback
    public final void onLog(String str) {
        Log.i("MainActivity", str);
        // Log lines reuse LoginFailureTask with mode 1; QR failures use mode 0.
        LoginFailureTask loginFailureTask = new LoginFailureTask(this, str, 1);
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(loginFailureTask);
    }

    @Override // com.galderix.dyxhh.web.DouyinWebViewManager.Callback
    public final void onLoginSuccess() {
        LoginSuccessTask loginSuccessTask = new LoginSuccessTask(this, 0);
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(loginSuccessTask);
    }

    @Override // com.galderix.dyxhh.web.DouyinWebViewManager.Callback
    public final void onQrCodeFailed(String str) {
        LoginFailureTask loginFailureTask = new LoginFailureTask(this, str, 0);
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(loginFailureTask);
    }

    @Override // com.galderix.dyxhh.web.DouyinWebViewManager.Callback
    public final void onQrCodeReady(Bitmap bitmap, String str) {
        // The bitmap and text are passed on unchanged to the task.
        ChatCallbackTask chatCallbackTask = new ChatCallbackTask(1, str, this, bitmap);
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(chatCallbackTask);
    }
}
