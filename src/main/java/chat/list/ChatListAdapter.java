/*
 * Keeps a deduplicated list of ChatItem rows for a RecyclerView, binds each row's text, Glide
 * avatar, spark label and pin state, and attaches pin, delete and tap listeners on every bind.
 * setItems replaces the whole list, dropping rows whose keyOf key was already seen, while
 * mergeWebItems folds JSON entries scraped from the web side into matching local rows.
 * collectTopItems and buildSummary only read the isTop and webTop flags, and updateItem rewrites
 * one row and may move it. collectTopItems and updateItem match rows by ChatItem.key(), not by
 * keyOf, and the keys set is only filled by setItems.
 */
package chat.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.R;
import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.handlers.ChatRefreshListener;
import app.chat.handlers.DialogClickHandler;

/**
 * 聊天列表适配器。
 *
 * 负责：
 * - RecyclerView 数据绑定、Glide 头像加载
 * - 列表去重（keyOf / setItems）
 * - Web 端置顶合并（mergeWebItems）
 * - 置顶列表收集（collectTopItems）
 * - 列表摘要日志（buildSummary）
 * - 条目更新（updateItem）
 */
public final class ChatListAdapter extends RecyclerView.Adapter<ChatViewHolder> {

    /** 宿主 Activity：用作 Glide 与布局加载的上下文。 */
    public final ChatActivity activity;

    /** 数据列表（去重后）。 */
    public final ArrayList<ChatItem> items = new ArrayList<>();

    /** 去重用的 key 集合。 */
    public final HashSet<String> keys = new HashSet<>();

    /** 置顶按钮点击时使用的宿主回调持有者。 */
    public ChatRefreshListener hostRef;
    public ChatRefreshListener hostRef2;
    /** RecyclerView 引用，在 onAttachedToRecyclerView 时注入。 */
    public RecyclerView recyclerView;

    // ─── 构造器 ──────────────────────────────────────────────────────────────

    public ChatListAdapter(ChatActivity host) {
        super();
        this.activity = host;
    }

    // ─── RecyclerView.Adapter 必须实现的方法 ────────────────────────────────

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        recyclerView = rv;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int pos) {
        // Positions index items directly, so items must match what the adapter last reported
        // through its notify calls.
        ChatItem c = items.get(pos);
        holder.name.setText(c.name);
        holder.content.setText(c.content);
        // A null time is bound as an empty string so a recycled view does not keep the previous
        // row's time.
        holder.time.setText(c.time != null ? c.time : "");

        // ── 头像 ───────────────────────────────────────────────
        String avatarUrl = c.avatarUrl;
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // Loading into holder.avatar replaces any earlier Glide request on that view, so a
            // recycled row does not end up with a stale image.
            Glide.with(activity).load(c.avatarUrl).into(holder.avatar);
        } else {
            // A load started by this row's earlier bind would still land here later.
            Glide.with(activity).clear(holder.avatar);
            holder.avatar.setImageResource(R.mipmap.ic_avatar_default);
        }

        // ── 火花标签 ───────────────────────────────────────────
        if (c.hasSpark && c.days != null && !c.days.isEmpty()) {
            // The spark row is shown only when hasSpark is set and days is non-empty; a spark
            // without a day count is hidden.
            holder.sparkRow.setVisibility(View.VISIBLE);
            holder.sparkDays.setText(c.days);

            // gray_normal 使用灰色图标与颜色，其余使用正常样式
            if ("gray_normal".equals(c.sparkType)) {
                holder.sparkIcon.setImageResource(R.mipmap.ic_spark_gray);
                holder.sparkDays.setTextColor(activity.getResources().getColor(R.color.spark_broken));
            } else {
                holder.sparkIcon.setImageResource(R.mipmap.ic_spark);
                holder.sparkDays.setTextColor(activity.getResources().getColor(R.color.spark_normal));
            }
        } else {
            // INVISIBLE 而非 GONE：保留占位
            holder.sparkRow.setVisibility(View.INVISIBLE);
        }

        // ── 置顶标记 ───────────────────────────────────────────
        holder.topBadge.setVisibility(c.isTop ? View.VISIBLE : View.GONE);
        // 图钉：已置顶旋转 180°，未置顶 0°
        holder.pinIcon.setRotation(c.isTop ? 180.0F : 0.0F);

        // ── 置顶按钮点击 ───────────────────────────────────────
        View pinBtn = holder.itemView.findViewById(R.id.menu_top);
        // A new listener is built on every bind, so a recycled view always acts on the holder and
        // item it currently shows.
        pinBtn.setOnClickListener(new PinToggleListener(this, holder, c));

        // ── 删除按钮点击 ───────────────────────────────────────
        View delBtn = holder.itemView.findViewById(R.id.menu_delete);
        // As with the pin button, the delete listener is recreated per bind so it refers to this
        // bind's item.
        delBtn.setOnClickListener(new ChatMenuListener(1, this, c));

        // ── 点击条目：测试发送 ─────────────────────────────────
        holder.itemView.setOnClickListener(v -> DialogUtils.Build(activity, R.layout.dialog_send)
                .setTitle("测试发送")
                .setSubtitle(c.name)
                .setPositive("发送")
                .setNegative("取消")
                .setCancelable(true)
                .setPositiveOnClickListener(new DialogClickHandler(activity, c, 0))
                .show());
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching the view to RecyclerView.
        View v = LayoutInflater.from(activity)
                .inflate(R.layout.item_chat_revyclview, parent, false);
        return new ChatViewHolder(v);
    }

    // ─── 键值计算（去重用） ───────────────────────────────────────────────────

    /**
     * 计算条目的唯一键（用于去重）。
     * 优先级：avatarUrl > name > content 前20字符（弱fallback，可能误判）
     * 使用 "a:" 前缀区分头像 key 与名称 key，防止值碰撞
     */
    public static String keyOf(ChatItem c) {
        // Trimmed avatar URL wins, then trimmed name, then content, so " x.png " gives "a:x.png",
        // name "Bob" gives "Bob", and with both empty and content "hello" the key is "| hello".
        String a = c.avatarUrl == null ? "" : c.avatarUrl.trim();
        if (!a.isEmpty()) return "a:" + a;
        String n = c.name == null ? "" : c.name.trim();
        if (!n.isEmpty()) return n;
        // Content is not trimmed and is cut to its first 20 chars, so two rows with the same first
        // 20 chars but different endings share one key; null content gives "| ".
        String ct = c.content != null ? (c.content.length() > 20 ? c.content.substring(0, 20) : c.content) : "";
        return "| " + ct;
    }

    // ─── 核心列表操作 ────────────────────────────────────────────────────────

    /**
     * 替换全部列表数据（去重后写入）。
     */
    public void setItems(List<ChatItem> list) {
        // Both collections are cleared together so that, after this call, keys holds exactly the
        // keys of the rows in items; a null list leaves the adapter empty.
        items.clear();
        keys.clear();
        if (list != null) {
            for (ChatItem c : list) {
                String k = keyOf(c);
                // The first row with a key is kept and any later row with the same key is dropped,
                // e.g. two rows with avatar "u" keep only the earlier one.
                if (keys.add(k)) {   // add返回true才是新key
                    items.add(c);
                }
            }
        }
        // A full refresh is used because every position may have changed.
        notifyDataSetChanged();
    }

    // ─── Web 端置顶合并 ──────────────────────────────────────────────────────

    /**
     * 将 Web 端抓取的数据合并到当前列表。
     *
     * 匹配策略（满足其一即视为同一联系人）：
     *   1. 名称精确匹配（trim 后非空）
     *   2. 内容前20字符匹配（双方内容非空时）
     *
     * 合并规则：
     *   - 匹配成功：补空 avatarUrl / name，isStickOnTop 时标记 webTop=true，同步火花状态
     *   - 匹配失败或 Web 项无内容：忽略
     *
     * @param webItems Web端抓取的原始 JSONArray
     * @return 有改动并刷新UI的项数
     */
    public int mergeWebItems(JSONArray webItems) {
        int changed = 0;

        // Each web entry updates at most one local row; entries that are not JSON objects are
        // skipped.
        for (int i = 0; i < webItems.length(); i++) {
            JSONObject jo = webItems.optJSONObject(i);
            if (jo == null) continue;

            // Missing fields default to empty strings or false, which the checks below treat as
            // "no data".
            String wName    = jo.optString("name",      "");
            String wContent = jo.optString("content",   "");
            String wAvatar  = jo.optString("avatar",    "");
            boolean wHasSpark = jo.optBoolean("spark", false);
            String wDays    = jo.optString("days",      "");
            String wSparkType = jo.optString("sparkType", "");

            // 跳过无内容项
            if (wContent.isEmpty()) continue;
            // The web content is not trimmed before cutting to 20 chars, matching how the local
            // key is cut below.
            String wContentKey = wContent.length() > 20 ? wContent.substring(0, 20) : wContent;

            // Local rows are scanned in list order and the first row that matches is the one
            // merged.
            for (int j = 0; j < items.size(); j++) {
                ChatItem local = items.get(j);
                String lName    = local.name == null ? "" : local.name.trim();

                // ── 匹配判断 ───────────────────────────────────
                boolean match = false;
                // Both names are compared after trimming, but the name written below is the
                // untrimmed web name.
                if (!wName.isEmpty() && !lName.isEmpty()
                        && lName.equals(wName.trim())) {
                    match = true;  // 名称精确匹配
                }
                // Example: local "今天天气很好……" and web content with the same first 20 chars match
                // even if the endings differ.
                if (!match && local.content != null
                        && !wContent.isEmpty()) {
                    String lContentKey = local.content.length() > 20
                            ? local.content.substring(0, 20) : local.content;
                    if (lContentKey.equals(wContentKey)) {
                        match = true;  // 内容前20字符匹配
                    }
                }

                // A row that matches neither by name nor by content is left untouched and the scan
                // moves on.
                if (!match) continue;

                // ── 合并数据 ─────────────────────────────────
                boolean rowChanged = false;

                // 补充头像
                if ((local.avatarUrl == null || local.avatarUrl.isEmpty())
                        && !wAvatar.isEmpty()) {
                    // Avatar and name are only filled when empty locally; existing values are
                    // never overwritten here.
                    local.avatarUrl = wAvatar;
                    rowChanged = true;
                }
                // 补充名称
                if ((local.name == null || local.name.isEmpty())
                        && !wName.isEmpty()) {
                    local.name = wName;
                    rowChanged = true;
                }
                // isTop：软件内置顶；webTop：网页端置顶，两者独立
                boolean webTop = jo.optBoolean("isStickOnTop", false);
                if (webTop && !local.webTop) {
                    // webTop is only ever turned on here, never cleared, and it is independent of
                    // the user's isTop.
                    local.webTop = true;
                    rowChanged = true;
                }
                // Web 端有火花天数且与本地状态不一致时，同步火花状态
                if (wHasSpark && !wDays.isEmpty()) {
                    // Spark counts as unchanged when the local row already has a spark with days
                    // and the web type is empty or equal; the days values are not compared, so a
                    // changed count alone leaves the row as is.
                    boolean sparkAlreadySame = local.hasSpark
                            && local.days != null && !local.days.isEmpty()
                            && (wSparkType == null || wSparkType.isEmpty()
                                || wSparkType.equals(local.sparkType));
                    // Example: local hasSpark=false, web spark=true, days="5", sparkType="normal"
                    // sets hasSpark, days "5" and type "normal", and the row is refreshed.
                    if (!sparkAlreadySame) {
                        local.hasSpark = true;
                        local.days     = wDays;
                        if (wSparkType != null && !wSparkType.isEmpty()) {
                            local.sparkType = wSparkType;
                        }
                        rowChanged = true;
                    }
                }

                if (rowChanged) {
                    // Only the changed row is refreshed; if two web entries change the same local
                    // row, it is counted twice.
                    notifyItemChanged(j);
                    changed++;
                }

                // The merge stops after the first matching row, even if nothing changed.
                break;
            }
        }
        return changed;
    }

    // ─── 置顶项收集（用于自动发送） ──────────────────────────────────────────

    /**
     * 从当前列表中收集可发送的置顶项（isTop=true + 联系人名非空）。
     * 顺序 = 当前列表中的实际顺序。
     *
     * @return 可发送列表（可能为空）
     */
    public ArrayList<ChatItem> collectTopItems() {
        ArrayList<ChatItem> result = new ArrayList<>();
        // Duplicates are checked with ChatItem.key() rather than keyOf, so the result follows list
        // order with later copies dropped.
        HashSet<String> seen = new HashSet<>();  // 按 key 防重复

        for (ChatItem c : items) {
            if (!c.isTop) continue;  // 跳过非置顶项

            String name = c.name == null ? "" : c.name.trim();
            // Pinned rows with a blank name are left out, which buildSummary reports as the
            // empty-name count.
            if (name.isEmpty()) continue;  // 空名跳过

            String k = c.key();
            if (!seen.add(k)) continue;  // seen.add 返回false说明重复，跳过

            result.add(c);
        }
        return result;
    }

    // ─── 日志摘要 ──────────────────────────────────────────────────────────

    /**
     * 构建置顶列表的摘要日志字符串。
     * 格式示例：
     *   【发送范围(软件内置顶)】共 3 个 (软件置顶 2 + 双标 1)，其中空名将跳过 0 个
     *      - [软件置顶+网页置顶] 名称 | sparkType=normal | days=3 | content=...
     */
    public String buildSummary() {
        StringBuilder sb = new StringBuilder();
        StringBuilder sbTop = new StringBuilder();   // 软件+双标置顶详情
        StringBuilder sbWeb = new StringBuilder();   // 仅网页端置顶详情

        // cntEmptyTop counts only software-pinned rows with blank names; web-only rows never add
        // to it.
        int cntOnlyTop = 0, cntBoth = 0, cntWebOnly = 0, cntEmptyTop = 0;

        for (ChatItem c : items) {
            if (!c.isTop && !c.webTop) continue;  // 两种置顶都没有的跳过

            // 分类统计
            if (c.isTop && c.webTop) cntBoth++;
            else if (c.isTop) cntOnlyTop++;
            else cntWebOnly++;

            String name = c.name == null ? "" : c.name.trim();
            if (c.isTop && name.isEmpty()) cntEmptyTop++;

            String isTopLabel = c.isTop ? "软件置顶" : "";
            // Labels come out as "软件置顶+网页置顶" when both flags are set, "软件置顶" when only isTop is
            // set, and "(仅网页置顶,不发送)" when only webTop is set.
            String isWebLabel  = c.webTop ? "+网页置顶" : (c.isTop ? "" : "(仅网页置顶,不发送)");
            String typeLabel   = isTopLabel + isWebLabel;
            String nameLabel   = name.isEmpty() ? "(空名,跳过)" : name;
            // Null sparkType or days print as the text "null" through string concatenation.
            String sparkLabel  = "sparkType=" + c.sparkType
                               + " | days=" + c.days;
            String contentShort = c.content != null
                    ? (c.content.length() > 12 ? c.content.substring(0, 12) : c.content) : "";

            String line = "\n   - [" + typeLabel + "] " + nameLabel
                    + " | " + sparkLabel + " | content=" + contentShort;

            // Software-pinned lines follow the main header and web-only lines follow their own
            // header, so the two sections stay separate in the output.
            if (c.isTop) sbTop.append(line);
            else         sbWeb.append(line);
        }

        // Example: 2 top-only, 1 both and 1 web-only rows give a header of 3 (2 + 1) followed by a
        // web-only section of 1; blank-name rows are still counted here and reported separately.
        int totalSend = cntOnlyTop + cntBoth;
        sb.append("【发送范围(软件内置顶)】共 ").append(totalSend)
          .append(" 个 (软件置顶 ").append(cntOnlyTop)
          .append(" + 双标 ").append(cntBoth)
          .append(")，其中空名将跳过 ").append(cntEmptyTop).append(" 个");

        if (sbTop.length() > 0) {
            sb.append(sbTop);
        }
        if (cntWebOnly > 0) {
            sb.append("\n【仅UI显示(网页端置顶,不发送)】共 ").append(cntWebOnly)
              .append(" 个（仅用于列表排序显示,不参与自动续火花）");
            if (sbWeb.length() > 0) {
                sb.append(sbWeb);
            }
        }
        return sb.toString();
    }

    // ─── 条目更新 ───────────────────────────────────────────────────────────

    /**
     * 根据 key 更新某项的内容和时间。
     * 更新内容后自动重新排序（置顶项不移动，非置顶项移至非置顶区头部）。
     *
     * @param key     条目唯一键（由 ChatItem.key() 生成）
     * @param content 新内容
     * @param time    新时间
     */
    public void updateItem(String key, String content, String time) {
        // Only the first row whose key() equals key is updated; if no row matches, nothing
        // happens.
        for (int i = 0; i < items.size(); i++) {
            ChatItem c = items.get(i);
            if (!c.key().equals(key)) continue;

            // Content is always replaced, even with null, while time is kept when the new one is
            // null or empty.
            c.content = content;
            if (time != null && !time.isEmpty()) {
                c.time = time;
            }

            // 置顶项不移动，只刷新该项显示
            if (c.isTop) {
                notifyItemChanged(i);
                return;
            }

            // 非置顶项移到非置顶区头部
            int firstNonTop = 0;
            for (int j = 0; j < items.size(); j++) {
                ChatItem t = items.get(j);
                // Example: [T(top), W(webTop), N, M], updating M gives firstNonTop=2, so M is
                // moved to index 2 and the list becomes [T, W, M, N].
                if (!t.isTop && !t.webTop) { firstNonTop = j; break; }  // 找首个无置顶标记的位置
            }
            if (i != firstNonTop) {
                items.remove(i);
                // A row taken from before firstNonTop shifts it down by one.
                items.add(i < firstNonTop ? firstNonTop - 1 : firstNonTop, c);
                // A full refresh is used because every row between the old and new positions has
                // shifted.
                notifyDataSetChanged();
            } else {
                notifyItemChanged(i);  // 已在目标位置，只刷新该项
            }
            return;
        }
    }
}
