/*
 * Checks the crash path from start to finish. The app's CrashHandler catches an uncaught exception
 * on any thread, writes a report to crash/latest_crash.log under the external files directory and
 * starts ErrorActivity. That screen shows the report and copies it to the clipboard; on restart it
 * deletes the log and opens MainActivity. The second test covers the close icon and a screen
 * opened with no report, which retries for a while before it goes to MainActivity.
 */
package com.galderix.dyxhh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galderix.dyxhh.utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** The crash screen. */
@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {

    @Test
    public void uncaughtExceptionShowsReportThatCanBeCopiedAndRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue("App installs the crash handler", Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // A fresh handler that passes the exception on to a quiet one, instead of ending the test JVM.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The original default handler is restored in the finally block, so later tests still see
        // the app's own handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        CrashHandler.install(app);
        try {
            // A named thread lets the report be checked for its thread name. join returns only
            // after the handler has run, so the log and the started activity exist by the checks
            // below.
            Thread worker = new Thread(() -> { throw new IllegalStateException("boom in worker"); }, "worker-1");
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        File log = new File(app.getExternalFilesDir(null), "crash/latest_crash.log");
        assertTrue(log.exists());
        String report = CrashHandler.getLatestCrashText(app);
        assertTrue(report.contains("java.lang.IllegalStateException: boom in worker"));
        assertTrue(report.contains("线程: worker-1"));
        // The screen is built from the intent the handler started, so it gets whatever extras that
        // intent carried.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());

        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        // The report is applied through the main looper, so the looper is idled before the title
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(report, screen.binding.title.getText().toString());

        screen.binding.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        screen.binding.restartCard.performClick();
        // Restart deletes the log, so the next launch has no old report to show.
        assertFalse(log.exists());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeButtonAndNoReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "crash");
        dir.mkdirs();
        // A report written straight to the file, with no crash, is enough for the screen to show
        // it.
        try (FileWriter w = new FileWriter(new File(dir, "latest_crash.log"))) {
            w.write("report");
        }
        ErrorActivity shown = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The icon closes the screen without starting anything.
        shown.binding.icon.performClick();
        assertTrue(shown.isFinishing());
        assertNull(shadowOf(shown).getNextStartedActivity());

        // Without a report the screen waits through its retries, then goes to the login screen.
        CrashHandler.clearLatestCrash(app);
        ErrorActivity empty = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Nothing has started at 1500 ms. By 2100 ms the retries are over and MainActivity starts,
        // and the finished screen has dropped its binding.
        assertNull(shadowOf(empty).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(MainActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
        assertNull(empty.binding);
    }
}
