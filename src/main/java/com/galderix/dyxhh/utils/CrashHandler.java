/*
 * Records uncaught exceptions to disk, opens an error screen and then passes the crash on. install
 * replaces the process-wide default handler with an instance that keeps the previous handler. On a
 * crash, uncaughtException writes a report into a "crash" folder under the app's external files
 * directory, as a timestamped archive and as a fixed latest file. It then starts ErrorActivity and
 * hands the exception to the kept handler, or kills the process if there is none. The static
 * hasCrash, getLatestCrashText and clearLatestCrash use that same latest file, so a later launch
 * can show the last report and then remove it.
 */
package com.galderix.dyxhh.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galderix.dyxhh.ErrorActivity;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String DIR = "crash";
    private static final String LATEST = "latest_crash.log";

    /**
     * The application context is kept so the handler, which lives as long as the process, does not
     * hold on to an Activity.
     */
    private final Context appCtx;
    /**
     * This is read at construction, so install has to run after any handler that should still see
     * crashes; installing twice chains the new instance in front of the old one.
     */
    private final Thread.UncaughtExceptionHandler original;

    private CrashHandler(@NonNull Context ctx) {
        this.appCtx = ctx.getApplicationContext();
        this.original = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * A null context makes the constructor throw; the catch swallows that, and the previous
     * default handler stays in place.
     */
    public static void install(@Nullable Context ctx) {
        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ctx));
        } catch (Throwable ignored) {}
    }

    // —— 查询/读取/清理 —— //

    public static boolean hasCrash(@Nullable Context ctx) {
        File f = latestCrashFile(ctx);
        // A file that exists but is empty counts as no crash.
        return f != null && f.exists() && f.length() > 0;
    }

    @Nullable
    public static String getLatestCrashText(@Nullable Context ctx) {
        File f = latestCrashFile(ctx);
        if (f == null || !f.exists()) return null;
        try (FileReader fr = new FileReader(f)) {
            // The file is read in 8 KB chunks until read returns -1, so a report of any length
            // comes back whole.
            char[] buf = new char[8 * 1024];
            StringBuilder sb = new StringBuilder();
            int n;
            while ((n = fr.read(buf)) != -1) sb.append(buf, 0, n);
            return sb.toString();
        } catch (Throwable ignored) {
            // Any read error gives null, the same result as a missing file.
            return null;
        }
    }

    public static void clearLatestCrash(@Nullable Context ctx) {
        File f = latestCrashFile(ctx);
        try {
            if (f != null && f.exists()) f.delete();
        } catch (Throwable ignored) {}
    }

    @Nullable
    private static File latestCrashFile(@Nullable Context ctx) {
        try {
            // A null ctx throws here and comes back as null, which the callers treat as no crash
            // file.
            File base = new File(ctx.getApplicationContext().getExternalFilesDir(null), DIR);
            return new File(base, LATEST);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // —— 写盘 & 启动错误页 & 转交系统处理 —— //

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        // Each step has its own try, so a failed write still lets the error page start and the
        // crash still reaches the original handler.
        try { saveToFile(t, e); } catch (Throwable ignored) {}
        try { launchErrorActivity(); } catch (Throwable ignored) {}
        try {
            if (original != null) {
                // The kept handler gets the crash as well, so the system records it and ends the
                // process as it normally would.
                original.uncaughtException(t, e); // 让系统也记录一次
            } else {
                // With no previous handler, the process is ended here so it does not keep running
                // after the error page is started.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        } catch (Throwable ignored) {
            // 兜底
            try {
                // Reached only when the delegated handler or the kill itself throws.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            } catch (Throwable ignored2) {}
        }
    }

    private void launchErrorActivity() {
        if (appCtx == null) return;
        try {
            // 检查 ErrorActivity 是否可用
            //noinspection ConstantConditions
            int ignore = ErrorActivity.marker;
        } catch (Throwable e) {
            // 不可用就不启动
            return;
        }

        Intent i = new Intent(appCtx, ErrorActivity.class);
        // NEW_TASK is needed because the start comes from the application context, not an
        // Activity; CLEAR_TASK drops the existing task so the error page becomes its only screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Marks this launch for ErrorActivity with a from_crash flag.
        i.putExtra("from_crash", true);
        appCtx.startActivity(i);
    }

    private void saveToFile(Thread t, Throwable e) {
        // This is the same folder the static readers resolve through latestCrashFile.
        File dir = new File(appCtx.getExternalFilesDir(null), DIR);
        if (!dir.exists()) dir.mkdirs();

        String content = buildCrashText(t, e);
        // The stamp has one-second resolution, so two crashes in the same second share one archive
        // name and the later one overwrites the earlier.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());

        // 1) 写归档文件（带时间戳）
        File archive = new File(dir, "crash_" + stamp + ".log");
        writeFile(archive, content);

        // 2) 写“最新崩溃”固定文件（覆盖）
        File latest = new File(dir, LATEST);
        // The latest file is overwritten on every crash, so it only ever holds the most recent
        // report.
        writeFile(latest, content);
    }

    private static void writeFile(File f, String content) {
        // FileWriter truncates an existing file; a write failure is swallowed so the second file
        // is still attempted.
        try (PrintWriter pw = new PrintWriter(new FileWriter(f))) {
            pw.print(content);
        } catch (Exception ignored) {}
    }

    private String buildCrashText(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.println("========== 报错信息 ==========");
        pw.println();

        try {
            PackageInfo pi = appCtx.getPackageManager().getPackageInfo(appCtx.getPackageName(), 0);
            pw.println("版本: " + pi.versionName + " (" + pi.versionCode + ")");
        } catch (PackageManager.NameNotFoundException ignored) {}

        pw.println("时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        pw.println("品牌: " + Build.BRAND);
        pw.println("制造商: " + Build.MANUFACTURER);
        pw.println("型号: " + Build.MODEL);
        pw.println("系统: Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        try {
            // Index 0 is the device's preferred ABI; the try covers an empty or missing array.
            pw.println("ABI: " + Build.SUPPORTED_ABIS[0]);
        } catch (Throwable ignored) {}
        pw.println("线程: " + (t != null ? t.getName() : "unknown"));

        pw.println();
        pw.println("---------- 异常堆栈 ----------");
        if (e != null) {
            // printStackTrace already includes the "Caused by" sections; the loop below then
            // appends each cause's own full trace after it.
            e.printStackTrace(pw);
            Throwable cause = e.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
        }
        return sw.toString();
    }
}
