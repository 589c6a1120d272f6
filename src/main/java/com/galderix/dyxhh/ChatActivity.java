/*
 * Drives a hidden offscreen WebView on the Douyin web chat page and, at a configured HH:mm slot,
 * sends a configured text to each pinned conversation in turn, one conversation at a time. A run
 * can start from the launch intent, from onNewIntent or from onDataLoaded, and tryStartAutoSpark
 * admits it only after taking both a process-local AtomicBoolean lock and a global lock from
 * SparkService. startAutoSpark compares the stored pinned keys with the adapter's pinned items,
 * then builds sparkQueue. processAutoSparkQueue, injectSendScript and onSendResult then take one
 * item per step, and each step is persisted to the "chat_progress" preferences. onDataLoaded can
 * rebuild an unfinished queue from that saved state, and finishAutoSpark marks the slot done and
 * releases both locks and the wake lock. A second offscreen WebView loads the user's own profile
 * page through a separate JavaScript bridge.
 */
package com.galderix.dyxhh;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewbinding.ViewBindings;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.google.android.material.imageview.ShapeableImageView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.ChatStore;
import com.galderix.dyxhh.utils.DialogUtils;
import com.galderix.dyxhh.utils.NotificationUtils;
import com.galderix.dyxhh.utils.SettingsManager;
import com.galderix.dyxhh.utils.Utils;
import com.galderix.dyxhh.web.BackgroundWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.handlers.AvatarBridge;
import app.chat.handlers.ChatActivityTask;
import app.chat.handlers.ChatCallbackTask;
import app.chat.handlers.ChatClickListener;
import app.chat.handlers.ChatListPoller;
import app.chat.handlers.ChatRefreshListener;
import app.chat.handlers.ChatRetryTask;
import app.chat.handlers.ChatUiTask;
import app.chat.handlers.CompletionParseTask;
import app.chat.handlers.ChatWebChromeClient;
import app.chat.handlers.ChatWebViewClient;
import app.chat.handlers.JsBridge;
import app.chat.handlers.PinnedWaitLoop;
import app.chat.handlers.ScriptInjectCallback;
import app.chat.handlers.ScrollTopCallback;
import app.chat.handlers.SparkTimeReceiver;

import chat.list.ChatListAdapter;

import app.binding.ChatBinding;

/**
 * 聊天页：隐藏 WebView 加载抖音网页端 /chat，按置顶会话顺序自动续火花。
 */
public class ChatActivity extends AppCompatActivity {

    // 本进程内的自动续火花运行锁及获取时间
    public static final AtomicBoolean sparkLock = new AtomicBoolean(false);
    /**
     * Epoch milliseconds at which sparkLock was taken, or 0 when it is not held. tryStartAutoSpark
     * treats a hold older than 30 minutes as stale, but only when this value is nonzero.
     */
    public static volatile long sparkLockTime = 0L;
    /**
     * Created in onCreate; it supplies the spark hour and minute, the message text and the
     * send-if-already-sparked and notify-on-done flags.
     */
    public SettingsManager settings;
    public ChatBinding binding;
    /**
     * The offscreen WebView that loads /chat and runs the send script. It stays null on the
     * low-kernel path and is set back to null in onDestroy, and isActivityAlive returns false
     * whenever it is null.
     */
    public BackgroundWebView backgroundWebView;
    // 头像 WebView（加载 user/self）
    public WebView webView;
    /**
     * The conversation currently being sent. processAutoSparkQueue sets it, and onSendResult and
     * finishAutoSpark clear it; onSendResult returns early when it is null, so only the first
     * result for an item is acted on.
     */
    public ChatItem pendingItem;
    /**
     * Message text for pendingItem, read from settings at each queue step; onSendResult writes it
     * into the adapter and the store on success.
     */
    public String pendingText;
    public ChatListAdapter adapter;
    public ChatStore chatStore;
    /**
     * Partial wake lock created once by acquireWakeLock and reused; finishAutoSpark and onDestroy
     * release it only if it is still held.
     */
    public PowerManager.WakeLock wakeLock;
    public SparkTimeReceiver sparkReceiver;
    /**
     * Carries every delayed task and UI step. onDestroy removes all of its callbacks so none of
     * them runs against a destroyed activity.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One formatter shared by every logMessage caller, which is why logMessage formats inside a
     * synchronized block.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA);
    public boolean listLoaded = false;
    public boolean webReady = false;
    public int retryAttempts = 0;
    // 会话列表仍在加载中（startAutoLoadMore 循环未结束）
    public boolean waitingForChatList = false;
    public int scrollRetryCount = 0;
    // 补全解析的轮次计数
    public int parseAttempts = 0;
    public int scrollPassCount = 0;
    // 当前会话的发送脚本是否已注入
    public boolean sendInProgress = false;
    /**
     * Time at which tryStartAutoSpark began deferring because the chat list was still loading; the
     * log line there promises a wait of up to 60 s.
     */
    public long lastWaitStart = 0L;
    public boolean listLoading = false;
    public boolean shimmerShown = false;
    /**
     * Set to false in onCreate and to true on the first line of onDataLoaded.
     */
    public boolean dataLoaded = false;
    /**
     * True while a run is wanted or in progress. It gates tryStartAutoSpark and decides whether
     * onSendResult continues the queue; saveProgress also stores its negation as "done", which
     * lets onDataLoaded resume an interrupted run.
     */
    public boolean autoSparkMode = false;
    /**
     * Set when processAutoSparkQueue has to reload /chat because the WebView is on another page.
     */
    public boolean redirectingToChat = false;
    /**
     * Set when the activity is launched or relaunched with the auto_spark extra; finishAutoSpark
     * clears it and posts a follow-up task after 2 s.
     */
    public boolean pendingAutoSpark = false;
    /**
     * Conversations still to send, in pinned order. The head is removed at each step, and the list
     * is serialized to "queueJson" as key/name pairs.
     */
    public final ArrayList<ChatItem> sparkQueue = new ArrayList<>();
    /**
     * Size of the queue when it was built; it stays fixed during the run, so each step shows its
     * position as queueTotal minus the remaining size, for example 5 - 4 = 1 gives 【1/5】.
     */
    public int queueTotal = 0;
    /**
     * Incremented only on successful sends in auto mode and restored from saved progress, so
     * counts can span an interrupted run and its resumption.
     */
    public int queueSuccess = 0;
    /**
     * Only retryTask is posted here, 10 s after onCreate; onDestroy clears this handler separately
     * from mainHandler.
     */
    public final Handler delayHandler = new Handler(Looper.getMainLooper());
    public final ChatRetryTask retryTask = new ChatRetryTask(3, this);
    public int retryCount = 0;
    public AlertDialog pendingDialog = null;

    /**
     * Clears the local lock and its timestamp, then the global SparkService lock. Each step sits
     * in its own try, so a failure in one still lets the other be attempted. It is static so that
     * any code holding a Context can call it.
     */
    public static void releaseSparkLock(Context context) {
        try {
            sparkLock.set(false);
            sparkLockTime = 0L;
        } catch (Throwable ignored) {}
        try {
            SparkService.releaseGlobalLock(context);
        } catch (Throwable ignored) {}
    }

    // 先把会话列表滚回顶部，再由回调注入发送脚本
    public static void scrollToTopThenInject(ChatActivity activity, int delay) {
        // With no WebView to scroll, this goes straight to injectSendScript, which checks its own
        // preconditions.
        WebView view = activity.backgroundWebView;
        if (view == null) {
            activity.injectSendScript();
        } else {
            try {
                // The script walks up from the first conversation item to the nearest ancestor
                // whose overflow is auto or scroll and whose content is more than 50 px taller
                // than its box. It falls back to the list wrapper, main/section, the scrolling
                // element or body, scrolls that element to 0, brings the first item into view and
                // returns 'topped' or 'no-op'. ScrollTopCallback receives that result along with
                // the delay.
                view.evaluateJavascript("(function(){var r=null;var firstItem=null;try{  var cs=document.querySelectorAll('.conversationConversationItemwrapper');  if(cs&&cs.length>0){    firstItem=cs[0];    var p=cs[0];    while(p&&p.parentElement){      p=p.parentElement;      var os=p.overflow||(p.style&&p.style.overflow)||'';      var oh=p.overflowY||(p.style&&p.style.overflowY)||'';      if(window.getComputedStyle){var s=window.getComputedStyle(p);if(!os){os=s.overflowY||s.overflow||'';}if(!oh){oh=s.overflowY||'';}}      if((os==='auto'||os==='scroll'||oh==='auto'||oh==='scroll')&&p.scrollHeight>p.clientHeight+50){r=p;break;}      if(p.tagName==='BODY'||p===document.documentElement)break;    }  }  if(!r){r=document.querySelector('div.conversationConversationListwrapper')||document.querySelector('main, section, [class*=\"chat-list\"]')||document.scrollingElement||document.body;}  if(r){    try{if(r.scrollTo){r.scrollTo({top:0, behavior:'instant'});}else{r.scrollTop=0;}}catch(e){try{window.scrollTo(0,0);}catch(err){}}    if(firstItem){try{firstItem.scrollIntoView({block:'start', behavior:'instant', inline:'nearest'});}catch(ei){}}    try{r.scrollTop=0;}catch(e){}    return 'topped';  }}catch(e){} return 'no-op';})();",
                        new ScrollTopCallback(activity, delay));
            } catch (Throwable t) {
                activity.logMessage("回到顶部异常，直接注入发送脚本: " + t.getMessage());
                // When evaluateJavascript throws, the task is still posted, capped at 200 ms: a
                // delay of 800 gives 200 and a delay of 50 gives 50.
                activity.mainHandler.postDelayed(new ChatActivityTask(activity, 12), Math.min(200, delay));
            }
        }
    }

    /**
     * Shortens a URL for log lines. Null or empty gives "". A chat URL with a query keeps only the
     * path, and image-service hosts map to a fixed label; any other URL is returned unchanged.
     */
    public static String describeUrl(String url) {
        if (url == null || url.isEmpty()) return "";
        if (url.contains("douyin.com")) {
            String path = "";
            if (url.contains("douyin.com")) {
                int idx = url.indexOf("douyin.com");
                path = url.substring(idx + 10);
                int q = path.indexOf("?");
                if (q >= 0) path = path.substring(0, q);
            }
            return "抖音网页端" + (!path.isEmpty() ? path : "");
        } else if (url.contains("byteimg.com") || url.contains("bytedance.com") || url.contains("toutiao")) {
            return "抖音图片服务";
        }
        return url;
    }

    /**
     * First stage of a run, entered only through tryStartAutoSpark with both locks held. It
     * records the trigger for the slot, logs the settings, then checks whether the adapter holds
     * as many pinned items as the stored pinned keys before building the queue.
     */
    public final void startAutoSpark() {
        try {
            // The same HH:mm string keys trigger, done and sent state for the slot everywhere in
            // this class; hour 7 and minute 5 give "07:05".
            String sparkAt = String.format(Locale.CHINA, "%02d:%02d", settings.getSparkHour(), settings.getSparkMinute());
            SparkService.markTriggered(this, sparkAt);
            String sparkContent = settings.getSparkContent();
            boolean sendIfSparked = settings.isSendIfSparked();
            logMessage("========= 自动续火花启动 =========");
            logMessage("设定: " + sparkAt + "  内容: [" + sparkContent + "]  已续火花仍发送: " + sendIfSparked);
            if (adapter != null) {
                logMessage(adapter.buildSummary());
            } else {
                logMessage("\u26a0\ufe0f adapter 为空，置顶项列表可能不完整！");
            }
            // Example: 6 stored pinned keys but only 4 pinned items in the adapter gives missing =
            // 2, so the wait loop runs instead of building the queue now.
            int expected = loadPinnedKeys().size();
            int actual = adapter == null ? 0 : adapter.collectTopItems().size();
            if (actual < expected) {
                int missing = expected - actual;
                logMessage("\u26a0\ufe0f 【置顶异常检测】本地缓存置顶 expect=" + expected
                        + "，实际 adapter.getPinnedItems() actual=" + actual + "（缺 " + missing
                        + " 个），启动 wait-loop + 强制刷新兜底");
                Log.w("ChatActivity", "【置顶异常检测】expect=" + expected + " actual=" + actual + " 缺" + missing
                        + "个，疑似 merge 异常或 SPA 懒加载导致置顶项丢失");
                // 等待置顶项补齐，超时后走强制刷新兜底
                ChatActivityTask fallbackTask = new ChatActivityTask(this, 3);
                // The one-element arrays give PinnedWaitLoop and the fallback task shared mutable
                // state and a reference to the loop's own Runnable; the holder is filled before
                // the first run() call.
                long waitStart = System.currentTimeMillis();
                boolean[] finished = {false};
                Runnable[] loopHolder = new Runnable[1];
                PinnedWaitLoop waitLoop = new PinnedWaitLoop(this, fallbackTask, waitStart, expected, finished, loopHolder);
                loopHolder[0] = waitLoop;
                waitLoop.run();
                // The queue is not built here; the rest of the start is left to the wait loop or
                // to its fallback task.
                return;
            }
            // Counts match, or the adapter holds extra pinned items, so the queue is built at
            // once.
            runContinueStartAutoSparkAfterAnomalyCheck();
        } catch (Throwable t) {
            logMessage("❌ 续火花启动/构建队列异常: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            Log.e("ChatActivity", "startAutoSpark/cont 异常（兜底释放双锁）", t);
            // Any failure ends the run and frees both locks, so a later trigger can acquire them
            // again.
            autoSparkMode = false;
            releaseSparkLock(this);
        }
    }

    /**
     * Builds the send queue from the adapter's current pinned items. Both counts are read again
     * because the wait loop may have changed the adapter since startAutoSpark checked.
     */
    public final void runContinueStartAutoSparkAfterAnomalyCheck() {
        try {
            boolean sendIfSparked = settings.isSendIfSparked();
            int expected = loadPinnedKeys().size();
            List<ChatItem> pinned = adapter != null ? adapter.collectTopItems() : new ArrayList<>();
            int actual = pinned.size();
            if (actual < expected) {
                int missing = expected - actual;
                logMessage("【兜底】异常检测通过后 actual(" + actual + ") 仍 < expect(" + expected
                        + ")，取当前已加载的置顶项（有 " + missing + " 个未抓到）");
                Log.w("ChatActivity", "【置顶异常-兜底】检测通过但仍然缺失 " + missing + " 项");
            }
            // Counters and queue are reset before filtering, so nothing from a previous run
            // carries over.
            sparkQueue.clear();
            queueTotal = 0;
            queueSuccess = 0;
            StringBuilder skippedDetails = new StringBuilder();
            // Keys already recorded through SparkService.markChatSent, which onSendResult calls
            // after each success.
            Set<String> sent = SparkService.getSentChats(this);
            int skippedEmpty = 0;
            int skippedSparked = 0;
            int skippedSent = 0;
            // The filters apply in order: a null item is dropped silently, then a blank name, then
            // sparkType "normal_normal" unless sendIfSparked is set, then a key already sent. For
            // example, pinned A (normal_normal), B (sent) and C with sendIfSparked false give
            // queue [C], skippedSparked 1 and skippedSent 1.
            for (ChatItem item : pinned) {
                if (item == null) continue;
                String name = item.name != null ? item.name.trim() : "";
                if (name.isEmpty()) {
                    skippedEmpty++;
                    continue;
                }
                if ("normal_normal".equals(item.sparkType) && !sendIfSparked) {
                    // 只列出前 5 个跳过项
                    if (skippedSparked < 5) {
                        skippedDetails.append("\n     跳过已续火花 [");
                        skippedDetails.append(name);
                        skippedDetails.append("] (sparkType=normal_normal days=");
                        skippedDetails.append(item.days);
                        skippedDetails.append(")");
                    }
                    // The counter includes every skipped item even though only the first five are
                    // listed in the details.
                    skippedSparked++;
                } else if (sent != null && sent.contains(item.key())) {
                    logMessage("跳过已发送: " + name);
                    skippedSent++;
                } else {
                    sparkQueue.add(item);
                }
            }
            queueTotal = sparkQueue.size();
            String summary = "纳入发送队列: " + queueTotal + " / 置顶总数 " + actual
                    + "(expectBuiltin=" + expected + "，跳过已续火花 " + skippedSparked
                    + "，跳过空名 " + skippedEmpty + "，跳过已发送 " + skippedSent + ")";
            logMessage(skippedDetails.length() > 0 ? summary + skippedDetails.toString() : summary);
            logMessage("待发送名单（按顺序）:");
            int index = 0;
            // index is incremented before it is printed, so the list is numbered from 1.
            while (index < sparkQueue.size()) {
                ChatItem item = sparkQueue.get(index);
                String name = item != null && item.name != null ? item.name.trim() : "";
                index++;
                logMessage(new StringBuilder().append("   ").append(index).append(". ").append(name)
                        .append(" | sparkType=").append(item == null ? "null" : item.sparkType)
                        .append(" | days=").append(item == null ? "?" : item.days).toString());
            }
            // With autoSparkMode true this stores done=false and the full queue, so onDataLoaded
            // can resume if the process dies mid-run.
            saveProgress();
            if (queueTotal == 0) {
                logMessage("\u26a0\ufe0f 待发送队列空，结束自动续火花");
                // An empty queue still goes through finishAutoSpark, which marks the slot done and
                // releases both locks.
                finishAutoSpark();
                return;
            }
            processAutoSparkQueue();
        } catch (Throwable t) {
            logMessage("❌ 续火花队列构建异常: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            Log.e("ChatActivity", "runContinueStartAutoSparkAfterAnomalyCheck 异常（兜底 finish+解锁）", t);
            autoSparkMode = false;
            releaseSparkLock(this);
        }
    }

    /**
     * Writes the pinned key set that loadPinnedKeys and startAutoSpark compare against. It tries a
     * synchronous commit first and falls back to an asynchronous apply when commit returns false
     * or throws.
     */
    public final void savePinnedKeys(HashSet<String> keys) {
        try {
            if (!getSharedPreferences("chat_prefs", MODE_PRIVATE).edit().putStringSet("pinned_key", keys).commit()) {
                Log.w("ChatActivity", "savePinnedKeys commit 失败，回退 apply 异步保存");
                getSharedPreferences("chat_prefs", MODE_PRIVATE).edit().putStringSet("pinned_key", keys).apply();
            }
        } catch (Throwable t) {
            Log.w("ChatActivity", "savePinnedKeys 异常: " + t.getMessage());
            getSharedPreferences("chat_prefs", MODE_PRIVATE).edit().putStringSet("pinned_key", keys).apply();
        }
    }

    public final void scheduleDelayedChecks() {
        // Eight checks spaced from 1 s to 40 s. The loop bound of 8 must match this array's
        // length, and all of them are on mainHandler, so onDestroy cancels any that have not yet
        // run.
        long[] delays = {1000L, 3000L, 6000L, 10000L, 15000L, 22000L, 30000L, 40000L};
        for (int i = 0; i < 8; i++) {
            mainHandler.postDelayed(new ChatActivityTask(this, 6), delays[i]);
        }
    }

    /**
     * Does nothing without the background WebView. When the current slot is already done, it
     * clears autoSparkMode so the parse passes cannot lead to another send. It then restarts the
     * pass counter and posts four CompletionParseTasks at 1, 2, 3.5 and 5 s, numbered 1 to 4.
     */
    public final void scheduleCompletionParse() {
        if (backgroundWebView == null) {
            return;
        }
        String sparkAt = String.format(Locale.CHINA, "%02d:%02d", settings.getSparkHour(), settings.getSparkMinute());
        if (autoSparkMode && SparkService.isDone(this, sparkAt)) {
            logMessage("[补全解析] 今日此时间(" + sparkAt + ")续火花已完成，重置 autoSparkMode（不触发再次发送）");
            autoSparkMode = false;
        }
        parseAttempts = 0;
        long[] delays = {1000L, 2000L, 3500L, 5000L};
        for (int i = 0; i < 4; i++) {
            mainHandler.postDelayed(new CompletionParseTask(this, i + 1, 2), delays[i]);
        }
    }

    /**
     * Gatekeeper for every run: it requires autoSparkMode, clears a stale local lock, takes the
     * local and then the global lock, and defers while the chat list is still loading.
     */
    public final void tryStartAutoSpark() {
        if (!autoSparkMode) {
            logMessage("【最终防线】autoSparkMode 未设置，拒绝 startAutoSpark");
            return;
        }
        long now = System.currentTimeMillis();
        // 持锁超过 30 分钟视为死锁，强制释放
        if (sparkLock.get() && sparkLockTime > 0L && now - sparkLockTime > 1800000L) {
            Log.w("ChatActivity", "运行锁已持有 " + (now - sparkLockTime) / 1000L + "s，超过 30 分钟，强制释放");
            sparkLock.set(false);
        }
        boolean acquired = false;
        // The compare-and-set lets only one caller in the process win. If the global lock is then
        // refused or throws, the local lock and its time are rolled back so a later trigger can
        // try again.
        if (sparkLock.compareAndSet(false, true)) {
            sparkLockTime = now;
            boolean globalAcquired;
            try {
                globalAcquired = SparkService.tryAcquireGlobalLock(this);
            } catch (Throwable t) {
                Log.e("ChatActivity", "获取全局运行锁异常: " + t.getMessage());
                globalAcquired = false;
            }
            if (globalAcquired) {
                acquired = true;
            } else {
                sparkLock.set(false);
                sparkLockTime = 0L;
                Log.w("ChatActivity", "全局运行锁已被 HeadlessRunner/其他实例持有，本地锁回滚");
            }
        }
        if (!acquired) {
            logMessage("【并发保护】自动续火花已有实例在运行中，本次触发跳过");
            return;
        }
        // Both locks stay held during the deferral, so other triggers are turned away meanwhile.
        // ChatUiTask 6 gets a holder that refers to itself and first runs after 800 ms.
        if (waitingForChatList) {
            logMessage("【等待】会话列表仍在加载中（startAutoLoadMore 循环未结束），延迟启动自动续火花（最长等 60s）");
            lastWaitStart = System.currentTimeMillis();
            Runnable[] waitHolder = new Runnable[1];
            ChatUiTask waitTask = new ChatUiTask(6, this, waitHolder);
            waitHolder[0] = waitTask;
            mainHandler.postDelayed(waitTask, 800L);
            return;
        }
        startAutoSpark();
    }

    /**
     * The lock is created once and reused. The isHeld check avoids stacking acquisitions on a
     * reference-counted wake lock, and the 600000 ms timeout (10 minutes) lets it lapse on its own
     * if it is never released.
     */
    public final void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dyxhh:spark");
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(600000L);
                logMessage("已获取 WakeLock");
            }
        } catch (Exception e) {
            logMessage("获取 WakeLock 失败: " + e.getMessage());
        }
    }

    /**
     * Can be called from any thread: the timestamped line goes to Logcat at once and is handed to
     * ChatUiTask 5 on the UI thread.
     */
    public final void logMessage(String msg) {
        String line;
        // SimpleDateFormat is not thread-safe, and bridge threads log too.
        synchronized (timeFormat) { line = "[" + timeFormat.format(new Date()) + "] " + msg; }
        Log.i("ChatActivity", line);
        runOnUiThread(new ChatUiTask(5, this, line));
    }

    /**
     * Appends suffix only when it is non-null. A missing clipboard service or any error leaves the
     * clipboard untouched without reporting it.
     */
    public final void copyToClipboard(String label, String text, String suffix) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm == null) {
                return;
            }
            cm.setPrimaryClip(ClipData.newPlainText(label, suffix != null ? text + suffix : text));
        } catch (Throwable ignored) {}
    }

    public final void finishAutoSpark() {
        // Failed or skipped is clamped at zero; for example, total 5 and success 3 give 2.
        logMessage("自动续火花完成，共 " + queueTotal + " 个，成功 " + queueSuccess + " 个，失败/跳过 " + Math.max(0, queueTotal - queueSuccess) + " 个");
        autoSparkMode = false;
        pendingItem = null;
        pendingText = null;
        // 清除进度缓存，避免重启后重复发送
        try { getSharedPreferences("chat_progress", MODE_PRIVATE).edit().clear().apply(); } catch (Throwable ignored) {}
        // 标记今天完成
        try {
            // markDone's commit result is written into the log line; the logged composite has the
            // form yyyy-MM-dd_HH:mm, such as a date followed by "_07:05".
            String sparkAt = String.format(Locale.CHINA, "%02d:%02d", settings.getSparkHour(), settings.getSparkMinute());
            logMessage("已标记今天此时间(" + sparkAt + ")续火花完成 (done_composite='"
                    + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()) + "_" + sparkAt
                    + "', commit=" + SparkService.markDone(this, sparkAt) + ")");
        } catch (Throwable t) { logMessage("标记今天完成失败: " + t); }
        // 释放双锁：本地 sparkLock + 全局运行锁
        releaseSparkLock(this);
        try { SparkService.releaseGlobalLock(this); } catch (Throwable ignored) {}
        // 完成通知
        if (settings.isNotifyOnDone()) {
            try { NotificationUtils.notifySparkDone(this, queueTotal, queueSuccess); } catch (Throwable ignored) {}
        }
        // 完成提示
        try { Toast.makeText(this, "续火花完成: 共" + queueTotal + "个，成功" + queueSuccess + "个", Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
        try { DialogUtils.dismiss(); } catch (Throwable ignored) {}
        // 释放 WakeLock
        if (wakeLock != null && wakeLock.isHeld()) { wakeLock.release(); logMessage("已释放 WakeLock"); }
        // Only a run started by an intent sets this flag; clearing it first means the follow-up
        // task is posted at most once per flag set.
        if (pendingAutoSpark) {
            pendingAutoSpark = false;
            mainHandler.postDelayed(new ChatActivityTask(this, 7), 2000L);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_chat, null, false);
        int missingId = R.id.header;
        // Each required view is looked up in turn, and missingId always names the last one tried,
        // so a break leaves binding null and the exception below names the exact missing ID.
        bind: {
            if (ViewBindings.findChildViewById(view, R.id.header) == null) break bind;
            missingId = R.id.gradient_left;
            View gradientLeft = ViewBindings.findChildViewById(view, R.id.gradient_left);
            if (gradientLeft == null) break bind;
            missingId = R.id.gradient_bottom;
            View gradientBottom = ViewBindings.findChildViewById(view, R.id.gradient_bottom);
            if (gradientBottom == null) break bind;
            missingId = R.id.retry_button;
            CardView retryButton = ViewBindings.findChildViewById(view, R.id.retry_button);
            if (retryButton == null) break bind;
            missingId = R.id.help_button;
            CardView helpButton = ViewBindings.findChildViewById(view, R.id.help_button);
            if (helpButton == null) break bind;
            missingId = R.id.spark_button;
            ImageView sparkButton = ViewBindings.findChildViewById(view, R.id.spark_button);
            if (sparkButton == null) break bind;
            missingId = R.id.chat_header;
            if (ViewBindings.findChildViewById(view, R.id.chat_header) == null) break bind;
            missingId = R.id.chat_title_row;
            if (ViewBindings.findChildViewById(view, R.id.chat_title_row) == null) break bind;
            missingId = R.id.chat_list;
            ShimmerRecyclerView chatList = ViewBindings.findChildViewById(view, R.id.chat_list);
            if (chatList == null) break bind;
            missingId = R.id.login_button;
            TextView loginButton = ViewBindings.findChildViewById(view, R.id.login_button);
            if (loginButton == null) break bind;
            missingId = R.id.settings_button;
            ImageView settingsButton = ViewBindings.findChildViewById(view, R.id.settings_button);
            if (settingsButton == null) break bind;
            missingId = R.id.refresh_button;
            CardView refreshButton = ViewBindings.findChildViewById(view, R.id.refresh_button);
            if (refreshButton == null) break bind;
            missingId = R.id.avatar;
            ShapeableImageView avatarImageView = ViewBindings.findChildViewById(view, R.id.avatar);
            if (avatarImageView == null) break bind;
            missingId = R.id.clear_button;
            ImageView clearButton = ViewBindings.findChildViewById(view, R.id.clear_button);
            if (clearButton == null) break bind;
            missingId = R.id.log_scroll;
            ScrollView scrollView = ViewBindings.findChildViewById(view, R.id.log_scroll);
            if (scrollView == null) break bind;
            missingId = R.id.log_text;
            TextView infoText = ViewBindings.findChildViewById(view, R.id.log_text);
            if (infoText == null) break bind;
            missingId = R.id.content_layout;
            LinearLayout contentLayout = ViewBindings.findChildViewById(view, R.id.content_layout);
            if (contentLayout == null) break bind;
            // The inflated layout root itself is the RelativeLayout stored as binding.root; both
            // WebViews are later added to it.
            RelativeLayout root = (RelativeLayout) view;
            missingId = R.id.chat_body;
            if (ViewBindings.findChildViewById(view, R.id.chat_body) == null) break bind;
            missingId = R.id.refresh_layout_chat;
            SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(view, R.id.refresh_layout_chat);
            if (refreshLayout == null) break bind;
            missingId = R.id.version_text;
            TextView versionText = ViewBindings.findChildViewById(view, R.id.version_text);
            if (versionText == null) break bind;
            missingId = R.id.status_text;
            TextView statusText = ViewBindings.findChildViewById(view, R.id.status_text);
            if (statusText == null) break bind;
            missingId = R.id.kernel_text;
            TextView kernelText = ViewBindings.findChildViewById(view, R.id.kernel_text);
            if (kernelText == null) break bind;
            missingId = R.id.download_text;
            TextView downloadText = ViewBindings.findChildViewById(view, R.id.download_text);
            if (downloadText == null) break bind;
            missingId = R.id.package_text;
            TextView packageText = ViewBindings.findChildViewById(view, R.id.package_text);
            if (packageText == null) break bind;
            missingId = R.id.min_version_text;
            TextView minVersionText = ViewBindings.findChildViewById(view, R.id.min_version_text);
            if (minVersionText == null) break bind;
            missingId = R.id.latest_version_text;
            TextView latestVersionText = ViewBindings.findChildViewById(view, R.id.latest_version_text);
            if (latestVersionText == null) break bind;
            missingId = R.id.start_button;
            TextView startButton = ViewBindings.findChildViewById(view, R.id.start_button);
            if (startButton == null) break bind;
            missingId = R.id.update_card;
            SmartRefreshLayout updateCard = ViewBindings.findChildViewById(view, R.id.update_card);
            if (updateCard == null) break bind;
            binding = new ChatBinding(root, gradientLeft, gradientBottom, retryButton, helpButton,
                    sparkButton, chatList, loginButton, settingsButton, refreshButton,
                    avatarImageView, clearButton, scrollView, infoText, contentLayout,
                    refreshLayout, versionText, statusText, kernelText, downloadText,
                    packageText, minVersionText, latestVersionText, startButton, updateCard);
        }
        if (binding == null) {
            // Inflation fails fast with the resource name of the first view not found.
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        }
        EdgeToEdge.enable(this);
        setContentView(binding.root);
        // 初始状态为"检测中"
        try { binding.statusText.setText("检测中"); } catch (Throwable ignored) {}

        // The third argument is computed with integer division: a screen height of 2000 gives 2000
        // / 5 * 2 = 800 for the left gradient and 800 / 3 = 266 for the bottom one.
        Utils.setLayoutParams(binding.gradientLeft, 0, Utils.getScreenHeight(this).intValue() / 5 * 2, 2);
        Utils.setLayoutParams(binding.gradientBottom, 0, Utils.getScreenHeight(this).intValue() / 5 * 2 / 3, 2);
        Utils.setViewGradientDrawableBackground(binding.gradientLeft, GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor(R.color.gradient_left_start), getColor(R.color.gradient_left_end)});
        Utils.setViewGradientDrawableBackground(binding.gradientBottom, GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getColor(R.color.gradient_bottom_start), getColor(R.color.gradient_bottom_end)});

        settings = new SettingsManager(this);
        chatStore = new ChatStore(this);

        // 由定时服务拉起：先校验今天此时间是否已完成，以及后台 HeadlessRunner 是否在发送
        if (getIntent() != null && getIntent().getBooleanExtra("auto_spark", false)) {
            // A launch with the auto_spark extra has three outcomes. If the slot is already done,
            // it only logs. If the global lock is running elsewhere, the activity only shows
            // progress. Otherwise both flags are set, so onDataLoaded starts the run once the list
            // has loaded.
            String sparkAt = String.format(Locale.CHINA, "%02d:%02d", settings.getSparkHour(), settings.getSparkMinute());
            boolean triggered = SparkService.isTriggered(this, sparkAt);
            boolean alreadyDone = SparkService.isDone(this, sparkAt);
            boolean headlessRunning = false;
            try { headlessRunning = SparkService.isGlobalRunning(this); } catch (Throwable ignored) {}
            if (alreadyDone) {
                logMessage("由定时服务拉起，但今天续火花已全部完成，跳过发送");
            } else if (headlessRunning) {
                logMessage("★ HeadlessRunner(Service 后台) 正在执行续火花发送，为避免重复发送，Activity 仅展示进度，不再启动自己的发送流程。(triggered=" + triggered + ")");
            } else {
                logMessage("由定时服务拉起，等待页面加载后执行自动续火花(triggered=" + triggered + ", done=" + alreadyDone + ", headlessRunning=" + headlessRunning + ")");
                autoSparkMode = true;
                pendingAutoSpark = true;
            }
        }

        // SparkService.ensureAlarm runs on every create, and retryTask first runs 10 s later on
        // delayHandler.
        SparkService.ensureAlarm(this);
        delayHandler.postDelayed(retryTask, 10000L);
        sparkReceiver = new SparkTimeReceiver(this);
        IntentFilter filter = new IntentFilter("com.galderix.dyxhh.ACTION_SPARK_TIME");
        // From API 33 the receiver is registered as not exported, so apps other than this one
        // cannot deliver ACTION_SPARK_TIME to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sparkReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sparkReceiver, filter);
        }

        adapter = new ChatListAdapter(this);
        binding.chatList.setLayoutManager(new LinearLayoutManager(this));
        binding.chatList.setAdapter(adapter);

        // Each listener is the same class built with a different index.
        binding.startButton.setOnClickListener(new ChatClickListener(this, 2));
        binding.sparkButton.setOnClickListener(new ChatClickListener(this, 3));
        binding.refreshButton.setOnClickListener(new ChatClickListener(this, 4));
        binding.clearButton.setOnClickListener(new ChatClickListener(this, 5));
        binding.loginButton.setOnClickListener(new ChatClickListener(this, 6));
        binding.settingsButton.setOnClickListener(new ChatClickListener(this, 7));
        // Each of the two adapter references gets its own ChatRefreshListener instance.
        adapter.hostRef2 = new ChatRefreshListener(this);
        adapter.hostRef = new ChatRefreshListener(this);

        // 加载本地缓存
        List<ChatItem> cached = chatStore.load();
        if (!cached.isEmpty()) {
            // The cache only restores pinned references; the list shows the shimmer skeleton until
            // the WebView load completes.
            adapter.setItems(cached);
            logMessage("已读取本地缓存 " + cached.size() + " 条（仅用于恢复置顶引用，UI 立即切换为骨架屏）");
        }
        // 显示骨架屏
        try { binding.chatList.showShimmerAdapter(); } catch (Throwable ignored) {}

        listLoading = true;
        shimmerShown = true;
        dataLoaded = false;
        binding.refreshLayout.setEnableRefresh(false);
        binding.refreshLayout.setEnableLoadMore(false);
        logMessage("显示骨架屏（进入聊天页面，等待 WebView 全量加载完成再显示）");
        binding.refreshLayout.setOnRefreshListener(new ChatRefreshListener(this));
        // Both flags were set just above, so pull-to-refresh ends up disabled here and only the
        // first log branch runs.
        boolean skeletonShown = listLoading || shimmerShown;
        binding.refreshLayout.setEnableRefresh(!skeletonShown);
        binding.refreshLayout.setEnableLoadMore(false);
        if (skeletonShown) {
            logMessage("骨架屏显示中：下拉刷新禁用；SmartRefreshLayout 上拉加载更多(Footer)已在 XML/代码双侧永久移除");
        } else {
            logMessage("SmartRefreshLayout：只保留下拉刷新；上拉加载更多已永久移除（列表由 JS 循环滚动一次性加载完成）");
        }

        int kv = App.getWebViewMajorVersion();
        int kernelVersion = App.getWebViewMajorVersion();
        // A version of 0 or below, meaning unknown, is treated as usable along with anything 80 or
        // above; 79 takes the update-card branch.
        if (kernelVersion <= 0 || kernelVersion >= 80) {
            logMessage("[Kernel] 系统 WebView 内核版本 v" + kv + " 正常（最低要求 ≥v80），继续加载 /chat。");
            // createBackgroundWebView can return without loading /chat when no session cookie
            // exists.
            createBackgroundWebView();
            logMessage("创建头像 WebView，加载 user/self");
            // 头像 WebView 放在屏外，不可见
            webView = new WebView(this);
            int dw = getResources().getDisplayMetrics().widthPixels;
            int dh = getResources().getDisplayMetrics().heightPixels;
            binding.root.addView(webView, new ViewGroup.LayoutParams(dw, dh));
            // The translation of -20000 px keeps this WebView off screen. Unlike the background
            // WebView it is also INVISIBLE, because it only has to run AvatarBridge on the profile
            // page.
            webView.setTranslationY(-20000.0F);
            webView.setVisibility(View.INVISIBLE);
            WebSettings as = webView.getSettings();
            as.setJavaScriptEnabled(true);
            as.setDomStorageEnabled(true);
            as.setUseWideViewPort(true);
            as.setLoadWithOverviewMode(true);
            as.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // A desktop Chrome user agent, the same string the background WebView uses.
            as.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
            as.setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.addJavascriptInterface(new AvatarBridge(this), "AvatarBridge");
            webView.setWebViewClient(new ChatWebViewClient(0, this));
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.loadUrl("https://www.douyin.com/user/self");
        } else {
            // 内核过低：停止加载 /chat，只展示更新提示卡片
            PackageInfo info = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    info = WebView.getCurrentWebViewPackage();
                }
            } catch (Throwable ignored) {}
            String providerPkg;
            if (info != null && info.packageName != null && info.packageName.length() > 0) {
                providerPkg = info.packageName;
            } else {
                providerPkg = "";
            }
            String pkgDisplay;
            if (providerPkg != null && !providerPkg.isEmpty()) {
                // Two known package names get friendly labels, and any other package is shown in
                // parentheses.
                if (providerPkg.equals("com.android.webview")) pkgDisplay = "系统内置 WebView";
                else if (providerPkg.equals("com.google.android.webview")) pkgDisplay = "Android System WebView";
                else pkgDisplay = "WebView (" + providerPkg + ")";
            } else {
                pkgDisplay = "系统 WebView";
            }
            logMessage("[Kernel] 系统 WebView 内核过低（" + pkgDisplay
                + (!providerPkg.isEmpty() ? " / ".concat(providerPkg) : "")
                + " v" + kv + " < v80），停止加载 /chat，显示更新提示卡片。");

            // On this path the list area is hidden and no WebView is created, so backgroundWebView
            // stays null; the retry and help listeners are wired only here.
            binding.refreshLayout.setVisibility(View.GONE);
            binding.chatList.hideShimmerAdapter();
            binding.updateCard.setVisibility(View.VISIBLE);
            binding.downloadText.setText(pkgDisplay);
            binding.packageText.setText(providerPkg);
            binding.versionText.setText("v" + kv);
            binding.minVersionText.setText("v80");
            binding.latestVersionText.setText("v91+");
            binding.kernelText.setText("前往 APKMirror 下载");

            binding.retryButton.setOnClickListener(new ChatClickListener(this, 0));
            binding.helpButton.setOnClickListener(new ChatClickListener(this, 1));
        }
    }

    @Override
    public final void onDestroy() {
        // 取消所有延时任务，防止对已销毁的 Activity 回调
        try { delayHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        try { mainHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        pendingItem = null;
        pendingText = null;
        autoSparkMode = false;
        sparkQueue.clear();
        if (sparkReceiver != null) {
            try { unregisterReceiver(sparkReceiver); } catch (Exception ignored) {}
            sparkReceiver = null;
        }
        try { releaseSparkLock(this); } catch (Throwable ignored) {}
        try { SparkService.releaseGlobalLock(this); } catch (Throwable ignored) {}
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            logMessage("已释放 WakeLock");
        }
        if (backgroundWebView != null) {
            try {
                binding.root.removeView(backgroundWebView);
                backgroundWebView.stopLoading();
                backgroundWebView.removeAllViews();
                backgroundWebView.destroy();
            } catch (Throwable ignored) {}
            backgroundWebView = null;
        }
        if (webView != null) {
            try {
                binding.root.removeView(webView);
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable ignored) {}
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if (i != null && i.getBooleanExtra("auto_spark", false)) {
            if (autoSparkMode) {
                logMessage("自动续火花已在执行中，忽略重复拉起");
                return;
            }
            String sparkAt = String.format(Locale.CHINA, "%02d:%02d", settings.getSparkHour(), settings.getSparkMinute());
            if (SparkService.isDone(this, sparkAt)) {
                logMessage("今天此时间(" + sparkAt + ")续火花已完成，忽略拉起指令"); return;
            }
            boolean headlessRunning = false;
            try { headlessRunning = SparkService.isGlobalRunning(this); } catch (Throwable ignored) {}
            if (headlessRunning) {
                logMessage("★ HeadlessRunner(Service 后台) 正在发送，Activity 只做显示，不重复启动发送");
                return;
            }
            logMessage("收到拉起指令，开始前台执行自动续火花");
            acquireWakeLock();
            if (backgroundWebView != null) {
                backgroundWebView.onResume();
                // resumeTimers affects every WebView in the process, not only this one.
                backgroundWebView.resumeTimers();
            }
            autoSparkMode = true;
            pendingAutoSpark = true;
            tryStartAutoSpark();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (backgroundWebView != null) {
            try { backgroundWebView.onPause(); } catch (Exception ignored) {}
        }
        if (webView != null) {
            try { webView.onPause(); } catch (Exception ignored) {}
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (backgroundWebView != null) {
            try { backgroundWebView.onResume(); } catch (Exception ignored) {}
        }
        if (webView != null) {
            try { webView.onResume(); } catch (Exception ignored) {}
        }
    }

    /**
     * Ends a pull-to-refresh only when one is actually in progress.
     */
    public final void finishRefreshing() {
        if (binding.refreshLayout.isRefreshing()) binding.refreshLayout.finishRefresh();
    }

    /**
     * Called when the chat list data is ready. In auto mode it starts the run unless the slot is
     * done or a run already holds a lock. Otherwise it tries to resume a saved, unfinished queue,
     * and when no pinned items exist it opens the first conversation's swipe menu.
     */
    public final void onDataLoaded() {
        dataLoaded = true;
        if (autoSparkMode) {
            String sparkAt = String.format(Locale.CHINA, "%02d:%02d", settings.getSparkHour(), settings.getSparkMinute());
            if (SparkService.isDone(this, sparkAt)) {
                logMessage("【防重-入口1】今日此时间(" + sparkAt + ")续火花已完成，跳过自动发送，重置 autoSparkMode");
                autoSparkMode = false;
                return;
            }
            boolean headlessRunning = false;
            try { headlessRunning = SparkService.isGlobalRunning(this); } catch (Throwable ignored) {}
            if (!headlessRunning && !sparkLock.get() && !SparkService.isGlobalRunning(this)) {
                logMessage("数据加载完成，开始自动续火花");
                tryStartAutoSpark();
                return;
            }
            logMessage("【防重-入口1】发送任务进行中，跳过重复触发(headless=" + headlessRunning + ")");
            return;
        }
        // 上次发送未完成时，从进度缓存恢复发送队列
        if (adapter != null) {
            try {
                SharedPreferences p = getSharedPreferences("chat_progress", MODE_PRIVATE);
                // The default of true for "done" means progress saved without that flag counts as
                // finished and is not resumed.
                if (p.contains("total") && !p.getBoolean("done", true)) {
                    long pt = p.getLong("pendingTime", 0L);
                    String pn = p.getString("pendingName", "");
                    String pk = p.getString("pendingKey", "");
                    String qj = p.getString("queueJson", "");
                    // Progress with an empty queue is useless, so it is cleared.
                    if (qj == null || qj.isEmpty()) {
                        getSharedPreferences("chat_progress", MODE_PRIVATE).edit().clear().apply();
                    } else {
                        JSONArray arr = new JSONArray(qj);
                        // A copy of the adapter's items, so matching is not disturbed if the
                        // adapter changes during this loop.
                        List<ChatItem> items = new ArrayList<>(adapter.items);
                        HashSet<String> seen = new HashSet<>();
                        Set<String> sent = SparkService.getSentChats(this);
                        sparkQueue.clear();
                        int skipped = 0;
                        // Each saved entry is matched first by exact key, then by trimmed name
                        // among pinned items. Unpinned matches, repeated keys and keys already
                        // sent are dropped. For example, saved [{k:x,n:A},{k:x,n:A}] with x pinned
                        // and unsent yields one queue entry.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o == null) continue;
                            String k = o.optString("k", "");
                            String n = o.optString("n", "");
                            ChatItem m = null;
                            // 先按 key 精确查找
                            for (ChatItem it : items) if (it.key().equals(k)) { m = it; break; }
                            // 按 key 找不到时，按名称匹配置顶项
                            if (m == null && !n.isEmpty()) {
                                for (ChatItem it : items) {
                                    if (!it.isTop) continue;
                                    String iname = it.name != null ? it.name.trim() : "";
                                    if (iname.equals(n)) { m = it; break; }
                                }
                            }
                            if (m == null || !m.isTop) continue;
                            // 按 key 去重
                            String itKey = m.key();
                            if (!seen.add(itKey)) continue;
                            // 过滤已发送
                            if (sent != null && sent.contains(itKey)) {
                                logMessage("跳过已发送(恢复): " + (m.name != null ? m.name : itKey));
                                skipped++;
                                continue;
                            }
                            sparkQueue.add(m);
                        }
                        // The saved total falls back to the rebuilt size, and the restored success
                        // count keeps the final summary covering both sessions.
                        queueTotal = p.getInt("total", sparkQueue.size());
                        queueSuccess = p.getInt("success", 0);

                        // The item in flight when progress was saved had already been removed from
                        // queueJson by processAutoSparkQueue, so it is only logged as failed and
                        // is not retried.
                        if (pt > 0L && !pk.isEmpty()) {
                            logMessage("【恢复发送】上次遗留会话未完成，标记失败: " + (pn.isEmpty() ? pk : pn));
                        }
                        logMessage("【恢复发送】上次发送未完成，已恢复队列，剩余 " + sparkQueue.size() + " / 共 " + queueTotal + "，已成功 " + queueSuccess + "（恢复过滤已发送跳过 " + skipped + "）");

                        // The resumed queue runs under both run locks, as tryStartAutoSpark takes
                        // them; while another run holds them, the saved queue waits for a later load.
                        boolean locked = sparkLock.compareAndSet(false, true);
                        // If the global lock is refused, the local lock is rolled back and the
                        // saved queue is discarded for this load.
                        if (locked && !SparkService.tryAcquireGlobalLock(this)) { sparkLock.set(false); locked = false; }
                        if (locked) sparkLockTime = System.currentTimeMillis();
                        if (!locked) {
                            logMessage("【并发保护】已有发送任务在运行中，本次不恢复上次队列");
                            sparkQueue.clear();
                        } else if (sparkQueue.isEmpty()) {
                            logMessage("【恢复发送】过滤后无剩余待发送项，直接进入完成流程");
                            // autoSparkMode is set before finishAutoSpark, which marks the slot
                            // done and releases the locks just taken.
                            autoSparkMode = true;
                            finishAutoSpark();
                        } else {
                            autoSparkMode = true;
                            acquireWakeLock();
                            // Two seconds later ChatActivityTask 13 runs on the held locks and
                            // wake lock.
                            mainHandler.postDelayed(new ChatActivityTask(this, 13), 2000L);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // This point is also reached after the resume path. Any pinned item stops here; with none,
        // ChatActivityTask 10 is posted on the list after 200 ms.
        for (ChatItem item : adapter.items) {
            if (item.isTop) {
                logMessage("已有置顶项，跳过侧滑展开");
                return;
            }
        }
        binding.chatList.postDelayed(new ChatActivityTask(this, 10), 200L);
        logMessage("暂无置顶，已展开首个会话侧滑菜单");
    }

    /**
     * Runs only with a pending item, a WebView and no injection yet for this item. The flag is set
     * before injecting, so repeated calls for the same item do nothing until processAutoSparkQueue
     * moves on.
     */
    public final void injectSendScript() {
        if (pendingItem != null && backgroundWebView != null && !sendInProgress) {
            sendInProgress = true;
            logMessage("注入发送脚本...");
            String name = pendingItem.name;
            // JSONObject.quote yields a valid JS string literal, so a name such as a"b becomes
            // "a\"b" and cannot break the script; null becomes an empty string.
            String quotedName = JSONObject.quote(name == null ? "" : name);
            String script = "window.__sendName=" + quotedName + ";window.__sendText="
                    + JSONObject.quote(pendingText != null ? pendingText : "")
                    + ";window.__sendRunning=false;";
            // The globals only hand the name and text to the page, with __sendRunning reset to
            // false; ScriptInjectCallback 0 receives the evaluation result.
            backgroundWebView.evaluateJavascript(script, new ScriptInjectCallback(this, 0));
        }
    }

    /**
     * Guarded entry for callbacks. If the activity or WebView is gone, or injection throws, the
     * pending item is reported as failed through onSendResult so that a run in auto mode can
     * continue or finish.
     */
    public final void injectSendScriptSafe() {
        try {
            if (!isActivityAlive()) {
                Log.w("ChatActivity", "injectSendScriptSafe Activity已销毁");
                if (pendingItem != null) {
                    onSendResult(0, "Activity已销毁");
                }
                return;
            }
            injectSendScript();
        } catch (Throwable t) {
            logMessage("❌ injectSendScriptSafe 异常: " + t.getMessage());
            try {
                if (pendingItem != null) {
                    onSendResult(0, "注入异常: " + t.getMessage());
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Requires the activity to be neither destroyed nor finishing and the background WebView to
     * exist; any exception counts as not alive.
     */
    public final boolean isActivityAlive() {
        try {
            return !isDestroyed() && !isFinishing() && backgroundWebView != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Builds the offscreen WebView that runs the chat page, checks for a session cookie, and loads
     * /chat only when one is present.
     */
    public final void createBackgroundWebView() {
        logMessage("创建隐藏 WebView");
        // 放在屏外但保持 VISIBLE，页面脚本才能正常运行
        backgroundWebView = new BackgroundWebView(this);
        int dw = getResources().getDisplayMetrics().widthPixels;
        int dh = getResources().getDisplayMetrics().heightPixels;
        binding.root.addView(backgroundWebView, new ViewGroup.LayoutParams(dw, dh));
        backgroundWebView.setTranslationY(-20000.0F);
        // The WebView is moved off screen but kept VISIBLE so the page's scripts keep running.
        backgroundWebView.setVisibility(View.VISIBLE);
        WebSettings s = backgroundWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setDatabaseEnabled(true);
        // The page reaches this activity through JsBridge under the name "AndroidBridge".
        backgroundWebView.addJavascriptInterface(new JsBridge(this), "AndroidBridge");
        backgroundWebView.setWebViewClient(new ChatWebViewClient(1, this));
        backgroundWebView.setWebChromeClient(new ChatWebChromeClient(this));
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(backgroundWebView, true);

        // Cookie 预初始化：先用一次性 WebView 启动内核并 flush，避免首次 getCookie 读不到登录态
        try {
            logMessage("[Cookie 预初始化] 强制启动 Chromium + CookieManager 从磁盘刷一次 SQLite...");
            // The throwaway WebView uses the application context and is destroyed right away, and
            // the 200 ms sleep blocks the main thread briefly before the cookie is read.
            WebView probe = new WebView(getApplicationContext());
            probe.stopLoading();
            probe.clearHistory();
            try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
            probe.destroy();
            CookieManager cpm = CookieManager.getInstance();
            cpm.setAcceptCookie(true);
            cpm.setAcceptThirdPartyCookies(backgroundWebView, true);
            cpm.flush();
            try {
                Thread.sleep(200L);
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            logMessage("[Cookie 预初始化] 失败，继续按原路径检查: " + t.getMessage());
        }

        String sess = CookieManager.getInstance().getCookie("https://www.douyin.com/chat");
        // Only the presence of "sessionid=" in the cookie string is checked. Without it,
        // ChatActivityTask 0 is posted after 1.5 s and /chat is never loaded.
        boolean hasSession = sess != null && sess.contains("sessionid=");
        logMessage("加载前 Cookie 检查(内核已预初始化): " + (hasSession ? "存在 sessionid" : "无 sessionid（可能未登录）"));
        if (!hasSession) {
            logMessage("登录态失效（无 sessionid），退回登录页");
            Toast.makeText(this, "登录态失效，请重新登录", Toast.LENGTH_LONG).show();
            mainHandler.postDelayed(new ChatActivityTask(this, 0), 1500L);
            return;
        }

        // 二次校验内核版本：过低时仍继续加载，只给出警告
        int kv = App.getWebViewMajorVersion();
        int kernelVersion = App.getWebViewMajorVersion();
        // This second kernel check only logs; unlike onCreate it never stops the load.
        if (kernelVersion <= 0 || kernelVersion >= 80) {
            logMessage("[Kernel] 二次校验：系统 WebView 内核 v" + kv + " ≥v80，正常。");
        } else {
            logMessage("[Kernel] [WARN] 二次校验：当前系统 WebView 内核 v" + kv + " < v80，继续加载但聊天页面渲染可能异常，建议更新。");
        }
        logMessage("请求目标地址: 抖音网页端/chat");
        backgroundWebView.loadUrl("https://www.douyin.com/chat");
    }

    /**
     * result 1 means success and any other value failure. It dismisses the progress dialog and
     * updates the list and the store with the send time, then clears the pending state. In auto
     * mode it also counts and records the success, saves progress and posts the next step after 2
     * s.
     */
    public final void onSendResult(int result, String message) {
        ChatItem item = pendingItem;
        if (item == null) return;
        DialogUtils.dismiss();

        boolean success = result == 1;
        String name = item.name;
        if (success) {
            logMessage("发送成功: " + name + " - " + message);
            if (!autoSparkMode) {
                Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
            }

            // 更新本地数据
            if (adapter != null && pendingText != null) {
                String key = item.key();
                // Stored as HH:mm, for example "07:05", next to the sent text in both the adapter
                // and ChatStore.
                String sendTime = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
                try { adapter.updateItem(key, pendingText, sendTime); } catch (Throwable ignored) {}
                if (chatStore != null) {
                    try { chatStore.updateItemContent(key, pendingText, sendTime); } catch (Throwable ignored) {}
                }
            }
        } else {
            logMessage("发送失败: " + name + " - " + message);
            if (!autoSparkMode) {
                Toast.makeText(this, "发送失败: " + message, Toast.LENGTH_LONG).show();
            }
        }

        // Pending state is cleared before the queue continues, so a second result for this item is
        // ignored by the null check above.
        pendingItem = null;
        pendingText = null;

        // 自动续火花模式下继续处理队列
        if (autoSparkMode) {
            if (success) {
                queueSuccess++;
                // Recording the key here lets both queue building and resumption skip this
                // conversation for the rest of the slot.
                try { SparkService.markChatSent(this, item.key()); } catch (Throwable ignored) {}
            }
            saveProgress();
            mainHandler.postDelayed(new ChatActivityTask(this, 8), 2000L);
        }
    }

    // 保存续火花发送进度，供下次进入时恢复
    public final void saveProgress() {
        try {
            SharedPreferences.Editor e = getSharedPreferences("chat_progress", MODE_PRIVATE).edit();
            e.putInt("total", queueTotal);
            e.putInt("success", queueSuccess);
            e.putBoolean("done", !autoSparkMode);
            if (pendingItem != null) {
                e.putString("pendingKey", pendingItem.key());
                e.putString("pendingName", pendingItem.name);
                e.putLong("pendingTime", System.currentTimeMillis());
            } else {
                e.remove("pendingKey").remove("pendingName").remove("pendingTime");
            }
            JSONArray arr = new JSONArray();
            for (ChatItem item : sparkQueue) {
                JSONObject o = new JSONObject();
                o.put("k", item.key());
                o.put("n", item.name != null ? item.name.trim() : "");
                arr.put(o);
            }
            e.putString("queueJson", arr.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Takes one step of the run. With the activity or WebView gone it reports a failure, clears
     * the run and frees both locks without finishAutoSpark, so the slot is not marked done. An
     * empty queue finishes the run; otherwise the head becomes pendingItem and the page is
     * prepared for injection.
     */
    public final void processAutoSparkQueue() {
        if (!isActivityAlive()) {
            Log.w("ChatActivity", "processAutoSparkQueue 但Activity已销毁/webView=null，直接收尾");
            try { sparkQueue.clear(); onSendResult(0, "Activity已销毁或WebView不可用"); } catch (Throwable ignored) {}
            autoSparkMode = false;
            releaseSparkLock(this);
            return;
        }
        try {
            if (sparkQueue.isEmpty()) {
                finishAutoSpark();
                return;
            }

            // The head is removed before saveProgress, so the saved queue excludes this item and
            // pendingKey names it.
            final ChatItem target = sparkQueue.remove(0);
            pendingItem = target;
            // The text is read from settings again at each step, so a change to it during a run
            // applies to the remaining items.
            pendingText = settings.getSparkContent();
            sendInProgress = false;
            saveProgress();

            final String targetName = target != null ? target.name : "null";
            logMessage("【" + (queueTotal - sparkQueue.size()) + "/" + queueTotal + "】自动发送: " + targetName);

            // A null entry is reported as a failure, and onSendResult then continues the queue.
            if (target == null) { onSendResult(0, "队列项为null"); return; }

            if (backgroundWebView != null) {
                backgroundWebView.onResume();
                backgroundWebView.resumeTimers();
            }

            try {
                DialogUtils.load(this).setTitle("正在续火花 " + targetName + "...");
            } catch (Throwable ignored) {}

            // 检查隐藏 WebView 是否已在聊天页
            String curUrl = backgroundWebView.getUrl();
            // When the URL is already on /chat, ChatListPoller waits for the list before
            // injecting. Otherwise any running send script is told to cancel, loading is stopped
            // and /chat is reloaded.
            if (curUrl != null && curUrl.contains("douyin.com/chat") && !curUrl.equals("about:blank")) {
                logMessage("已在聊天页面，等待会话列表渲染就绪后注入发送脚本");
                final long waitStart = System.currentTimeMillis();
                final Runnable[] waitHolder = new Runnable[1];
                ChatListPoller poller = new ChatListPoller(this, waitStart, waitHolder, 0);
                waitHolder[0] = poller;
                poller.run();
            } else {
                logMessage("WebView 不在聊天页(当前: " + describeUrl(curUrl) + ")，重新加载聊天页并等待会话项出现");
                redirectingToChat = true;
                if (!isActivityAlive()) { onSendResult(0, "WebView 为 null"); return; }
                try { backgroundWebView.evaluateJavascript("window.__sendCancelled=true;", null); } catch (Throwable ignored) {}
                try { backgroundWebView.stopLoading(); } catch (Throwable ignored) {}
                backgroundWebView.loadUrl("https://www.douyin.com/chat");
            }

            // 单个会话 30 秒超时保护
            mainHandler.postDelayed(new ChatCallbackTask(0, targetName, this, target), 30000L);
        } catch (Throwable t) {
            logMessage("❌ processAutoSparkQueue 异常: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            Log.e("ChatActivity", "processAutoSparkQueue 异常（兜底 finish+解锁）", t);
            // An error in a step ends the whole run through finishAutoSpark, which marks the slot
            // done and frees both locks.
            finishAutoSpark();
        }
    }

    // 读取置顶 key 集合；旧版本存为单个字符串时迁移为集合
    @SuppressWarnings("unchecked")
    public final HashSet<String> loadPinnedKeys() {
        SharedPreferences prefs = getSharedPreferences("chat_prefs", MODE_PRIVATE);
        Object stored = prefs.getAll().get("pinned_key");
        if (stored == null) {
            return new HashSet<>();
        }
        if (stored instanceof Set) {
            return new HashSet<>((Set<String>) stored);
        }
        if (stored instanceof String) {
            String single = (String) stored;
            HashSet<String> keys = new HashSet<>();
            if (!single.isEmpty()) {
                keys.add(single);
            }
            try {
                prefs.edit().putStringSet("pinned_key", keys).commit();
            } catch (Throwable t) {
                prefs.edit().putStringSet("pinned_key", keys).apply();
            }
            return keys;
        }
        return new HashSet<>();
    }
}
