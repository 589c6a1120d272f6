/*
 * Receives send results from page scripts and forwards them to ChatActivity.onSendResult.
 */
package app.chat.handlers;

import android.webkit.JavascriptInterface;

import com.galderix.dyxhh.ChatActivity;

/**
 * ChatActivity's "AndroidBridge": send_msg.js reports each send here.
 */
public final class JsBridge {

    public final ChatActivity activity;

    public JsBridge(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Only annotated methods are reachable from page scripts on API 17 and later; ok and msg
     * arrive as the script passed them.
     */
    @JavascriptInterface
    public void onSendResult(int ok, String msg) {
        // Called on a JavaScript bridge thread, so the result is handed over on the main thread.
        activity.mainHandler.post(() -> activity.onSendResult(ok, msg));
    }
}
