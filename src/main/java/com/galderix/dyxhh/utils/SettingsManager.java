/*
 * Keeps the scheduled-send settings in the prefs file spark_settings: the message content, the
 * send time and four flags. The setters for content, time, auto-send and send-if-sparked save the
 * value and then call SparkService.resetSchedule and startSparkService. Each of these calls has
 * its own try, so a failure there never undoes the saved value. The setters for notify-on-done and
 * high-performance mode only save. Because apply() updates memory at once, the service sees the
 * new value even before it is written to disk.
 */
package com.galderix.dyxhh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galderix.dyxhh.service.SparkService;

public class SettingsManager {

    public static final String DEFAULT_SPARK_CONTENT = "";
    /**
     * With no saved time, the schedule defaults to 10:00.
     */
    public static final int DEFAULT_HOUR = 10;
    public static final int DEFAULT_MINUTE = 0;
    private static final String PREFS_NAME = "spark_settings";
    private static final String KEY_SPARK_CONTENT = "spark_content";
    private static final String KEY_SPARK_HOUR = "spark_hour";
    private static final String KEY_SPARK_MINUTE = "spark_minute";
    private static final String KEY_AUTO_SPARK = "auto_spark";
    private static final String KEY_NOTIFY_ON_DONE = "notify_on_done";
    private static final String KEY_HIGH_PERF = "high_perf_mode";
    private static final String KEY_SEND_IF_SPARKED = "send_if_sparked";

    /**
     * The application context is kept so the service calls work after the calling Activity is
     * gone.
     */
    private final Context appContext;
    private final SharedPreferences sp;

    public SettingsManager(Context context) {
        appContext = context.getApplicationContext();
        sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getSparkContent() {
        return sp.getString(KEY_SPARK_CONTENT, DEFAULT_SPARK_CONTENT);
    }

    public void setSparkContent(String content) {
        // A null content is stored as an empty string, so getSparkContent never returns null for a
        // key it has written.
        sp.edit().putString(KEY_SPARK_CONTENT, content == null ? "" : content).apply();
        try {
            SparkService.resetSchedule(appContext);
        } catch (Throwable ignored) {
        }
        try {
            SparkService.startSparkService(appContext);
        } catch (Throwable ignored) {
        }
    }

    public int getSparkHour() {
        return sp.getInt(KEY_SPARK_HOUR, DEFAULT_HOUR);
    }

    public int getSparkMinute() {
        return sp.getInt(KEY_SPARK_MINUTE, DEFAULT_MINUTE);
    }

    /**
     * Hour and minute are stored without a range check. Both are written in one apply(), so a
     * reader never sees a new hour paired with an old minute.
     */
    public void setSparkTime(int hour, int minute) {
        sp.edit()
                .putInt(KEY_SPARK_HOUR, hour)
                .putInt(KEY_SPARK_MINUTE, minute)
                .apply();
        try {
            SparkService.resetSchedule(appContext);
        } catch (Throwable ignored) {
        }
        try {
            SparkService.startSparkService(appContext);
        } catch (Throwable ignored) {
        }
    }

    public boolean isAutoSpark() {
        return sp.getBoolean(KEY_AUTO_SPARK, false);
    }

    public void setAutoSpark(boolean enabled) {
        sp.edit().putBoolean(KEY_AUTO_SPARK, enabled).apply();
        try {
            SparkService.resetSchedule(appContext);
        } catch (Throwable ignored) {
        }
        try {
            SparkService.startSparkService(appContext);
        } catch (Throwable ignored) {
        }
    }

    public boolean isNotifyOnDone() {
        return sp.getBoolean(KEY_NOTIFY_ON_DONE, false);
    }

    public void setNotifyOnDone(boolean enabled) {
        sp.edit().putBoolean(KEY_NOTIFY_ON_DONE, enabled).apply();
    }

    public boolean isHighPerfMode() {
        return sp.getBoolean(KEY_HIGH_PERF, false);
    }

    public void setHighPerfMode(boolean enabled) {
        sp.edit().putBoolean(KEY_HIGH_PERF, enabled).apply();
    }

    public boolean isSendIfSparked() {
        return sp.getBoolean(KEY_SEND_IF_SPARKED, false);
    }

    public void setSendIfSparked(boolean enabled) {
        sp.edit().putBoolean(KEY_SEND_IF_SPARKED, enabled).apply();
        try {
            SparkService.resetSchedule(appContext);
        } catch (Throwable ignored) {
        }
        try {
            SparkService.startSparkService(appContext);
        } catch (Throwable ignored) {
        }
    }

    public String getSparkTimeText() {
        return String.format("", getSparkHour(), getSparkMinute());
    }
}
