package com.galderix.dyxhh.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.b_2;
import com.gyf.immersionbar.f_2;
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
        f_2 bar = f_2.k(activity);
        bar.i(true);
        bar.f();
        b_2 params = bar.l;
        int previousValue = params.k;
        params.j = true;
        params.k = previousValue;
        bar.r = true;
        params.b = 0;
        params.e = true;
        bar.d();
    }

    /**
     * 与 {@link #transparentBar(Activity)} 相同，但开关参数为 false。
     */
    public static void transparentBar(Activity activity, boolean unused) {
        f_2 bar = f_2.k(activity);
        bar.i(false);
        bar.f();
        b_2 params = bar.l;
        int previousValue = params.k;
        params.j = true;
        params.k = previousValue;
        bar.r = true;
        params.b = 0;
        params.e = true;
        bar.d();
    }

    /**
     * 透明状态栏，栏颜色取主题背景色。
     */
    public static void transparentStatusNavigationBar(Activity activity) {
        f_2 bar = f_2.k(activity);
        bar.i(true);
        bar.f();
        int color = ContextCompat.getColor(bar.b, R.color.window_background);
        bar.l.b = color;
        bar.d();
    }

    /**
     * 栏颜色取主题背景色，开关参数为 false。
     */
    public static void transparentStatusNavigationBar(Activity activity, boolean unused) {
        f_2 bar = f_2.k(activity);
        bar.i(false);
        int color = ContextCompat.getColor(bar.b, R.color.window_background);
        bar.l.b = color;
        bar.d();
    }
}
