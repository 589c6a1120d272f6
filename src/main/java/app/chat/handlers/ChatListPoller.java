/*
 * Counts the conversation rows the chat page has rendered by running COUNT_JS and receiving the
 * number in onReceiveValue. run starts a check only after confirming its owner still waits on a
 * send. The callback checks again, since the send may settle while the script runs. The same
 * object is both the Runnable and the callback, and it re-posts whatever Runnable the caller put
 * in selfHolder[0].
 */
package app.chat.handlers;

import android.webkit.ValueCallback;

import com.galderix.dyxhh.ChatActivity;

import app.chat.session.HeadlessSparkRunner;

/**
 * Polls the chat page until conversation items are rendered, then starts the send. Mode 0 serves
 * ChatActivity (scroll to top, then inject); any other mode serves HeadlessSparkRunner (inject).
 * Re-posts itself through selfHolder[0] every 500 ms; after 15 s it injects anyway and the send
 * script reports what it finds.
 */
public final class ChatListPoller implements Runnable, ValueCallback<String> {
    // 会话项渲染数量
    private static final String COUNT_JS = "(function(){try{return document.querySelectorAll('.conversationConversationItemwrapper').length;}catch(e){return 0;}})();";

    public final int mode;
    public final Object owner;
    /**
     * Set once by the caller, so the 15 s limit counts from that moment across all re-posts.
     */
    public final long startTime;
    /**
     * One-element array whose first slot holds the Runnable posted for the next check.
     */
    public final Runnable[] selfHolder;

    public ChatListPoller(Object owner, long startTime, Runnable[] selfHolder, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.startTime = startTime;
        this.selfHolder = selfHolder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ChatActivity activity = (ChatActivity) owner;
                // The item was settled meanwhile (result or timeout), or the page is gone
                if (!activity.isActivityAlive() || activity.pendingItem == null) {
                    return;
                }
                activity.backgroundWebView.evaluateJavascript(COUNT_JS, this);
                return;
            }
            default: {
                HeadlessSparkRunner runner = (HeadlessSparkRunner) owner;
                if (runner.webView == null || runner.current == null) {
                    return;
                }
                runner.webView.evaluateJavascript(COUNT_JS, this);
                return;
            }
        }
    }

    @Override
    public final void onReceiveValue(String value) {
        int count = 0;
        try {
            // The value arrives as JSON text, so 3 and "3" both give 3. Null or anything
            // non-numeric leaves count at 0, and polling goes on.
            count = Integer.parseInt(value == null ? "0" : value.replace("\"", "").trim());
        } catch (NumberFormatException ignored) {}
        long elapsed = System.currentTimeMillis() - startTime;
        switch (mode) {
            case 0: {
                ChatActivity activity = (ChatActivity) owner;
                if (!activity.isActivityAlive() || activity.pendingItem == null) {
                    return;
                }
                // A rendered list wins over the timeout; for example, 4 rows at 16 s still take
                // this branch. With 0 rows at 14.8 s the check is re-posted, and at 15.3 s the
                // script is injected.
                if (count > 0) {
                    activity.logMessage("会话列表已渲染(" + count + " 项，等待 " + elapsed + "ms)，回到顶部后注入发送脚本");
                    ChatActivity.scrollToTopThenInject(activity, 1500);
                } else if (elapsed >= 15000L) {
                    activity.logMessage("等待会话列表渲染超时(" + (elapsed / 1000L) + "s)，直接注入发送脚本");
                    activity.injectSendScript();
                } else {
                    activity.mainHandler.postDelayed(selfHolder[0], 500L);
                }
                return;
            }
            default: {
                HeadlessSparkRunner runner = (HeadlessSparkRunner) owner;
                if (runner.webView == null || runner.current == null) {
                    return;
                }
                // Unlike mode 0, the headless path injects without scrolling to the top first.
                if (count > 0) {
                    runner.log("会话列表已渲染(" + count + " 项，等待 " + elapsed + "ms)，注入发送脚本");
                    HeadlessSparkRunner.injectSendScript(runner);
                } else if (elapsed >= 15000L) {
                    runner.log("等待会话列表渲染超时(" + (elapsed / 1000L) + "s)，直接注入发送脚本");
                    HeadlessSparkRunner.injectSendScript(runner);
                } else {
                    runner.handler.postDelayed(selfHolder[0], 500L);
                }
                return;
            }
        }
    }
}
