/*
 * Runs once CookieManager.removeAllCookies reports completion. It flushes the cookie store to
 * disk, relaunches MainActivity in a fresh cleared task, finishes the settings screen and kills
 * the current process, so the app restarts with no in-memory state.
 */
package app.chat.handlers;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.galderix.dyxhh.MainActivity;
import com.galderix.dyxhh.SettingActivity;

public final class CookieFlushCallback implements ValueCallback {
    public final SettingActivity activity;
    public final CookieManager cookieManager;

    public CookieFlushCallback(SettingActivity activity, CookieManager cookieManager) {
        this.activity = activity;
        this.cookieManager = cookieManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onReceiveValue(Object success) {
        CookieManager cm = cookieManager;
        SettingActivity a = activity;
        // Flushing before the kill writes the cookie removal to persistent storage. A failure is
        // ignored so the restart still happens.
        try { cm.flush(); } catch (Throwable ignore) {}
        Intent intent = new Intent(a, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(intent);
        a.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
