/*
 * Application subclass that installs CrashHandler at process start and offers a static helper that
 * reads the major version of the system WebView package.
 */
package com.galderix.dyxhh;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import com.galderix.dyxhh.utils.CrashHandler;

/**
 * 应用入口：启动时安装崩溃处理器，并提供系统 WebView 内核版本。
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first, so a crash anywhere later writes a report and opens ErrorActivity.
        CrashHandler.install(this);
    }

    /**
     * 系统 WebView 内核主版本号，例如 "124.0.6367.82" 得 124；未知时为 0。
     */
    public static int getWebViewMajorVersion() {
        try {
            // The provider package can only be asked for on API 26 and above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return 0;
            PackageInfo info = WebView.getCurrentWebViewPackage();
            if (info == null || info.versionName == null) return 0;
            String name = info.versionName;
            int dot = name.indexOf('.');
            // Only the text before the first dot is parsed, and a name without dots is parsed
            // whole. A non-numeric part throws NumberFormatException, which the catch turns into
            // 0.
            return Integer.parseInt(dot >= 0 ? name.substring(0, dot) : name);
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
