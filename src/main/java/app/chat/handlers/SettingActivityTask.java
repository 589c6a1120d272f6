/*
 * Runs deferred settings-screen actions by kind. The only branch is default, which re-enables auto
 * spark after the overlay dialog: it stores the setting, turns the switch back on silently, starts
 * the daemon and spark services, schedules the periodic keep-alive job and ends with the
 * auto-start dialog.
 */
package app.chat.handlers;

import android.widget.Toast;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.service.DaemonService;
import com.galderix.dyxhh.service.KeepAliveJobService;
import com.galderix.dyxhh.service.SparkService;

/**
 * Deferred work of the settings screen. Kind 11 is the overlay dialog's "仍然开启": it starts auto
 * spark without the overlay permission, as tryEnableAutoSpark does once every gate passes.
 */
public final class SettingActivityTask implements Runnable {
    public final int kind;
    public final SettingActivity activity;

    public SettingActivityTask(int kind, SettingActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                // 11: 跳过悬浮窗权限，仍然开启守护服务和定时任务
                SettingActivity a = this.activity;
                // The overlay gate turned the switch off; it goes back on without firing its
                // listener, which would show the gates again.
                a.settings.setAutoSpark(true);
                MaterialSwitch autoSpark = a.binding.autoSparkSwitch;
                autoSpark.setOnCheckedChangeListener(null);
                autoSpark.setChecked(true);
                // A fresh SwitchCheckedListener of kind 1 is attached again, so later taps on the
                // switch are handled as before.
                autoSpark.setOnCheckedChangeListener(new SwitchCheckedListener(a, autoSpark, 1));
                // startDaemon lets a refused start throw here, unlike DaemonService.start, which
                // falls back to a one-shot job.
                DaemonService.startDaemon(a);
                SparkService.startSparkService(a);
                KeepAliveJobService.schedulePeriodic(a);
                Toast.makeText(a, "已开启自动续火花", Toast.LENGTH_SHORT).show();
                // Shown last, once the services are already running and the toast is queued.
                a.showAutoStartPermissionDialog();
                return;
        }
    }
}
