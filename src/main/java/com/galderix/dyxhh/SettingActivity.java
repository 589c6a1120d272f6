/*
 * Builds the settings screen that controls the automatic timed spark sending and its related
 * switches, and checks the device permissions that feature depends on. onCreate looks up every
 * required view, fails fast if any is missing, then fills each switch and label from
 * SettingsManager before attaching listeners that take an integer code. tryEnableAutoSpark is the
 * gate for the auto-spark feature: it checks notification permission, battery-optimization
 * exemption and overlay permission in that order, and starts the background services only when all
 * three pass. onResume refreshes the status labels that can change while the user is away in
 * system settings.
 */
package com.galderix.dyxhh;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.galderix.dyxhh.service.DaemonService;
import com.galderix.dyxhh.service.KeepAliveJobService;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.DialogUtils;
import com.galderix.dyxhh.utils.SettingsManager;
import com.galderix.dyxhh.utils.StatusBarUtils;
import com.galderix.dyxhh.utils.Utils;

import java.util.Locale;

import app.chat.handlers.AutoStartDialogListener;
import app.chat.handlers.DialogClickHandler;
import app.chat.handlers.PermissionDialogListener;
import app.chat.handlers.SettingActivityTask;
import app.chat.handlers.SettingClickListener;
import app.chat.handlers.SettingSwitchListener;
import app.chat.handlers.SparkConfigClickListener;
import app.chat.handlers.SwitchCheckedListener;

import app.binding.SwitchSettingsBinding;

/**
 * 设置页：管理自动定时续火花、发送后通知等开关
 */
public class SettingActivity extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0x00000000;

    /**
     * Created in onCreate once the views are bound; every listener built in onCreate and every
     * permission check that writes a setting uses it, so none of them may run before onCreate.
     */
    public SettingsManager settings;
    /**
     * Stays null unless onCreate finds every required view; onResume tests it for null before
     * touching any view.
     */
    public SwitchSettingsBinding binding;

    public final void showAutoStartPermissionDialog() {
        // 仅对以下品牌提示自启动权限
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT);
        String romName = "";

        // The first matching branch wins, and both brand and manufacturer are tested, so the order
        // decides the name a device gets. For example brand "iqoo" with manufacturer "vivo" enters
        // this branch and the inner test yields "iQOO"; brand "redmi" later yields "Redmi" rather
        // than "小米".
        if (brand.contains("vivo") || brand.contains("iqoo") || manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
            romName = brand.contains("iqoo") || manufacturer.contains("iqoo") ? "iQOO" : "VIVO";
        } else if (brand.contains("realme") || manufacturer.contains("realme")) {
            romName = "realme";
        } else if (brand.contains("oppo") || manufacturer.contains("oppo")) {
            romName = "OPPO";
        } else if (brand.contains("xiaomi") || brand.contains("redmi") || manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            romName = brand.contains("redmi") || manufacturer.contains("redmi") ? "Redmi" : "小米";
        } else if (brand.contains("honor") || manufacturer.contains("honor")) {
            romName = "荣耀";
        } else if (brand.contains("huawei") || manufacturer.contains("huawei")) {
            romName = "华为";
        } else if (brand.contains("oneplus") || manufacturer.contains("oneplus")) {
            romName = "一加";
        }

        // A device matching none of the branches keeps the empty name and gets no dialog at all.
        if (romName.isEmpty()) return;

        // The detected name is shown twice in the text and handed to both button listeners with
        // codes 0 and 1; the dialog cannot be cancelled, so the user must press one of the two
        // buttons.
        DialogUtils.Build(this, R.layout.dialog_base)
                .setTitle("必须开启「自启动」权限")
                .setContent("检测到您的设备为" + romName + "手机，" + romName + "系统默认禁止应用后台自启动，" +
                        "\n这会导致**定时续火花到了时间无法触发**。" +
                        "\n\n请点击「去设置 → 现在开启」，找到「抖音自动续火花」并打开「允许自启动」。")
                .setPositive("去设置 → 现在开启")
                .setNegative("以后再说")
                .setCancelable(false)
                .setPositiveOnClickListener(new AutoStartDialogListener(this, romName, 0))
                .setNegativeOnClickListener(new AutoStartDialogListener(this, romName, 1))
                .show();
    }

    /**
     * 检查电池优化白名单
     */
    public final boolean isBatteryOptimizationIgnored() {
        // A missing PowerManager is treated as not exempt, so callers fall back to the path that
        // asks the user.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return false;
        // Checks this app's own package; the result is read fresh on every call and never cached.
        return pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * 尝试开启自动定时续火花
     */
    public final void tryEnableAutoSpark(MaterialSwitch autoSparkSwitch) {
        // 检查通知权限（Android 13+）
        boolean hasNotifyPermission = true;
        // Below Android 13 notification posting is not a runtime permission, so the flag stays
        // true and this check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotifyPermission = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }

        if (!hasNotifyPermission) {
            // Every failure path below unchecks the switch and stores false before showing its
            // dialog, so the saved setting never claims auto-spark is on while a requirement is
            // missing. Unchecking a checked switch also notifies the change listener attached in
            // onCreate.
            autoSparkSwitch.setChecked(false);
            settings.setAutoSpark(false);
            // The same listener class is built with different integer codes for the positive and
            // negative buttons; the dialog is non-cancellable, so one of them always runs.
            DialogUtils.Build(this, R.layout.dialog_base)
                    .setTitle("需要通知权限")
                    .setContent("定时续火花需要通知权限来保持后台服务运行，请点击\"去设置\"开启通知权限")
                    .setPositive("去设置")
                    .setNegative("取消")
                    .setCancelable(false)
                    .setPositiveOnClickListener(new PermissionDialogListener(this, 10))
                    .setNegativeOnClickListener(new PermissionDialogListener(this, 11))
                    .show();
            // Returning here means the battery and overlay checks are not reached until the user
            // tries again.
            return;
        }

        // 电池优化检查
        if (!isBatteryOptimizationIgnored()) {
            // A long toast is shown in addition to the dialog, so the requirement is visible even
            // before the dialog appears.
            Toast.makeText(this, "请先允许后台持续运行", Toast.LENGTH_LONG).show();
            autoSparkSwitch.setChecked(false);
            settings.setAutoSpark(false);
            DialogUtils.Build(this, R.layout.dialog_base)
                    .setTitle("需要允许后台运行")
                    .setContent("定时续火花需要关闭电池优化，否则系统可能在后台杀掉应用导致续火花失败。" +
                            "点击\"去设置\"后选择\"允许\"。")
                    .setPositive("去设置")
                    .setNegative("取消")
                    .setCancelable(false)
                    .setPositiveOnClickListener(new PermissionDialogListener(this, 7))
                    .setNegativeOnClickListener(new PermissionDialogListener(this, 8))
                    .show();
            return;
        }

        // 悬浮窗权限（SYSTEM_ALERT_WINDOW）
        // 未授予时，后台自动发送可能被国产 ROM 静默拦截
        boolean hasOverlay;
        // Any Throwable from the overlay check is logged and treated as not granted, so a failing
        // check leads to the warning dialog rather than a crash.
        try {
            hasOverlay = Settings.canDrawOverlays(this);
        } catch (Throwable t) {
            Log.e("SettingActivity", "检查悬浮窗权限异常: " + t);
            hasOverlay = false;
        }
        if (!hasOverlay) {
            Log.w("SettingActivity", "未授予悬浮窗权限(SYSTEM_ALERT_WINDOW)，后台自动发送可能被国产ROM静默拦截");
            autoSparkSwitch.setChecked(false);
            settings.setAutoSpark(false);
            // 弹窗提示用户：不授权可能“完全无法自动触发”
            SettingActivityTask autoSendFallbackClick = new SettingActivityTask(11, this);
            // Unlike the other two dialogs this one is cancellable; dismissing it runs neither
            // button, so the switch and setting stay off as set just above.
            DialogUtils.Build(this, R.layout.dialog_base)
                    .setTitle("授予「显示在其他应用上层」权限")
                    .setContent("强烈建议授予这个权限：不授予的话，清理后台后国产手机默认禁止后台弹出界面，很可能「到时间了就永远发不出续火花」，必须手动打开App才会马后炮发送。\n\n操作步骤：\n" +
                            "1) 点击「去设置」\n" +
                            "2) 找到「显示在其他应用上层」或「悬浮窗」\n" +
                            "3) 把本应用设置为「允许」\n" +
                            "4) 返回此页面再次打开自动续火花开关即可。\n\n" +
                            "（如果你确定你的手机不会拦截后台启动，可以点「仍然开启」跳过此步骤）")
                    .setPositive("去设置")
                    .setNegative("仍然开启")
                    .setCancelable(true)
                    .setPositiveOnClickListener(new PermissionDialogListener(this, 9))
                    .setNegativeOnClickListener(
                            new DialogClickHandler(
                                    this,
                                    autoSendFallbackClick,
                                    2
                            )
                    )
                    .show();
            // Returns without starting anything. The "仍然开启" path is driven entirely by the
            // negative-button handler, which turns the switch and the setting back on.
            return;
        }

        // 全部满足，开启守护服务和定时任务
        DaemonService.startDaemon(this);
        // Reached only when all three checks pass. This method writes the auto-spark setting only
        // on the failure paths above; here it starts the two services and schedules the periodic
        // job.
        SparkService.startSparkService(this);
        KeepAliveJobService.schedulePeriodic(this);
        Toast.makeText(this, "已开启自动续火花", Toast.LENGTH_SHORT).show();

        // 弹出自启动权限引导（国产 ROM）
        showAutoStartPermissionDialog();
    }

    /**
     * 申请通知权限
     */
    public final void requestNotificationPermission() {
        // On Android 13 and later a runtime request is made whose result arrives in
        // onRequestPermissionsResult; on older versions the app's notification settings page opens
        // instead and no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 1001 must match the value tested in onRequestPermissionsResult or the
            // result toast never shows.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
        } else {
            // Android 12 及以下，直接跳转通知设置
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // Package name and uid are sent as extras so the settings screen can locate this app's
            // entry.
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            startActivity(intent);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Status and navigation bars are made transparent before any view is attached.
        super.onCreate(savedInstanceState);
        StatusBarUtils.transparentStatusNavigationBar(this);
        // Inflated with no parent and not attached, so nothing is shown until setContentView runs
        // inside the block below after every lookup succeeds.
        View view = getLayoutInflater().inflate(R.layout.activity_setting, null, false);

        // 逐个查找必需的视图，缺失时抛出带资源名的异常
        int missingId;
        // Each lookup records its id in missingId before searching; any null breaks out of the
        // labeled block with that id still set, leaving binding null so the check after the block
        // can name the missing resource.
        bindViews:
        {
            missingId = R.id.header;
            RelativeLayout header = ViewBindings.findChildViewById(view, missingId);
            if (header == null) break bindViews;
            missingId = R.id.gradient_left;
            View gradientLeft = ViewBindings.findChildViewById(view, missingId);
            if (gradientLeft == null) break bindViews;
            missingId = R.id.gradient_bottom;
            View gradientBottom = ViewBindings.findChildViewById(view, missingId);
            if (gradientBottom == null) break bindViews;
            missingId = R.id.card_background_run;
            // Some views are only checked for presence and are not passed to the binding, so
            // removing them from the layout still fails here.
            if ((CardView) ViewBindings.findChildViewById(view, missingId) == null) break bindViews;
            missingId = R.id.card_auto_start;
            if ((CardView) ViewBindings.findChildViewById(view, missingId) == null) break bindViews;
            missingId = R.id.icon_back;
            ImageView backIcon = ViewBindings.findChildViewById(view, missingId);
            if (backIcon == null) break bindViews;
            missingId = R.id.settings_container;
            if ((LinearLayout) ViewBindings.findChildViewById(view, missingId) == null) break bindViews;
            missingId = R.id.avatar;
            if ((ShapeableImageView) ViewBindings.findChildViewById(view, missingId) == null) break bindViews;
            missingId = R.id.row_auto_start;
            LinearLayout autoStartRow = ViewBindings.findChildViewById(view, missingId);
            if (autoStartRow == null) break bindViews;
            missingId = R.id.row_background_run;
            LinearLayout backgroundRunRow = ViewBindings.findChildViewById(view, missingId);
            if (backgroundRunRow == null) break bindViews;
            missingId = R.id.row_spark_content;
            LinearLayout sparkContentRow = ViewBindings.findChildViewById(view, missingId);
            if (sparkContentRow == null) break bindViews;
            missingId = R.id.row_spark_time;
            LinearLayout sparkTimeRow = ViewBindings.findChildViewById(view, missingId);
            if (sparkTimeRow == null) break bindViews;
            missingId = R.id.logout_button;
            CardView logoutButton = ViewBindings.findChildViewById(view, missingId);
            if (logoutButton == null) break bindViews;
            // The root view must be a RelativeLayout or this cast throws instead of reaching the
            // missing-view message.
            RelativeLayout root = (RelativeLayout) view;
            missingId = R.id.logout_card;
            if ((CardView) ViewBindings.findChildViewById(view, missingId) == null) break bindViews;
            missingId = R.id.launch_card;
            if ((CardView) ViewBindings.findChildViewById(view, missingId) == null) break bindViews;
            missingId = R.id.launch_row;
            RelativeLayout launchRow = ViewBindings.findChildViewById(view, missingId);
            if (launchRow == null) break bindViews;
            missingId = R.id.switch_auto_spark_view;
            MaterialSwitch autoSparkSwitch = ViewBindings.findChildViewById(view, missingId);
            if (autoSparkSwitch == null) break bindViews;
            missingId = R.id.switch_high_perf;
            MaterialSwitch highPerfSwitch = ViewBindings.findChildViewById(view, missingId);
            if (highPerfSwitch == null) break bindViews;
            missingId = R.id.switch_notify;
            MaterialSwitch notifySwitch = ViewBindings.findChildViewById(view, missingId);
            if (notifySwitch == null) break bindViews;
            missingId = R.id.switch_send_sparked;
            MaterialSwitch sendIfSparkedSwitch = ViewBindings.findChildViewById(view, missingId);
            if (sendIfSparkedSwitch == null) break bindViews;
            missingId = R.id.brand_label;
            TextView brandLabel = ViewBindings.findChildViewById(view, missingId);
            if (brandLabel == null) break bindViews;
            missingId = R.id.auto_label;
            TextView autoLabel = ViewBindings.findChildViewById(view, missingId);
            if (autoLabel == null) break bindViews;
            missingId = R.id.status_label;
            TextView statusLabel = ViewBindings.findChildViewById(view, missingId);
            if (statusLabel == null) break bindViews;
            missingId = R.id.hint_label;
            TextView hintLabel = ViewBindings.findChildViewById(view, missingId);
            if (hintLabel == null) break bindViews;
            missingId = R.id.webview_frame;
            if ((FrameLayout) ViewBindings.findChildViewById(view, missingId) == null) break bindViews;

            // Arguments are positional, so their order must match the SwitchSettingsBinding
            // constructor exactly.
            binding = new SwitchSettingsBinding(root, header, gradientLeft, gradientBottom, backIcon, autoStartRow,
                    backgroundRunRow, sparkContentRow, sparkTimeRow, logoutButton, launchRow, autoSparkSwitch,
                    highPerfSwitch, notifySwitch, sendIfSparkedSwitch, brandLabel, autoLabel, statusLabel, hintLabel);
            setContentView(root);
        }
        // Reached with binding null only after a break, so missingId always holds the id of the
        // first view not found.
        if (binding == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(view.getResources().getResourceName(missingId)));
        }

        // Created only after the views are bound, and before any switch or label reads stored
        // values.
        settings = new SettingsManager(this);

        // 顶部留出状态栏高度
        Utils.setMargin(binding.header, 0, Utils.getStatusBarHeight(this), 0, 0);

        // 设置渐变背景高度
        Utils.setLayoutParams(binding.gradientLeft, 0, (Utils.getScreenHeight(this) / 5 * 2), 2);
        // Both heights derive from screen height with integer division. For a 2000-pixel screen
        // the left gradient gets 2000 / 5 * 2 = 800 and the bottom one 800 / 3 = 266, the
        // remainder dropped.
        Utils.setLayoutParams(binding.gradientBottom, 0, (Utils.getScreenHeight(this) / 5 * 2 / 3), 2);

        // Colors come from resources, so each gradient runs from its start color to its end color
        // along the given orientation.
        Utils.setViewGradientDrawableBackground(
                binding.gradientLeft,
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{getColor(R.color.gradient_left_start), getColor(R.color.gradient_left_end)}
        );

        Utils.setViewGradientDrawableBackground(
                binding.gradientBottom,
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{getColor(R.color.gradient_bottom_start), getColor(R.color.gradient_bottom_end)}
        );

        // ========== 开关 1：自动定时续火花 ==========
        MaterialSwitch autoSparkSwitch = binding.autoSparkSwitch;
        // The stored value is applied before the listener is attached, so restoring the saved
        // state does not fire the change handler.
        autoSparkSwitch.setChecked(settings.isAutoSpark());
        autoSparkSwitch.setOnCheckedChangeListener(new SwitchCheckedListener(this, autoSparkSwitch, 1));

        // ========== 开关 2：自动续火花内容 ==========
        TextView statusLabel = binding.statusLabel;
        // Each row's label shows the stored text and is handed to its click listener together with
        // code 0 or 1, so the listener can update that label.
        statusLabel.setText(settings.getSparkContent());
        binding.sparkContentRow.setOnClickListener(new SparkConfigClickListener(this, statusLabel, 0));

        // ========== 开关 3：定时时间 ==========
        TextView hintLabel = binding.hintLabel;
        hintLabel.setText(settings.getSparkTimeText());
        binding.sparkTimeRow.setOnClickListener(new SparkConfigClickListener(this, hintLabel, 1));

        // ========== 开关 4：续火花后通知 ==========
        MaterialSwitch notifySwitch = binding.notifySwitch;
        // Same order as the other switches: state first, then listener, so the initial setChecked
        // triggers nothing.
        notifySwitch.setChecked(settings.isNotifyOnDone());
        notifySwitch.setOnCheckedChangeListener(new SwitchCheckedListener(this, notifySwitch, 0));

        // ========== 开关 5：已续火花也发送 ==========
        MaterialSwitch sendIfSparkedSwitch = binding.sendIfSparkedSwitch;
        // This switch and the high-performance switch share one listener class and are told apart
        // only by codes 0 and 1.
        sendIfSparkedSwitch.setChecked(settings.isSendIfSparked());
        sendIfSparkedSwitch.setOnCheckedChangeListener(new SettingSwitchListener(this, 0));

        // ========== 开关 6：高性能模式 ==========
        MaterialSwitch highPerfSwitch = binding.highPerfSwitch;
        highPerfSwitch.setChecked(settings.isHighPerfMode());
        highPerfSwitch.setOnCheckedChangeListener(new SettingSwitchListener(this, 1));

        // ========== 后台运行（电池优化）状态 ==========
        binding.autoLabel.setText(isBatteryOptimizationIgnored() ? "已允许" : "未设置");
        // The label reflects the exemption state at creation and is recomputed in onResume; the
        // four rows and the back icon share SettingClickListener, told apart by codes 0 to 4.
        binding.backgroundRunRow.setOnClickListener(new SettingClickListener(this, 0));

        // A null build brand shows "点击设置" in place of a brand name.
        binding.brandLabel.setText(Build.BRAND != null ? Build.BRAND : "点击设置");
        binding.autoStartRow.setOnClickListener(new SettingClickListener(this, 3));
        binding.launchRow.setOnClickListener(new SettingClickListener(this, 2));
        binding.logoutButton.setOnClickListener(new SettingClickListener(this, 4));
        binding.icon.setOnClickListener(new SettingClickListener(this, 1));
    }

    // ========== 权限回调 ==========

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1001, sent by requestNotificationPermission, is handled; other request codes
        // pass through untouched.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // An empty results array, as happens when the request is interrupted, is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "通知权限已授予", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "未授予通知权限，无法收到发送完成通知", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 刷新后台运行状态与品牌显示
        if (binding != null) {
            // Both labels are recomputed on every resume, so a change made in system settings
            // shows up as soon as the user returns; the null check skips this if binding was never
            // created.
            binding.autoLabel.setText(isBatteryOptimizationIgnored() ? "已允许" : "未设置");
            binding.brandLabel.setText(Build.BRAND != null ? Build.BRAND : "点击设置");
        }
    }
}
