/*
 * Hands web-view login events to the activity on the UI thread. Each callback wraps its arguments
 * in a task object and posts it with runOnUiThread, so that work runs on the main thread whichever
 * thread calls the callback.
 */
package app.chat.handlers;

import android.graphics.Bitmap;
import android.util.Log;

import com.galderix.dyxhh.MainActivity;
import com.galderix.dyxhh.web.DouyinWebViewManager;

public final class LoginCallbackAdapter implements DouyinWebViewManager.Callback {
    public final MainActivity activity;

    public LoginCallbackAdapter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onLog(String message) {
        // Log messages go to logcat and are also shown through LoginFailureTask with selector 1.
        // QR-code failures use the same class with selector 0.
        Log.i("MainActivity", message);
        this.activity.runOnUiThread(new LoginFailureTask(this, message, 1));
    }

    @Override
    public final void onLoginSuccess() {
        this.activity.runOnUiThread(new LoginSuccessTask(this, 0));
    }

    @Override
    public final void onQrCodeFailed(String reason) {
        this.activity.runOnUiThread(new LoginFailureTask(this, reason, 0));
    }

    @Override
    public final void onQrCodeReady(Bitmap qrCode, String loginLink) {
        this.activity.runOnUiThread(new ChatCallbackTask(1, loginLink, this, qrCode));
    }
}
