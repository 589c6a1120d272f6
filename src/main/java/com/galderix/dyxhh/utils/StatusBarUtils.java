/*
 * Configures the status and navigation bars through ImmersionBar. Each method builds settings on
 * the bar for one activity and applies them with init(). The overloads taking a boolean differ
 * only in using light icons instead of dark ones. The boolean's value is never read. The two
 * adaptation methods do nothing.
 */
package com.galderix.dyxhh.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.gyf.immersionbar.ImmersionBar;
import com.galderix.dyxhh.R;

public class StatusBarUtils {
    // 空实现
    public static void StatusBarAdaptation(Context context, View view) {
    }

    // 空实现
    public static void NavigationBarAdaptation(Context context, View view) {
    }

    /**
     * 透明系统栏：栏颜色设为 0（透明），开关参数为 true。
     */
    public static void transparentBar(Activity activity) {
        // Settings take effect only when init() runs, so it must stay last.
        ImmersionBar bar = ImmersionBar.with(activity);
        // Dark status bar icons are meant for a light background behind a transparent bar.
        bar.statusBarDarkFont(true);
        bar.transparentStatusBar();
        // keyboardEnable makes the layout adjust when the soft keyboard opens, because the
        // transparent bars let content draw under them.
        bar.keyboardEnable(true);
        bar.transparentNavigationBar();
        bar.init();
    }

    /**
     * 与 {@link #transparentBar(Activity)} 相同，但开关参数为 false。
     */
    public static void transparentBar(Activity activity, boolean unused) {
        ImmersionBar bar = ImmersionBar.with(activity);
        // Light status bar icons, for a dark background.
        bar.statusBarDarkFont(false);
        bar.transparentStatusBar();
        bar.keyboardEnable(true);
        bar.transparentNavigationBar();
        bar.init();
    }

    /**
     * 透明状态栏，栏颜色取主题背景色。
     */
    public static void transparentStatusNavigationBar(Activity activity) {
        ImmersionBar bar = ImmersionBar.with(activity);
        bar.statusBarDarkFont(true);
        bar.transparentStatusBar();
        // The navigation bar takes the theme's window background colour instead of being
        // transparent.
        bar.navigationBarColor(R.color.window_background);
        bar.init();
    }

    /**
     * 栏颜色取主题背景色，开关参数为 false。
     */
    public static void transparentStatusNavigationBar(Activity activity, boolean unused) {
        // No transparentStatusBar call here, so the status bar keeps whatever ImmersionBar applies
        // by default.
        ImmersionBar bar = ImmersionBar.with(activity);
        bar.statusBarDarkFont(false);
        bar.navigationBarColor(R.color.window_background);
        bar.init();
    }
}
