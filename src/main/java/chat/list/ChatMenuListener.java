/*
 * Click handler for a chat row's swipe-menu button, where kind 1 deletes. The row closes, and the
 * item leaves the adapter's list and key set with an animated removal. Its key is dropped from the
 * stored pinned set, and the remaining list is written back through chatStore.
 */
package chat.list;

import android.view.View;
import android.widget.Toast;

import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.model.ChatItem;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 滑动菜单按钮，按 kind 分派。kind 1：“删除”——把会话移出列表、取消其置顶并保存列表。
 */
public final class ChatMenuListener implements View.OnClickListener {
    public final int kind;
    public final ChatListAdapter adapter;
    public final ChatItem item;

    public ChatMenuListener(int kind, ChatListAdapter adapter, ChatItem item) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 1: {
                // 先收起滑动菜单，行视图会被复用
                if (v.getParent() instanceof SwipeMenuLayout) {
                    ((SwipeMenuLayout) v.getParent()).smoothClose();
                }
                ChatActivity act = adapter.activity;
                String key = item.key();
                // indexOf compares by reference, because ChatItem does not override equals. -1
                // means the row is already gone, yet the pinned set and the store are still
                // updated.
                int pos = adapter.items.indexOf(item);
                if (pos >= 0) {
                    adapter.items.remove(pos);
                    adapter.keys.remove(key);
                    adapter.notifyItemRemoved(pos);
                }
                HashSet<String> pinned = act.loadPinnedKeys();
                // Saved only when the key was present, so unpinned rows cause no write.
                if (pinned.remove(key)) {
                    act.savePinnedKeys(pinned);
                }
                // A copy is passed, so later changes to adapter.items do not touch the list the
                // store was given.
                act.chatStore.save(new ArrayList<>(adapter.items));
                // Falls back to the key when the name is null or empty.
                act.logMessage("已删除: " + (item.name != null && !item.name.isEmpty() ? item.name : key));
                Toast.makeText(act, "已删除", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
