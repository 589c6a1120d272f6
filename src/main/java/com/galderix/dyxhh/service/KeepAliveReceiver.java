/*
 * Turns alarm broadcasts into a SparkService start that carries the same action, and turns a boot
 * broadcast into a plain start through SparkService.startSparkService. Any other action, or a null
 * intent, is only logged.
 */
package com.galderix.dyxhh.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * 接收续火花闹钟（6545 / 6546，ACTION_SPARK_TIME）与重启闹钟（6547，RESTART_SPARK_SERVICE），
 * 带着原 action 启动 SparkService；开机后启动服务以重新设置闹钟。
 */
public class KeepAliveReceiver extends BroadcastReceiver {

    private static final String TAG = "KeepAliveReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches none of the branches below.
        String action = intent != null ? intent.getAction() : null;
        Log.e(TAG, "onReceive action=" + action);
        if ("com.galderix.dyxhh.ACTION_SPARK_TIME".equals(action)
                || "com.galderix.dyxhh.RESTART_SPARK_SERVICE".equals(action)) {
            // action 原样带上：ACTION_SPARK_TIME 让 onStartCommand 执行发送，其它只重排闹钟
            Intent service = new Intent(context, SparkService.class);
            service.setAction(action);
            try {
                // From API 26 a background start needs startForegroundService, and the started
                // service must then call startForeground promptly or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                } else {
                    context.startService(service);
                }
            } catch (Throwable t) {
                Log.w(TAG, "启动 SparkService 失败: " + t.getMessage());
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // 开机后闹钟已清空，启动服务重新安排
            SparkService.startSparkService(context);
        }
    }
}
