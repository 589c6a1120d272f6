/*
 * Each pass checks that the screen is alive, counts itself in parseAttempts and runs PARSE_JS. The
 * callback merges the result into the adapter and saves a copy of the adapter's rows only when
 * mergeWebItems reports changes.
 */
package app.chat.handlers;

import com.galderix.dyxhh.ChatActivity;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A pass of scheduleCompletionParse (kind 2): parses the page again and merges what it finds into
 * the rows already shown, through ChatListAdapter.mergeWebItems.
 */
public final class CompletionParseTask implements Runnable {
    public final ChatActivity activity;
    /**
     * Used only to number the log lines.
     */
    public final int round;
    public final int kind;

    public CompletionParseTask(ChatActivity activity, int round, int kind) {
        this.activity = activity;
        this.round = round;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ChatActivity a = this.activity;
        switch (kind) {
            case 2:
                if (!a.isActivityAlive()) return;
                a.parseAttempts++;
                a.backgroundWebView.evaluateJavascript(ChatActivityTask.PARSE_JS, value -> {
                    try {
                        // A null or non-array value throws inside JSONArray and is logged as a
                        // failed round, leaving the rows untouched.
                        int changed = a.adapter.mergeWebItems(new JSONArray(value));
                        // 有改动才保存
                        if (changed > 0) {
                            // Passes a new list so later adapter changes do not alter the list
                            // handed to the store.
                            a.chatStore.save(new ArrayList<>(a.adapter.items));
                        }
                        a.logMessage("[补全解析] 第 " + round + " 轮：更新 " + changed + " 项");
                    } catch (Throwable t) {
                        a.logMessage("[补全解析] 第 " + round + " 轮解析失败: " + t.getMessage());
                    }
                });
                return;
        }
    }
}
