/*
 * Login screen that decides at start whether a login already exists. onCreate binds the views by
 * hand, sizes and colours two gradient strips, and wires three buttons to MainClickListener kinds
 * 0 to 2. A sessionid cookie on the site URL goes straight to LoginSuccessTask. Otherwise a
 * DouyinWebViewManager loads the page into the web container and reports back through
 * LoginCallbackAdapter. appendLog, showBrowser and hideBrowser are called by those collaborators,
 * and onResume checks the cookie again after the user returns from opening the login link.
 */
package com.galderix.dyxhh;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.galderix.dyxhh.utils.Utils;
import com.galderix.dyxhh.web.DouyinWebViewManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.binding.MainBinding;
import app.chat.handlers.LoginCallbackAdapter;
import app.chat.handlers.LoginSuccessTask;
import app.chat.handlers.MainClickListener;

/**
 * 登录页（启动页）：显示登录二维码，可拉起抖音确认登录或直接显示网页；登录后进入聊天页。
 */
public class MainActivity extends AppCompatActivity {

    public MainBinding binding;
    /**
     * Stays null when the cookie check at start skips loading, and is set back to null in
     * onDestroy.
     */
    public DouyinWebViewManager manager;
    // 与当前二维码对应的登录链接
    public String loginLink;
    /**
     * Set by showBrowser and cleared by hideBrowser, in step with the web container's visibility.
     */
    public boolean browserVisible = false;
    // 已拉起抖音打开登录链接，回到本页时再查一次登录态
    public boolean awaitingLogin = false;
    /**
     * 24-hour pattern, e.g. 09:05:07. SimpleDateFormat is not thread-safe, which is one reason
     * appendLog stays on the main thread.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent; the root is cast to the RelativeLayout that MainBinding takes
        // as its root.
        View view = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        int missingId;
        // missingId is set before each lookup, so the exception below names the first view that
        // is absent.
        bindViews:
        {
            missingId = R.id.gradient_left;
            View gradientLeft = ViewBindings.findChildViewById(view, missingId);
            if (gradientLeft == null) break bindViews;
            missingId = R.id.gradient_bottom;
            View gradientBottom = ViewBindings.findChildViewById(view, missingId);
            if (gradientBottom == null) break bindViews;
            missingId = R.id.progressView;
            ProgressBar progressView = ViewBindings.findChildViewById(view, missingId);
            if (progressView == null) break bindViews;
            missingId = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(view, missingId);
            if (statusText == null) break bindViews;
            missingId = R.id.qrContainer;
            LinearLayout qrContainer = ViewBindings.findChildViewById(view, missingId);
            if (qrContainer == null) break bindViews;
            missingId = R.id.qrCard;
            CardView qrCard = ViewBindings.findChildViewById(view, missingId);
            if (qrCard == null) break bindViews;
            missingId = R.id.qrProgressBar;
            ProgressBar qrLoading = ViewBindings.findChildViewById(view, missingId);
            if (qrLoading == null) break bindViews;
            missingId = R.id.qrCodeImageView;
            ImageView qrImage = ViewBindings.findChildViewById(view, missingId);
            if (qrImage == null) break bindViews;
            missingId = R.id.launchDouyinBtn;
            CardView loginButton = ViewBindings.findChildViewById(view, missingId);
            if (loginButton == null) break bindViews;
            missingId = R.id.openBrowserBtn;
            TextView browserButton = ViewBindings.findChildViewById(view, missingId);
            if (browserButton == null) break bindViews;
            missingId = R.id.webviewContainer;
            FrameLayout webContainer = ViewBindings.findChildViewById(view, missingId);
            if (webContainer == null) break bindViews;
            missingId = R.id.closeBrowserBtn;
            TextView closeBrowserButton = ViewBindings.findChildViewById(view, missingId);
            if (closeBrowserButton == null) break bindViews;
            missingId = R.id.logScrollView;
            ScrollView logScroll = ViewBindings.findChildViewById(view, missingId);
            if (logScroll == null) break bindViews;
            missingId = R.id.logTextView;
            TextView logText = ViewBindings.findChildViewById(view, missingId);
            if (logText == null) break bindViews;
            // Reached only when all fourteen lookups succeeded; any break skips this line and
            // leaves binding null for the check below.
            binding = new MainBinding((RelativeLayout) view, gradientLeft, gradientBottom, progressView,
                    statusText, qrContainer, qrCard, qrLoading, qrImage, loginButton, browserButton,
                    webContainer, closeBrowserButton, logScroll, logText);
        }
        if (binding == null) {
            // getResourceName turns the numeric id into its package:id/name form for the message.
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        }
        setContentView(binding.root);
        // Integer maths, divided first: with a height of 2400 px, 2400 / 5 * 2 = 960 for the left
        // strip, and 960 / 3 = 320 for the bottom strip.
        Utils.setLayoutParams(binding.gradientLeft, 0, Utils.getScreenHeight(this) / 5 * 2, 2);
        Utils.setLayoutParams(binding.gradientBottom, 0, Utils.getScreenHeight(this) / 5 * 2 / 3, 2);
        // Each strip fades from its start colour resource to its end colour resource, left to
        // right or top to bottom.
        Utils.setViewGradientDrawableBackground(binding.gradientLeft, GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor(R.color.gradient_left_start), getColor(R.color.gradient_left_end)});
        Utils.setViewGradientDrawableBackground(binding.gradientBottom, GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getColor(R.color.gradient_bottom_start), getColor(R.color.gradient_bottom_end)});

        // One listener class, told apart by kind: 0 for the login button, 1 to show the page, 2 to
        // close it.
        binding.loginButton.setOnClickListener(new MainClickListener(this, 0));
        binding.browserButton.setOnClickListener(new MainClickListener(this, 1));
        binding.closeBrowserButton.setOnClickListener(new MainClickListener(this, 2));

        // One adapter serves both the skip path and the manager, so either route reaches the same
        // success handling.
        LoginCallbackAdapter callbackAdapter = new LoginCallbackAdapter(this);
        // A login kept in the WebView's cookies goes straight on to the chat screen.
        String cookie = CookieManager.getInstance().getCookie(DouyinWebViewManager.SITE_URL);
        // The cookie's presence is enough; its value is not checked.
        if (cookie != null && cookie.contains("sessionid=")) {
            appendLog("已存在登录态（sessionid），进入聊天页");
            // runOnUiThread runs the task at once when called on the main thread, so it runs here
            // inside onCreate, after setContentView.
            runOnUiThread(new LoginSuccessTask(callbackAdapter, 1));
            // Returning here leaves manager null, so onResume and onDestroy skip their manager
            // work.
            return;
        }
        appendLog("未登录，获取登录二维码");
        manager = new DouyinWebViewManager(this, callbackAdapter);
        // Creates the WebView in the container, loads the page and starts the manager's one-second
        // cookie poll.
        manager.start(binding.webContainer);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Back from the video app after opening the login link: the page may have the login now.
        if (awaitingLogin && manager != null) {
            // Cleared before the check, so one return leads to one check. checkLogin does nothing
            // once login has already been reported.
            awaitingLogin = false;
            appendLog("已返回，检查登录状态");
            manager.checkLogin(DouyinWebViewManager.SITE_URL);
        }
    }

    @Override
    public final void onDestroy() {
        if (manager != null) {
            // destroy removes the WebView from its container and cancels every pending poll and
            // injection task.
            manager.destroy();
            manager = null;
        }
        super.onDestroy();
    }

    /**
     * 追加一行到日志面板。须在主线程调用。
     */
    public final void appendLog(String msg) {
        // Produces a line such as "[14:03:22] " followed by msg, which goes to logcat and to the
        // panel.
        String line = "[" + timeFormat.format(new Date()) + "] " + msg;
        Log.i("MainActivity", line);
        // Needs binding, so it is usable only after onCreate has bound the views, which the calls
        // inside onCreate respect.
        binding.logText.append(line + "\n");
        binding.logScroll.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * 显示登录网页，可在网页中直接登录。
     */
    public final void showBrowser() {
        browserVisible = true;
        // The close button is shown and hidden together with the page, so it is visible exactly
        // while the page is.
        binding.webContainer.setVisibility(View.VISIBLE);
        binding.closeBrowserButton.setVisibility(View.VISIBLE);
        appendLog("显示登录网页");
    }

    public final void hideBrowser() {
        browserVisible = false;
        binding.webContainer.setVisibility(View.GONE);
        binding.closeBrowserButton.setVisibility(View.GONE);
        appendLog("隐藏登录网页");
    }
}
