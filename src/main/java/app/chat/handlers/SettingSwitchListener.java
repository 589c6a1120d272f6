package app.chat.handlers;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.service.DaemonService;
import com.galderix.dyxhh.service.KeepAliveJobService;
import com.galderix.dyxhh.service.SparkService;

public final class SettingSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final KeyEvent.Callback target;
    public SettingSwitchListener(KeyEvent.Callback callback, int i) {
        this.mode = i;
        this.target = callback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.mode) {
            case 0:
                // Modes 0 and 1 need a SettingActivity target.
                SettingActivity settingActivity = (SettingActivity) this.target;
                // The setting is saved first; the toast only confirms the new value.
                settingActivity.settings.setSendIfSparked(z);
                Toast.makeText(settingActivity, z ? "已续火花也会发送" : "已续火花不发送", 0).show();
                return;
            case 1:
                SettingActivity settingActivity2 = (SettingActivity) this.target;
                settingActivity2.settings.setHighPerfMode(z);
                if (z) {
                    Toast.makeText(settingActivity2, "已开启极致保活：更稳但更费电，手机可能发烫", 1).show();
                } else {
                    Toast.makeText(settingActivity2, "已切换到省电模式：5 分钟检查一次", 0).show();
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
