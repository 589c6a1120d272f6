/*
 * Routes the four outcomes of a background send run to its SparkService by kind; only kind 9 acts,
 * and any other kind ignores every callback. Rejections are logged as warnings. Errors, failures
 * and login redirects are logged as errors and also raised as a full-screen launch notification
 * that carries the message.
 */
package app.chat.session;

import android.util.Log;

import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.NotificationUtils;

/**
 * What the background run reports to its service. kind 9 is the SparkService's run: a rejection is
 * only logged, while what the user must act on (no login, a failure) is posted as a notification.
 */
public final class HeadlessListener {
    /**
     * The tag names the runner, not this class, and all four callbacks log under it.
     */
    private static final String TAG = "HeadlessRunner";

    public final int kind;
    public final SparkService service;

    public HeadlessListener(int kind, SparkService service) {
        this.kind = kind;
        this.service = service;
    }

    // 未开启 / 今日已完成 / 已有任务在运行：不需要用户处理
    public void onRejected(String reason) {
        switch (kind) {
            case 9:
                Log.w(TAG, "未接受: " + reason);
                break;
        }
    }

    // 登录态缺失（sessionid 读取不到）
    public void onError(String message) {
        switch (kind) {
            case 9:
                Log.e(TAG, "错误: " + message);
                // The service serves as the Context for the notification, and the message is shown
                // to the user exactly as given.
                NotificationUtils.notifyFullScreenLaunch(service, message);
                break;
        }
    }

    // 启动异常
    public void onFailure(String message) {
        switch (kind) {
            case 9:
                Log.e(TAG, "失败: " + message);
                NotificationUtils.notifyFullScreenLaunch(service, message);
                break;
        }
    }

    // 页面被重定向到登录页
    public void onLoginRequired(String message) {
        switch (kind) {
            case 9:
                Log.e(TAG, "需要登录: " + message);
                NotificationUtils.notifyFullScreenLaunch(service, message);
                break;
        }
    }
}
