/*
 * Click handler for the two setting rows. Type 0 opens a text-input dialog prefilled with the
 * saved content; any other type opens an hour/minute wheel dialog set to the saved time. Both hand
 * the save button to SparkDialogListener with the same TextView and type 0 or 1, so the row's
 * label can be updated after saving.
 */
package app.chat.handlers;

import android.view.View;
import android.widget.TextView;

import com.galderix.dyxhh.R;
import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.utils.DialogUtils;

public final class SparkConfigClickListener implements View.OnClickListener {
    public final SettingActivity activity;
    public final TextView textView;
    public final int type;

    public SparkConfigClickListener(SettingActivity activity, TextView textView, int type) {
        this.activity = activity;
        this.textView = textView;
        this.type = type;
    }

    @Override
    public final void onClick(View v) {
        TextView tv = textView;
        SettingActivity a = activity;
        switch (type) {
            case 0: // spark_content
    DialogUtils.Build(a, R.layout.dialog_input)
        .setTitle("续火花内容")
        .setSubtitle("设置自动续火花时发送的内容")
        .setEditTextHint(R.id.edittext, "请输入续火花内容")
        .setEditText(R.id.edittext, a.settings.getSparkContent())
        .setPositive("保存")
        .setNegative("取消")
        .setCancelable(true)
        .setPositiveOnClickListener(new SparkDialogListener(a, tv, 0))
        .show();
                break;
            default: // spark_time
    DialogUtils.Build(a, R.layout.dialog_picker)
        .setTitle("选择时间")
        .setSubtitle("设置每天自动续火花的时间")
        .setNegative("取消")
        .setCancelable(true)
        .setPositiveOnClickListener(new SparkDialogListener(a, tv, 1))
        .show();
    // 初始化时、分选择器
    View cw = DialogUtils.getContentView();
    if (cw != null) {
        com.galderix.dyxhh.widget.WheelPickerView hourPicker = cw.findViewById(R.id.hour_picker);
        com.galderix.dyxhh.widget.WheelPickerView minutePicker = cw.findViewById(R.id.minute_picker);
        // The hour wheel spans 0–23 and starts at the saved hour. "%02d" shows 7 as "07", and wrap
        // lets scrolling past 23 return to 00. The minute wheel below works the same over 0–59.
        if (hourPicker != null) { hourPicker.setRange(0, 23, a.settings.getSparkHour()); hourPicker.setFormat("%02d"); hourPicker.setWrap(true); }
        if (minutePicker != null) { minutePicker.setRange(0, 59, a.settings.getSparkMinute()); minutePicker.setFormat("%02d"); minutePicker.setWrap(true); }
    }
                break;
        }
    }
}
