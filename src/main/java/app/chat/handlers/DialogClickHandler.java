/*
 * Dialog button handler whose action picks the work. Action 0 starts a test send from
 * ChatActivity. Action 1 turns auto spark on in SettingActivity when the exact alarm prompt is
 * skipped. Any other action dismisses the dialog and runs a SettingActivityTask. activity and
 * payload are cast by action, so the creator must pass a matching pair: a ChatActivity with a
 * ChatItem, a SettingActivity with a MaterialSwitch, or any activity with a SettingActivityTask.
 */
package app.chat.handlers;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.R;
import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.utils.DialogUtils;

public final class DialogClickHandler implements DialogUtils.OnClickListener {
    public final int action;
    public final AppCompatActivity activity;
    public final Object payload;

    public DialogClickHandler(AppCompatActivity activity, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(AlertDialog alertDialog) {
        String content;
        EditText input = null;
        Object payload = this.payload;
        switch (this.action) {
            case 0:
                // Test send of the entered text to the chosen conversation
                ChatActivity chatActivity = (ChatActivity) this.activity;
                // The text is read from R.id.input in DialogUtils' current content view. A missing
                // view or missing text gives an empty string, which is rejected with a toast
                // below.
                if (DialogUtils.getContentView() != null) {
                    input = DialogUtils.getContentView().findViewById(R.id.input);
                }
                if (input == null || input.getText() == null) {
                    content = "";
                } else {
                    content = input.getText().toString().trim();
                }
                // The dialog is dismissed before the check, so empty input still closes it.
                alertDialog.dismiss();
                if (content.isEmpty()) {
                    Toast.makeText(chatActivity, "请输入发送内容", Toast.LENGTH_SHORT).show();
                } else {
                    ChatItem chatItem = (ChatItem) payload;
                    chatActivity.pendingItem = chatItem;
                    chatActivity.pendingText = content;
                    // The send state is stored before the WebView check, so the uninitialised case
                    // also reports through onSendResult with these fields set.
                    chatActivity.sendInProgress = false;
                    DialogUtils.load(chatActivity).setTitle("正在发送...");
                    chatActivity.logMessage("测试发送: 会话=" + chatItem.name + " 内容=" + content);
                    if (chatActivity.backgroundWebView == null) {
                        chatActivity.onSendResult(0, "WebView 未初始化");
                    } else {
                        chatActivity.injectSendScript();
                        // This task is posted on every injection and is not removed when a result
                        // arrives first; it fails only the item that is pending now.
                        chatActivity.mainHandler.postDelayed(new ChatActivityTask(chatActivity, 9), 30000L);
                    }
                }
                return;
            case 1:
                // User skipped the exact alarm permission: enable auto spark anyway
                SettingActivity settingActivity = (SettingActivity) this.activity;
                alertDialog.dismiss();
                Log.i("SettingActivity", "[精确闹钟] 用户主动跳过，仍然开启自动续火花（可能不准时）");
                settingActivity.settings.setAutoSpark(true);
                MaterialSwitch autoSparkSwitch = (MaterialSwitch) payload;
                // The listener is cleared first so that setChecked(true) does not fire the old
                // handler again.
                autoSparkSwitch.setOnCheckedChangeListener(null);
                autoSparkSwitch.setChecked(true);
                MaterialSwitch autoSpark = settingActivity.binding.autoSparkSwitch;
                // The switch mirrors the stored setting rather than assuming true. Only
                // binding.autoSparkSwitch gets a listener back.
                autoSpark.setChecked(settingActivity.settings.isAutoSpark());
                autoSpark.setOnCheckedChangeListener(new SwitchCheckedListener(settingActivity, autoSpark, 1));
                // tryEnableAutoSpark gets the payload switch after the setting has already been
                // saved as true.
                settingActivity.tryEnableAutoSpark(autoSparkSwitch);
                return;
            default:
                alertDialog.dismiss();
                ((SettingActivityTask) payload).run();
                return;
        }
    }
}
