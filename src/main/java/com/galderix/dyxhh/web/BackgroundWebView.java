package com.galderix.dyxhh.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * 始终按窗口可见处理的 WebView，窗口不可见时也继续渲染。
 */
public class BackgroundWebView extends WebView {

    public BackgroundWebView(Context context) {
        super(context);
    }

    public BackgroundWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // Always passes VISIBLE, so the WebView keeps treating its window as shown while it is
        // hidden. Any exception thrown by the super call is swallowed.
        try {
            // 强制将可见性设置为View.VISIBLE，确保视图可正常渲染。
            super.onWindowVisibilityChanged(View.VISIBLE);
        } catch (Throwable ignored) {
        }
    }
}
