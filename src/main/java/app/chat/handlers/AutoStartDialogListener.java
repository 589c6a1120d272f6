/*
 * Handles a button of the auto-start permission dialog, with `type` choosing the action. Type 0
 * dismisses the dialog and tries to open the device maker's own auto-start manager, picking an
 * explicit component from the lowercased manufacturer string. If that launch fails, it falls back
 * to this app's system details page, and then to a toast. Any other type only warns the user with
 * a toast and writes an error log entry.
 */
package app.chat.handlers;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galderix.dyxhh.SettingActivity;
import com.galderix.dyxhh.utils.DialogUtils;

public final class AutoStartDialogListener implements DialogUtils.OnClickListener {
    /**
     * Used as the context for launches and toasts, and as the source of the package name in
     * `package:` URIs.
     */
    public final SettingActivity activity;
    /**
     * May be null; it is matched by substring, not by equality.
     */
    public final String manufacturer;
    public final int type;

    public AutoStartDialogListener(SettingActivity activity, String manufacturer, int type) {
        this.activity = activity;
        this.manufacturer = manufacturer;
        this.type = type;
    }

    @Override
    public final void onClick(AlertDialog dialog) {
        String m = manufacturer;
        SettingActivity a = activity;
        switch (type) {
            case 0: // auto_start -> 去设置
                dialog.dismiss();
                try {
                    Intent intent = new Intent();
                    // A null manufacturer becomes "" and so reaches the final else branch.
                    // Locale.ROOT keeps the lowercasing independent of the device language. For
                    // example, "Redmi" becomes "redmi" and matches the third branch.
                    String man = m == null ? "" : m.toLowerCase(java.util.Locale.ROOT);
                    // Branches are tested in order and the first substring match wins, so a string
                    // holding two of these keys gets the earlier branch.
                    if (man.contains("vivo") || man.contains("iqoo")) {
                        intent.setComponent(new ComponentName("com.iqoo.secure",
                                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
                    } else if (man.contains("oppo") || man.contains("realme")) {
                        intent.setComponent(new ComponentName("com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                    } else if (man.contains("xiaomi") || man.contains("redmi")) {
                        intent.setComponent(new ComponentName("com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    } else if (man.contains("honor") || man.contains("huawei")) {
                        intent.setComponent(new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
                    } else if (man.contains("oneplus")) {
                        try { intent.setComponent(new ComponentName("com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity")); }
                        catch (Throwable t) { intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); intent.setData(Uri.parse("package:" + a.getPackageName())); }
                    } else {
                        // Unknown makers go straight to this app's details page, where background
                        // or auto-start options usually live.
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + a.getPackageName()));
                    }
                    // The flag starts the target in its own task rather than stacking it on the
                    // settings screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A vendor component that is absent on this device makes startActivity throw.
                    // The catch below then retries with the generic details page.
                    a.startActivity(intent);
                } catch (Exception e) {
                    try {
                        // The fallback launches the details page without NEW_TASK, and its toast
                        // tells the user what to switch on there.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + a.getPackageName()));
                        a.startActivity(intent);
                        Toast.makeText(a, "请在应用设置中开启自启动/后台运行权限", Toast.LENGTH_LONG).show();
                    } catch (Exception e2) {
                        // Reached only when even the generic details page cannot be opened.
                        Toast.makeText(a, "无法跳转设置，请手动到系统设置中开启自启动", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default: // auto_start -> 未开启
                // This branch does not call dismiss itself.
                Toast.makeText(a, "⚠ 这个权限必须开启，否则续火花大概率不触发！", Toast.LENGTH_LONG).show();
                // The log tag carries the raw manufacturer, so a null value appears as
                // "AutoStart/null".
                android.util.Log.e("AutoStart/" + m, "必须开启：自启动 — 用户仍未开启自启动权限");
                break;
        }
    }
}
