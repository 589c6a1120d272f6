/*
 * Each kind casts owner and arg to the types its case expects, so a kind paired with the wrong
 * owner fails with ClassCastException at run time. Kinds 5 and 7 update the log panel and the
 * header. Kind 6 is a self-repeating wait that ends by calling startAutoSpark.
 */
package app.chat.handlers;

import android.view.View;

import com.bumptech.glide.Glide;
import com.galderix.dyxhh.ChatActivity;

import org.json.JSONObject;

/**
 * Main-thread work for the chat screen, chosen by kind. Kind 5 appends a log line (owner
 * ChatActivity, arg the line). Kind 6 waits for the chat list before starting a run (owner
 * ChatActivity, arg the one-element array holding this task). Kind 7 shows the avatar page's data
 * in the header (owner AvatarBridge, arg the JSON string).
 */
public final class ChatUiTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public ChatUiTask(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                // 日志面板追加一行并滚到底部
                ChatActivity activity = (ChatActivity) owner;
                // Appends arg's string form, so a null arg shows as the word null.
                activity.binding.infoText.append(arg + "\n");
                // Posted so the scroll runs after the appended text is laid out; scrolling right
                // away could stop short of the new line.
                activity.binding.scrollView.post(() -> activity.binding.scrollView.fullScroll(View.FOCUS_DOWN));
                return;
            }
            case 6: {
                ChatActivity activity = (ChatActivity) owner;
                // 列表加载结束，或最长等待 60 秒后启动
                if (!activity.waitingForChatList) {
                    activity.logMessage("【等待】会话列表加载完成，启动自动续火花");
                    activity.startAutoSpark();
                    return;
                }
                // With 800 ms re-posts, the 60 s limit is reached after about 75 checks.
                if (System.currentTimeMillis() - activity.lastWaitStart >= 60000L) {
                    activity.logMessage("【等待】会话列表 60s 仍未加载完，按当前列表启动自动续火花");
                    activity.startAutoSpark();
                    return;
                }
                activity.mainHandler.postDelayed(((Runnable[]) arg)[0], 800L);
                return;
            }
            case 7: {
                ChatActivity activity = ((AvatarBridge) owner).activity;
                try {
                    // Malformed JSON, or an arg that is not a String, throws here and is only
                    // logged.
                    JSONObject data = new JSONObject((String) arg);
                    String avatar = data.optString("avatar", "");
                    String name = data.optString("name", "");
                    // Empty values leave the current avatar or status text in place rather than
                    // clearing them.
                    if (!avatar.isEmpty()) {
                        Glide.with(activity).load(avatar).into(activity.binding.avatarImageView);
                    }
                    if (!name.isEmpty()) {
                        activity.binding.statusText.setText(name);
                    }
                    activity.logMessage("已读取头像页: 昵称=" + (name.isEmpty() ? "(空)" : name) + (avatar.isEmpty() ? "，无头像" : "，头像已获取"));
                } catch (Throwable t) {
                    activity.logMessage("头像数据解析失败: " + t.getMessage());
                }
                return;
            }
            default:
                return;
        }
    }
}
