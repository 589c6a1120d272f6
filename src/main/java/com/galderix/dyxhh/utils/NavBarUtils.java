/*
 * Reports the navigation bar height in pixels. getNavigationBarHeight walks a Context to its
 * Activity and reads the bottom inset from the decor view's root window insets. Whenever the
 * Activity, the window, a shown decor view or a positive inset is missing, it falls back to the
 * system navigation_bar_height dimension, which is read once and cached in a static field. The two
 * boolean helpers compare these values with zero.
 */
package com.galderix.dyxhh.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class NavBarUtils {
    private static final String TAG = "NavBarUtils";
    // 缓存默认高度
    private static int sCacheResNavHeight = -1;

    /**
     * 获取设备默认资源导航栏高度，不判断显示与否
     */
    private static int getDefaultResNavBarHeight(Context context) {
        // -1 means not yet read; a result of 0 is cached too, so a device without the resource is
        // looked up only once per process.
        if (sCacheResNavHeight != -1) {
            return sCacheResNavHeight;
        }
        Resources res = context.getResources();
        int resId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // A missing resource id gives 0.
        sCacheResNavHeight = resId > 0 ? res.getDimensionPixelSize(resId) : 0;
        return sCacheResNavHeight;
    }

    /**
     * 获取当前窗口下的导航栏高度
     * 取不到 Insets 或高度为 0 时返回资源默认值
     */
    @SuppressLint("NewApi")
    public static int getNavigationBarHeight(Context context) {
        if (context == null) return 0;

        // 1. 资源默认值
        int defaultNavHeight = getDefaultResNavBarHeight(context);

        // 2. 拿真实Activity
        Activity activity = getRealActivity(context);
        // A context with no Activity in its wrapper chain, such as the application context, gets
        // the resource value.
        if (activity == null) return defaultNavHeight;

        // 3. 无窗口
        Window window = activity.getWindow();
        if (window == null) return defaultNavHeight;

        // 4. 获取 DecorView，未显示时使用资源值
        FrameLayout decorView = window.getDecorView() instanceof FrameLayout
                ? (FrameLayout) window.getDecorView()
                : null;
        // isShown is false until the decor view is attached and visible, when insets are not yet
        // meaningful.
        if (decorView == null || !decorView.isShown()) {
            Log.w(TAG, "DecorView未加载完成，使用资源兜底");
            return defaultNavHeight;
        }

        // 5. 区分API 30+，判断导航栏是否显示
        int currentNavHeight = 0;
        try {
            // On API 30 and later, navigation bar insets can be queried by type together with
            // their visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+：类型化Insets
                WindowInsets rootInsets = decorView.getRootWindowInsets();
                if (rootInsets == null) return defaultNavHeight;

                int navBarType = WindowInsets.Type.navigationBars();
                // 只有导航栏显示时才取 Insets 高度
                if (rootInsets.isVisible(navBarType)) {
                    // Only the bottom edge is read, so a bar on the left or right side gives 0
                    // here and the resource value is used instead.
                    currentNavHeight = rootInsets.getInsets(navBarType).bottom;
                }
            } else {
                // 低版本：取底部系统窗口 Inset
                WindowInsets rootInsets = decorView.getRootWindowInsets();
                if (rootInsets != null && rootInsets.getSystemWindowInsetBottom() > 0) {
                    currentNavHeight = rootInsets.getSystemWindowInsetBottom();
                }
            }
        } catch (WindowManager.BadTokenException e) {
            // Exceptions are logged and the method still falls back to the resource value below.
            Log.e(TAG, "窗口Token失效，页面已销毁", e);
        } catch (Exception e) {
            Log.e(TAG, "获取导航栏Insets异常", e);
        }

        // Insets获取为0时，兜底资源值
        return currentNavHeight > 0 ? currentNavHeight : defaultNavHeight;
    }

    /**
     * 沿 ContextWrapper 链查找 Activity，找不到返回 null
     */
    private static Activity getRealActivity(Context context) {
        // Follows getBaseContext down through wrappers until an Activity appears or the chain
        // ends.
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // 非 ContextWrapper 无法继续向下查找
            if (!(context instanceof ContextWrapper)) break;
            // Stops once it reaches the application context, which cannot wrap an Activity.
            context = ((ContextWrapper) context).getBaseContext();
            // 防止Application死循环兜底
            if (context == context.getApplicationContext()) break;
        }
        return null;
    }

    /**
     * 根据资源中的导航栏高度判断设备是否有虚拟导航栏，不判隐藏
     */
    public static boolean hasVirtualNavigationBar(Context context) {
        // Based only on the resource, so it gives the same answer whether the bar is shown or
        // hidden.
        return getDefaultResNavBarHeight(context) > 0;
    }

    /**
     * 导航栏高度大于 0 时返回 true
     */
    public static boolean isNavBarVisibleAtBottom(Context context) {
        // Because getNavigationBarHeight falls back to the resource value, this is true whenever
        // that resource is nonzero, even when the API 30 check finds the bar hidden.
        return getNavigationBarHeight(context) > 0;
    }
}
