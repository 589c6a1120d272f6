/*
 * Owns the login-screen WebView and reports to a Callback on the main thread. start builds the
 * WebView, loads the site and begins a once-a-second cookie poll. LoginWebViewClient posts QR
 * script injection on every page start and finish, and checks the cookie when a page finishes. The
 * script answers through QrBridge, whose calls are posted to the handler and then decoded into a
 * Bitmap for onQrCodeReady or turned into onQrCodeFailed. loginNotified stops both the poll and
 * further injection, and destroy marks the manager dead and drops every queued task.
 */
package com.galderix.dyxhh.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * 登录页 WebView：加载抖音网页端，经 QrBridge 取回二维码和登录链接，轮询 Cookie 判断是否已登录。
 */
public final class DouyinWebViewManager {

    /**
     * Used both as the URL to load and as the URL whose cookies are read; MainActivity reads the
     * same cookie at start.
     */
    public static final String SITE_URL = "https://www.douyin.com/";

    /**
     * Finds the login QR code and hands it to QrBridge as {"img": data URL, "link": login link}.
     * The link comes from the site's get_qrcode response (qrcode_index_url), caught by wrapping
     * XHR and fetch; a QR image found in the page without that response goes with an empty link.
     * No QR code within 15 s ends in onQrError. Installed once per document.
     */
    private static final String QR_SCRIPT = "(function(){"
            + "if(window.__qrBridgeInstalled)return;window.__qrBridgeInstalled=true;"
            + "var sent='';"
            + "function send(img,link){if(!img||img===sent)return;sent=img;"
            + "QrBridge.onQrCode(JSON.stringify({img:img,link:link||''}));}"
            + "function fromResponse(text){try{var d=JSON.parse(text).data;"
            + "if(d&&d.qrcode){send('data:image/png;base64,'+d.qrcode,d.qrcode_index_url);}}catch(e){}}"
            + "var open=XMLHttpRequest.prototype.open;"
            + "XMLHttpRequest.prototype.open=function(m,u){"
            + "if(String(u).indexOf('get_qrcode')>=0){this.addEventListener('load',function(){fromResponse(this.responseText);});}"
            + "return open.apply(this,arguments);};"
            + "if(window.fetch){var f=window.fetch;window.fetch=function(input){var p=f.apply(this,arguments);"
            + "var u=typeof input==='string'?input:(input&&input.url)||'';"
            + "if(u.indexOf('get_qrcode')>=0){p.then(function(r){return r.clone().text();}).then(fromResponse).catch(function(){});}"
            + "return p;};}"
            + "var tries=0;"
            + "(function look(){if(sent)return;"
            + "var img=document.querySelector('[class*=\"qrcode\"] img[src^=\"data:image\"], img[class*=\"qrcode\"][src^=\"data:image\"], [class*=\"qr-code\"] img[src^=\"data:image\"]');"
            + "if(img){send(img.src,'');return;}"
            + "if(++tries<30){setTimeout(look,500);}else{QrBridge.onQrError('页面中未找到二维码');}"
            + "})();"
            + "})();";

    /**
     * Called from the main thread, either through handler posts or from WebViewClient callbacks;
     * onLoginSuccess is called at most once per manager.
     */
    public interface Callback {
        void onLog(String message);

        void onLoginSuccess();

        void onQrCodeFailed(String reason);

        void onQrCodeReady(Bitmap qrCode, String loginLink);
    }

    public final Context context;
    public final Callback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null before start and after destroy; injectQrScript checks it before touching the page.
     */
    public BackgroundWebView webView;
    // onLoginSuccess is called only once; the cookie poll stops with it
    public boolean loginNotified = false;
    /**
     * Set by destroy and checked by the static task bodies, so a task that still runs after
     * destroy does nothing.
     */
    public boolean destroyed = false;

    public DouyinWebViewManager(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Creates the WebView inside container (which decides whether it is seen), loads the login
     * page and starts the cookie poll.
     */
    public void start(ViewGroup container) {
        webView = new BackgroundWebView(context);
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Same desktop settings and user agent as the chat WebViews, so the site serves its
        // desktop login with the QR code.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Compatibility mode lets the page load some http content inside https.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setDatabaseEnabled(true);
        // Registered before loadUrl, so the first document already exposes QrBridge to the script.
        webView.addJavascriptInterface(new QrBridge(this), "QrBridge");
        webView.setWebViewClient(new LoginWebViewClient(this));
        CookieManager.getInstance().setAcceptCookie(true);
        // Lets this WebView store cookies set by other domains during the login flow.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        callback.onLog("加载登录页: " + SITE_URL);
        webView.loadUrl(SITE_URL);
        // The first poll round runs one second after loading, and each round posts the next.
        handler.postDelayed(new ManagerTaskRunnable(this, SITE_URL, 1), 1000L);
    }

    /**
     * Calls onLoginSuccess the first time the site's cookie holds sessionid=.
     */
    public void checkLogin(String url) {
        // Once login has been reported, later calls return at once, so page finishes and onResume
        // cannot report it twice.
        if (loginNotified) return;
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && cookie.contains("sessionid=")) {
            // The flag is set before the callback, so a checkLogin reached from inside
            // onLoginSuccess returns early.
            loginNotified = true;
            callback.onLog("检测到 sessionid，登录成功");
            callback.onLoginSuccess();
        }
    }

    public void destroy() {
        destroyed = true;
        // Drops the pending poll and any injection or QrBridge tasks still queued.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            try {
                // Removed from its container first, then destroyed. Any error from either step is
                // ignored, and the field is cleared anyway.
                if (webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.destroy();
            } catch (Throwable ignored) {}
            webView = null;
        }
    }

    /**
     * Mode 0: the page reached url, so the QR script goes in.
     */
    public static void injectQrScript(DouyinWebViewManager manager, String url) {
        // Skipped after login, when the QR code is no longer needed, and after destroy.
        if (manager.destroyed || manager.loginNotified || manager.webView == null) return;
        manager.callback.onLog("注入二维码脚本: " + url);
        // No result callback. The script's own installed flag makes a second injection into the
        // same document return at once, so the posts from both page start and page finish do no
        // harm.
        manager.webView.evaluateJavascript(QR_SCRIPT, null);
    }

    /**
     * Other modes: one round of the cookie poll on url, repeated every second until login.
     */
    public static void pollLogin(DouyinWebViewManager manager, String url) {
        if (manager.destroyed) return;
        manager.checkLogin(url);
        // The chain ends at login. destroy also ends it, by removing the posted task and setting
        // destroyed.
        if (!manager.loginNotified) {
            manager.handler.postDelayed(new ManagerTaskRunnable(manager, url, 1), 1000L);
        }
    }

    /**
     * "data:image/png;base64,...." to a Bitmap; null when it is not a data URL or does not decode.
     */
    static Bitmap decodeDataUrl(String dataUrl) {
        try {
            // Only the text after the first comma is Base64-decoded; the prefix is checked, not
            // parsed.
            int comma = dataUrl.indexOf(',');
            if (!dataUrl.startsWith("data:image") || comma < 0) return null;
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, which callers treat as
            // failure.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Throwable ignored) {
            // A bad Base64 string or a null argument also ends here as null.
            return null;
        }
    }

    /**
     * Runs on the main thread. Both hooks post mode 0, so injection always goes through the
     * destroyed and login checks in injectQrScript.
     */
    static final class LoginWebViewClient extends WebViewClient {
        final DouyinWebViewManager manager;

        LoginWebViewClient(DouyinWebViewManager manager) {
            this.manager = manager;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Injected as early as possible to catch the page's own get_qrcode response; the
            // script runs once per document.
            manager.handler.post(new ManagerTaskRunnable(manager, url, 0));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            manager.callback.onLog("页面加载完成: " + url);
            // Always the site URL, the same one the poll reads, whatever page just finished.
            manager.checkLogin(SITE_URL);
            manager.handler.post(new ManagerTaskRunnable(manager, url, 0));
        }
    }

    /**
     * JavaScript interface "QrBridge" of the login page. The page calls it off the main thread,
     * so each call is posted to the main thread.
     */
    public static final class QrBridge {
        public final DouyinWebViewManager manager;

        public QrBridge(DouyinWebViewManager manager) {
            this.manager = manager;
        }

        @JavascriptInterface
        public void onQrCode(String json) {
            manager.handler.post(new QrBridgeTaskRunnable(this, json, 0));
        }

        @JavascriptInterface
        public void onQrError(String reason) {
            manager.handler.post(new QrBridgeTaskRunnable(this, reason, 1));
        }

        /**
         * Mode 0: {"img", "link"} from the page; the image becomes the Bitmap for onQrCodeReady.
         */
        public static void handleQrCode(QrBridge bridge, String json) {
            DouyinWebViewManager manager = bridge.manager;
            String img = "";
            String link = "";
            // Bad JSON leaves both fields empty, and an empty img then fails to decode, so any
            // malformed message ends in onQrCodeFailed.
            try {
                JSONObject o = new JSONObject(json);
                img = o.optString("img", "");
                link = o.optString("link", "");
            } catch (Throwable ignored) {}
            Bitmap bitmap = decodeDataUrl(img);
            if (bitmap == null) {
                manager.callback.onQrCodeFailed("二维码图片无法解析");
                return;
            }
            // An empty link still comes with a usable image; the caller receives "" as loginLink,
            // never null.
            manager.callback.onLog(link.isEmpty() ? "已取得二维码（无登录链接）" : "已取得二维码和登录链接");
            manager.callback.onQrCodeReady(bitmap, link);
        }

        /**
         * Other modes: the page reported that it has no QR code.
         */
        public static void handleQrError(QrBridge bridge, String reason) {
            // The reason comes from the page script as given, e.g. the message it sends after its
            // 30 failed lookups.
            bridge.manager.callback.onQrCodeFailed(reason);
        }
    }
}
