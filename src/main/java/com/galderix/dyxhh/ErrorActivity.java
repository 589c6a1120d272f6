/*
 * Crash screen whose setup is entirely deferred. onCreate only posts a StartupTask, which receives
 * the retry counter and the main-thread handler and fills in binding. onDestroy clears every
 * pending callback on that handler, so a task that is still retrying stops along with the screen.
 */
package com.galderix.dyxhh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.binding.ErrorBinding;
import app.chat.handlers.StartupTask;

/**
 * 崩溃页：显示 CrashHandler 记下的最近一次报错；没有报错时回到登录页。界面由 StartupTask 填充。
 */
public class ErrorActivity extends AppCompatActivity {

    // Read by CrashHandler to check that this class can be loaded before starting it.
    public static int marker;

    public ErrorBinding binding;
    // StartupTask's retry count while no crash report is found yet
    public final int[] retryCount = new int[1];
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.post(new StartupTask(this, retryCount, handler));
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
