/*
 * Save-button handler for the dialogs opened by SparkConfigClickListener. Type 0 reads and trims
 * the text, rejects an empty value, then stores it and shows it in the row. Other types read the
 * hour and minute wheels, store the time, refresh the label and restart the service when
 * auto-spark is on. Values are read from DialogUtils.getContentView before the dialog is
 * dismissed.
 */
package app.chat.handlers;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galderix.dyxhh.R;
import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.DialogUtils;

public final class SparkDialogListener implements DialogUtils.OnClickListener {
    public final SettingActivity activity;
    public final TextView textView;
    public final int type;

    public SparkDialogListener(SettingActivity activity, TextView textView, int type) {
        this.activity = activity;
        this.textView = textView;
        this.type = type;
    }

    @Override
    public final void onClick(AlertDialog dialog) {
        TextView tv = textView;
        SettingActivity a = activity;
        switch (type) {
            case 0: // spark_content 保存
                {
    View cw = DialogUtils.getContentView();
    EditText editText = cw != null ? cw.findViewById(R.id.edittext) : null;
                    // Trimming turns "  hi  " into "hi". Whitespace-only input becomes "" and is
                    // rejected below, leaving the saved content unchanged.
                    String content = editText != null && editText.getText() != null
                            ? editText.getText().toString().trim() : "";
                    dialog.dismiss();
                    if (content.isEmpty()) {
                        Toast.makeText(a, "内容不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        a.settings.setSparkContent(content);
    tv.setText(content);
                        Toast.makeText(a, "已保存", Toast.LENGTH_SHORT).show();
                    }
}
                break;
            default: // spark_time 保存
                {
    View cw = DialogUtils.getContentView();
    // Without a content view nothing is saved; the dialog just closes.
    if (cw == null) { dialog.dismiss(); } else {
    com.galderix.dyxhh.widget.WheelPickerView hourPicker = cw.findViewById(R.id.hour_picker);
    com.galderix.dyxhh.widget.WheelPickerView minutePicker = cw.findViewById(R.id.minute_picker);
    // A missing wheel falls back to the saved value. If only the minute wheel is found, only the
    // minute changes.
    int hour = hourPicker != null ? hourPicker.getValue() : a.settings.getSparkHour();
    int minute = minutePicker != null ? minutePicker.getValue() : a.settings.getSparkMinute();
                    dialog.dismiss();
                    a.settings.setSparkTime(hour, minute);
    // The label shows the settings' own formatted time text rather than the raw integers.
    tv.setText(a.settings.getSparkTimeText());
                    // The running service is restarted only when auto-spark is on, so the new time
                    // takes effect. Otherwise the time is only stored.
                    if (a.settings.isAutoSpark()) {
                        SparkService.startSparkService(a);
                    }
                    Toast.makeText(a, "已保存", Toast.LENGTH_SHORT).show();
    }
}
                break;
        }
    }
}
