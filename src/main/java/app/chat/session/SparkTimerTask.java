/*
 * Runs one of two jobs for SparkService, chosen by kind. Kind 0 is the daily timer: it compares
 * the current minute of the day with the configured spark time, calls triggerAutoSpark at most
 * once per date-and-time key, then reposts itself on timerHandler. Any other kind is a fallback
 * check: it reads the stored completion date and re-posts itself on mainHandler every two minutes
 * while the runner is active. When the runner is no longer active it either skips or posts a
 * notification.
 */
package app.chat.session;

import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.NotificationUtils;
import com.galderix.dyxhh.utils.SettingsManager;

import java.util.Locale;

/**
 * 定时检查任务处理器
 */
public final class SparkTimerTask implements Runnable {
    public final int kind;
    public final SparkService service;

    public SparkTimerTask(SparkService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    public void run() {
        final SparkService sparkService = service;
        switch (kind) {
            case 0:
                // 检查是否到达自动续火花时间（目标时间起 5 分钟内命中）
                try {
                    // Settings are read again on every tick, so a changed spark time or auto-spark
                    // switch takes effect at the next check without restarting the loop.
                    final SettingsManager settings = new SettingsManager(sparkService);
                    if (settings.isAutoSpark()) {
                        final java.util.Calendar cal = java.util.Calendar.getInstance();
                        final int nowMin =
                                cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE);
                        final int targetMin =
                                settings.getSparkHour() * 60 + settings.getSparkMinute();
                        // 记录日期与目标时间字符串，用于"每天只触发一次"判断
                        final String timeKey = SparkService.todayDate() + " " + String.format(Locale.CHINA, "%02d:%02d", settings.getSparkHour(), settings.getSparkMinute());
                        // The window is six minutes wide, so a tick every five minutes lands in it.
                        // It does not wrap midnight. For example, target 08:30 is minute 510, so
                        // ticks at minutes 510 to 515 fire. Target 23:59 matches only minute 1439.
                        if (!sparkService.lastTimerTriggerKey.equals(timeKey) && nowMin >= targetMin && nowMin <= targetMin + 5) {
                            // The key is stored before triggering, so an exception inside
                            // triggerAutoSpark is not retried by later ticks in the same window. A
                            // changed spark time gives a new key and can fire again on the same
                            // day.
                            sparkService.lastTimerTriggerKey = timeKey;
                            android.util.Log.e("SparkService", "⏰ 定时器命中！触发续火花");
                            sparkService.triggerAutoSpark();
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("SparkService", "timer check 异常: " + e);
                }
                // ★ Handler 延时：普通模式 300000ms（5 分钟），高性能模式 30000ms（30 秒）
                final SettingsManager localSettings = new SettingsManager(sparkService);
                final long interval = localSettings.isHighPerfMode() ? 30000L : 300000L;
                // Re-posting this same instance keeps the loop alive. Removing its callbacks from
                // timerHandler is what ends it.
                sparkService.timerHandler.postDelayed(this, interval);
                return;
            default:
                // ★★★ 兜底检查 ★★★
                final String today = SparkService.todayDate();
                // Compared with today's date only, so a completion recorded on any earlier day
                // counts as not done.
                final String lastDone = SparkService.getPreferences(sparkService).getString("spark_done_date", "");
                if (today.equals(lastDone)) {
                    android.util.Log.e("SparkService", "[兜底] 跳过：todayDone=true，HeadlessRunner 后台发送成功");
                } else if (SparkService.isGlobalRunning(sparkService)) {
                    android.util.Log.e("SparkService",
                            "[兜底] HeadlessRunner 仍在运行，延后 120 秒再检查");
                    // The same instance is posted again, so this check repeats every 120 seconds
                    // for as long as isGlobalRunning stays true, with no limit on retries.
                    sparkService.mainHandler.postDelayed(this, 120000);
                } else {
                    android.util.Log.e("SparkService",
                            "[兜底] HeadlessRunner 已退出但 todayDone=false！只发 Notification（不跳 App/不全屏/不 startActivity）");
                    try {
                        // Only a notification is posted. The Throwable catch keeps a failure here
                        // from escaping the handler callback.
                        NotificationUtils.notifyFullScreenLaunch(sparkService, "续火花时间到（后台发送未完成），请点击进入App手动补做");
                    } catch (Throwable t) {
                        android.util.Log.e("SparkService", "[兜底] notify 异常: " + t);
                    }
                }
        }
    }
}
