/*
 * Handles a row's pin button: it closes the swipe menu, then flips the software pin for the item's
 * key in the pinned-key set loaded and saved through the host activity. It sets the matching row's
 * isTop in the activity's adapter, re-sorts that list with ChatStore's comparator, refreshes it,
 * logs, shows a toast, and finally saves a copy of the list through chatStore. If the adapter has
 * no hostRef, only the menu is closed.
 */
package chat.list;

import android.view.View;
import android.widget.Toast;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.utils.ChatStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.chat.handlers.ChatRefreshListener;

/**
 * 滑动菜单“置顶”按钮：切换条目的软件内置顶状态，重新排序并保存列表。
 */
public final class PinToggleListener implements View.OnClickListener {

    public final ChatListAdapter adapter;
    public final ChatViewHolder  holder;
    public final ChatItem        item;

    public PinToggleListener(ChatListAdapter adapter, ChatViewHolder holder, ChatItem item) {
        this.adapter = adapter;
        this.holder  = holder;
        this.item    = item;
    }

    @Override
    public void onClick(View v) {
        // 先收起滑动菜单，失败忽略
        SwipeMenuLayout swipeMenu = holder.swipeMenu;
        if (swipeMenu != null) {
            try {
                // Exceptions are swallowed so a failure to close the menu never stops the pin
                // toggle.
                swipeMenu.smoothClose();
            } catch (Exception ignored) {
            }
        }

        ChatRefreshListener host = adapter.hostRef;
        if (host == null) return;

        ChatActivity act = host.activity;
        String key = item.key();
        // The set is reloaded on each click, and key() is the same key collectTopItems and
        // updateItem use.
        HashSet<String> topKeys = act.loadPinnedKeys();
        // The label falls back to the key when the name is null or empty.
        String label = item.name != null && !item.name.isEmpty() ? item.name : key;

        // The branch uses isTop as captured at the last bind of this row.
        if (item.isTop) {
            topKeys.remove(key);
            act.savePinnedKeys(topKeys);
            // Works on the activity's adapter list and flips isTop on the first row with the same
            // key; with no such row, only the saved set changes.
            ChatListAdapter list = act.adapter;
            for (int i = 0; i < list.items.size(); i++) {
                if (list.items.get(i).key().equals(key)) {
                    list.items.get(i).isTop = false;
                    break;
                }
            }
            Collections.sort(list.items, ChatStore.buildStableComparator());
            list.notifyDataSetChanged();
            act.logMessage("取消置顶: " + label);
            Toast.makeText(act, "取消置顶", Toast.LENGTH_SHORT).show();
        } else {
            topKeys.add(key);
            act.savePinnedKeys(topKeys);
            ChatListAdapter list = act.adapter;
            for (int i = 0; i < list.items.size(); i++) {
                if (list.items.get(i).key().equals(key)) {
                    list.items.get(i).isTop = true;
                    break;
                }
            }
            Collections.sort(list.items, ChatStore.buildStableComparator());
            list.notifyDataSetChanged();
            // The count is taken after adding, and re-adding a key already in the set does not
            // raise it.
            act.logMessage("已置顶: " + label + "（共 " + topKeys.size() + " 个置顶）");
            Toast.makeText(act, "已置顶", Toast.LENGTH_SHORT).show();
        }

        // The whole list is saved as a copy after either branch, so the stored order follows the
        // new sort.
        act.chatStore.save(new ArrayList<>(act.adapter.items));
    }
}
