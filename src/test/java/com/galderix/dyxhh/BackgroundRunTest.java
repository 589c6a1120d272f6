/*
 * Robolectric tests run the scheduled background send from end to end. setUp stores a send time
 * one hour ahead, a session cookie and three saved chats, two of them pinned. Each test then fires
 * alarms through the shadow AlarmManager and replays each requested service start into a new
 * SparkService with startNextService. The headless runner's WebView is played by hand through its
 * client, its evaluated-script callbacks and its JsBridge. Steps share state through preferences,
 * the cookie store, shadow notifications and the main looper queue, which runner() walks to find
 * the current run.
 */
package com.galderix.dyxhh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.service.DaemonService;
import com.galderix.dyxhh.service.KeepAliveJobService;
import com.galderix.dyxhh.service.KeepAliveReceiver;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.ChatStore;
import com.galderix.dyxhh.utils.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import app.chat.session.HeadlessSparkRunner;
import app.chat.session.HeadlessTimeoutTask;
import app.chat.session.JsBridge;

/** The scheduled run in the background — alarm, service, background runner, keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRunTest {
    /**
     * Both the cookie's scope and the URL the runner must load; finishing a load on this URL is
     * what lets a run begin sending.
     */
    private static final String CHAT_URL = "https://www.douyin.com/chat";
    /**
     * The action the alarm's intent carries; tests compare started intents with it and also
     * broadcast it straight to KeepAliveReceiver.
     */
    private static final String ACTION_SPARK_TIME = "com.galderix.dyxhh.ACTION_SPARK_TIME";

    private Application app;
    private SettingsManager settings;
    private AlarmManager alarms;
    private NotificationManager notifications;
    /**
     * The set time as numbers for sparkTime, and as the HH:mm string that SparkService.isDone
     * takes.
     */
    private int hour;
    private int minute;
    private String time;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Exact alarms are allowed here, so the service can schedule the WINDOW_EXACT alarm that
        // the first test checks.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        settings = new SettingsManager(app);
        settings.setSparkContent("🔥续火花");
        settings.setNotifyOnDone(true);
        // An hour from now, so the alarm is today unless that crosses midnight
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 1);
        hour = at.get(Calendar.HOUR_OF_DAY);
        minute = at.get(Calendar.MINUTE);
        // Zero-padded to match what is passed to isDone; hour 9 and minute 5 give "09:05".
        time = String.format("%02d:%02d", hour, minute);
        settings.setSparkTime(hour, minute);
        CookieManager.getInstance().setCookie(CHAT_URL, "sessionid=abc123; path=/");
        ChatItem alice = new ChatItem("", "Alice", "hi", true, "12", "", "10:00");
        ChatItem bob = new ChatItem("", "Bob", "yo", true, "3", "", "09:00");
        ChatItem carol = new ChatItem("", "Carol", "hey", true, "5", "", "08:00");
        alice.isTop = true;
        bob.isTop = true;
        // Saved as Alice, Carol, Bob with only Alice and Bob pinned; the first test expects sends
        // to Alice and then Bob and nothing for Carol.
        new ChatStore(app).save(Arrays.asList(alice, carol, bob));
        // The setters above may ask for service starts; clearing them means each test's first
        // getNextStartedService is the one its own step asked for.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void alarmStartsServiceThatSendsToPinnedChatsInBackground() {
        // Turning auto spark on asks for a service start; replaying it is what schedules the alarm
        // read next.
        settings.setAutoSpark(true);
        startNextService();
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        long today = sparkTime(0);
        // The trigger is today's set time if it is still ahead, otherwise tomorrow's; at 23:30 the
        // time becomes 00:30, today's 00:30 has passed, so sparkTime(1) is expected.
        assertEquals(today > System.currentTimeMillis() ? today : sparkTime(1), alarm.triggerAtTime);

        // The alarm reaches KeepAliveReceiver, which starts the service with its action
        shadowOf(app).clearStartedServices();
        shadowOf(alarms).fireAlarm(alarm);
        // Delivers the alarm's broadcast, whose receiver queues the service start on the main
        // looper.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(ACTION_SPARK_TIME, started.getAction());
        startNextService();
        assertTrue(SparkService.isGlobalRunning(app));

        // The background runner opens the chat page and sends to Alice, then Bob
        HeadlessSparkRunner runner = runner();
        WebView web = runner.webView;
        assertEquals(CHAT_URL, shadowOf(web).getLastLoadedUrl());
        // A finished load on the chat URL is what makes the runner start on the first pinned chat.
        shadowOf(web).getWebViewClient().onPageFinished(web, CHAT_URL);
        playSend(web, "Alice", 1);
        assertNotNull(shadowOf(notifications).getNotification(1003));
        // Two and a half seconds is enough for the runner to move to the next item after a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        playSend(web, "Bob", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        // After the last pinned chat, the day counts as done for this time, the run lock is
        // released, notification 1001 reports the count of 2, and the runner drops its WebView.
        assertTrue(SparkService.isDone(app, time));
        assertEquals(new HashSet<>(Arrays.asList("Alice", "Bob")), SparkService.getSentChats(app));
        assertFalse(SparkService.isGlobalRunning(app));
        assertTrue(text(1001).contains("2"));
        assertNull(runner.webView);
        // The fallback check 45 s later finds the day done and stays quiet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // 1002 is the notification the fallback check posts when a run did not finish, as the next
        // test shows.
        assertNull(shadowOf(notifications).getNotification(1002));

        // A second alarm the same day sends nothing, and the next alarm is tomorrow
        shadowOf(app).clearStartedServices();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        startNextService();
        ShadowLooper.idleMainLooper();
        // The same runner is found, so no new run was queued; the old run's 20-minute timeout is
        // still pending after only about 50 s.
        assertSame(runner, runner());
        assertEquals(new HashSet<>(Arrays.asList("Alice", "Bob")), SparkService.getSentChats(app));
        SparkService.startSparkService(app);
        startNextService();
        // Replaying a fresh start reschedules the alarm, and because today is done it moves to
        // tomorrow's set time.
        assertEquals(sparkTime(1), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void refusedOrFailedRunsSendNothingFreeTheLockAndTellTheUser() {
        // Auto spark off: the service stops, the fallback check notifies
        app.sendBroadcast(new Intent(app, KeepAliveReceiver.class).setAction(ACTION_SPARK_TIME));
        ShadowLooper.idleMainLooper();
        startNextService();
        ShadowLooper.idleMainLooper();
        // With auto spark off, no runner is created.
        assertNull(runner());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // The fallback notification appears only after the 45 s wait, not when the service stops.
        assertNotNull(shadowOf(notifications).getNotification(1002));
        assertFalse(SparkService.isGlobalRunning(app));
        notifications.cancelAll();
        shadowOf(app).clearStartedServices();

        // No sessionid cookie: the runner stops before any page loads
        settings.setAutoSpark(true);
        CookieManager.getInstance().removeAllCookies(null);
        fireSparkAlarm();
        assertNull(runner());
        assertTrue(text(1002).contains("sessionid"));
        assertFalse(SparkService.isGlobalRunning(app));
        notifications.cancelAll();

        // The chat page redirects to login
        settings.setAutoSpark(true);
        CookieManager.getInstance().setCookie(CHAT_URL, "sessionid=abc123; path=/");
        fireSparkAlarm();
        HeadlessSparkRunner runner = runner();
        WebView web = runner.webView;
        // Any finished URL other than the chat page is handled here as a login redirect.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.douyin.com/passport/web/login?next=chat");
        assertTrue(text(1002).contains("登录"));
        assertNull(runner.webView);
        assertFalse(SparkService.isGlobalRunning(app));
        assertEquals(Collections.emptySet(), SparkService.getSentChats(app));
        // Its 20-minute hard timeout does not mark the day done afterwards
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        // The earlier failure leaves the day open, so a later alarm can still send.
        assertFalse(SparkService.isDone(app, time));

        // An item with no result fails after 40 s and the run goes on
        settings.setAutoSpark(true);
        fireSparkAlarm();
        runner = runner();
        web = runner.webView;
        shadowOf(web).getWebViewClient().onPageFinished(web, CHAT_URL);
        // "2" answers the first script, the list check, and "null" answers the send script; no
        // bridge result follows, so Alice's item times out after 40 s.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // The failure is counted on the runner rather than ending the run.
        assertEquals(1, runner.failCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        playSend(web, "Bob", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(Collections.singleton("Bob"), SparkService.getSentChats(app));
        // One failed item still lets the day be marked done once the remaining chat is sent.
        assertTrue(SparkService.isDone(app, time));
        assertFalse(SparkService.isGlobalRunning(app));
    }

    @Test
    public void loginRedirectMidRunLeavesTheItemTimeoutIdle() {
        settings.setAutoSpark(true);
        fireSparkAlarm();
        HeadlessSparkRunner runner = runner();
        WebView web = runner.webView;
        // Alice's item is now in flight with its item timeout pending.
        shadowOf(web).getWebViewClient().onPageFinished(web, CHAT_URL);
        // Alice is in flight when the site sends the runner to its login page
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.douyin.com/passport/web/login?next=chat");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        // After the redirect the 45 s wait records no failure, so the item timeout did not fire on
        // the dead run.
        assertEquals(0, runner.failCount);
        assertFalse(SparkService.isDone(app, time));
    }

    @Test
    public void repeatingCheckSendsSoonAfterTheSetTimeAndStopsWithTheService() {
        // The set time was four minutes ago and no alarm came (fewer just after midnight)
        Calendar at = Calendar.getInstance();
        // Steps back up to four minutes but never past midnight; 10:30 becomes 10:26, and 00:02
        // becomes 00:00, so the set time stays on today.
        at.add(Calendar.MINUTE, -Math.min(4, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)));
        settings.setSparkTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        settings.setAutoSpark(true);
        // Only create runs, so a run within five minutes must come from the repeating check the
        // service arms when it is created.
        ServiceController<SparkService> service = Robolectric.buildService(SparkService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNotNull(runner());
        assertTrue(SparkService.isGlobalRunning(app));

        service.destroy();
        // Destroy must remove the periodic task from the handler, or it would keep firing after
        // the service is gone.
        assertFalse(service.get().timerHandler.hasCallbacks(service.get().periodicTask));
    }

    @Test
    public void periodicJobAndDaemonStartTheServiceWhenItIsGone() {
        KeepAliveJobService.schedulePeriodic(app);
        // Looks up the job by the id the test expects schedulePeriodic to use; an unscheduled job
        // would make the next line throw.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(8228);
        assertTrue(job.isPeriodic());
        // The job ignores its parameters here, so null is passed.
        Robolectric.buildService(KeepAliveJobService.class).create().get().onStartJob(null);
        assertEquals(SparkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        DaemonService daemon = Robolectric.buildService(DaemonService.class).create().get();
        // Creating DaemonService binds it to SparkService; its connection is the first bound one.
        ServiceConnection toSpark = shadowOf(app).getBoundServiceConnections().get(0);
        ShadowLooper.idleMainLooper();
        assertTrue(daemon.running);
        shadowOf(app).clearStartedServices();
        toSpark.onServiceDisconnected(new ComponentName(app, SparkService.class));
        // A disconnect does not restart the service at once; the restart comes within one second.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SparkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The service start that turning auto spark on asked for sets the alarm; the alarm fires. */
    private void fireSparkAlarm() {
        // Replays the start that turned auto spark on, which sets the alarm, then fires that alarm
        // and replays the start it causes. Clearing afterwards leaves later checks to see only
        // what the run itself starts.
        startNextService();
        shadowOf(app).clearStartedServices();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        startNextService();
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices();
    }

    private SparkService startNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Each call builds a new service instance and passes the recorded intent, so
        // onStartCommand sees its action; startId 1 and flags 0 are fixed.
        return Robolectric.buildService(SparkService.class, intent).create().startCommand(0, 1).get();
    }

    /** The page's part for one chat: the list is rendered, the script runs and reports. */
    private static void playSend(WebView web, String name, int ok) {
        // Answers the list check, then checks that the send script names this chat, answers it,
        // and reports the result through the bridge the page script would call.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.__sendName=\"" + name + "\""));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        ((JsBridge) shadowOf(web).getJavascriptInterface("AndroidBridge")).onSendResult(ok, "已发送");
        ShadowLooper.idleMainLooper();
    }

    /** The runner of the latest run, found through its pending 20-minute timeout. */
    private static HeadlessSparkRunner runner() {
        HeadlessSparkRunner found = null;
        // Reads the MessageQueue's private head and follows its next links, because the paused
        // main looper holds delayed messages there in due-time order.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            // With equal 20-minute delays, the last task of kind 0 in due order belongs to the
            // most recently started run.
            if (m.getCallback() instanceof HeadlessTimeoutTask && ((HeadlessTimeoutTask) m.getCallback()).kind == 0) {
                found = ((HeadlessTimeoutTask) m.getCallback()).owner;
            }
        }
        return found;
    }

    private String text(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        // Reads the notification's body text; callers search it for the count or the cause of
        // failure.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The set hour and minute, today plus the given days. */
    private long sparkTime(int days) {
        // Seconds and milliseconds are zeroed to match the alarm's trigger exactly; with hour 9
        // and minute 5, this gives 09:05:00.000 on the chosen day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
