/*
 * Logs the result of the scroll-to-top script, then posts a ChatActivityTask of kind 12 on the
 * activity's main handler after the stored delay.
 */
package app.chat.handlers;

import android.webkit.ValueCallback;

import com.galderix.dyxhh.ChatActivity;

/**
 * Result of the scroll-to-top script ('topped' or 'no-op'): the send script is injected (task kind
 * 12) once the list has had delay ms to settle.
 */
public final class ScrollTopCallback implements ValueCallback<String> {
    public final ChatActivity activity;
    /**
     * Milliseconds handed unchanged to postDelayed.
     */
    public final int delay;

    public ScrollTopCallback(ChatActivity activity, int delay) {
        this.activity = activity;
        this.delay = delay;
    }

    @Override
    public final void onReceiveValue(String value) {
        activity.logMessage("会话列表回到顶部: " + value + "，" + delay + "ms 后注入发送脚本");
        activity.mainHandler.postDelayed(new ChatActivityTask(activity, 12), delay);
    }
}
