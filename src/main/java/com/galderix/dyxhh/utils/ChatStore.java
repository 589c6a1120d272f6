/*
 * Keeps a chat list as one JSON array string in SharedPreferences and merges freshly fetched lists
 * into it. Every public operation loads the whole list, changes it and writes it back, and load
 * also runs a one-time cleanup of webTop flags guarded by a stored version number. Both merge
 * paths mutate local or fresh items in place, sort the result with buildStableComparator and save
 * it. Sorting depends on timeToMillis, which turns relative or dated Chinese time text into epoch
 * milliseconds measured against one captured current time.
 */
package com.galderix.dyxhh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galderix.dyxhh.model.ChatItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天列表持久化：将聊天列表保存为 JSON 存入 SharedPreferences。
 * 结构：[{ avatar, name, content, spark, days, sparkType, time, isTop, webTop }]
 */
public class ChatStore {
    private static final String PREFS = "chat_store";
    private static final String KEY_ITEMS = "items_json";
    /** 将旧版本保存中错误的 webTop=true 对“非置顶”行进行一次性清理（仅迁移一次） */
    private static final String KEY_WEBTOP_SCHEMA = "webtop_schema_ver"; // 当前=2
    /**
     * A missing version is read as 1, so stores that never ran the cleanup run it once on their
     * next non-empty load.
     */
    private static final int WEBTOP_SCHEMA_CURRENT = 2;

    private final SharedPreferences sp;

    public ChatStore(Context context) {
        // The application context is used, so the store keeps no reference to a shorter-lived
        // context.
        this.sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<ChatItem> load() {
        List<ChatItem> out = new ArrayList<>();
        String json = sp.getString(KEY_ITEMS, "");
        // Returns before migrateWebTopIfNeeded, so an empty store never writes the schema marker.
        if (json == null || json.isEmpty()) return out;
        try {
            // If the stored text cannot be parsed, the catch below leaves out empty and nothing is
            // loaded.
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String avatar = o.optString("avatar", "");
                String name = o.optString("name", "");
                String content = o.optString("content", "");
                boolean spark = o.optBoolean("spark", false);
                String days = o.optString("days", "");
                String ctype = o.optString("sparkType", "");
                String time = o.optString("time", "");
                ChatItem item = new ChatItem(avatar, name, content, spark, days, ctype, time);
                item.isTop = o.optBoolean("isTop", false);
                // 读取 webTop；旧数据无此字段默认 false（向后兼容）
                item.webTop = o.optBoolean("webTop", false);
                // 过滤空名：避免出现无抬头行
                String nm = item.name != null ? item.name : "";
                // Whitespace-only names are dropped too, and because save writes only what load
                // returned, such rows disappear from storage on the next save.
                if (nm.trim().isEmpty()) continue;
                out.add(item);
            }
        } catch (Exception ignored) {}

        // 一次性：清理旧版本可能写入的错误 webTop 脏数据
        migrateWebTopIfNeeded(out);
        return out;
    }

    public void save(List<ChatItem> items) {
        JSONArray arr = new JSONArray();
        if (items != null) {
            for (ChatItem it : items) {
                JSONObject o = new JSONObject();
                try {
                    o.put("avatar", it.avatarUrl == null ? "" : it.avatarUrl);
                    o.put("name", it.name == null ? "" : it.name);
                    o.put("content", it.content == null ? "" : it.content);
                    o.put("spark", it.hasSpark);
                    o.put("days", it.days == null ? "" : it.days);
                    o.put("sparkType", it.sparkType == null ? "" : it.sparkType);
                    o.put("time", it.time == null ? "" : it.time);
                    o.put("isTop", it.isTop);
                    // 保存 webTop 标记，供下次加载恢复排序
                    o.put("webTop", it.webTop);
                } catch (Exception ignored) {}
                arr.put(o);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save already sees the new list.
        sp.edit().putString(KEY_ITEMS, arr.toString()).apply();
    }

    /**
     * 合并网络列表：以 key() 为键，新列表中非空字段覆盖本地字段，空字段保留本地值。
     * 合并后对列表进行排序并持久化，返回合并后的列表。
     */
    public List<ChatItem> mergeAndSave(List<ChatItem> fresh) {
        List<ChatItem> existing = load();
        Map<String, ChatItem> map = new LinkedHashMap<>();
        for (ChatItem it : existing) {
            String nm = it.name == null ? "" : it.name.trim();
            String ct = it.content == null ? "" : it.content.trim();
            boolean invalid = nm.isEmpty() && ct.isEmpty();
            if (invalid) continue;
            // LinkedHashMap keeps the first position for a key, but a later duplicate replaces the
            // value, so the last local item with a given key() wins.
            String key = it.key();
            map.put(key, it);
        }
        if (fresh != null) {
            for (ChatItem n : fresh) {
                // 跳过无效条目：昵称为空直接丢弃
                String nm = n.name == null ? "" : n.name.trim();
                if (nm.isEmpty()) continue;
                String key = n.key();
                ChatItem prev = map.get(key);
                if (prev == null) {
                    // Unseen keys are appended after local items. Their final order is decided by
                    // the sort below.
                    map.put(key, n);
                } else {
                    // 任何头像/名字/摘要为空，保留旧值
                    prev.avatarUrl = (n.avatarUrl != null && !n.avatarUrl.isEmpty()) ? n.avatarUrl : prev.avatarUrl;
                    prev.name = (n.name != null && !n.name.isEmpty()) ? n.name : prev.name;
                    prev.content = (n.content != null && !n.content.isEmpty()) ? n.content : prev.content;
                    // 时间：新值非空时覆盖
                    if (n.time != null && !n.time.isEmpty()) {
                        prev.time = n.time;
                    }
                    // webTop 只升不降
                    if (n.webTop) prev.webTop = true;
                    // 只有新拉取“有火花”且天数非空时，才更新火花状态，避免覆盖旧的火花数据
                    if (n.hasSpark) {
                        String newDays = n.days;
                        if (newDays != null && !newDays.isEmpty()) {
                            prev.hasSpark = true;
                            prev.days = n.days;
                            prev.sparkType = (n.sparkType != null && !n.sparkType.isEmpty()) ? n.sparkType : prev.sparkType;
                        }
                    }
                }
            }
        }
        List<ChatItem> merged = new ArrayList<>(map.values());
        Collections.sort(merged, buildStableComparator());
        save(merged);
        return merged;
    }

    /**
     * 用最新抓取的列表替换本地列表，并恢复本地的置顶状态后保存：
     * <ul>
     *   <li>以 name 为键对 fresh 去重（同名多条时保留时间较新的一条，并合并另一条的字段）；</li>
     *   <li>将本地带 isTop/webTop 的条目按昵称补回；</li>
     *   <li>按昵称或 key() 恢复本地 isTop，按昵称恢复本地 webTop；</li>
     *   <li>最终按稳定比较器排序后持久化。</li>
     * </ul>
     */
    public List<ChatItem> replaceWithFreshAndRestorePinned(List<ChatItem> fresh) {
        // Unlike mergeAndSave, the result contains only fresh items plus locally pinned items
        // added back later. Unpinned local rows missing from fresh are dropped.
        List<ChatItem> existing = load();
        // name -> isTop / webTop
        Map<String, Boolean> topByName = new HashMap<>();
        Map<String, Boolean> webTopByName = new HashMap<>();
        // key() -> isTop
        Map<String, Boolean> topByKey = new HashMap<>();
        for (ChatItem e : existing) {
            String nm = e.name == null ? "" : e.name.trim();
            if (!nm.isEmpty()) {
                if (e.isTop) topByName.put(nm, Boolean.TRUE);
                if (e.webTop) webTopByName.put(nm, Boolean.TRUE);
            }
            // Stores false values and blank-name items as well; only a stored TRUE counts in the
            // fallback check below.
            topByKey.put(e.key(), e.isTop);
        }
        LinkedHashMap<String, ChatItem> map = new LinkedHashMap<>();
        if (fresh != null) {
            // One now value and one Calendar are shared by every timeToMillis call in this pass,
            // so all comparisons use the same reference time.
            long nowMs = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nowMs);
            for (ChatItem n : fresh) {
                String nmRaw = n.name == null ? "" : n.name.trim();
                if (nmRaw.isEmpty()) continue;
                // Deduplicates by trimmed name, not key(), so two fresh rows with the same name
                // collapse into one even if their keys differ.
                ChatItem prev = map.get(nmRaw);
                if (prev == null) {
                    map.put(nmRaw, n);
                } else {
                    long prevMs = timeToMillis(prev.time, nowMs, calendar);
                    long nMs = timeToMillis(n.time, nowMs, calendar);
                    // 保留时间较新的一条（昵称键位置不动）
                    ChatItem keep = (nMs > prevMs) ? n : prev;
                    ChatItem drop = (nMs > prevMs) ? prev : n;
                    // 头像：保留项为空时取另一条的头像
                    if ((keep.avatarUrl == null || keep.avatarUrl.isEmpty())
                            && drop.avatarUrl != null && !drop.avatarUrl.isEmpty()) {
                        keep.avatarUrl = drop.avatarUrl;
                    }
                    // 摘要：保留项为空时取另一条的摘要
                    if ((keep.content == null || keep.content.isEmpty())
                            && drop.content != null && !drop.content.isEmpty()) {
                        keep.content = drop.content;
                    }
                    // 时间：取较晚者；保留项为空时补齐
                    if (drop.time != null && !drop.time.isEmpty()) {
                        // keep was already chosen as the later row, so in practice only the else
                        // branch applies. It fills a blank keep.time with drop's text, for example
                        // when drop's text parses to 0.
                        if (timeToMillis(drop.time, nowMs, calendar) > timeToMillis(keep.time, nowMs, calendar)) {
                            keep.time = drop.time;
                        } else if (keep.time == null || keep.time.isEmpty()) {
                            keep.time = drop.time;
                        }
                    }
                    if (drop.hasSpark && !keep.hasSpark) {
                        keep.hasSpark = true;
                        keep.days = drop.days;
                        keep.sparkType = drop.sparkType;
                    } else if (keep.hasSpark && drop.hasSpark) {
                        if (drop.days != null && !drop.days.isEmpty()) {
                            boolean keepHasDays = keep.days != null && !keep.days.isEmpty();
                            boolean sameType = drop.sparkType == null || drop.sparkType.isEmpty()
                                    || drop.sparkType.equals(keep.sparkType);
                            if (!keepHasDays || !sameType) {
                                keep.days = drop.days;
                                if (drop.sparkType != null && !drop.sparkType.isEmpty()) {
                                    keep.sparkType = drop.sparkType;
                                }
                            }
                        }
                    }
                    if (drop.hasSpark) keep.hasSpark = true;
                    if (drop.webTop) keep.webTop = true;
                    // Putting again under an existing key keeps the name's first position.
                    map.put(nmRaw, keep);
                }
            }
        }
        // Runs before the flag pass so locally pinned chats missing from fresh are appended rather
        // than lost.
        reattachMissingPinnedByNameFromLocal(existing, map);
        // 应用本地置顶加固与 webTop 加固
        for (ChatItem n : map.values()) {
            String nm = n.name == null ? "" : n.name.trim();
            // The name match is checked first and key() is the fallback. This loop only ever sets
            // flags to true, so pins that fresh reports are never cleared here.
            if (topByName.containsKey(nm)) n.isTop = true;
            else if (Boolean.TRUE.equals(topByKey.get(n.key()))) n.isTop = true;
            if (!n.webTop && webTopByName.containsKey(nm)) n.webTop = true;
        }
        List<ChatItem> out = new ArrayList<>(map.values());
        // Collections.sort is stable, so items the comparator ties keep their map order.
        Collections.sort(out, buildStableComparator());
        save(out);
        return out;
    }

    /** 排序：isTop 优先，其次 webTop，再按时间从新到旧；null 排在最后 */
    public static Comparator<ChatItem> buildStableComparator() {
        // The time is captured once when the comparator is built, so build a new one for each
        // sort. The comparator mutates a single Calendar, so one instance must not be used by
        // several threads at once.
        final long nowMs = System.currentTimeMillis();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMs);
        return new Comparator<ChatItem>() {
            @Override
            public int compare(ChatItem a, ChatItem b) {
                if (a == null && b == null) return 0;
                if (a == null) return 1;
                if (b == null) return -1;
                if (a.isTop && !b.isTop) return -1;
                if (!a.isTop && b.isTop) return 1;
                // webTop 排在置顶之后、普通条目之前
                if (a.webTop && !b.webTop) return -1;
                if (!a.webTop && b.webTop) return 1;
                long ta = timeToMillis(a.time, nowMs, calendar);
                long tb = timeToMillis(b.time, nowMs, calendar);
                // The arguments are reversed to order from newest to oldest. "5分钟前" gives
                // now-300000 and "1小时前" gives now-3600000, so the first sorts ahead. Blank or
                // unrecognised times give 0 and sort last within their group.
                return Long.compare(tb, ta);
            }
        };
    }

    /**
     * 将本地带 isTop/webTop 的条目按昵称补回：
     * 同名条目已存在时补上置顶标记，否则把本地条目追加到 map 中。
     */
    private void reattachMissingPinnedByNameFromLocal(List<ChatItem> local, LinkedHashMap<String, ChatItem> map) {
        if (local == null || local.isEmpty()) return;
        // Build map from name -> chosen local entry (prefer one with avatar or top)
        Map<String, ChatItem> localByName = new HashMap<>();
        for (ChatItem ln : local) {
            String nm = ln.name == null ? "" : ln.name.trim();
            if (nm.isEmpty()) continue;
            ChatItem prev = localByName.get(nm);
            if (prev == null) {
                localByName.put(nm, ln);
            } else {
                // prefer entry with top or with avatar
                boolean prevHasAvatar = prev.avatarUrl != null && !prev.avatarUrl.isEmpty();
                boolean lnHasAvatar = ln.avatarUrl != null && !ln.avatarUrl.isEmpty();
                boolean prevTop = prev.isTop || prev.webTop;
                boolean lnTop = ln.isTop || ln.webTop;
                // A row pinned by either flag beats an unpinned one. Between rows with the same
                // pin state, the first with an avatar wins, and otherwise the first seen is kept.
                if (lnTop && !prevTop) {
                    localByName.put(nm, ln);
                } else if (lnTop == prevTop) {
                    if (!prevHasAvatar && lnHasAvatar) localByName.put(nm, ln);
                }
            }
        }
        // For each local pinned name, ensure map contains an entry keyed by name with the pinned flags
        for (Map.Entry<String, ChatItem> le : localByName.entrySet()) {
            String name = le.getKey();
            ChatItem localE = le.getValue();
            if (localE == null) continue;
            boolean lt = localE.isTop;
            boolean lw = localE.webTop;
            // Only names pinned locally by isTop or webTop are acted on.
            if (!lt && !lw) continue;
            // If map has entry keyed by name, ensure it has isTop/webTop true
            ChatItem existing = map.get(name);
            if (existing != null) {
                if (lt) existing.isTop = true;
                if (lw) existing.webTop = true;
            } else {
                // No item with this name in map; append the local pinned item
                map.put(name, localE);
            }
        }
    }

    /**
     * 清理旧版本写入 webTop=true 的错误脏数据（一次性迁移，基于 schema 版本标记）。
     * <ul>
     *   <li>若已迁移到当前版本，直接跳过；</li>
     *   <li>遍历 items：非置顶却带 webTop 的脏标记一律降为 false；</li>
     *   <li>顺序原样保留，不重排。</li>
     * </ul>
     */
    private void migrateWebTopIfNeeded(List<ChatItem> items) {
        try {
            int schemaVer = sp.getInt(KEY_WEBTOP_SCHEMA, 1);
            if (schemaVer >= WEBTOP_SCHEMA_CURRENT) return;

            int bad = 0;
            // 擦掉非置顶 webTop 脏标记；顺序原样保留，不重排。
            for (ChatItem it : items) {
                // Rows with both webTop and isTop keep their webTop flag.
                if (it.webTop && !it.isTop) {
                    it.webTop = false;
                    bad++;
                }
            }
            // Saving happens only when something changed, but the version marker below is written
            // either way, so the cleanup runs once.
            if (bad > 0) save(items);

            // If anything above throws, this line is skipped and the cleanup is tried again on the
            // next load.
            sp.edit().putInt(KEY_WEBTOP_SCHEMA, WEBTOP_SCHEMA_CURRENT).apply();
            Log.d("ChatStore", "migrateWebTop v" + schemaVer + "→v" + WEBTOP_SCHEMA_CURRENT + "，清理旧 webTop 脏数据: " + bad + " 条");
        } catch (Throwable ignored) {
        }
    }

    /**
     * 仅更新指定 key 的条目正文（及时间），不动列表整体结构
     */
    public void updateItemContent(String key, String content, String time) {
        // Only the first item with a matching key() is changed. content is set even when null or
        // empty, while a blank time leaves the old one in place.
        List<ChatItem> items = load();
        for (ChatItem it : items) {
            if (it.key().equals(key)) {
                it.content = content;
                if (time != null && !time.isEmpty()) {
                    it.time = time;
                }
                break;
            }
        }
        // Saves even when no key matched, which rewrites the list as load returned it.
        save(items);
    }

    /**
     * 把中文时间文案（相对时间或日期）转换成毫秒，供排序比较
     */
    public static long timeToMillis(String time) {
        // Convenience overload. Batch callers should pass their own nowMs and Calendar so all
        // values share one reference time.
        long nowMs = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMs);
        return timeToMillis(time, nowMs, calendar);
    }

    public static long timeToMillis(String time, long nowMs, Calendar calendar) {
        if (time == null || time.isEmpty()) {
            // Blank time maps to 0, the oldest possible value, so such rows sort last.
            return 0;
        }
        // The Calendar is shared across calls and changed by earlier branches, so it is reset to
        // now before every parse.
        calendar.setTimeInMillis(nowMs);

        try {
            if (time.equals("刚刚")) return nowMs;

            // 1. 匹配“X分钟前”
            Matcher m1 = Pattern.compile("(\\d+)\\s*分钟前").matcher(time);
            // find() matches anywhere in the text. "3分钟前" gives nowMs minus 180000.
            if (m1.find()) {
                long minutes = Long.parseLong(m1.group(1));
                return nowMs - (minutes * 60 * 1000);
            }

            // 2. 匹配“X小时前”
            Matcher m2 = Pattern.compile("(\\d+)\\s*小时前").matcher(time);
            if (m2.find()) {
                long hours = Long.parseLong(m2.group(1));
                // "2小时前" gives nowMs minus 7200000.
                return nowMs - (hours * 60 * 60 * 1000);
            }

            // 3. 匹配“HH:mm”格式（今天）
            Matcher mToday = Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(time);
            // Text containing /, - or 月 is left to the date branches. A bare clock time later than
            // now is moved to yesterday: at 10:00, "23:15" becomes yesterday at 23:15.
            if (mToday.find() && !time.contains("/") && !time.contains("-") && !time.contains("月")) {
                int hour = Integer.parseInt(mToday.group(1));
                int minute = Integer.parseInt(mToday.group(2));
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // 如果解析出的时间比“现在”还要晚，视为昨天的记录，退回一天
                long resultMs = calendar.getTimeInMillis();
                if (resultMs > nowMs) {
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                    resultMs = calendar.getTimeInMillis();
                }
                return resultMs;
            }

            // 4. 匹配“昨天”
            if (time.startsWith("昨天")) {
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }

            // 5. 匹配“前天”
            if (time.startsWith("前天")) {
                calendar.add(Calendar.DAY_OF_YEAR, -2);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }

            // 6. 匹配“周一/周日”格式
            Matcher mWeek = Pattern.compile("周([一二三四五六日天])").matcher(time);
            if (mWeek.find()) {
                String weekStr = mWeek.group(1);
                String[] weeks = {"日", "一", "二", "三", "四", "五", "六", "天"};
                int targetWeek = 0; 
                for(int i=0; i<weeks.length; i++){
                    if(weeks[i].equals(weekStr)){
                        // 日 and 天 both mean Sunday, so index 7 folds to 0 to match DAY_OF_WEEK
                        // numbering.
                        targetWeek = (i == 7) ? 0 : i; 
                        break;
                    }
                }
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 gives 0 to 6, the
                // same scale as targetWeek.
                int currentWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; 
                int diff = currentWeek - targetWeek;
                // Today's weekday counts as a week ago. If today is Wednesday (3), "周一" gives diff
                // 2 and "周三" gives 0, which becomes 7.
                if(diff <= 0) diff += 7; 
                calendar.add(Calendar.DAY_OF_YEAR, -diff);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }

            // 7. 匹配“M/d”格式
            Matcher mDateSlash = Pattern.compile("(\\d{1,2})/(\\d{1,2})").matcher(time);
            // The single-slash check leaves "yyyy/M/d" text to the next branch. M/d takes the
            // current year at noon and is not moved back even if that date lies in the future.
            if (mDateSlash.find() && time.indexOf('/') == time.lastIndexOf('/')) {
                int month = Integer.parseInt(mDateSlash.group(1));
                int day = Integer.parseInt(mDateSlash.group(2));
                // Calendar is lenient by default, so an out-of-range month or day rolls over into
                // the next period instead of throwing.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }

            // 8. 匹配“yyyy/M/d”格式
            Matcher mDateSlashY = Pattern.compile("(\\d{4})/(\\d{1,2})/(\\d{1,2})").matcher(time);
            if (mDateSlashY.find()) {
                int year = Integer.parseInt(mDateSlashY.group(1));
                int month = Integer.parseInt(mDateSlashY.group(2));
                int day = Integer.parseInt(mDateSlashY.group(3));
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }
            
            // 9. 匹配“M月d日”格式
            Matcher mDateCn = Pattern.compile("(\\d{1,2})月(\\d{1,2})日").matcher(time);
            if (mDateCn.find()) {
                int month = Integer.parseInt(mDateCn.group(1));
                int day = Integer.parseInt(mDateCn.group(2));
                // Uses the current year at noon, like the M/d branch.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }

            // 10. 匹配“yyyy-M-d”格式
            Matcher mDateDash = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(time);
            // A dashed date without a four-digit year matches no branch and falls through to 0.
            if (mDateDash.find()) {
                int year = Integer.parseInt(mDateDash.group(1));
                int month = Integer.parseInt(mDateDash.group(2));
                int day = Integer.parseInt(mDateDash.group(3));
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar.getTimeInMillis();
            }

        } catch (Exception ignored) {
        }
        // Text that matches no pattern, and any parsing exception such as a number too large for
        // Long.parseLong, ends here as 0.
        return 0L;
    }
}
