/*
 * A Runnable that ChatWebViewClient posts to the activity's main handler and that acts on the
 * ChatActivity held by that client. Kinds 0 and 1 open MainActivity with NEW_TASK and CLEAR_TOP
 * and finish the activity. Any other kind injects the send script only while the activity is
 * alive, in auto-spark mode and holding a pending item.
 */
package app.chat.handlers;

import android.content.Intent;

import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.MainActivity;

/**
 * ChatWebViewClient 延迟投递的任务：kind 0/1 退回 MainActivity，
 * 其余在页面仍存活且有待发送项时注入发送脚本。
 */
public final class DelayedRedirect implements Runnable {
    public final int kind;
    public final ChatWebViewClient owner;
    public DelayedRedirect(ChatWebViewClient owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }
    @Override public void run() {
        switch (kind) {
            case 0: {
                ChatActivity activity = (ChatActivity) owner.owner;
                Intent i = new Intent(activity, MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // activities above it are closed, instead of a new instance being stacked on top.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                activity.finish();
                break;
            }
            case 1: {
                ChatActivity activity = (ChatActivity) owner.owner;
                Intent i = new Intent(activity, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                activity.finish();
                break;
            }
            default: {
                ChatActivity activity = (ChatActivity) owner.owner;
                // The task runs seconds after the page finished, so the activity may already be
                // gone or the pending item cleared by then. If any check fails, nothing happens
                // and the script is not injected.
                if (activity.isActivityAlive() && activity.autoSparkMode && activity.pendingItem != null) {
                    activity.injectSendScript();
                }
                break;
            }
        }
    }
}
