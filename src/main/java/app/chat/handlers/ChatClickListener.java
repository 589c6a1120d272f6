/*
 * Routes the chat screen's button clicks by kind, each acting on ChatActivity directly. The start,
 * refresh and log buttons reuse the paths of the automatic flow: tryStartAutoSpark,
 * ChatRefreshListener and the log panel.
 */
package app.chat.handlers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.MainActivity;
import com.galderix.dyxhh.SettingActivity;

/**
 * 聊天页按钮：0 重新检测内核，1 去下载 WebView，2 立即续火花，3 复制日志，4 刷新，5 清空日志，
 * 6 返回登录，7 打开设置。
 */
public final class ChatClickListener implements View.OnClickListener {

    public final ChatActivity activity;
    public final int kind;

    public ChatClickListener(ChatActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        ChatActivity a = this.activity;
        switch (kind) {
            case 0:
                // 重新创建页面，onCreate 会再次检测内核版本
                a.recreate();
                return;
            case 1:
                try {
                    // Opens a browser page for getting a newer WebView. If no app can view the
                    // link, a toast is shown instead of an exception escaping the click.
                    a.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.apkmirror.com/apk/google-inc/android-system-webview/")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(a, "未找到浏览器", Toast.LENGTH_SHORT).show();
                }
                return;
            case 2:
                // autoSparkMode is also set by the delayed start (ChatActivityTask kind 7), so a
                // tap during either run is ignored.
                if (a.autoSparkMode) {
                    a.logMessage("自动续火花已在执行中，忽略重复启动");
                    return;
                }
                a.logMessage("手动启动自动续火花");
                a.autoSparkMode = true;
                a.tryStartAutoSpark();
                return;
            case 3:
                a.copyToClipboard("log", a.binding.infoText.getText().toString(), null);
                Toast.makeText(a, "日志已复制", Toast.LENGTH_SHORT).show();
                return;
            case 4:
                // Goes through the same listener as a pull, so the button and the gesture refresh
                // the same way.
                new ChatRefreshListener(a).onRefresh(a.binding.refreshLayout);
                return;
            case 5:
                a.binding.infoText.setText("");
                return;
            case 6: {
                Intent intent = new Intent(a, MainActivity.class);
                // Same flags as ChatActivityTask kind 0, so both ways back to login behave alike.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a.startActivity(intent);
                a.finish();
                return;
            }
            default:
                // Every kind outside 0 to 6 opens settings, not only 7.
                a.startActivity(new Intent(a, SettingActivity.class));
                return;
        }
    }
}
