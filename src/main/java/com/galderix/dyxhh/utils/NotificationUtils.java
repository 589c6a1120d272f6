/*
 * Posts and clears three kinds of notification for the scheduled send: a completion summary, a
 * high-priority launch alert and a progress bar. Each kind has its own channel and a fixed
 * notification id, so a new post of one kind replaces the previous one of that kind. Every notify
 * method first calls createChannel, so no caller has to set up channels beforehand. Every
 * notification opens ChatActivity through buildOpenChatPi when tapped. cancelSparkDone clears the
 * summary and the progress bar but leaves the launch alert.
 */
package com.galderix.dyxhh.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.R;

import java.util.Locale;

public class NotificationUtils {
    /**
     * Used by notifySparkDone. Once a channel is created on a device it persists, so changing this
     * id creates a new channel and leaves the old one behind in system settings.
     */
    public static final String CHANNEL_ID = "spark_done_channel";

    public static final String CHANNEL_NAME = "";
    /**
     * The ids 1001, 1002 and 1003 are distinct so all three kinds can show at once. Reusing an id
     * would make one kind overwrite another.
     */
    private static final int NOTIFICATION_ID = 1001;
    // 全屏拉起通知使用的通道（点击进入会话）
    public static final String FS_CHANNEL_ID = "spark_fullscreen_channel";

    public static final String FS_CHANNEL_NAME = "";
    private static final int FS_NOTIFICATION_ID = 1002;
    // 进度通知使用的通道，点击进入会话
    public static final String PROGRESS_CHANNEL_ID = "spark_progress_channel";

    public static final String PROGRESS_CHANNEL_NAME = "";
    private static final int PROGRESS_NOTIFICATION_ID = 1003;

    /**
     * NEW_TASK is needed because the context may not be an Activity. CLEAR_TOP with SINGLE_TOP
     * reuses an existing ChatActivity instead of stacking a new one. The request code is the low
     * 16 bits of the clock: for example, millis ending in 0x12345 give 0x2345, which is 9029. A
     * varying code yields separate PendingIntents. FLAG_UPDATE_CURRENT refreshes extras if codes
     * collide, and FLAG_IMMUTABLE gives the explicit mutability that API 31 and later require.
     */
    private static PendingIntent buildOpenChatPi(Context context) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("auto_spark", true);
        return PendingIntent.getActivity(context,
                (int) (System.currentTimeMillis() & 0xFFFF),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Each cancel has its own try, so a failure on the first id still lets the second one be
     * cleared. FS_NOTIFICATION_ID is not cancelled here.
     */
    public static void cancelSparkDone(Context context) {
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);
        } catch (Throwable ignored) {}
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(PROGRESS_NOTIFICATION_ID);
        } catch (Throwable ignored) {}
    }

    public static void createChannel(Context context) {
        // Channels exist only from API 26. On older versions this is a no-op, and importance comes
        // from each builder's priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (nm == null) return;
            // 依次创建三个通知通道，各自失败互不影响
            try {
                // Default importance makes sound but no heads-up banner. The user can change a
                // channel's importance later, and code cannot raise it again after creation.
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("");
                nm.createNotificationChannel(ch);
            } catch (Throwable ignored) {}
            try {
                // Low importance makes no sound, which suits frequent progress updates, and the
                // badge is turned off.
                NotificationChannel pch = new NotificationChannel(PROGRESS_CHANNEL_ID, PROGRESS_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                pch.setDescription("");
                pch.setShowBadge(false);
                nm.createNotificationChannel(pch);
            } catch (Throwable ignored) {}
            try {
                // High importance allows heads-up display. Lock-screen visibility is public, so
                // the content shows without unlocking.
                NotificationChannel fs = new NotificationChannel(FS_CHANNEL_ID, FS_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                fs.setDescription("");
                fs.enableVibration(true);
                fs.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(fs);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Alerts as a heads-up through the HIGH channel on API 26 and later, or through PRIORITY_HIGH
     * with default sound and vibration below that. Tapping opens the chat and auto-cancels the
     * notification.
     */
    public static void notifyFullScreenLaunch(Context context, String title) {
        createChannel(context);
        PendingIntent fullPi = buildOpenChatPi(context);
        // Ensures setContentText and bigText always receive a non-null string.
        if (title == null || title.isEmpty()) title = "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("\u7eed\u706b\u82b1\u65f6\u95f4\u5230")
                .setContentText(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentIntent(fullPi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(FS_CHANNEL_ID);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(FS_NOTIFICATION_ID, builder.build());
    }

    /**
     * failed is total minus success. The suffix holding the failed count is added only when failed
     * is positive. For example, total 5 and success 3 give failed 2. If success exceeds total,
     * failed is negative and no suffix is added. Locale.CHINA fixes how the digits are formatted
     * regardless of the device locale.
     */
    public static void notifySparkDone(Context context, int total, int success) {
        createChannel(context);
        PendingIntent clickPi = buildOpenChatPi(context);
        int failed = total - success;
        String text = String.format(Locale.CHINA,
                "\u5171\u53d1\u9001 %d \u4e2a\uff0c\u6210\u529f %d \u4e2a%s", total, success,
                failed > 0 ? "" + failed + "" : "");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(clickPi);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, builder.build());
        }
    }
    /**
     * 进度通知：只提醒一次，未完成时常驻通知栏，完成后可点击清除，点击打开会话页
     */
    public static void notifySparkProgress(Context context, int done, int total, int success) {
        createChannel(context);
        PendingIntent pi = buildOpenChatPi(context);
        // When total is 0 or less, there is no count text, and the bar below becomes
        // indeterminate.
        String text = total <= 0
                ? ""
                : String.format(Locale.CHINA,
                        "\u8fdb\u5ea6 %d/%d  \u5df2\u6210\u529f %d \u4e2a", done, total, success);
        // setOnlyAlertOnce keeps repeated updates under the same id from sounding again. The
        // notification stays ongoing, so it cannot be swiped away, while 0 < done < total. It
        // auto-cancels only once done reaches total. Example: done 3 and total 10 give a
        // determinate 3/10 bar that is not dismissible. Negative values are clamped to 0.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("\u7eed\u706b\u82b1\u8fdb\u884c\u4e2d")
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(total > 0 && done < total)
                .setProgress(Math.max(total, 0), Math.max(done, 0), total <= 0)
                .setAutoCancel(total > 0 && done >= total)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(PROGRESS_NOTIFICATION_ID, b.build());
    }
}
