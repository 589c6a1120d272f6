/*
 * Click handler for MainActivity chosen by kind. Kind 1 shows the in-app browser, and any kind
 * other than 0 and 1 hides it. Kind 0 opens the activity's login link in an external app through a
 * custom-scheme URI that wraps the URL-encoded link.
 */
package app.chat.handlers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.galderix.dyxhh.MainActivity;

public final class MainClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int kind;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                // Only kind 0 leaves the switch; every other kind returns inside it.
                break;
            case 1:
                this.activity.showBrowser();
                return;
            default:
                this.activity.hideBrowser();
                return;
        }
        String url = this.activity.loginLink;
        if (url != null && !url.isEmpty()) {
            // The flag is set before the launch attempt, so it stays true even when launching
            // fails below.
            this.activity.awaitingLogin = true;
            try {
                // Encoding keeps the link's own query characters inside the url parameter; e.g.
                // '&' becomes %26.
                String uri = "snssdk1128://webview/?url=" + Uri.encode(this.activity.loginLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // With the package pinned, a device without that app throws
                // ActivityNotFoundException, which gets its own message; any other exception logs
                // its message.
                intent.setPackage("com.ss.android.ugc.aweme");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.activity.startActivity(intent);
                activity.appendLog("已拉起抖音 App 打开登录链接");
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(activity, "未安装抖音 App", Toast.LENGTH_SHORT).show();
                activity.appendLog("拉起失败: 未安装抖音 App");
            } catch (Exception e) {
                Toast.makeText(activity, "拉起抖音失败", Toast.LENGTH_SHORT).show();
                activity.appendLog("拉起失败: " + e.getMessage());
            }
        } else {
            Toast.makeText(activity, "未获取到登录链接，无法拉起抖音", Toast.LENGTH_SHORT).show();
            activity.appendLog("拉起失败: 未获取到登录链接");
        }
    }
}
