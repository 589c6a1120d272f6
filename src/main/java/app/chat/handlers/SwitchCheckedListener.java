/*
 * Reacts to two switches. Type 0 is the notify-on-done switch, gated on the notification
 * permission. Any other type is auto-spark, gated on API 31+ by the exact-alarm permission before
 * it hands off to SettingActivity.tryEnableAutoSpark. When a gate fails, both the switch and the
 * stored setting go back off, and a dialog offers to fix the permission through
 * PermissionDialogListener.
 */
package app.chat.handlers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.galderix.dyxhh.R;
import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.DialogUtils;

public final class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingActivity activity;
    public final MaterialSwitch switchView;
    public final int type;

    public SwitchCheckedListener(SettingActivity activity, MaterialSwitch switchView, int type) {
        this.activity = activity;
        this.switchView = switchView;
        this.type = type;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MaterialSwitch sw = switchView;
        SettingActivity a = activity;
        switch (type) {
            case 0: // notify_on_done
                if (isChecked) {
    // Check notification permission
    boolean hasNotifPerm = true;
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that it counts as
    // granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        hasNotifPerm = a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    if (!hasNotifPerm) {
        // Gate: require notification permission. Like the auto-spark gates, the switch and the
        // setting go back off until the permission is granted.
        a.settings.setNotifyOnDone(false);
        sw.setChecked(false);
        // Positive uses PermissionDialogListener type 3 to request the permission. Negative uses
        // type 4, which only shows a toast.
        DialogUtils.Build(a, R.layout.dialog_base)
            .setTitle("需要通知权限")
            .setContent("发送完成通知需要您授予通知权限，请点击\"去设置\"开启通知权限")
            .setPositive("去设置")
            .setNegative("取消")
            .setCancelable(false)
            .setPositiveOnClickListener(new PermissionDialogListener(a, 3))
            .setNegativeOnClickListener(new PermissionDialogListener(a, 4))
            .show();
    } else {
        a.settings.setNotifyOnDone(true);
        Toast.makeText(a, "已开启发送完成通知", Toast.LENGTH_SHORT).show();
    }
} else {
    a.settings.setNotifyOnDone(false);
    Toast.makeText(a, "已关闭发送完成通知", Toast.LENGTH_SHORT).show();
}
                break;
            default: // auto_spark
    // The setting is stored first and reverted below if the exact-alarm gate stops the enable.
    a.settings.setAutoSpark(isChecked);
    if (isChecked) {
        // canScheduleExactAlarms exists only from API 31, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            android.app.AlarmManager am = (android.app.AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
            try {
                // The negative choice, "enable anyway", is passed to DialogClickHandler with type
                // 1 and the switch.
                if (!am.canScheduleExactAlarms()) {
                    DialogUtils.Build(a, R.layout.dialog_base)
                        .setTitle("需要「精确闹钟」权限")
                        .setContent("不授予的话，续火花到时间会延迟 10~30 分钟甚至不触发（Doze 省电模式）。\n\n请在接下来的页面里，找到「抖音自动续火花」→ 打开「设置闹钟和提醒」权限，然后返回本页面再次打开自动续火花。")
                        .setPositive("去授予")
                        .setNegative("仍然开启(可能不准时)")
                        .setCancelable(true)
                        .setPositiveOnClickListener(new PermissionDialogListener(a, 6))
                        .setNegativeOnClickListener(new DialogClickHandler(a, sw, 1))
                        .show();
                    // The switch and setting go back off while the dialog is open. break leaves
                    // the whole switch on type, so tryEnableAutoSpark is skipped.
                    sw.setChecked(false);
                    a.settings.setAutoSpark(false);
                    break;
                }
            } catch (Throwable t) {}
        }
        // Reached on API below 31, when exact alarms are allowed, or when the check threw.
        a.tryEnableAutoSpark(sw);
    } else {
        // Turning the switch off stops the service at once.
        SparkService.stopSparkService(a);
        Toast.makeText(a, "已关闭自动续火花", Toast.LENGTH_SHORT).show();
    }
                break;
        }
    }
}
