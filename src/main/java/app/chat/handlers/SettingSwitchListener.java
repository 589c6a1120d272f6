/*
 * Reacts to settings switches. Mode 0 saves the "send even if already sparked" flag. Mode 1 saves
 * the high-performance keep-alive flag and restarts the background services. Any other mode does
 * nothing. Each handled change is written through the activity's settings object before its toast.
 */
package app.chat.handlers;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.service.DaemonService;
import com.galderix.dyxhh.service.KeepAliveJobService;
import com.galderix.dyxhh.service.SparkService;

public final class SettingSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final SettingActivity activity;
    public SettingSwitchListener(SettingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.mode) {
            case 0:
                activity.settings.setSendIfSparked(isChecked);
                Toast.makeText(activity, isChecked ? "已续火花也会发送" : "已续火花不发送", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                activity.settings.setHighPerfMode(isChecked);
                if (isChecked) {
                    Toast.makeText(activity, "已开启极致保活：更稳但更费电，手机可能发烫", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, "已切换到省电模式：5 分钟检查一次", Toast.LENGTH_SHORT).show();
                }
                // Restart the services so the new mode takes effect.
                try {
                    // Both services are stopped first, with errors ignored, so the restart below
                    // always gets attempted. The new mode is already saved at this point.
                    activity.stopService(new Intent(activity, DaemonService.class));
                    activity.stopService(new Intent(activity, SparkService.class));
                } catch (Exception e) {
                }
                try {
                    // The steps run in order: daemon, spark service, then the periodic job. If any
                    // step throws, the remaining steps are skipped silently.
                    DaemonService.startDaemon(activity);
                    SparkService.startSparkService(activity);
                    KeepAliveJobService.schedulePeriodic(activity);
                    return;
                } catch (Exception e2) {
                    return;
                }
        }
    }
}
