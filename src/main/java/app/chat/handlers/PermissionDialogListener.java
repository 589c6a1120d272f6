/*
 * One listener class serves many SettingActivity dialog buttons, with `type` picking the action.
 * The actions are: opening the battery-optimization, app-details, exact-alarm or overlay settings
 * screens; asking for notification permission; toasts explaining a declined permission; or wiping
 * data and restarting. Types 0 and 7 act the same, as do 3 and 10, while 1/8 and 4/default differ
 * only in their message. Every branch dismisses the dialog first, and each settings jump is
 * wrapped so a missing screen ends in a toast rather than a crash.
 */
package app.chat.handlers;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.service.KeepAliveJobService;
import com.galderix.dyxhh.utils.DialogUtils;

public final class PermissionDialogListener implements DialogUtils.OnClickListener {
    public final SettingActivity activity;
    public final int type;

    public PermissionDialogListener(SettingActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public final void onClick(AlertDialog dialog) {
        SettingActivity a = activity;
        switch (type) {
            case 0: // 去电池优化设置
                dialog.dismiss();
                try {
                    // This asks the system for a direct allow/deny prompt for this package, which
                    // is why the `package:` URI is set.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + a.getPackageName()));
                    a.startActivity(intent);
                } catch (Exception e) {
                    // The fallback opens the general battery-optimization list, which needs no
                    // URI, so the user must find the app there.
                    try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                    catch (Exception e2) { Toast.makeText(a, "无法跳转电池设置，请手动到系统设置中修改", Toast.LENGTH_LONG).show(); }
                }
                break;
            // Declining only informs the user; no setting is changed here.
            case 1: // 未允许后台运行
                dialog.dismiss();
                Toast.makeText(a, "未允许后台运行，自动续火花可能失败", Toast.LENGTH_LONG).show();
                break;
            case 2: // 去应用详情设置
                dialog.dismiss();
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + a.getPackageName()));
                    a.startActivity(intent);
                } catch (Exception ignored) { Toast.makeText(a, "无法跳转应用设置", Toast.LENGTH_SHORT).show(); }
                break;
            case 3: // 请求通知权限
                dialog.dismiss();
                a.requestNotificationPermission();
                break;
            case 4: // 未授予通知权限
                dialog.dismiss();
                Toast.makeText(a, "未授予通知权限，无法收到发送完成通知", Toast.LENGTH_LONG).show();
                break;
            // Each teardown step sits in its own try, so a failure in one still lets the later
            // steps and the restart run.
            case 5: // 清除数据并重启
                dialog.dismiss();
                // 停服务
                try { com.galderix.dyxhh.service.SparkService.stopSparkService(a); } catch (Throwable ignore) {}
                try { a.stopService(new Intent(a, com.galderix.dyxhh.service.DaemonService.class)); } catch (Throwable ignore) {}
                // 取消保活任务
                try {
                    // Cancelling the keep-alive job by its fixed id stops it from restarting work
                    // after the services are stopped. A null scheduler is skipped.
                    JobScheduler scheduler = (JobScheduler) a.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
                    if (scheduler != null) { scheduler.cancel(KeepAliveJobService.JOB_ID); }
                } catch (Throwable ignore) {}
                // 清设置
                try { a.settings.setAutoSpark(false); } catch (Throwable ignore) {}
                try {
                    // Both preference files are cleared in full.
                    a.getSharedPreferences("chat_store", android.content.Context.MODE_PRIVATE).edit().clear().apply();
                    a.getSharedPreferences("chat_prefs", android.content.Context.MODE_PRIVATE).edit().clear().apply();
                } catch (Throwable ignore) {}
                // 清 Cookie
                try {
                    android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
                    // The restart is deferred to CookieFlushCallback, so the process dies only
                    // after cookie removal completes.
                    cm.removeAllCookies(new CookieFlushCallback(a, cm));
                } catch (Throwable ignore) {
                    Intent intent = new Intent(a, com.galderix.dyxhh.MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    a.startActivity(intent);
                    a.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            case 6: // 去精确闹钟设置
                dialog.dismiss();
                try {
                    // The package URI makes the exact-alarm screen open for this app. Throwable is
                    // caught so a missing screen just shows a toast.
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + a.getPackageName()));
                    a.startActivity(intent);
                } catch (Throwable t) {
                    Toast.makeText(a, "跳转失败，请手动到系统设置授予精确闹钟", Toast.LENGTH_LONG).show();
                }
                break;
            case 7: // 去电池优化设置
                dialog.dismiss();
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + a.getPackageName()));
                    a.startActivity(intent);
                } catch (Exception e) {
                    try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                    catch (Exception e2) { Toast.makeText(a, "无法跳转电池设置，请手动到系统设置中修改", Toast.LENGTH_LONG).show(); }
                }
                break;
            case 8: // 未允许后台运行
                dialog.dismiss();
                Toast.makeText(a, "未允许后台运行，无法开启定时续火花", Toast.LENGTH_LONG).show();
                break;
            case 9: // 去悬浮窗权限设置
                dialog.dismiss();
                try {
                    // This opens the "display over other apps" toggle for this app.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + a.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    a.startActivity(intent);
                } catch (Throwable t) {
                    Toast.makeText(a, "跳转失败，请手动到系统设置打开「显示在其他应用上层」", Toast.LENGTH_LONG).show();
                }
                break;
            case 10: // 请求通知权限
                dialog.dismiss();
                a.requestNotificationPermission();
                break;
            // Covers type 11 and any value not listed above.
            default: // 未授予通知权限
                dialog.dismiss();
                Toast.makeText(a, "未授予通知权限，无法开启定时续火花", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
