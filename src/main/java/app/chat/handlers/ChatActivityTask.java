/*
 * Runs the chat screen's delayed steps on the main thread, one step per kind, each acting on
 * ChatActivity's shared fields. Kinds 4 and 6 run PARSE_JS in the background WebView and hand the
 * JSON to applyParsed. applyParsed turns it into ChatItem rows through parseItems, restores pinned
 * flags, saves the merged list and switches the screen from skeleton to list. Later kind 6 runs
 * and ChatRetryTask check the listLoaded flag it sets before parsing again. The other kinds
 * forward to ChatActivity methods or, for kind 9, fail a send that got no result.
 */
package app.chat.handlers;

import android.content.Intent;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.MainActivity;
import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.service.SparkService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import chat.list.ChatViewHolder;

/**
 * ChatActivity 的延时任务，按 kind 分派：
 * 0 无登录态退回登录页，3 置顶等待结束后构建队列，4 下拉刷新后重新解析，6 页面加载后的检查解析，
 * 7 延迟的自动启动，8 发送结果后处理下一项，9 测试发送超时，10 展开首个会话侧滑菜单，
 * 12 注入发送脚本，13 恢复上次未完成的发送。
 */
public final class ChatActivityTask implements Runnable {

    /**
     * 从 /chat 页面读出会话列表，返回数组（evaluateJavascript 回调得到其 JSON）：
     * [{name, content, avatar, spark, days, sparkType, time, isStickOnTop}]
     */
    public static final String PARSE_JS = "(function(){"
            + "function txt(el, sel){ var e = el.querySelector(sel); return e ? (e.innerText || '').trim() : ''; }"
            + "var out = [];"
            + "var items = document.querySelectorAll('.conversationConversationItemwrapper');"
            + "for (var i = 0; i < items.length; i++) {"
            + "  var it = items[i];"
            + "  var img = it.querySelector('[class*=\"avatar\"] img') || it.querySelector('img');"
            + "  var sp = it.querySelector('[class*=\"spark\"], [class*=\"Spark\"]');"
            + "  var days = sp ? (sp.innerText || '').replace(/\\D/g, '') : '';"
            + "  var type = '';"
            + "  if (sp) { var si = sp.tagName === 'IMG' ? sp : sp.querySelector('img');"
            + "    var m = si ? (si.src || '').match(/(normal|gray)_normal/) : null; if (m) type = m[0]; }"
            + "  out.push({ name: txt(it, '[class*=\"name\"]'), content: txt(it, '[class*=\"content\"]'),"
            + "    avatar: img ? (img.src || '') : '', spark: days !== '', days: days, sparkType: type,"
            + "    time: txt(it, '[class*=\"time\"]'), isStickOnTop: /stick|top/i.test(String(it.className)) });"
            + "}"
            + "return out;"
            + "})();";

    public final ChatActivity activity;
    public final int kind;
    /** The item pending when the task was made; kind 9 fails only that send. */
    public final ChatItem pendingItem;

    public ChatActivityTask(ChatActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
        // Captured when the task is made, not when it runs. A timeout posted while item A was
        // pending compares against A, so if A already got a result and B is now pending, kind 9
        // leaves B alone.
        this.pendingItem = activity.pendingItem;
    }

    @Override
    public final void run() {
        ChatActivity a = this.activity;
        switch (this.kind) {
            case 0: {
                // 无 sessionid：退回登录页
                Intent intent = new Intent(a, MainActivity.class);
                // NEW_TASK with CLEAR_TOP drops activities above an existing login screen, and
                // finish removes the chat screen, so back does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a.startActivity(intent);
                a.finish();
                return;
            }
            case 3:
                a.runContinueStartAutoSparkAfterAnomalyCheck();
                return;
            case 4:
                // 回到顶部后重新解析，结束刷新动画
                if (a.backgroundWebView == null) {
                    a.finishRefreshing();
                    return;
                }
                a.logMessage("刷新：解析当前会话列表...");
                // The callback comes back on the main thread with the script's JSON.
                // finishRefreshing runs inside it whether or not anything parsed, so the refresh
                // spinner stops either way.
                a.backgroundWebView.evaluateJavascript(PARSE_JS, value -> {
                    applyParsed(a, value);
                    a.finishRefreshing();
                });
                return;
            case 6:
                // 列表已加载后其余检查不再解析
                if (a.listLoaded || a.backgroundWebView == null) {
                    return;
                }
                a.retryAttempts++;
                a.logMessage("第 " + a.retryAttempts + " 次检查会话列表...");
                a.backgroundWebView.evaluateJavascript(PARSE_JS, value -> {
                    // Checked again inside the callback because another parse may have loaded the
                    // list while this script ran; the first result wins.
                    if (!a.listLoaded) {
                        applyParsed(a, value);
                    }
                });
                return;
            case 7: {
                // Builds the key from the configured time; for example, hour 8 and minute 5 give
                // 08:05. A run that SparkService.isDone reports as done for that key is skipped.
                String sparkAt = String.format(Locale.CHINA, "%02d:%02d", a.settings.getSparkHour(), a.settings.getSparkMinute());
                if (SparkService.isDone(a, sparkAt)) {
                    a.logMessage("今天此时间(" + sparkAt + ")续火花已完成，忽略延迟启动");
                    return;
                }
                a.logMessage("执行延迟的自动续火花启动");
                // Set before tryStartAutoSpark, so a tap on the start button meanwhile sees the
                // mode and is ignored as a duplicate.
                a.autoSparkMode = true;
                a.tryStartAutoSpark();
                return;
            }
            case 8:
            case 13:
                a.processAutoSparkQueue();
                return;
            case 9:
                // 测试发送 30 秒内没有结果；按引用比较，之前测试发送留下的超时不影响之后的发送
                if (a.pendingItem != null && a.pendingItem == pendingItem) {
                    a.logMessage("测试发送超时: " + a.pendingItem.name);
                    try {
                        // Sets the page flag that stops the send script. If the WebView is null or
                        // the call fails, the error is swallowed so the timeout is still reported.
                        a.backgroundWebView.evaluateJavascript("window.__sendCancelled=true;", null);
                    } catch (Throwable ignored) {
                    }
                    // Reported as a failed send (ok 0) through the same path a script result
                    // takes.
                    a.onSendResult(0, "发送超时");
                }
                return;
            case 10: {
                RecyclerView.ViewHolder holder = a.binding.chatList.findViewHolderForAdapterPosition(0);
                if (holder instanceof ChatViewHolder && ((ChatViewHolder) holder).swipeMenu != null) {
                    ((ChatViewHolder) holder).swipeMenu.smoothExpand();
                }
                return;
            }
            case 12:
                a.injectSendScriptSafe();
                return;
            default:
                return;
        }
    }

    /**
     * Reads the parse script's result. A broken or empty result leaves the skeleton as it is, so a
     * later check can try again.
     */
    static void applyParsed(ChatActivity a, String value) {
        // parseItems returns null when the value was not a JSON array; null and an empty list both
        // leave every flag as it was.
        List<ChatItem> fresh = parseItems(value);
        if (fresh == null || fresh.isEmpty()) {
            a.logMessage("会话列表暂未解析到数据，等待下次检查");
            return;
        }
        // 按本地置顶 key 恢复置顶，再与本地列表合并保存
        HashSet<String> pinned = a.loadPinnedKeys();
        for (ChatItem c : fresh) {
            // Pinned state comes from the local keys, not from the page's isStickOnTop, which
            // parseItems keeps apart in webTop.
            if (pinned.contains(c.key())) c.isTop = true;
        }
        List<ChatItem> list = a.chatStore.replaceWithFreshAndRestorePinned(fresh);
        a.adapter.setItems(list);
        // listLoaded stops later kind 6 checks and the ChatRetryTask chain; refreshing is allowed
        // only from here on.
        a.listLoaded = true;
        a.listLoading = false;
        a.shimmerShown = false;
        a.binding.chatList.hideShimmerAdapter();
        a.binding.refreshLayout.setEnableRefresh(true);
        a.logMessage("会话列表已加载: " + list.size() + " 条（置顶 " + a.adapter.collectTopItems().size() + "）");
        // Guarded by dataLoaded, while scheduleCompletionParse runs after every parse that
        // returned items.
        if (!a.dataLoaded) {
            a.onDataLoaded();
        }
        a.scheduleCompletionParse();
    }

    // The script returns an array, so the callback value is its JSON. Anything else gives null.
    static List<ChatItem> parseItems(String value) {
        try {
            // The callback value is the array's JSON. For example, [{"name":"A","days":"12"}]
            // gives one item with days 12; the text null or any non-array throws and becomes a
            // null result.
            JSONArray arr = new JSONArray(value);
            List<ChatItem> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not objects are skipped; missing keys default to empty text or
                // false.
                if (o == null) continue;
                ChatItem item = new ChatItem(o.optString("avatar", ""), o.optString("name", ""),
                        o.optString("content", ""), o.optBoolean("spark", false), o.optString("days", ""),
                        o.optString("sparkType", ""), o.optString("time", ""));
                item.webTop = o.optBoolean("isStickOnTop", false);
                out.add(item);
            }
            return out;
        } catch (Throwable t) {
            Log.w("ChatActivity", "会话列表解析失败: " + t.getMessage());
            return null;
        }
    }
}
