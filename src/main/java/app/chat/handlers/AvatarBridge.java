package app.chat.handlers;

import android.webkit.JavascriptInterface;

import com.galderix.dyxhh.ChatActivity;

public final class AvatarBridge {
    public final ChatActivity activity;

    public AvatarBridge(ChatActivity activity) {
        this.activity = activity;
    }

    // Called from page JS; hands the data over to the main thread
    @JavascriptInterface
    public void onAvatarData(String data) {
        // The page calls this as window.AvatarBridge.onAvatarData with a JSON string, so the
        // method name must stay in sync.
        this.activity.mainHandler.post(new ChatUiTask(7, this, data));
    }
}
