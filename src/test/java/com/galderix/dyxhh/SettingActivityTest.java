/*
 * Exercises SettingActivity through its binding and the dialogs it opens via DialogUtils. Results
 * are read back from SettingsManager, the shadow service and activity queues, JobScheduler and
 * AlarmManager. Turning auto spark on walks gates in a fixed order: exact alarms, notification
 * permission, battery optimisation, then display over other apps. Each unmet gate shows a dialog
 * and leaves the switch off; its positive button opens the system page and its negative one skips
 * to the next gate. Once the switch is on, SparkService and DaemonService start and the keep-alive
 * job is scheduled, and an auto-start guide follows only for listed brands. Other tests cover the
 * editors, switches, info rows, launch row and logout.
 */
package com.galderix.dyxhh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.service.DaemonService;
import com.galderix.dyxhh.service.KeepAliveJobService;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.ChatStore;
import com.galderix.dyxhh.utils.DialogUtils;
import com.galderix.dyxhh.utils.SettingsManager;
import com.galderix.dyxhh.widget.WheelPickerView;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The settings screen — auto spark and its permission gates, editors, switches, rows, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Id of the keep-alive job as it is looked up in JobScheduler. It must match what
     * KeepAliveJobService schedules.
     */
    private static final int KEEP_ALIVE_JOB = 8228;

    private Application app;
    private SettingsManager settings;
    private JobScheduler jobs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = new SettingsManager(app);
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Build values are static and shared by all tests, so each test starts from a brand that
        // gets no auto-start guide.
        ShadowBuild.setBrand("google");
        ShadowBuild.setManufacturer("Google");
    }

    @Test
    public void autoSparkOnStartsBackgroundRunAndOffStopsIt() {
        // Every gate already passes, so the first click turns the switch on directly. The brand
        // set next is a listed one.
        allowEverything();
        ShadowBuild.setBrand("Redmi");
        ShadowBuild.setManufacturer("Xiaomi");
        SettingActivity activity = launch().get();
        MaterialSwitch autoSpark = activity.binding.autoSparkSwitch;
        // Cleared so startedServices returns only what the switch click starts.
        shadowOf(app).clearStartedServices();

        autoSpark.performClick();
        assertTrue(settings.isAutoSpark());
        assertTrue(autoSpark.isChecked());
        List<String> started = startedServices();
        assertTrue(started.contains(SparkService.class.getName()));
        assertTrue(started.contains(DaemonService.class.getName()));
        assertNotNull(jobs.getPendingJob(KEEP_ALIVE_JOB));
        // Redmi is a listed brand: the auto-start guide opens the MIUI auto-start page
        assertEquals("必须开启「自启动」权限", dialogText(R.id.txtTitle));
        // The guide names the phone's brand.
        assertTrue(dialogText(R.id.txtContent).contains("Redmi手机"));
        press(R.id.btnPositive);
        // The positive button opens a page in the vendor's security app, which is checked by
        // package name only.
        assertEquals("com.miui.securitycenter",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Android starts the service, which sets the daily alarm
        Robolectric.buildService(SparkService.class).create().startCommand(0, 1);
        // Robolectric does not run a started service, so the service is created and given its
        // start command by hand. Only that start sets the daily alarm.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(hasSparkAlarm(alarms));

        // Turning the switch off involves no gates. It stops SparkService, cancels the alarm and
        // confirms with a toast.
        autoSpark.performClick();
        assertFalse(settings.isAutoSpark());
        assertEquals(SparkService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(hasSparkAlarm(alarms));
        assertEquals("已关闭自动续火花", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoSparkWalksItsGatesInOrder() {
        // allowEverything is not called here, so the test meets the gates one by one as it grants
        // them.
        SettingActivity activity = launch().get();
        MaterialSwitch autoSpark = activity.binding.autoSparkSwitch;

        // 1. Exact alarms not allowed: the dialog offers the system page, the switch goes back off
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Exact alarms are the first gate checked.
        autoSpark.performClick();
        assertEquals("需要「精确闹钟」权限", dialogText(R.id.txtTitle));
        // The click only opens the dialog: the switch is reset and nothing is saved.
        assertFalse(autoSpark.isChecked());
        assertFalse(settings.isAutoSpark());
        press(R.id.btnPositive);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(app).getNextStartedActivity().getAction());

        // 2. "仍然开启" skips it; notifications are not granted yet
        autoSpark.performClick();
        // The negative button skips this gate, and the next unmet one, notifications, shows its
        // dialog at once.
        press(R.id.btnNegative);
        assertEquals("需要通知权限", dialogText(R.id.txtTitle));
        assertFalse(autoSpark.isChecked());
        assertFalse(settings.isAutoSpark());
        press(R.id.btnPositive);
        // On this gate the positive button asks for the runtime permission instead of opening a
        // settings page.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // 3. Battery optimisation still on
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With the first two gates granted, the click stops at battery optimisation.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        autoSpark.performClick();
        assertEquals("需要允许后台运行", dialogText(R.id.txtTitle));
        assertFalse(autoSpark.isChecked());
        assertFalse(settings.isAutoSpark());
        press(R.id.btnPositive);
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The request names this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), battery.getDataString());

        // 4. No overlay permission: the switch goes back off, "仍然开启" turns it on and starts everything
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Only the overlay gate is left.
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        autoSpark.performClick();
        assertEquals("授予「显示在其他应用上层」权限", dialogText(R.id.txtTitle));
        assertFalse(autoSpark.isChecked());
        assertFalse(settings.isAutoSpark());
        // Cleared just before the skip, so the list below holds only what turning the switch on
        // starts.
        shadowOf(app).clearStartedServices();
        press(R.id.btnNegative);
        // Skipping the last gate turns the switch on, with all the effects seen in the first test.
        assertTrue(autoSpark.isChecked());
        assertTrue(settings.isAutoSpark());
        List<String> started = startedServices();
        assertTrue(started.contains(SparkService.class.getName()));
        assertTrue(started.contains(DaemonService.class.getName()));
        assertNotNull(jobs.getPendingJob(KEEP_ALIVE_JOB));
        assertEquals("已开启自动续火花", ShadowToast.getTextOfLatestToast());
        // Google is not a listed brand: no auto-start guide follows
        assertEquals("授予「显示在其他应用上层」权限", dialogText(R.id.txtTitle));
        // The last dialog is still the overlay one with its title unchanged, which shows that no
        // guide opened after it. The loading dialog is not showing either.
        assertFalse(DialogUtils.loadDialog.isShowing());
    }

    @Test
    public void contentAndTimeEditorsSave() {
        settings.setSparkContent("早");
        // Auto spark is on, so saving a time below starts SparkService.
        settings.setAutoSpark(true);
        SettingActivity activity = launch().get();

        // Empty content is refused
        activity.binding.sparkContentRow.performClick();
        assertEquals("续火花内容", dialogText(R.id.txtTitle));
        EditText input = DialogUtils.getContentView().findViewById(R.id.edittext);
        // The editor opens with the stored text.
        assertEquals("早", input.getText().toString());
        input.setText("   ");
        // Spaces alone count as empty, so the save is refused and the stored text is kept.
        press(R.id.btnPositive);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("早", settings.getSparkContent());

        activity.binding.sparkContentRow.performClick();
        ((EditText) DialogUtils.getContentView().findViewById(R.id.edittext)).setText(" 早上好🔥 ");
        // Surrounding spaces are trimmed before saving, and the row label shows the new text.
        press(R.id.btnPositive);
        assertEquals("早上好🔥", settings.getSparkContent());
        assertEquals("早上好🔥", activity.binding.statusLabel.getText().toString());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        // The wheels start at the stored time; the chosen one is saved and the service reschedules
        activity.binding.sparkTimeRow.performClick();
        WheelPickerView hours = DialogUtils.getContentView().findViewById(R.id.hour_picker);
        WheelPickerView minutes = DialogUtils.getContentView().findViewById(R.id.minute_picker);
        // No time is stored yet, so the wheels open at the defaults.
        assertEquals(SettingsManager.DEFAULT_HOUR, hours.getValue());
        assertEquals(SettingsManager.DEFAULT_MINUTE, minutes.getValue());
        // A tap that stops a fling midway still settles the wheel on an hour
        touch(hours, MotionEvent.ACTION_DOWN, 600);
        // An upward drag of 150 px per step, with touch idling 10 ms between events, ends in a
        // fling.
        touch(hours, MotionEvent.ACTION_MOVE, 450);
        touch(hours, MotionEvent.ACTION_MOVE, 300);
        touch(hours, MotionEvent.ACTION_UP, 150);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // The fling runs for 50 ms and one scroll step before the tap lands.
        hours.computeScroll();
        // A tap at the current spot stops the fling partway through its travel.
        touch(hours, MotionEvent.ACTION_DOWN, 300);
        touch(hours, MotionEvent.ACTION_UP, 300);
        // Three rounds of 250 ms idling and scrolling let the wheel snap to a whole value.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            hours.computeScroll();
        }
        // The value is not the default, so the stopped fling still moved the wheel.
        assertNotEquals(SettingsManager.DEFAULT_HOUR, hours.getValue());
        // Set without animation, so getValue reports the value at once for the save.
        hours.setValue(7, false);
        minutes.setValue(45, false);
        shadowOf(app).clearStartedServices();
        press(R.id.btnPositive);
        // The chosen hour and minute are stored, and SparkService is started again.
        assertEquals(7, settings.getSparkHour());
        assertEquals(45, settings.getSparkMinute());
        assertTrue(startedServices().contains(SparkService.class.getName()));
        assertFalse(DialogUtils.loadDialog.isShowing());
    }

    private static void touch(View view, int action, float y) {
        // A single-pointer event at x 100, with down time and event time both set to now.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, because obtain takes events from a shared pool.
        event.recycle();
        // Idles 10 ms after each event, which gives the moves the time spacing the wheel's
        // velocity is measured from.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void switchesPersist() {
        // With the permission granted, the notify switch turns on without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingActivity activity = launch().get();

        activity.binding.notifySwitch.performClick();
        assertTrue(settings.isNotifyOnDone());
        assertEquals("已开启发送完成通知", ShadowToast.getTextOfLatestToast());
        activity.binding.sendIfSparkedSwitch.performClick();
        assertTrue(settings.isSendIfSparked());
        // Cleared so that only what the high performance switch starts is seen.
        shadowOf(app).clearStartedServices();
        activity.binding.highPerfSwitch.performClick();
        assertTrue(settings.isHighPerfMode());
        // High performance restarts the background run
        assertEquals(DaemonService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Turning high performance on stops DaemonService and starts it again, and schedules the
        // keep-alive job again.
        assertTrue(startedServices().contains(DaemonService.class.getName()));
        assertNotNull(jobs.getPendingJob(KEEP_ALIVE_JOB));

        // A new screen reads every switch back from settings.
        SettingActivity again = launch().get();
        assertTrue(again.binding.notifySwitch.isChecked());
        assertTrue(again.binding.sendIfSparkedSwitch.isChecked());
        assertTrue(again.binding.highPerfSwitch.isChecked());

        // Turning the switches off needs no dialog.
        again.binding.notifySwitch.performClick();
        again.binding.sendIfSparkedSwitch.performClick();
        again.binding.highPerfSwitch.performClick();
        assertFalse(settings.isNotifyOnDone());
        assertFalse(settings.isSendIfSparked());
        assertFalse(settings.isHighPerfMode());

        // Without the notification permission the notify switch asks for it
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Without the permission, the notify switch opens the permission dialog and stays off.
        again.binding.notifySwitch.performClick();
        assertEquals("需要通知权限", dialogText(R.id.txtTitle));
        assertFalse(again.binding.notifySwitch.isChecked());
        assertFalse(settings.isNotifyOnDone());
        press(R.id.btnNegative);
        // Declining shows a toast explaining that no completion notification will come.
        assertEquals("未授予通知权限，无法收到发送完成通知", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsOpenTheirDialogsAndBackCloses() {
        ShadowBuild.setBrand("HUAWEI");
        ShadowBuild.setManufacturer("HUAWEI");
        ActivityController<SettingActivity> controller = launch();
        SettingActivity activity = controller.get();
        // Battery optimisation is not ignored yet, so the row reads as not set. The brand label
        // shows the brand set above.
        assertEquals("未设置", activity.binding.autoLabel.getText().toString());
        assertEquals("HUAWEI", activity.binding.brandLabel.getText().toString());

        activity.binding.backgroundRunRow.performClick();
        assertEquals("允许后台持续运行", dialogText(R.id.txtTitle));
        // With the gate unmet, the row opens the battery dialog, whose positive button requests
        // the exemption.
        press(R.id.btnPositive);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(app).getNextStartedActivity().getAction());

        // Allowed in system settings: the row shows it on return and offers the reminder
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // pause followed by resume makes the activity refresh the row label.
        controller.pause().resume();
        assertEquals("已允许", activity.binding.autoLabel.getText().toString());
        activity.binding.backgroundRunRow.performClick();
        // Once the exemption is allowed, the row opens a different settings dialog, and its
        // negative button only closes it.
        assertEquals("后台运行设置", dialogText(R.id.txtTitle));
        press(R.id.btnNegative);
        assertFalse(DialogUtils.loadDialog.isShowing());

        activity.binding.autoStartRow.performClick();
        assertEquals("开启自启动（必设）", dialogText(R.id.txtTitle));
        // The auto-start row names the brand group and opens the vendor's manager app.
        assertTrue(dialogText(R.id.txtContent).contains("华为 / 荣耀"));
        press(R.id.btnPositive);
        assertEquals("com.huawei.systemmanager",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // The top icon finishes the screen.
        activity.binding.icon.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchRowOpensVideoAppOrSaysItIsMissing() {
        SettingActivity activity = launch().get();

        // checkActivities is off by default, so the launch succeeds here even with nothing
        // installed.
        activity.binding.launchRow.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ss.android.ugc.aweme", open.getPackage());
        assertEquals("snssdk1128", open.getData().getScheme());
        assertEquals("已拉起抖音 App", ShadowToast.getTextOfLatestToast());

        shadowOf(app).checkActivities(true);
        // With checkActivities on, the launch intent resolves to nothing and the row says the app
        // is missing.
        activity.binding.launchRow.performClick();
        assertEquals("未安装抖音 App", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutClearsLocalStateAndRestartsAtLogin() {
        // Seeds each kind of state that logout must clear: a stored pinned chat, the pinned set,
        // auto spark, the periodic job and the session cookie.
        ChatItem pinned = new ChatItem("", "Alice", "hi", true, "12", "", "10:00");
        pinned.isTop = true;
        new ChatStore(app).save(Collections.singletonList(pinned));
        app.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE).edit()
                .putStringSet("pinned_key", Collections.singleton("Alice")).commit();
        settings.setAutoSpark(true);
        KeepAliveJobService.schedulePeriodic(app);
        CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=abc123");
        SettingActivity activity = launch().get();

        activity.binding.logoutButton.performClick();
        assertEquals("退出登录", dialogText(R.id.txtTitle));
        press(R.id.btnPositive);

        assertTrue(new ChatStore(app).load().isEmpty());
        // The whole chat_prefs file is emptied, not only the pinned key.
        assertTrue(app.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(settings.isAutoSpark());
        assertNull(jobs.getPendingJob(KEEP_ALIVE_JOB));
        assertNull(CookieManager.getInstance().getCookie("https://www.douyin.com"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK is set, so the login screen starts with nothing behind it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    private static ActivityController<SettingActivity> launch() {
        // setup runs create, start and resume. The idle then lets work posted during them, such as
        // the row labels, finish.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void allowEverything() {
        // Meets all four auto-spark gates: exact alarms, notifications, the battery exemption and
        // overlays.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The daily alarm: request code 6545 to KeepAliveReceiver. */
    private static boolean hasSparkAlarm(AlarmManager alarms) {
        // Only PendingIntent alarms are checked. An alarm set with a listener has no operation,
        // which is why operation is tested for null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 6545) return true;
        }
        return false;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each call takes one intent off the shadow's queue, so this loop drains it and later
        // calls see only newer starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /** Text of a view in the dialog the screen opened last. */
    private static String dialogText(int id) {
        return ((TextView) DialogUtils.getContentView().findViewById(id)).getText().toString();
    }

    private static void press(int id) {
        // Idles after the click so that work it posted, such as dismissing a dialog or opening the
        // next one, is done before the caller checks.
        DialogUtils.getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
