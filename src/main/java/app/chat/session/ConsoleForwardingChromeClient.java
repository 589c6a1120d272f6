/*
 * Passes only WebView console messages that contain [SEND] to logcat under the HeadlessRunner tag.
 * Returning true marks every message as handled.
 */
package app.chat.session;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class ConsoleForwardingChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        String m = msg.message();
        if (m != null && m.contains("[SEND]")) {
            android.util.Log.i("HeadlessRunner", "[JS] " + m);
        }
        return true;
    }
}
