/*
 * Runs an unattended pass that sends the configured text to pinned chats in an off-screen WebView
 * of the chat page. start filters the stored chats into a queue, confirms a sessionid cookie,
 * builds and loads the WebView, and schedules a 20-minute overall timeout. sendNext takes the next
 * item, then either polls the chat list or reloads the page, and arms a 40-second per-item timer.
 * injectSendScript hands the name and text to the page. onSendResult counts the outcome and
 * schedules the next step 2.5 s later, and finish marks the day done, notifies, destroys the
 * WebView and releases the global lock.
 */
package app.chat.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.ChatStore;
import com.galderix.dyxhh.utils.NotificationUtils;
import com.galderix.dyxhh.utils.SettingsManager;
import com.galderix.dyxhh.web.BackgroundWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import app.chat.handlers.ChatListPoller;
import app.chat.handlers.ChatWebViewClient;
import app.chat.handlers.ScriptCallback;

/**
 * 无头续火花任务编排器。
 * <p>
 * 流程：
 * 1. 从本地 ChatStore 挑选置顶、有名字、未发送过的会话组成队列
 * 2. 检查 CookieManager 中是否存在 sessionid 登录态
 * 3. 构造 BackgroundWebView（放入一个不可见 FrameLayout），loadUrl(douyin.com/chat)
 * 4. 逐项注入发送脚本，结果通过 AndroidBridge 回传
 * 5. 队列清空 → 标记今日完成 → 完成通知 → destroy WebView
 */
public final class HeadlessSparkRunner {
    private static final String TAG = "HeadlessRunner";
    private static final String CHAT_URL = "https://www.douyin.com/chat";

    public final Context context;
    public final HeadlessListener callback;
    public final SettingsManager settings;
    public final Handler handler;   // 主线程 handler，所有 WebView 操作必须主线程
    /**
     * Millisecond timestamps for log lines, for example "[09:05:03.042] "; the one instance is
     * reused by every log call.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA);

    public final ChatStore store;
    /**
     * Stays null until start passes the cookie check, and destroyWebView sets it back to null,
     * which is why the send methods test it first.
     */
    public BackgroundWebView webView;
    // WebView 的不可见父容器
    public FrameLayout container;

    /**
     * Pending chats in FIFO order; sendNext removes from index 0 and nothing adds to it after
     * start.
     */
    public final ArrayList<ChatItem> queue = new ArrayList<>();
    /**
     * Fixed when start builds the queue; progress is derived as total minus the remaining queue
     * size.
     */
    public int total = 0;
    public int successCount = 0;
    public int failCount = 0;
    /**
     * Set by sendNext and cleared by onSendResult, so null means no item is waiting for a result.
     */
    public ChatItem current = null;
    public String pendingText;
    /**
     * Cleared by sendNext for each new item and set by injectSendScript, so a second injection for
     * the same item is ignored.
     */
    public boolean sendInProgress = false;
    /**
     * Set to true when sendNext has to reload the chat page; nothing in this class clears it.
     */
    public boolean reloading = false;

    public HeadlessSparkRunner(Context context, HeadlessListener callback, SettingsManager settings) {
        this.context = context;
        this.callback = callback;
        this.settings = settings;
        // Bound to the main looper, so every delayed task posted here runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.store = new ChatStore(context);
    }

    /**
     * Four exits: finish when the filtered queue is empty, an error callback when no session is
     * found, and otherwise a loaded WebView plus a pending global timeout.
     */
    public static void start(HeadlessSparkRunner r) {
        r.log("========= 无头续火花开始运行 =========");
        r.log("发送内容: [" + r.settings.getSparkContent() + "]  已续仍发送: " + r.settings.isSendIfSparked());

        // 选中置顶 + 有名字 + 未发送过的会话
        List<ChatItem> all = r.store.load();
        boolean sendIfSparked = r.settings.isSendIfSparked();
        // 已发送 keys，用于队列过滤
        Set<String> sentKeys = SparkService.getSentChats(r.context);
        int skippedSparked = 0, skippedEmpty = 0, skippedSent = 0;
        for (ChatItem c : all) {
            // Unpinned chats are skipped without being counted. Example: with 10 local chats, 4
            // pinned, one of them with a blank name, one "normal_normal" while sendIfSparked is
            // false, and one already sent, total ends up as 1.
            if (!c.isTop) continue;
            String name = c.name != null ? c.name.trim() : "";
            if (name.isEmpty()) { skippedEmpty++; continue; }
            if ("normal_normal".equals(c.sparkType) && !sendIfSparked) {
                skippedSparked++;
                continue;
            }
            // 已发送跳过
            if (sentKeys != null && sentKeys.contains(c.key())) {
                r.log("跳过已发送: " + name);
                skippedSent++;
                continue;
            }
            r.queue.add(c);
        }
        r.total = r.queue.size();
        r.log("纳入发送队列: " + r.total + " / 本地会话 " + all.size()
                + " (跳过已续 " + skippedSparked + "，跳过空名 " + skippedEmpty
                + "，跳过已发送 " + skippedSent + ")");
        // Routes through finish with total 0, which takes its branch that does not mark the day
        // done.
        if (r.total == 0) {
            r.finish("队列为空(过滤后无待发送项)");
            return;
        }

        // === Cookie 诊断：三轮尝试 ===
        // Chrome UA 的 WebView 首次创建时 CookieManager 可能未从磁盘加载 Cookies。
        // 先新建临时 WebView 强制 Chromium 内核加载 CookieManager，再读 Cookie。
        // 日志中只记录 Cookie 长度，不输出其内容。
        boolean hasSession = false;
        try {
            r.log("[Cookie 1/3] 新建临时 WebView 强制 Chromium 内核启动 + CookieManager 从磁盘加载 Cookies SQLite ...");
            // 创建裸 WebView 即可触发 Chromium 初始化（不必附加到窗口）
            WebView temp = new BackgroundWebView(r.context);
            temp.stopLoading();
            temp.clearHistory();
            // flush 让 CookieManager 把内存中的 Cookies 持久化到磁盘
            try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
            temp.destroy();
            r.log("[Cookie 1/3] 临时 WebView 销毁，Chromium/CookieManager 初始化完成");
            String cookieAfterInit = CookieManager.getInstance().getCookie(CHAT_URL);
            // Only the presence of the "sessionid=" substring is tested; its value is never
            // inspected.
            hasSession = cookieAfterInit != null && cookieAfterInit.contains("sessionid=");
            r.log("[Cookie 2/3] 内核内读取: sessionid 存在? " + hasSession + "  cookies片段=" +
                    (cookieAfterInit == null ? "null" : "<" + cookieAfterInit.length() + " chars>"));
        } catch (Throwable t) { r.log("[Cookie 1/3] 临时 WebView 初始化失败: " + t.getMessage()); }

        if (!hasSession) {
            try {
                r.log("[Cookie 3/3] 仍未找到 sessionid → 额外尝试: 显式 setAcceptCookie + setAcceptThirdPartyCookies 后再读一次");
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);
                // No WebView exists yet, and a null one makes this throw; the cookie is read again anyway.
                try { cm.setAcceptThirdPartyCookies(null, true); } catch (Throwable ignored) {}
                cm.flush();
                // Blocks the calling thread for 300 ms before the second cookie read.
                try { Thread.sleep(300); } catch (Throwable ignored) {}
                String cookieRetry = CookieManager.getInstance().getCookie(CHAT_URL);
                if (cookieRetry != null && cookieRetry.contains("sessionid=")) {
                    hasSession = true;
                    r.log("[Cookie 3/3] 成功! sessionid 找到。cookies 片段=" + "<" + cookieRetry.length() + " chars>");
                } else {
                    r.log("[Cookie 3/3] 仍失败。cookies=" + (cookieRetry == null ? "null" : "<" + cookieRetry.length() + " chars>"));
                }
            } catch (Throwable t) {
                r.log("[Cookie 3/3] 异常: " + t.getMessage());
            }
        }

        if (!hasSession) {
            r.log("🔥 Cookie 三轮读取仍无 sessionid → 判定登录态缺失或未登录。无头发送中止。");
            HeadlessListener cb = r.callback;
            if (cb != null) {
                cb.onError("无头Runner无法读取登录态(sessionid缺失)，请先在App内登录抖音Web版并保持");
            }
            // No WebView has been assigned yet on this path, so destroyWebView finds nothing to
            // tear down.
            r.releaseGlobalLock();
            r.destroyWebView();
            return;
        }
        r.log("✅ Cookie 检查通过: 存在 sessionid，开始创建 WebView 加载聊天页面");


        r.webView = new BackgroundWebView(r.context);
        // 给 WebView 一个不可见的父容器
        r.container = new FrameLayout(r.context);
        // The container is not added to any window here. It gives the WebView a parent, and the
        // child is laid out at 1080×2200 regardless of the 1×1 container.
        r.container.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        // 设置 1080 * 2200 覆盖桌面布局
        FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(1080, 2200);
        r.container.addView(r.webView, wlp);
        r.container.setVisibility(View.INVISIBLE);

        WebSettings ws = r.webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // A desktop Chrome user agent, paired with the wide viewport settings above.
        ws.setUserAgentString(
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
        );
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setMediaPlaybackRequiresUserGesture(false);

        // 页面脚本通过 AndroidBridge 回传数据给 App
        r.webView.addJavascriptInterface(new JsBridge(r), "AndroidBridge");

        r.webView.setWebViewClient(new ChatWebViewClient(2, r));
        r.webView.setWebChromeClient(new ConsoleForwardingChromeClient());
        // 允许第三方/跨域 Cookie
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Unlike the earlier attempt with null, a real WebView now exists for the third-party
        // cookie setting.
        cm.setAcceptThirdPartyCookies(r.webView, true);

        r.log("WebView 已创建，开始加载 douyin.com/chat ...");
        r.webView.loadUrl(CHAT_URL);

        // 全局超时：20 分钟
        r.handler.postDelayed(new HeadlessTimeoutTask(r, 0), 20 * 60 * 1000L);
    }

    /**
     * 核心发送：为当前条目注入发送参数并执行发送脚本。
     */
    public static void injectSendScript(HeadlessSparkRunner r) {
        if (r.current == null) return;
        if (r.webView == null) return;
        if (r.sendInProgress) return; // 防重入
        r.sendInProgress = true;
        try {
            // 转义 name 和 text 字符串以防特殊字符破坏 JS 注入
            String safeName = JSONObject.quote(r.current.name != null ? r.current.name : "");
            String safeText = JSONObject.quote(r.pendingText != null ? r.pendingText : "");
            
            // Resetting __sendCancelled clears the flag that sendNext sets on the old page before
            // a reload.
            String initCmd = "window.__sendName=" + safeName + ";"
                + "window.__sendText=" + safeText + ";"
                + "window.__sendCancelled=false;";
            
            // The evaluation result is delivered to ScriptCallback mode 3.
            r.webView.evaluateJavascript(initCmd, new ScriptCallback(3, r));
        } catch (Throwable t) {
            r.log("injectSendScript 异常: " + t.getMessage());
            // A result of 0 counts the item as failed and schedules the next step; sendInProgress
            // stays true until sendNext resets it.
            r.onSendResult(0, "注入异常:" + t.getMessage());
        }
    }

    public static void sendNext(HeadlessSparkRunner r) {
        if (r.queue.isEmpty()) {
            r.finish("所有条目处理完毕");
            return;
        }
        // The index in the log line is computed after this removal. With total 5, the first
        // removal leaves 4, so it prints 【1/5】.
        r.current = r.queue.remove(0);
        // 每个条目都从设置读最新内容（用户可能中途改过）
        r.pendingText = r.settings.getSparkContent();
        r.sendInProgress = false;
        r.log("【" + (r.total - r.queue.size()) + "/" + r.total + "】 发送: " + r.current.name);

        // 必须在 /chat 页面才能执行发送脚本；否则重新加载
        String url = r.webView != null ? r.webView.getUrl() : null;
        // Any URL containing "douyin.com/chat" passes this substring check.
        if (url != null && url.contains("douyin.com/chat")) {
            // 发送前刷新会话列表
            final long chatListRequestId = System.currentTimeMillis();
            // The holder is filled before run() is called, so it already contains the poller while
            // run() executes.
            Runnable[] pollerHolder = new Runnable[1];
            ChatListPoller poller = new ChatListPoller(r, chatListRequestId, pollerHolder, 1);
            pollerHolder[0] = poller;
            poller.run();
        } else {
            r.log("不在 /chat 页面（当前 " + url + "），重新加载");
            r.reloading = true;
            // 取消上轮残留脚本
            try {
                // The cancel flag is set in the current page before stopLoading and the reload.
                r.webView.evaluateJavascript("window.__sendCancelled=true;", null);
            } catch (Throwable ignored) {}
            try { r.webView.stopLoading(); } catch (Throwable ignored) {}
            r.webView.loadUrl(CHAT_URL);
        }

        // 单项超时兜底：40s 后检查当前项是否仍未完成
        final ChatItem inFlight = r.current;
        r.handler.postDelayed(new ItemTimeoutTask(2, r, inFlight), 40_000L);
    }

    public final void finish(String reason) {
        log("========= 无头续火花结束 =========");
        log("原因: " + reason + " | 共 " + total + " 成功 " + successCount + " 失败/跳过 " + failCount);
        // Only the empty-queue case reaches here. No done mark is written, any done notification
        // is cancelled, and the user gets a full-screen prompt instead.
        if (total <= 0) {
            // 没有任何待发送项（过滤后全空）：不标记"今日完成"，提示用户"未找到任何待发送项"
            log("无待发送项，不发送完成通知（防止误导），转 FullScreenIntent 提示用户");
            try {
                NotificationUtils.notifyFullScreenLaunch(context, "续火花未发送：没有找到任何待发送的置顶好友。请先打开 App 在聊天列表上点击置顶按钮，选择要续火花的好友。");
            } catch (Throwable ignored) {}
            try { NotificationUtils.cancelSparkDone(context); } catch (Throwable ignored) {}
            destroyWebView();
            releaseGlobalLock();
            return;
        }
        // 复合时钟标记：date_HH:mm
        String sparkTime = String.format(Locale.CHINA, "%02d:%02d", settings.getSparkHour(), settings.getSparkMinute());
        // The returned flag only feeds the log line; a false result does not stop the rest of
        // finish.
        boolean committed = SparkService.markDone(context, sparkTime);
        log("已标记今天此时间(" + sparkTime + ")续火花完成 (markTodayDone composite='" + SparkService.todayDate() + "_" + sparkTime + "', commit=" + committed + ")");
        try {
            // Reports total and successCount; the skipped and failed count is not passed.
            if (settings.isNotifyOnDone()) {
                NotificationUtils.notifySparkDone(context, total, successCount);
            }
        } catch (Throwable ignored) {}
        destroyWebView();
        try { SparkService.releaseGlobalLock(context); } catch (Throwable ignored) {}
        releaseGlobalLock();
    }

    /**
     * Detaches, stops and destroys the view, then nulls the field. A second call does nothing, and
     * any exception is swallowed.
     */
    public final void destroyWebView() {
        try {
            if (webView != null) {
                if (container != null) {
                    container.removeView(webView);
                }
                webView.stopLoading();
                webView.destroy();
                webView = null;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Failures are swallowed, so callers can release the lock on any exit path.
     */
    public final void releaseGlobalLock() {
        try {
            SparkService.releaseGlobalLock(context);
        } catch (Throwable ignored) {}
    }

    /**
     * Always writes at info level; when a callback is set, the same line is also written at debug
     * level.
     */
    public final void log(String line) {
        String stamp = "[" + timeFormat.format(new Date()) + "] ";
        Log.i(TAG, stamp + line);
        HeadlessListener cb = callback;
        if (cb != null) {
            try { Log.d(TAG, stamp + line); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * 发送结果反馈。
     * <p>
     * @param result 1=成功，其他=失败
     * @param reason 结果描述
     */
    public final void onSendResult(int result, String reason) {
        // With no current item the report is dropped, so a second report after the fields are
        // cleared has no effect.
        if (current == null) return;
        String fullName = current.name;
        // Only 1 counts as success; 0 from injectSendScript and any other value count as failure.
        if (result == 1) {
            successCount++;
            log("发送成功: " + fullName + " (" + reason + ")");
            // 添加到已发送集合持久化 + 标记本地
            try { SparkService.markChatSent(context, current.key()); } catch (Throwable ignored) {}
            try {
                String timeStr = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
                store.updateItemContent(current.key(), pendingText, timeStr);
            } catch (Throwable ignored) {}
        } else {
            failCount++;
            log("发送失败: " + fullName + " (" + reason + ")");
        }
        // 队列进度
        int processed = total - queue.size();
        // 通知栏摘要刷新
        try {
            NotificationUtils.notifySparkProgress(context, processed, total, successCount);
        } catch (Throwable ignored) {}
        // Cleared before the 2500 ms delay, so the next step starts from an empty current item.
        current = null;
        pendingText = null;
        // 2.5s 后推进下一条
        handler.postDelayed(new HeadlessTimeoutTask(this, 1), 2500L);
    }
}
