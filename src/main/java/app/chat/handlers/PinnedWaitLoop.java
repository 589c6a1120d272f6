/*
 * Main-thread polling step for auto spark mode that waits until enough pinned conversations show
 * up in the adapter. Every run measures elapsed time from the shared startTime, so all steps in
 * one chain share a single 15 s budget. refreshFired and retryActions are one-element arrays
 * shared with the caller. refreshFired keeps the one-off autoRefresh across runs, and the caller
 * must fill retryActions[0] before the first post.
 */
package app.chat.handlers;

import android.util.Log;

import com.galderix.dyxhh.ChatActivity;

/**
 * Polls until the pinned list reaches the expected size (or 15s pass), then runs the continuation.
 * Re-posts itself through retryActions[0] every 800ms.
 */
public final class PinnedWaitLoop implements Runnable {
    public final ChatActivity activity;
    public final ChatActivityTask continuation;
    public final long startTime;
    public final int expectedCount;
    public final boolean[] refreshFired;
    public final Runnable[] retryActions;

    public PinnedWaitLoop(ChatActivity activity, ChatActivityTask continuation, long startTime, int expectedCount, boolean[] refreshFired, Runnable[] retryActions) {
        this.activity = activity;
        this.continuation = continuation;
        this.startTime = startTime;
        this.expectedCount = expectedCount;
        this.refreshFired = refreshFired;
        this.retryActions = retryActions;
    }

    @Override
    public final void run() {
        ChatActivityTask continuation = this.continuation;
        long startTime = this.startTime;
        boolean[] refreshFired = this.refreshFired;
        Runnable[] retryActions = this.retryActions;
        ChatActivity chatActivity = this.activity;
        boolean continued = false;
        try {
            // Every exit runs the continuation: cancel, count reached, 15 s elapsed, or an exception
            // before it ran. The continuation therefore always happens exactly once per chain.
            if (!chatActivity.autoSparkMode) {
                chatActivity.logMessage("【置顶异常 wait-loop】autoSparkMode 已取消，停止等待");
                continued = true;
                continuation.run();
                return;
            }
            long elapsed = System.currentTimeMillis() - startTime;
            // A null adapter counts as 0 items, so the loop keeps waiting instead of failing.
            int actual = chatActivity.adapter == null ? 0 : chatActivity.adapter.collectTopItems().size();
            int expected = this.expectedCount;
            // Example: with expectedCount 3 and 3 items after 1.6 s, the continuation runs at
            // once. With 2 items the loop goes on.
            if (actual >= expected) {
                chatActivity.logMessage("【置顶异常 wait-loop 命中】elapsed=" + (elapsed / 1000L) + "s，actual=" + actual + "≥expect=" + expected + "，进入正式流程");
                continued = true;
                continuation.run();
                return;
            }
            if (elapsed >= 15000L) {
                chatActivity.logMessage("【置顶异常 wait-loop 超时】" + (elapsed / 1000L) + "s，actual=" + actual + " < expect=" + expected + "，仍然进入正式流程（按当前已取到的发送）");
                Log.w("ChatActivity", "【置顶异常 wait-loop 超时】actual=" + actual + " expect=" + expected + "，存在漏发风险");
                continued = true;
                continuation.run();
                return;
            }
            // One autoRefresh is triggered once more than 2 s have passed without enough items.
            // refreshFired[0] limits it to once per chain, and a refresh already running defers
            // it.
            if (!refreshFired[0] && elapsed > 2000L && chatActivity.binding != null && !chatActivity.binding.refreshLayout.isRefreshing()) {
                refreshFired[0] = true;
                chatActivity.logMessage("【置顶异常】等 2s 仍未补齐，主动触发 1 次 SmartRefreshLayout.autoRefresh() 重建会话列表");
                try {
                    chatActivity.binding.refreshLayout.autoRefresh();
                } catch (Throwable e) {
                    Log.w("ChatActivity", "autoRefresh 异常: " + e.getMessage());
                }
            }
            // Logs only when elapsed falls within the first 800 ms of each 4 s window, about every
            // fifth step. For example, 4.3 s logs and 4.9 s does not.
            if (elapsed % 4000L < 800L) {
                chatActivity.logMessage("【置顶异常等待中】elapsed=" + (elapsed / 1000L) + "s / 15s actual=" + actual + " expect=" + expected + " refreshFired=" + refreshFired[0]);
            }
            chatActivity.mainHandler.postDelayed(retryActions[0], 800L);
        } catch (Throwable e) {
            chatActivity.logMessage("❌ 置顶异常 wait-loop 异常，仍进入正式流程: " + e.getMessage());
            // A continuation that threw partway has already run.
            if (continued) return;
            try {
                // Errors from this fallback run are swallowed so that the catch block never
                // throws.
                continuation.run();
            } catch (Throwable ignored) {
            }
        }
    }
}
