/*
 * Runs a daily timed send as a foreground Android service and keeps all of its state in one
 * SharedPreferences file. The configured hour and minute from SettingsManager become an "HH:mm"
 * string. A RTC_WAKEUP alarm aimed at KeepAliveReceiver fires at that time, and the
 * ACTION_SPARK_AUTO command that reaches onStartCommand leads to triggerAutoSpark. That method
 * checks the done marker, the auto setting and a preference-backed global lock before posting a
 * StartupTask on the main looper. The per-day markers (trigger flags, done composite, sent-chat
 * set) carry the yyyy-MM-dd date, so values from earlier days read as not set. The lifecycle hooks
 * re-arm the alarms and queue restarts when the task is removed or the service is destroyed.
 */
package com.galderix.dyxhh.service;

import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galderix.dyxhh.R;
import com.galderix.dyxhh.utils.NotificationUtils;
import com.galderix.dyxhh.utils.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.chat.handlers.StartupTask;
import app.chat.session.HeadlessListener;
import app.chat.session.NotificationHelper;
import app.chat.session.ServiceConnectionHandler;
import app.chat.session.SparkTimerTask;

/**
 * 自动续火花服务
 * 由 KeepAliveReceiver 的定时广播触发，在后台通过 HeadlessRunner 静默执行发送，
 * 并以前台服务方式运行以提升进程优先级。
 */
public class SparkService extends Service {

    private static final String TAG = "SparkService";

    // 全局互斥锁，防止任何并发发送
    public static final Object RUNLOCK = new Object();

    /**
     * KEY_DONE_COMPOSITE holds the "date_time" of the last completed run. KEY_DONE_DATE is the
     * older date-only form that isDone still reads.
     */
    private static final String KEY_DONE_COMPOSITE = "spark_done_composite";
    private static final String KEY_DONE_DATE = "spark_done_date";
    /**
     * The sent-chat id set is only valid together with the date stored under KEY_SENT_CHATS_DATE;
     * when that date is not today, readers treat the set as empty.
     */
    private static final String KEY_SENT_CHATS_SET = "spark_sent_chats_set";
    private static final String KEY_SENT_CHATS_DATE = "spark_sent_chats_date";
    /**
     * The running flag and its start time form a lock stored in preferences, so a held lock
     * survives a process restart until it is released or times out.
     */
    private static final String KEY_GLOBAL_RUNNING = "spark_global_running_flag";
    private static final String KEY_GLOBAL_RUNNING_START = "spark_global_running_start_ms";
    /**
     * This is the legacy single "day time" trigger value. Only the most recent trigger can match
     * it.
     */
    private static final String KEY_DATETIME_TRIGGERED = "triggered_datetime";
    /**
     * This date is what onStartCommand compares with today to decide whether the duplicate-alarm
     * checks apply.
     */
    private static final String KEY_LAST_TRIGGER_DATE = "last_trigger_date";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. Once a held flag is older than this, isGlobalRunning treats
     * it as abandoned.
     */
    private static final long GLOBAL_LOCK_HARD_TIMEOUT_MS = 30 * 60 * 1000L; // 全局锁最大持有时间 30 分钟

    // 当天日期（yyyy-MM-dd）
    public static String todayDate() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone, so "today" changes at local midnight.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * The application context is used so that every caller, whether Activity or Service, reaches
     * the same "spark_service_prefs" file.
     */
    public static SharedPreferences getPreferences(Context context) {
        // 使用应用级 Context
        return context.getApplicationContext().getSharedPreferences("spark_service_prefs", MODE_PRIVATE);
    }

    // ---------- "今日哪些会话已发送成功" 集合 ----------

    /** 读取当前仍然有效（属于今天）的“已发送会话 id 集合”。 */
    public static Set<String> getSentChats(Context context) {
        // The read runs under sentChatsLock so that it cannot see a half-finished markChatSent
        // from another thread in this process.
        synchronized (sentChatsLock) {
            String today = todayDate();
            SharedPreferences prefs = getPreferences(context);
            String storedDate = prefs.getString(KEY_SENT_CHATS_DATE, "");
            if (today.equals(storedDate)) {
                // The set from getStringSet must not be modified, so callers get a copy. The empty
                // set on the other branch is immutable, so callers must not add to that result.
                return new HashSet<>(prefs.getStringSet(KEY_SENT_CHATS_SET, new HashSet<>()));
            }
            return Collections.emptySet();
        }
    }

    /**
     * This lock guards the read-modify-write of the sent-chat set. It only serializes threads
     * inside this process.
     */
    public static final Object sentChatsLock = new Object();

    /**
     * 把会话 id 加入"今日已发送会话集合"，并持久化到 SP。
     */
    public static void markChatSent(Context context, String sessionId) {
        // A null or empty id is ignored and nothing is written.
        if (sessionId == null || sessionId.isEmpty()) {
            return;
        }
        synchronized (sentChatsLock) {
            String today = todayDate();
            SharedPreferences prefs = getPreferences(context);
            Set<String> current;
            String storedDate = prefs.getString(KEY_SENT_CHATS_DATE, "");
            // If the stored date is not today, the method starts a fresh set, so yesterday's ids
            // are dropped on the first write of a new day.
            if (today.equals(storedDate)) {
                current = new HashSet<>(prefs.getStringSet(KEY_SENT_CHATS_SET, new HashSet<>()));
            } else {
                current = new HashSet<>();
            }
            // For a duplicate id, add returns false and nothing is logged, but the set is still
            // written back with today's date.
            if (current.add(sessionId)) {
                Log.i(TAG, "已标记会话发送成功: " + sessionId + "  (今日共 " + current.size() + ")");
            }
            // commit is synchronous and finishes before the lock is released, so the next holder
            // reads the updated set.
            prefs.edit()
                    .putString(KEY_SENT_CHATS_DATE, today)
                    .putStringSet(KEY_SENT_CHATS_SET, current)
                    .commit();
        }
    }

    // ------- 触发时间戳 Key -------
    // 每个 "day_time" 组合对应一个独立 boolean key，
    // 不同时间点的触发标记彼此不会覆盖或擦除。
    public static String triggerKey(String day, String time) {
        // For example, day D and time "08:30" give "spark_t_trig_D_08:30". Keys for past days are
        // never removed here; resetSchedule only clears today's key for the configured time.
        return "spark_t_trig_" + day + "_" + time;
    }

    /**
     * 判断指定的触发时间今日是否已触发。
     * - 每个时间独立 key，不与其它时间互相覆盖
     * - 兼容旧版本单值 triggered_datetime
     */
    public static boolean isTriggered(Context context, String time) {
        String day = todayDate();
        SharedPreferences prefs = getPreferences(context);
        String key = triggerKey(day, time);
        // The per-time key wins whenever it exists. The legacy value is consulted only when that
        // key is absent.
        if (prefs.contains(key)) {
            return prefs.getBoolean(key, false);
        }
        // 兼容旧版本单值标记
        String oldFullTime = day + " " + time;
        String oldTriggeredDateTime = prefs.getString(KEY_DATETIME_TRIGGERED, "");
        return oldFullTime.equals(oldTriggeredDateTime);
    }

    /**
     * 判断当天续火花是否已完成。
     * - 若当天已设置组合键，只看组合键是否匹配
     * - 若无组合键，退化认为日期匹配即可（兼容旧版本）
     */
    public static boolean isDone(Context context, String time) {
        SharedPreferences prefs = getPreferences(context);
        String daily = todayDate();
        // If the configured time changes from "07:00" to "08:30" after a run, the stored "D_07:00"
        // no longer matches, so today counts as not done for the new time.
        String newComposite = daily + "_" + time;
        String storedComposite = prefs.getString(KEY_DONE_COMPOSITE, "");
        if (newComposite.equals(storedComposite)) {
            return true;
        }
        // 若无组合键，检查裸日期（兼容旧版本）
        if (TextUtils.isEmpty(storedComposite)) {
            String dateOnly = prefs.getString(KEY_DONE_DATE, "");
            return daily.equals(dateOnly);
        }
        return false;
    }

    // ---------- 触发 / 完成标记 ----------

    public static void markTriggered(Context context, String time) {
        String day = todayDate();
        String key = triggerKey(day, time);
        getPreferences(context).edit().putBoolean(key, true).apply();
        // 兼容旧版本单值标记（指向最后一次触发时间）
        SharedPreferences legacy = context.getApplicationContext().getSharedPreferences("spark_service_prefs", MODE_PRIVATE);
        legacy.edit().putString(KEY_DATETIME_TRIGGERED, day + " " + time).apply();
    }

    /**
     * All three keys go through one editor and one commit, so they become visible together, and
     * the method returns whether that write succeeded. Setting KEY_LAST_TRIGGER_DATE makes
     * onStartCommand run its duplicate checks for the rest of the day.
     */
    public static boolean markDone(Context context, String time) {
        String day = todayDate();
        String composite = compositeKey(day, time);
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // 写入跨天触发锁 + 发送完成组合键 + 完成日期（兜底检查读它）
        editor.putString(KEY_LAST_TRIGGER_DATE, day);
        editor.putString(KEY_DONE_COMPOSITE, composite);
        editor.putString(KEY_DONE_DATE, day);
        return editor.commit();
    }

    public static boolean isGlobalRunning(Context context) {
        // RUNLOCK is reentrant, so tryAcquireGlobalLock can call this while already holding it.
        synchronized (RUNLOCK) {
            SharedPreferences prefs = getPreferences(context);
            boolean running = prefs.getBoolean(KEY_GLOBAL_RUNNING, false);
            long startMs = prefs.getLong(KEY_GLOBAL_RUNNING_START, 0L);
            long now = System.currentTimeMillis();
            // For example, a lock taken at T and checked at T + 31 min gives 1,860,000 >
            // 1,800,000, so the flag is cleared and false is returned. With a start time of 0, the
            // timeout never applies.
            if (running && startMs > 0 && (now - startMs) > GLOBAL_LOCK_HARD_TIMEOUT_MS) {
                Log.w(TAG, "全局运行锁已持有 " + (now - startMs) / 1000 + "s，超时自动释放");
                prefs.edit().putBoolean(KEY_GLOBAL_RUNNING, false).putLong(KEY_GLOBAL_RUNNING_START, 0L).commit();
                return false;
            }
            return running;
        }
    }

    // 全局互斥锁获取。返回 true 表示拿到锁，可以执行发送；返回 false 表示已有任务在跑，当前调用直接忽略。
    public static boolean tryAcquireGlobalLock(Context context) {
        // The check and the set happen under RUNLOCK, so two threads in this process cannot both
        // see "not running" and both take the lock. The result is commit's success, so a failed
        // write counts as not acquired.
        synchronized (RUNLOCK) {
            if (isGlobalRunning(context)) {
                return false;
            }
            long now = System.currentTimeMillis();
            boolean ok = context.getApplicationContext().getSharedPreferences("spark_service_prefs", MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_GLOBAL_RUNNING, true)
                    .putLong(KEY_GLOBAL_RUNNING_START, now)
                    .commit();
            if (ok) {
                Log.i(TAG, "全局运行锁已获取 @ " + now);
            }
            return ok;
        }
    }

    public static void releaseGlobalLock(Context context) {
        // The flag is cleared no matter which caller set it. Callers must pair this with their own
        // successful tryAcquireGlobalLock.
        synchronized (RUNLOCK) {
            boolean ok = getPreferences(context).edit()
                    .putBoolean(KEY_GLOBAL_RUNNING, false)
                    .putLong(KEY_GLOBAL_RUNNING_START, 0L)
                    .commit();
            if (ok) {
                Log.i(TAG, "全局运行锁已释放");
            }
        }
    }

    /**
     * This is the same "day_time" format that isDone builds inline, so the two must stay
     * identical.
     */
    public static String compositeKey(String day, String time) {
        return day + "_" + time;
    }

    /**
     * 重置今日当前时间点的续火花调度标记。
     *
     * 核心特征：初次（无完成标记记录）也能生效，不依赖已有标记。
     */
    public static synchronized void resetSchedule(Context context) {
        // Only entries that match today and the currently configured time are removed, so a
        // composite for another time stays. Any Throwable is logged, so the method never throws to
        // its caller.
        try {
            SettingsManager sm = new SettingsManager(context);
            // For example, hour 8 and minute 5 give "08:05". This must match the formatting used
            // by the scheduling and trigger paths, or the keys will not line up.
            String time = String.format(Locale.CHINA, "%02d:%02d", sm.getSparkHour(), sm.getSparkMinute());
            String day = todayDate();
            SharedPreferences prefs = getPreferences(context);
            SharedPreferences.Editor e = prefs.edit();

            // 1) 清"当前时间段"在完成组合键里的标记
            String composite = compositeKey(day, time);
            String storedComposite = prefs.getString(KEY_DONE_COMPOSITE, "");
            if (composite.equals(storedComposite)) {
                e.remove(KEY_DONE_COMPOSITE);
                Log.i(TAG, "[resetSchedule] 清今日完成组合键: " + composite);
            }

            // 2) 清"当前时间段"在 trigger 标记里的记录
            String trigKey = triggerKey(day, time);
            if (prefs.contains(trigKey)) {
                e.remove(trigKey);
                Log.i(TAG, "[resetSchedule] 清今日此时间触发标记: " + trigKey);
            }

            // 3) 兼容旧版本单值
            String oldDT = prefs.getString(KEY_DATETIME_TRIGGERED, "");
            String oldFullTime = day + " " + time;
            if (oldFullTime.equals(oldDT)) {
                e.remove(KEY_DATETIME_TRIGGERED);
            }

            // 4) 清"今日已发送成功的会话 id 集合"，允许今天被重新发送给所有已置顶好友
            if (prefs.contains(KEY_SENT_CHATS_SET) || prefs.contains(KEY_SENT_CHATS_DATE)) {
                e.remove(KEY_SENT_CHATS_SET);
                e.remove(KEY_SENT_CHATS_DATE);
                Log.i(TAG, "[resetSchedule] 清今日已发送会话集合（允许重新发送所有置顶好友）");
            }

            // 5) 兼容旧版本仅日期标记（语义是「今天已完成」）
            String oldDate = prefs.getString(KEY_DONE_DATE, "");
            if (day.equals(oldDate)) {
                e.remove(KEY_DONE_DATE);
                Log.i(TAG, "[resetSchedule] 清旧版仅日期完成标记 KEY_DONE_DATE=" + oldDate);
            }

            // 清空 headless 去重时间戳
            lastHeadlessStartMillis = 0L;

            // All removals go through one editor. apply writes them asynchronously.
            e.apply();

            Log.i(TAG, "[resetSchedule] 完成。到下一次定时到点(" + day + " " + time + ")时将重新执行发送流程。");
        } catch (Throwable t) {
            Log.e(TAG, "[resetSchedule] 异常: " + t.getMessage(), t);
        }
    }

    // 启动服务
    public static void startSparkService(Context context) {
        // The channel is created before the start so that the foreground notification posted in
        // onCreate has a channel to use.
        NotificationUtils.createChannel(context);
        Intent intent = new Intent(context, SparkService.class);

        try {
            // On O and later, a service started this way must call startForeground soon after
            // starting, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (ForegroundServiceStartNotAllowedException fgs) {
            Log.w(TAG, "FGS 被系统拦截，降级 startService: " + fgs.getMessage());
            try {
                context.startService(intent);
            } catch (Throwable e) {
                Log.w(TAG, "startService 也失败，用 JobScheduler 延迟兜底拉起: " + e.getMessage());
                try { KeepAliveJobService.scheduleOneShot(context); } catch (Throwable ignore) {}
            }
        } catch (SecurityException se) {
            Log.w(TAG, "SecurityException（可能未授权通知）: " + se.getMessage());
            try {
                context.startService(intent);
            } catch (Throwable ignore) {}
        } catch (Throwable t) {
            Log.w(TAG, "startSparkService 兜底失败: " + t.getMessage());
        }
    }

    // 取消定时并停止服务
    public static void stopSparkService(Context context) {
        // Request code 6545, KeepAliveReceiver and ACTION_SPARK_AUTO must match the PendingIntent
        // in scheduleNextAlarm, or cancel would miss the scheduled alarm.
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            Intent i = new Intent(context, KeepAliveReceiver.class);
            i.setAction(ACTION_SPARK_AUTO);
            PendingIntent pi = PendingIntent.getBroadcast(context, 6545, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            // Cancelling the PendingIntent itself makes the FLAG_NO_CREATE lookup in ensureAlarm
            // return null afterwards.
            pi.cancel();
        } catch (Exception ignore) {}
        // The service is stopped even if cancelling the alarm threw.
        context.stopService(new Intent(context, SparkService.class));
    }

    // 延迟任务
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String lastTimerTriggerKey = "";
    // 主任务轮询
    public final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * This heartbeat is first posted from onCreate and is removed in onDestroy.
     */
    public final SparkTimerTask periodicTask = new SparkTimerTask(this, 0);
    /**
     * This is fetched lazily on the first scheduleNextAlarm call.
     */
    public AlarmManager alarmManager;

    // 与 DaemonService 的绑定连接
    public ServiceConnectionHandler daemonConnection;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationUtils.createChannel(this);
        // If the normal foreground start throws, the fallback retries with a minimal notification
        // that uses the same id (1000) and the same channel.
        try {
            startAsForeground();
        } catch (SecurityException | IllegalStateException se) {
            // IllegalStateException covers ForegroundServiceStartNotAllowedException (API 31+),
            // thrown when the service was started from the background.
            Log.w(TAG, "startForeground 失败（POST_NOTIFICATIONS 未授权？）: " + se.getMessage());

            try {
                Notification n = new NotificationCompat.Builder(this, "spark_service_channel")
                        .setSmallIcon(R.mipmap.ic_notify)
                        .setOngoing(true)
                        .build();
                startForeground(1000, n);
            } catch (Throwable t) {
                Log.w(TAG, "兜底 startForeground 也失败: " + t.getMessage());
            }
        }
        // 绑定 DaemonService
        try {
            daemonConnection = new ServiceConnectionHandler(this, 1);
            // BIND_AUTO_CREATE creates DaemonService if it is not running. Binding errors are
            // ignored.
            bindService(new Intent(this, DaemonService.class), daemonConnection, BIND_AUTO_CREATE);
        } catch (Exception ignore) {}

        // 启动后台保活心跳（高性能模式 30 秒，否则 5 分钟）
        SettingsManager sm = new SettingsManager(this);
        // This is 30,000 ms in high-performance mode and 300,000 ms otherwise. Only the first run
        // is posted here.
        long intervalMs = sm.isHighPerfMode() ? 30 * 1000L : 5 * 60 * 1000L;
        timerHandler.postDelayed(periodicTask, intervalMs);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved: 用户清除后台任务，重建闹钟并尝试重启服务");
        // The daily alarm is re-armed first. A separate one-shot alarm 2 s later then uses request
        // code 6546, so it does not replace the daily alarm on 6545.
        try { scheduleNextAlarm(); } catch (Throwable ignore) {}
        try {
            Intent i = new Intent(this, KeepAliveReceiver.class);
            i.setAction(ACTION_SPARK_AUTO);
            PendingIntent pi = PendingIntent.getBroadcast(this, 6546, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000L, pi);
            }
        } catch (Throwable ignore) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        // The heartbeat and the follow-up checks must not run against a destroyed service.
        timerHandler.removeCallbacks(periodicTask);
        // A null token removes everything on mainHandler, including the 45 s follow-up posted by
        // triggerAutoSpark.
        mainHandler.removeCallbacksAndMessages(null);
        try {
            if (daemonConnection != null) {
                unbindService(daemonConnection);
            }
        } catch (Exception ignore) {}
        // 主服务销毁时拉起守护服务
        try { DaemonService.start(this); } catch (Throwable ignore) {}
        // 排队一个 RESTART 闹钟，在 5 秒后拉起自己
        try {
            // An explicit package, a distinct action and request code 6547 keep this 5 s restart
            // alarm apart from the daily alarm.
            Intent restart = new Intent(this, KeepAliveReceiver.class);
            restart.setPackage(getPackageName());
            restart.setAction("com.galderix.dyxhh.RESTART_SPARK_SERVICE");
            PendingIntent pi = PendingIntent.getBroadcast(this, 6547, restart,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am != null) {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 1000L, pi);
            }
        } catch (Throwable ignore) {}
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts this START_STICKY service, the intent can be null. That case
        // falls to the else branch and re-arms the alarm.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            Log.e(TAG, "onStartCommand action=" + action);
        }
        // 收到 AlarmManager 的静默触发：执行发送逻辑
        if (intent != null && ACTION_SPARK_AUTO.equals(intent.getAction())) {
            String daily = todayDate();
            SettingsManager sm = new SettingsManager(this);
            String tNow = String.format(Locale.CHINA, "%02d:%02d", sm.getSparkHour(), sm.getSparkMinute());
            // 同一天已触发过 -> 检查是否需要丢弃这次重复事件
            if (daily.equals(getApplicationContext().getSharedPreferences("spark_service_prefs", MODE_PRIVATE).getString(KEY_LAST_TRIGGER_DATE, ""))) {
                if (isDone(this, tNow)) {
                    Log.e(TAG, "今天[" + daily + " " + tNow + "]已完成，忽略重复触发");
                    return START_STICKY;
                }
                // 90 分钟内不再重复拉 HeadlessRunner
                if (System.currentTimeMillis() - lastHeadlessStartMillis < 90 * 60 * 1000L) {
                    Log.e(TAG, "90 分钟内 HeadlessRunner 已启动过，忽略 alarm 重复触发(headlessDedupRemain="
                            + ((90L * 60L * 1000L - (System.currentTimeMillis() - lastHeadlessStartMillis)) / 1000L) + "s)");
                    return START_STICKY;
                }
            }
            // 写入今日触发日期
            getApplicationContext().getSharedPreferences("spark_service_prefs", MODE_PRIVATE)
                    .edit().putString(KEY_LAST_TRIGGER_DATE, daily).apply();
            triggerAutoSpark();
        } else {
            // 收到其它启动命令时安排下一次闹钟
            scheduleNextAlarm();
        }
        return START_STICKY; // 被系统杀死后自动重启
    }

    public final void startAsForeground() {
        // 创建通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.createChannel();
            channel.setDescription("");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
        // The channel id must name a channel that already exists; this one is created above and by
        // NotificationUtils.createChannel.
        Notification notification = new NotificationCompat.Builder(this, "spark_service_channel")
                .setSmallIcon(R.mipmap.ic_notify)
                .setContentTitle("续火花服务运行中")
                .setContentText("等待自动续火花时间到达")
                .setOngoing(true)
                .build();
        // Id 1000 matches the fallback notification in onCreate, so either path shows the same
        // ongoing slot.
        startForeground(1000, notification);
    }

    /**
     * 静默后台 HeadlessRunner 模式：
     *   - 在 Service Context 中发送，不拉起 Activity
     *   - 以触发标记、今日锁和全局运行锁防止重复触发
     */
    public final void triggerAutoSpark() {
        Log.e(TAG, "triggerAutoSpark 开始（后台静默 HeadlessRunner 模式：发送全程不拉起 Activity / 不跳 App 启动页）");
        // The next alarm is armed before any check, so even a rejected run leaves tomorrow
        // scheduled. An alarm firing at HH:mm:00 is already past by now, so the alarm moves to the
        // next day.
        scheduleNextAlarm();
        SettingsManager sm = new SettingsManager(this);
        String timeString = String.format(Locale.CHINA, "%02d:%02d", sm.getSparkHour(), sm.getSparkMinute());

        // 写入触发标记与今日触发日期
        markTriggered(this, timeString);
        String today = todayDate();
        getApplicationContext().getSharedPreferences("spark_service_prefs", MODE_PRIVATE)
                .edit().putString(KEY_LAST_TRIGGER_DATE, today).apply();
        Log.e(TAG, "[准备] 已写入触发标记: sparkTimeTriggered=" + timeString
                + " , lastTriggerDate=" + today);

        // 记录最后一次启动 headless 的时间戳，供 onStartCommand 重复触发判重使用
        lastHeadlessStartMillis = System.currentTimeMillis();

        // 后台路径唯一：HeadlessRunner
        HeadlessListener listener = new HeadlessListener(9, this);
        Context appContext = getApplicationContext();
        // The checks run in this order: already running, auto off, done today, then the lock. Each
        // rejection is reported to the listener with its own reason.
        if (isGlobalRunning(appContext)) {
            listener.onRejected("已有发送任务在运行中");
            Log.e(TAG, "[核心] HeadlessRunner 未接受（已运行/未开启/今日已完成）");
        } else {
            SettingsManager appSettings = new SettingsManager(appContext);
            if (!appSettings.isAutoSpark()) {
                listener.onRejected("自动续火花未开启");
                Log.e(TAG, "[核心] HeadlessRunner 未接受（已运行/未开启/今日已完成）");
            } else {
                String timeString2 = String.format(Locale.CHINA, "%02d:%02d", appSettings.getSparkHour(), appSettings.getSparkMinute());
                if (isDone(appContext, timeString2)) {
                    listener.onRejected("今天此时间(" + timeString2 + ")续火花已完成，跳过 Headless 发送");
                    Log.e(TAG, "[核心] HeadlessRunner 未接受（已运行/未开启/今日已完成）");
                } else {
                    // This repeats markTriggered with the application context. It writes the same
                    // key unless the settings changed in between.
                    markTriggered(appContext, timeString2);
                    // The check at the top ran outside RUNLOCK. tryAcquireGlobalLock checks again
                    // under the lock, so a run started in between is refused here. Nothing in this
                    // method releases the lock.
                    if (tryAcquireGlobalLock(appContext)) {
                        // 在 Service Context 中后台静默发送
                        new Handler(Looper.getMainLooper())
                                .post(new StartupTask(appContext, listener, appSettings));
                        Log.e(TAG, "[核心] HeadlessRunner 已启动（Service Context 后台静默发送 ★★★）");
                    } else {
                        listener.onRejected("已有发送任务在运行中(并发拿锁失败)");
                        Log.e(TAG, "[核心] HeadlessRunner 未接受（已运行/未开启/今日已完成）");
                    }
                }
            }
        }

        // 辅助广播，仅供前台 ChatActivity 更新 UI
        Intent i = new Intent(ACTION_SPARK_AUTO);
        // setPackage limits delivery of this broadcast to this app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
        Log.e(TAG, "[辅助] 已发送广播(仅当前台有 ChatActivity 时更新 UI 展示)");
        Log.e(TAG, "[UI] 按用户要求：本次定时不主动拉起 ChatActivity / 不跳 App，只在后台静默发送");

        // This follow-up runs 45 s later unless onDestroy clears mainHandler first.
        mainHandler.postDelayed(new SparkTimerTask(this, 1), 45000);
    }

    /**
     * 安排下一次续火花闹钟：
     * 1. 开关关闭时取消闹钟并停止服务。
     * 2. 时间点已过或今日已完成时推到明天。
     * 3. 依次尝试 setExactAndAllowWhileIdle、setAndAllowWhileIdle、setWindow（均为 RTC_WAKEUP）。
     */
    public final void scheduleNextAlarm() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }

        SettingsManager sm = new SettingsManager(this);
        // When auto mode is off, the alarm is cancelled and the service stops itself. The
        // onDestroy that follows still queues its 5 s RESTART broadcast.
        if (!sm.isAutoSpark()) {
            // 关闭时直接移除闹钟，并且销毁自身
            Intent intent = new Intent(this, KeepAliveReceiver.class);
            intent.setAction(ACTION_SPARK_AUTO);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 6545, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try { alarmManager.cancel(pendingIntent); } catch (Throwable ignore) {}
            try { pendingIntent.cancel(); } catch (Throwable ignore) {}
            stopSelf();
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // The calendar keeps today's date and only takes the configured hour and minute.
        calendar.set(Calendar.HOUR_OF_DAY, sm.getSparkHour());
        calendar.set(Calendar.MINUTE,      sm.getSparkMinute());
        calendar.set(Calendar.SECOND,      0);
        calendar.set(Calendar.MILLISECOND, 0);

        String today = todayDate();
        String timeString = String.format(Locale.CHINA, "%02d:%02d", sm.getSparkHour(), sm.getSparkMinute());

        // 检测时间点是否已过，以及该时间条目是否已完成
        boolean passed = calendar.getTimeInMillis() <= System.currentTimeMillis();
        boolean done   = isDone(this, timeString);

        if (passed || done) {
            // 时间点已过或已完成，都推至明天
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        long triggerAt = calendar.getTimeInMillis();
        Log.e(TAG, "下次续火花定时（静默后台模式）: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(triggerAt))
                + " 原因: passed=" + passed + ", done_today_" + timeString + "=" + done);

        Intent intent = new Intent(this, KeepAliveReceiver.class);
        intent.setAction(ACTION_SPARK_AUTO);
        // The same request code and action as stopSparkService and ensureAlarm let
        // FLAG_UPDATE_CURRENT reuse one PendingIntent, so only one daily alarm exists at a time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 6545, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        boolean scheduled = false;

        // 取消旧的闹钟以免重复
        try { alarmManager.cancel(pendingIntent); } catch (Throwable ignore) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // This value is only logged. The method choice below depends on which call throws.
                Log.e(TAG, "canScheduleExactAlarms=" + alarmManager.canScheduleExactAlarms());
            } catch (Throwable t) {}
        }

        // 只使用 RTC_WAKEUP，不注册 setAlarmClock
        try {
            // On S and later, this throws SecurityException when exact alarms are not permitted,
            // which sends the code to the inexact fallback.
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            scheduled = true;
            Log.e(TAG, "定时已设置 setExactAndAllowWhileIdle（RTC_WAKEUP，静默后台送达）");
        } catch (SecurityException se) {
            Log.e(TAG, "setExactAndAllowWhileIdle 无精确闹钟权限(SecurityException)，降级 setAndAllowWhileIdle: "
                    + se.getMessage());
        } catch (Throwable t) {
            Log.e(TAG, "setExactAndAllowWhileIdle 异常: " + t);
        }

        if (!scheduled) {
            try {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                scheduled = true;
                Log.e(TAG, "定时已降级设置 setAndAllowWhileIdle");
            } catch (Throwable t) {
                Log.e(TAG, "setAndAllowWhileIdle 降级也失败: " + t.getMessage());
            }
        }

        // 最后的完全兜底
        if (!scheduled) {
            try {
                // The alarm may fire anywhere in the 60,000 ms after triggerAt.
                alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 60000L, pendingIntent);
                Log.e(TAG, "定时兜底 setWindow（1分钟窗口）");
            } catch (Throwable e) {
                Log.e(TAG, "所有闹钟设置兜底都失败: " + e.getMessage());
            }
        }

        Log.e(TAG, "本 App 已安排下一个续火花定时: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(triggerAt))
                + "（静默后台送达：不再注册 AlarmClock，系统不会把我们当成闹钟卡片/自动跳转 App）");
    }

    /**
     * The same action string marks the daily alarm, is matched in onStartCommand and is sent as
     * the UI broadcast.
     */
    private static final String ACTION_SPARK_AUTO = "com.galderix.dyxhh.ACTION_SPARK_TIME";

    /**
     * Being static, the value is shared by every instance in the process. resetSchedule sets it
     * back to 0.
     */
    public static volatile long lastHeadlessStartMillis;       // HeadlessRunner 最近启动的系统时间戳(ms)，90 分钟内重复触发直接跳过

    /**
     * With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists, and a
     * non-null result ends the check early. Otherwise, or if the lookup throws, the service is
     * started. Its action-less intent then reaches scheduleNextAlarm through onStartCommand.
     */
    public static void ensureAlarm(ContextWrapper context) {
        try {
            SettingsManager sm = new SettingsManager(context);
            if (!sm.isAutoSpark()) return;
            try {
                Intent intent = new Intent(context, KeepAliveReceiver.class);
                intent.setAction(ACTION_SPARK_AUTO);
                PendingIntent pi = PendingIntent.getBroadcast(context, 6545, intent,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null) return;
            } catch (Throwable t) {
                Log.w(TAG, "isAlarmSet 异常: " + t.getMessage());
            }
            Log.e(TAG, "兜底检查：闹钟未设置，重新启动服务");
            startSparkService(context);
        } catch (Exception e) {
            Log.e(TAG, "ensureAlarm 异常: " + e);
        }
    }
}
