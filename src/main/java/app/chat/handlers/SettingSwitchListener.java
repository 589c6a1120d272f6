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
                SettingActivity settingActivity = this.activity;
                // The setting is saved first; the toast only confirms the new value.
                settingActivity.settings.setSendIfSparked(isChecked);
                Toast.makeText(settingActivity, isChecked ? "已续火花也会发送" : "已续火花不发送", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                SettingActivity settingActivity2 = this.activity;
                settingActivity2.settings.setHighPerfMode(isChecked);
                if (isChecked) {
                    Toast.makeText(settingActivity2, "已开启极致保活：更稳但更费电，手机可能发烫", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(settingActivity2, "已切换到省电模式：5 分钟检查一次", Toast.LENGTH_SHORT).show();
                }
                // Restart the services so the new mode takes effect.
                try {
                    // Stop failures are ignored so the restart below still runs.
                    settingActivity2.stopService(new Intent(settingActivity2, DaemonService.class));
                    settingActivity2.stopService(new Intent(settingActivity2, SparkService.class));
                } catch (Exception e) {
                }
                try {
                    // Starts run in this order; an exception skips the later ones with no message.
                    DaemonService.startDaemon(settingActivity2);
                    SparkService.startSparkService(settingActivity2);
                    KeepAliveJobService.schedulePeriodic(settingActivity2);
                    return;
                } catch (Exception e2) {
                    return;
                }
        }
    }
}
