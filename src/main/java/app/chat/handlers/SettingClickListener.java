/*
 * Handles taps on the settings screen. The action int passed to the constructor picks what a tap
 * does: battery-optimization dialogs, closing the screen, opening the Douyin app through its
 * deep-link scheme, a brand-specific auto-start guide, or a logout confirmation. Dialogs are built
 * with DialogUtils, and their buttons are wired to further listeners that get their own selector
 * ints. This class only shows the dialog and does not act on the user's answer.
 */
package app.chat.handlers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.galderix.dyxhh.R;
import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.utils.DialogUtils;

import java.util.Locale;

public final class SettingClickListener implements View.OnClickListener {

    public final int action;

    public final SettingActivity activity;

    public SettingClickListener(SettingActivity settingActivity, int action) {
        this.action = action;
        this.activity = settingActivity;
    }

    @Override
    public final void onClick(View view) {
        String brand;
        String manufacturer;
        SettingActivity a = this.activity;
        // Any action value other than 0 to 3 falls through to the default branch, which is the
        // logout dialog.
        switch (this.action) {
            case 0:
                // When the app is already whitelisted, the dialog can be cancelled and only points
                // to system settings (selector 2). Otherwise the next dialog cannot be cancelled,
                // and both buttons go to PermissionDialogListener (selectors 0 and 1), so either
                // choice is handled there.
                if (a.isBatteryOptimizationIgnored()) {
                    DialogUtils.Build(a, R.layout.dialog_base)
                            .setTitle("后台运行设置")
                            .setContent("已加入电池优化白名单。如需更稳定的后台运行，请到系统电池设置中将本应用设为\"无限制\"。")
                            .setPositive("去设置").setNegative("取消").setCancelable(true)
                            .setPositiveOnClickListener(new PermissionDialogListener(a, 2))
                            .setNegativeOnClickListener(new DialogDismissListener(10))
                            .show();
                    return;
                }
                DialogUtils.Build(a, R.layout.dialog_base)
                        .setTitle("允许后台持续运行")
                        .setContent("后台自动续火花需要关闭电池优化，否则系统可能在后台杀掉应用导致续火花失败。点击\"去设置\"后选择\"允许\"。")
                        .setPositive("去设置").setNegative("取消").setCancelable(false)
                        .setPositiveOnClickListener(new PermissionDialogListener(a, 0))
                        .setNegativeOnClickListener(new PermissionDialogListener(a, 1))
                        .show();
                return;
            case 1:
                // Action 1 just closes the settings activity.
                a.finish();
                return;
            case 2:
                try {
                    StringBuilder sb = new StringBuilder("snssdk1128://webview/?url=");
                    sb.append(Uri.encode(
                            "https://v.douyin.com/example/"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                    // Setting the package makes the intent resolve only to that app. If the app is
                    // missing, startActivity throws ActivityNotFoundException, which is caught
                    // below with its own toast.
                    intent.setPackage("com.ss.android.ugc.aweme");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    a.startActivity(intent);
                    Toast.makeText(a, "已拉起抖音 App", Toast.LENGTH_SHORT).show();
                    return;
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(a, "未安装抖音 App", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e2) {
                    Toast.makeText(a, "拉起抖音失败", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 3:
                // Action 3 null-guards brand and manufacturer and lower-cases them with
                // Locale.ROOT, so matching does not depend on the user's locale.
                String rawBrand = Build.BRAND;
                if (rawBrand == null) {
                    brand = "";
                } else {
                    brand = rawBrand.toLowerCase(Locale.ROOT);
                }
                String rawManufacturer = Build.MANUFACTURER;
                if (rawManufacturer == null) {
                    manufacturer = "";
                } else {
                    manufacturer = rawManufacturer.toLowerCase(Locale.ROOT);
                }
                // Joining with '|' lets one contains() test check both values. For example, brand
                // "redmi" with manufacturer "xiaomi" gives "redmi|xiaomi", which hits the Xiaomi
                // branch. The first matching branch wins, and rom is then replaced with a readable
                // settings-path hint.
                String rom = brand + "|" + manufacturer;
                if (rom.contains("huawei") || rom.contains("honor")) {
                    rom = "华为 / 荣耀（设置 → 应用管理 → 启动管理）";
                } else if (rom.contains("xiaomi") || rom.contains("redmi")) {
                    rom = "小米 / Redmi（手机管家 → 应用管理 → 自启动）";
                } else if (rom.contains("oppo") || rom.contains("oneplus")) {
                    rom = "OPPO / 一加（设置 → 电池 → 高级设置 → 应用自启动/冻结管理）";
                } else if (rom.contains("vivo") || rom.contains("iqoo")) {
                    rom = "VIVO / iQOO（i管家 → 应用管理 → 自启动 / 后台高耗电）";
                } else if (rom.contains("meizu")) {
                    rom = "魅族（手机管家 → 权限管理 → 后台管理）";
                } else if (rom.contains("samsung")) {
                    rom = "三星（智能管理器 → 电池 → 后台使用限制 → 从不睡眠的应用）";
                } else if (rom.contains("smartisan") || rom.contains("nut")) {
                    rom = "锤子/坚果（手机管理 → 权限管理 → 自启动权限）";
                } else {
                    rom = "其他 ROM（请到系统设置/手机管家中开启本应用的自启动与后台运行）";
                }
                // The hint in rom is only shown in the dialog text. The positive button's listener
                // receives the raw lower-cased brand|manufacturer string instead.
                DialogUtils.Build(a, R.layout.dialog_base)
                        .setTitle("开启自启动（必设）")
                        .setContent("【重要】清除后台后仍能自动续火花，必须开启系统的\"自启动\"权限（此为厂商限制，无法自动打开）\n\n建议按以下步骤操作（若按钮无法跳转，请手动进入手机管家/设置中找到：\n【应用管理/自启动管理/后台管理】→ 找到本应用 → 允许自启动 + 允许后台活动 + 后台耗电策略选「无限制」）\n\n当前手机ROM："
                                .concat(rom))
                        .setPositive("去设置").setNegative("取消").setCancelable(true)
                        .setPositiveOnClickListener(new AutoStartDialogListener(a, brand + "|" + manufacturer, 0))
                        .setNegativeOnClickListener(new DialogDismissListener(9)).show();
                return;
            default:
                // In the logout confirmation, only the positive button gets a listener (selector
                // 5). Cancel is left to the dialog's default handling.
                DialogUtils.Build(a, R.layout.dialog_base)
                        .setTitle("退出登录")
                        .setContent("退出后将清除本地登录状态和会话缓存，并停止自动续火花。确定要退出吗？")
                        .setPositive("退出登录").setNegative("取消").setCancelable(true)
                        .setPositiveOnClickListener(new PermissionDialogListener(a, 5))
                        .show();
                return;
        }
    }
}
