/*
 * Watchdog for one chat item of a HeadlessSparkRunner. It compares runner.current to its item by
 * reference. While that item is still pending, it sends a failure into onSendResult along the same
 * path that a real result takes.
 */
package app.chat.session;

import com.galderix.dyxhh.model.ChatItem;

/**
 * kind 2 is the runner's per-item timeout, posted 40 s after an item starts: if that item is still
 * the current one, it ends as failed and the run moves on. A runner stopped on the login page has no
 * WebView left and is left alone.
 */
public final class ItemTimeoutTask implements Runnable {
    public final int kind;
    public final HeadlessSparkRunner runner;
    public final ChatItem item;

    public ItemTimeoutTask(int kind, HeadlessSparkRunner runner, ChatItem item) {
        this.kind = kind;
        this.runner = runner;
        this.item = item;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                // A result already came (current cleared or moved on to the next item), or the
                // runner was stopped
                if (item == null || runner.current != item || runner.webView == null) {
                    return;
                }
                runner.log("单项超时(40s)未收到发送结果: " + item.name);
                // ok 0 is the failure value, so the run moves on through onSendResult just as it
                // does for a failure the script reports.
                runner.onSendResult(0, "单项超时(40s)");
                return;
        }
    }
}
