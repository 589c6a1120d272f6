/*
 * JobService whose every run starts SparkService and finishes at once. It serves two schedules: a
 * periodic job under JOB_ID and a one-shot delayed job under a second id. Scheduling an id that is
 * already pending replaces that job, so repeated calls keep at most one of each.
 */
package com.galderix.dyxhh.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/**
 * 保活任务（周期任务 job id 8228，退出登录时取消）：周期性或一次性延迟地拉起 SparkService，
 * SparkService 启动后会重新安排续火花闹钟。
 */
public class KeepAliveJobService extends JobService {

    private static final String TAG = "KeepAliveJob";
    public static final int JOB_ID = 8228;
    // 一次性兜底另用一个 id，不替换周期任务
    private static final int ONE_SHOT_JOB_ID = 8229;

    // 周期保活：系统允许的最短周期 15 分钟
    public static void schedulePeriodic(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, KeepAliveJobService.class))
                .setPeriodic(15 * 60 * 1000L)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(job);
        }
    }

    // 服务无法直接启动时的延迟兜底：5 秒后拉起一次
    public static void scheduleOneShot(Context context) {
        JobInfo job = new JobInfo.Builder(ONE_SHOT_JOB_ID, new ComponentName(context, KeepAliveJobService.class))
                .setMinimumLatency(5 * 1000L)
                .setOverrideDeadline(60 * 1000L)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(job);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "保活任务触发，拉起 SparkService");
        SparkService.startSparkService(this);
        // 启动是同步的，没有后台工作
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a stopped job is not retried. The next periodic run or a new schedule call
        // starts the service again.
        return false;
    }
}
