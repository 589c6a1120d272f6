/*
 * One WebViewClient drives three page flows, chosen by type: 0 for the profile page and 1 for the
 * chat page of a ChatActivity, and any other value for the chat page of a HeadlessSparkRunner.
 * Every page start and finish injects a script that makes the page report a non-mobile Linux
 * client. When a URL contains "login" or "passport", the activity flows reset the list UI and post
 * a ChatNavTask or DelayedRedirect back to MainActivity. The headless flow instead notifies its
 * listener, destroys its WebView and releases its global lock. Otherwise, activity flows schedule
 * follow-up tasks and the headless flow starts or resumes its send queue.
 */
package app.chat.handlers;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galderix.dyxhh.ChatActivity;

import app.chat.session.HeadlessSparkRunner;
import app.chat.session.HeadlessListener;

/**
 * ChatActivity 与无头 Runner 共用的 WebViewClient：
 *  - Type 0：头像页（user/self）加载
 *  - Type 1：chat 页加载
 *  - 其他：无头 Runner 的 chat 页加载
 *
 * <p>三种模式都以 url 包含 login/passport 判定"登录态失效"。
 */
public final class ChatWebViewClient extends WebViewClient {

    /** 把 navigator 伪装成桌面版 Chrome。 */
    private static final String UA_SPOOF_JS = "(function(){ try{  var D = Object.defineProperty;  var uad = { mobile:false, platform:'Linux x86_64',     brands:[{brand:'Chromium',version:'124'},{brand:'Google Chrome',version:'124'}] };  D(Navigator.prototype,'userAgentData',{ get:function(){ return uad; }, configurable:true });  D(Navigator.prototype,'platform',{ get:function(){ return 'Linux x86_64'; }, configurable:true });  D(Navigator.prototype,'maxTouchPoints',{ get:function(){ return 0; }, configurable:true });} catch(e){} })();";

    /** 自动点击"保存登录信息"按钮 / 打开信任登录开关。 */
    private static final String AUTO_SAVE_LOGIN_JS = "(function(){"
            + "   if (window.__autoSaveLoginStarted) return; window.__autoSaveLoginStarted = true;"
            + "  var tries = 0;"
            + "  var t = setInterval(function(){"
            + "    tries++;"
            + "    if (tries > 120) { clearInterval(t); return; }"
            + "    var btns = document.querySelectorAll('button, div[role=button], span[role=button], a[role=button]');"
            + "    for (var i=0; i<btns.length; i++){"
            + "      var b = btns[i];"
            + "      var txt = (b.textContent || '').trim();"
            + "      if (txt === '保存' || txt === '保存登录信息') {"
            + "        var bodyText = document.body ? document.body.innerText : '';"
            + "        if (bodyText.indexOf('保存登录') >= 0 || bodyText.indexOf('下次登陆') >= 0 || bodyText.indexOf('下次登录') >= 0) {"
            + "          b.click(); clearInterval(t); return;"
            + "        }"
            + "      }"
            + "    }"
            + "    var allDivs = document.querySelectorAll('div');"
            + "    for (var j=0; j<allDivs.length; j++){"
            + "      var d = allDivs[j];"
            + "      var dt = (d.textContent || '').trim();"
            + "      if (dt.indexOf('保存登录信息') >= 0 || dt.indexOf('下次登陆') >= 0 || dt.indexOf('下次登录') >= 0) {"
            + "        var innerBtns = d.querySelectorAll('button, div[role=button], span');"
            + "        for (var k=0; k<innerBtns.length; k++){"
            + "          var ib = innerBtns[k];"
            + "          var it = (ib.textContent || '').trim();"
            + "          if (it === '保存') { ib.click(); clearInterval(t); return; }"
            + "        }"
            + "      }"
            + "    }"
            + "    var toggle = document.querySelector('.trust-login-switch-button');"
            + "    if (toggle) {"
            + "      var cls = toggle.className || '';"
            + "      if (cls.indexOf('check') < 0) { toggle.click(); }"
            + "      clearInterval(t); return;"
            + "    }"
            + "  }, 500);"
            + " })();";

    /**
     * Every callback switches on this value. 0 and 1 cast owner to ChatActivity and any other
     * value casts it to HeadlessSparkRunner, so a mismatched pair throws ClassCastException on the
     * first callback.
     */
    public final int type;
    public final Object owner;

    public ChatWebViewClient(int clientType, Object owner) {
        this.type = clientType;
        this.owner = owner;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Runs before the switch so all three flows get the same navigator overrides;
        // onPageFinished injects it again once the document has loaded.
        view.evaluateJavascript(UA_SPOOF_JS, null);
        switch (type) {
            case 0: {
                ChatActivity activity = (ChatActivity) owner;
                activity.logMessage("头像页开始加载: " + ChatActivity.describeUrl(url));
                break;
            }
            case 1: {
                ChatActivity activity = (ChatActivity) owner;
                activity.logMessage("页面开始加载: " + ChatActivity.describeUrl(url));
                break;
            }
            default: {
                String msg = "页面开始加载: " + url;
                HeadlessSparkRunner runner = (HeadlessSparkRunner) owner;
                runner.log(msg);
                // A plain substring test, so "login" or "passport" anywhere in the URL, query
                // string included, aborts the headless run before the page has finished.
                if (url != null && (url.contains("login") || url.contains("passport"))) {
                    runner.log("页面级登录拦截(onPageStarted)：chat 被重定向到登录页（url="
                            + url + "），登录态缺失，需要用户先在 App 内登录抖音 Web 版");
                    HeadlessListener listener = runner.callback;
                    if (listener != null) {
                        listener.onLoginRequired("未登录：定时任务已到时间，但当前无有效抖音登录态(sessionid丢失/过期)，请先打开App登录抖音Web版再开启自动续火花");
                    }
                    // The WebView is destroyed before the global lock is released, and the
                    // listener has already been told; onPageFinished and shouldOverrideUrlLoading
                    // repeat the same sequence.
                    runner.destroyWebView();
                    runner.releaseGlobalLock();
                }
                break;
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.evaluateJavascript(UA_SPOOF_JS, null);
        switch (type) {
            case 0: {
                // The injected script sets a window flag so it starts only once per document. It
                // polls every 500 ms and gives up after 120 tries (about 60 s). It clicks a "保存"
                // button only when the page text mentions saving the login; otherwise it clicks
                // the trust-login switch if its class lacks "check".
                view.evaluateJavascript(AUTO_SAVE_LOGIN_JS, null);
                ChatActivity activity = (ChatActivity) owner;
                activity.logMessage("头像页(user/self)加载完成: " + ChatActivity.describeUrl(url));
                Handler h = activity.mainHandler;

                // The login check runs after logging, so even a login-page finish is recorded
                // first.
                if (url != null && (url.contains("login") || url.contains("passport"))) {
                    activity.logMessage("头像页：user/self 被重定向到登录页("
                            + ChatActivity.describeUrl(url) + ")，登录态失效，退回 MainActivity 先走登录");
                    // Each view call is wrapped so a failing view cannot stop the reset. The
                    // loading flags, shimmer and refresh state are all restored before leaving, so
                    // the screen is not left in a loading state.
                    try { activity.binding.statusText.setText("登录态失效，跳转登录中"); } catch (Throwable t) {}
                    Toast.makeText(activity, "登录态失效，请先登录", Toast.LENGTH_LONG).show();
                    activity.listLoading = false;
                    activity.shimmerShown = false;
                    try { activity.binding.chatList.hideShimmerAdapter(); } catch (Throwable t) {}
                    try { activity.binding.refreshLayout.setEnableRefresh(true); } catch (Throwable t) {}
                    try { activity.binding.refreshLayout.setEnableLoadMore(false); } catch (Throwable t) {}
                    activity.finishRefreshing();
                    // ChatNavTask kind 0 runs 900 ms later; the break skips the normal scheduling
                    // below.
                    h.postDelayed(new ChatNavTask(this, 0), 900);
                    break;
                }

                // On a normal load, three ChatNavTask kind 1 runs are posted, each delay measured
                // from now rather than from the previous task: at 1.5 s, 3.5 s and 6 s.
                long[] delays = { 1500, 3500, 6000 };
                for (long d : delays) {
                    h.postDelayed(new ChatNavTask(this, 1), d);
                }
                break;
            }
            case 1: {
                view.evaluateJavascript(AUTO_SAVE_LOGIN_JS, null);
                ChatActivity activity = (ChatActivity) owner;
                activity.logMessage("页面加载完成: " + ChatActivity.describeUrl(url));
                Handler h = activity.mainHandler;

                // Same login handling as the profile flow, but the status text is left unchanged
                // and the exit goes through DelayedRedirect.
                if (url != null && (url.contains("login") || url.contains("passport"))) {
                    activity.logMessage("chat 加载结果：已被重定向到登录页("
                            + ChatActivity.describeUrl(url) + ")，登录态失效，退回 MainActivity 先走登录");
                    activity.listLoading = false;
                    activity.shimmerShown = false;
                    try { activity.binding.chatList.hideShimmerAdapter(); } catch (Throwable t) {}
                    try { activity.binding.refreshLayout.setEnableRefresh(true); } catch (Throwable t) {}
                    try { activity.binding.refreshLayout.setEnableLoadMore(false); } catch (Throwable t) {}
                    activity.finishRefreshing();
                    Toast.makeText(activity, "登录态失效，请先登录", Toast.LENGTH_LONG).show();
                    // DelayedRedirect kind 1 opens MainActivity 1200 ms later.
                    h.postDelayed(new DelayedRedirect(this, 1), 1200);
                    break;
                }

                // redirectingToChat is one-shot. Clearing it here means only the first finished
                // load after it was set waits 3 s and then posts DelayedRedirect kind 2 to inject
                // the send script. Later loads take the scheduleDelayedChecks path.
                if (activity.redirectingToChat) {
                    activity.redirectingToChat = false;
                    activity.logMessage("等待页面渲染后自动注入发送脚本...");
                    h.postDelayed(new DelayedRedirect(this, 2), 3000);
                } else {
                    activity.scheduleDelayedChecks();
                }
                break;
            }
            default: {
                HeadlessSparkRunner runner = (HeadlessSparkRunner) owner;
                if (url != null && (url.contains("login") || url.contains("passport"))) {
                    runner.log("页面级登录拦截(onPageFinished)：chat 最终停在登录页（url="
                            + url + "），登录态失效，无头 Runner 中止");
                    HeadlessListener listener = runner.callback;
                    if (listener != null) {
                        listener.onLoginRequired("未登录：定时任务已到时间，但被重定向到抖音登录页，请先打开App登录抖音Web版");
                    }
                    runner.destroyWebView();
                    runner.releaseGlobalLock();
                } else {
                    runner.log("页面加载完成: " + url);
                    // reloading is also one-shot: a finished reload schedules ReloadResumeTask 3 s
                    // later instead of touching the queue directly.
                    if (runner.reloading) {
                        runner.reloading = false;
                        runner.log("页面重载完成，等待 3 秒渲染后恢复发送 ...");
                        runner.handler.postDelayed(new ReloadResumeTask(5, this), 3000L);
                    } else if (runner.current == null && !runner.queue.isEmpty()) {
                        runner.log("首次加载完成，开始处理发送队列");
                        HeadlessSparkRunner.sendNext(runner);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Every flow calls the default handler, but only the chat flow logs resource errors. A
        // null request URL leaves the URL part of the message empty.
        if (type == 1) {
            super.onReceivedError(view, request, error);
            ChatActivity activity = (ChatActivity) owner;
            String desc = "资源错误: " +
                    (request.getUrl() != null ? ChatActivity.describeUrl(request.getUrl().toString()) : "") +
                    " - " + error.getDescription();
            activity.logMessage(desc);
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (type) {
            case 0: {
                // The profile flow falls back to an empty string for a null URL and, unlike the
                // chat flow, reacts to a login URL in any frame, not only the main frame.
                String urlStr = "";
                if (request.getUrl() != null) {
                    urlStr = request.getUrl().toString();
                }
                ChatActivity activity = (ChatActivity) owner;
                activity.logMessage("头像页发生重定向: " + ChatActivity.describeUrl(urlStr));
                if (urlStr.contains("login") || urlStr.contains("passport")) {
                    activity.logMessage("头像页重定向到登录页(" + ChatActivity.describeUrl(urlStr) + ")，立即退回 MainActivity 先走登录");
                    try { activity.binding.statusText.setText("登录态失效，跳转登录中"); } catch (Throwable t) {}
                    Toast.makeText(activity, "登录态失效，请先登录", Toast.LENGTH_LONG).show();
                    activity.listLoading = false;
                    activity.shimmerShown = false;
                    try { activity.binding.chatList.hideShimmerAdapter(); } catch (Throwable t) {}
                    try { activity.binding.refreshLayout.setEnableRefresh(true); } catch (Throwable t) {}
                    try { activity.binding.refreshLayout.setEnableLoadMore(false); } catch (Throwable t) {}
                    activity.finishRefreshing();
                    // ChatNavTask kind 2 runs 700 ms later. Returning false below still lets the
                    // login page itself load meanwhile.
                    activity.mainHandler.postDelayed(new ChatNavTask(this, 2), 700);
                }
                return false;
            }
            case 1: {
                String urlStr = request.getUrl().toString();
                ChatActivity activity = (ChatActivity) owner;
                activity.logMessage("发生重定向: " + ChatActivity.describeUrl(urlStr));

                // Only the page itself going to login means the session is gone, not a sub-frame.
                if (request.isForMainFrame() && (urlStr.contains("login") || urlStr.contains("passport"))) {
                    activity.logMessage("警告：被重定向到登录页，登录态已失效，立即退回 MainActivity 先走登录");
                    Toast.makeText(activity, "登录态失效，请先登录", Toast.LENGTH_LONG).show();
                    activity.listLoading = false;
                    activity.shimmerShown = false;
                    try { activity.binding.chatList.hideShimmerAdapter(); } catch (Throwable t) {}
                    try { activity.binding.refreshLayout.setEnableRefresh(true); } catch (Throwable t) {}
                    try { activity.binding.refreshLayout.setEnableLoadMore(false); } catch (Throwable t) {}
                    activity.finishRefreshing();
                    // DelayedRedirect kind 0 opens MainActivity 800 ms later.
                    activity.mainHandler.postDelayed(new DelayedRedirect(this, 0), 800);
                }
                return false;
            }
            default: {
                String urlStr = "";
                if (request != null && request.getUrl() != null) {
                    urlStr = request.getUrl().toString();
                }
                // Only a main-frame login URL aborts the run. Returning true then cancels the
                // navigation, so the login page never loads into the destroyed WebView; all other
                // URLs load normally.
                if (request != null && request.isForMainFrame() && urlStr != null && (urlStr.contains("login") || urlStr.contains("passport"))) {
                    String msg = "页面级登录拦截(shouldOverride)：命中登录重定向 URL="
                            + urlStr + "，登录态失效，无头 Runner 中止";
                    HeadlessSparkRunner runner = (HeadlessSparkRunner) owner;
                    runner.log(msg);
                    HeadlessListener listener = runner.callback;
                    if (listener != null) {
                        listener.onLoginRequired("未登录：定时任务运行时被重定向到抖音登录页，请先在App内登录抖音Web版后再使用自动续火花");
                    }
                    runner.destroyWebView();
                    runner.releaseGlobalLock();
                    return true;
                }
                return false;
            }
        }
    }
}
