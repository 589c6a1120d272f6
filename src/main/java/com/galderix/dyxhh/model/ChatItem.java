/*
 * Mutable record of one chat row, filled from the parsed page and persisted by ChatStore; its
 * public fields are changed in place. It has no equals or hashCode, so list lookups match by
 * reference. Its key comes from ChatListAdapter.keyOf, so rows, pins and deletes all use one rule.
 */
package com.galderix.dyxhh.model;

import chat.list.ChatListAdapter;

/**
 * 一条会话：从网页端 /chat 解析得到，由 ChatStore 持久化。
 */
public final class ChatItem {
    public String avatarUrl;
    public String name;
    public String content;
    public boolean hasSpark;
    public String days;
    public String sparkType;
    public String time;
    // 软件内置顶
    public boolean isTop;
    // 网页端置顶
    public boolean webTop;

    public ChatItem(String avatarUrl, String name, String content, boolean hasSpark, String days, String sparkType, String time) {
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.content = content;
        this.hasSpark = hasSpark;
        this.days = days;
        this.sparkType = sparkType;
        this.time = time;
    }

    // 行的唯一标识，规则同 ChatListAdapter.keyOf
    public String key() {
        return ChatListAdapter.keyOf(this);
    }
}
