/*
 * Service that binds SparkService on creation with a ServiceConnectionHandler of kind 0, and
 * unbinds it on destroy. Its two static starters handle failure differently: startDaemon lets the
 * exception reach the caller, while start catches it and schedules a one-shot keep-alive job
 * instead. onBind returns a new plain Binder that carries nothing but lets SparkService hold a
 * binding.
 */
package com.galderix.dyxhh.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.chat.session.ServiceConnectionHandler;

/**
 * 守护服务：与 SparkService 互相绑定。SparkService 断开（被杀）时 1 秒后把它重新拉起并绑定；
 * SparkService 绑定本服务，本服务断开时它同样把本服务拉回来。
 */
public class DaemonService extends Service {

    private static final String TAG = "DaemonService";

    // 与 SparkService 的绑定是否处于连接状态
    public volatile boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ServiceConnectionHandler sparkConnection;

    // 设置页开启守护服务；失败时抛给调用方
    public static void startDaemon(Context context) {
        context.startService(new Intent(context, DaemonService.class));
    }

    // 主服务销毁时拉起守护服务；后台不允许启动时改用 JobScheduler 延迟兜底
    public static void start(Context context) {
        try {
            context.startService(new Intent(context, DaemonService.class));
        } catch (Throwable t) {
            Log.w(TAG, "拉起守护服务失败，用 JobScheduler 兜底: " + t.getMessage());
            try { KeepAliveJobService.scheduleOneShot(context); } catch (Throwable ignore) {}
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // SparkService 绑定本服务，只需一个连接对象
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // BIND_AUTO_CREATE also creates SparkService when it is not running.
            sparkConnection = new ServiceConnectionHandler(this, 0);
            bindService(new Intent(this, SparkService.class), sparkConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.w(TAG, "绑定 SparkService 失败: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Pending callbacks on handler are dropped before unbinding.
        handler.removeCallbacksAndMessages(null);
        try {
            if (sparkConnection != null) {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered, as after a failed bind in onCreate, and that exception is swallowed.
                unbindService(sparkConnection);
            }
        } catch (Exception ignore) {}
        super.onDestroy();
    }
}
