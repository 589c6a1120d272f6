/*
 * Routes a WebView's console output and page titles into ChatActivity's log. Console messages
 * containing "[SEND]" are logged with their source and line appended, every other console message
 * is consumed without being logged, and each reported page title is logged as it arrives.
 */
package app.chat.handlers;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galderix.dyxhh.ChatActivity;

/**
 * WebChrome 客户端：过滤 console（只放行包含 "[SEND]" 的），把控制台消息透传到 activity 日志。
 */
public final class ChatWebChromeClient extends WebChromeClient {

    /**
     * Single log target for both callbacks, fixed at construction.
     */
    public final ChatActivity activity;
    public ChatWebChromeClient(ChatActivity activity) { this.activity = activity; }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg = consoleMessage.message();
        if (msg != null) {
            if (msg.contains("[SEND]")) {
                activity.logMessage("[JS] " + msg + " (" +
                        consoleMessage.sourceId() + ":" +
                        consoleMessage.lineNumber() + ")");
            } else if (!msg.contains("CORS") &&
                    !msg.contains("Access-Control") &&
                    !msg.contains("Derived key") &&
                    !msg.contains("Content Security Policy") &&
                    !msg.contains("Mixed Content") &&
                    (!msg.contains("Failed to load") || !msg.contains(".js")) &&
                    !msg.contains("Refused to") &&
                    !msg.contains("blocked by CORS") &&
                    !msg.contains("XMLHttpRequest") &&
                    !msg.contains("net::ERR_")) {
                msg.contains("net::ERR_FAILED");
            }
        }
        // Returning true marks every message as handled, null ones included, so the WebView does
        // not print it to its own console log.
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        activity.logMessage("页面标题: " + title);
    }
}
