/*
 * Receiver held by ChatActivity that only writes the received action to the chat log and sends
 * nothing itself.
 */
package app.chat.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galderix.dyxhh.ChatActivity;

/**
 * SparkService 到点后的辅助广播：发送由后台 HeadlessRunner 完成，聊天页只记一条日志。
 */
public final class SparkTimeReceiver extends BroadcastReceiver {
    public final ChatActivity activity;

    public SparkTimeReceiver(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is printed as "null" by the string concatenation.
        activity.logMessage("收到续火花定时广播（" + intent.getAction() + "），由后台服务执行发送");
    }
}
