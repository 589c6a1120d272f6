/*
 * Lets page JavaScript report a send result. WebView calls JavascriptInterface methods on a
 * background thread, so the result is posted as a SendResultTask to the runner's handler.
 */
package app.chat.session;

import android.webkit.JavascriptInterface;

public final class JsBridge {

    public final HeadlessSparkRunner host;

    public JsBridge(HeadlessSparkRunner host) {
        this.host = host;
    }

    @JavascriptInterface
    public void onSendResult(int ok, String msg) {
        host.handler.post(new SendResultTask(this, ok, msg));
    }
}
