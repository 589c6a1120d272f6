/*
 * Drives a self-repeating retry chain on delayHandler that ends once listLoaded is set.
 */
package app.chat.handlers;

import com.galderix.dyxhh.ChatActivity;

/**
 * Kind 3: the retry that ChatActivity posts 10 s after onCreate. While no list has loaded it
 * parses the page again and comes back every 10 s.
 */
public final class ChatRetryTask implements Runnable {
    public final int kind;
    public final ChatActivity activity;

    public ChatRetryTask(int kind, ChatActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ChatActivity a = this.activity;
        switch (kind) {
            case 3:
                // The only exit: the chain ends once a parse has loaded the list.
                if (a.listLoaded) return;
                a.retryCount++;
                a.logMessage("10 秒内未加载到会话列表，第 " + a.retryCount + " 次重试解析");
                // Runs inline. Kind 6 raises retryAttempts as well, so each retry bumps both
                // counters.
                new ChatActivityTask(a, 6).run();
                a.delayHandler.postDelayed(this, 10000L);
                return;
        }
    }
}
