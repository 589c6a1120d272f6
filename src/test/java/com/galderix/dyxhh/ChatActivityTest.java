/*
 * Robolectric tests of ChatActivity on a phone-sized screen. open() sets a session cookie, starts
 * the activity and plays the chat page finishing its load. Each test answers the parse script
 * evaluated on backgroundWebView with JSON built by chat() and page(), then reads the rows from
 * the RecyclerView's children. Pins are kept by name in the chat_prefs preferences and the list in
 * ChatStore, so a second activity reads both back after a restart. All timing rests on idle
 * advancing the main looper past the activity's scheduled steps.
 */
package com.galderix.dyxhh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.utils.ChatStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.chat.handlers.AvatarBridge;
import app.chat.handlers.ChatActivityTask;

/** The chat screen — list from the page, pins, delete, refresh, header, buttons, log panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChatActivityTest {

    /**
     * Runs every main looper post whose time falls within the given span, in due order.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A conversation as the parse script reports it. */
    private static JSONObject chat(String name, String content, String time, String days, String sparkType) throws Exception {
        // The spark flag follows from days being non-empty, so Carol's empty days hide her spark
        // row; isStickOnTop is always false, so pins come only from the app's own store.
        return new JSONObject().put("name", name).put("content", content).put("avatar", "")
                .put("spark", !days.isEmpty()).put("days", days).put("sparkType", sparkType)
                .put("time", time).put("isStickOnTop", false);
    }

    private static String page() throws Exception {
        // Three chats in page order: Alice, then Bob, then Carol with no spark.
        return new JSONArray()
                .put(chat("Alice", "早上好", "刚刚", "12", "normal_normal"))
                .put(chat("Bob", "晚安", "5分钟前", "3", "gray_normal"))
                .put(chat("Carol", "在吗", "昨天", "", "")).toString();
    }

    /** Starts the chat screen logged in and plays /chat finishing its load. */
    private static ActivityController<ChatActivity> open() {
        CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=abc123; Path=/");
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class).setup();
        WebView web = c.get().backgroundWebView;
        assertEquals("https://www.douyin.com/chat", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.douyin.com/chat");
        // One second lets the activity evaluate its first parse script, which answerParse then
        // checks for.
        idle(1000);
        return c;
    }

    /** Answers the last parse script the app ran on the chat page. */
    private static void answerParse(ChatActivity a, String json) {
        // The check makes sure each answer goes to the parse script and not to some other script
        // the page was last given.
        assertEquals(ChatActivityTask.PARSE_JS, shadowOf(a.backgroundWebView).getLastEvaluatedJavascript());
        shadowOf(a.backgroundWebView).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        idle(50);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The rows on screen as "name|content|time|spark days". */
    private static List<String> rows(ChatActivity a) {
        // The real adapter is attached only after a list loads; until then the skeleton's adapter
        // is shown, which is why tests compare with assertNotSame.
        idle(50);
        RecyclerView list = a.binding.chatList;
        assertSame(a.adapter, list.getAdapter());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A hidden spark row gives an empty days field, as for Carol.
            String days = row.findViewById(R.id.item_spark_row).getVisibility() == View.VISIBLE ? text(row, R.id.item_spark_days) : "";
            out.add(text(row, R.id.item_name) + "|" + text(row, R.id.item_content) + "|" + text(row, R.id.item_time) + "|" + days);
        }
        return out;
    }

    private static View row(ChatActivity a, String name) {
        RecyclerView list = a.binding.chatList;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.item_name).equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void listComesFromThePageWithPinnedFirst() throws Exception {
        // Carol is pinned by name before the activity starts, so the first list must put her first
        // although her time is the oldest.
        RuntimeEnvironment.getApplication().getSharedPreferences("chat_prefs", Context.MODE_PRIVATE).edit()
                .putStringSet("pinned_key", Collections.singleton("Carol")).commit();
        ChatActivity a = open().get();
        // The skeleton shows until the page answers.
        assertNotSame(a.adapter, a.binding.chatList.getAdapter());

        // A second, older Alice row merges into the newer one and keeps its message.
        answerParse(a, new JSONArray(page()).put(chat("Alice", "旧消息", "昨天", "12", "normal_normal")).toString());
        // The duplicate Alice merges into one row that keeps the newer message, so three rows
        // remain, with the pinned Carol on top.
        assertEquals(Arrays.asList("Carol|在吗|昨天|", "Alice|早上好|刚刚|12", "Bob|晚安|5分钟前|3"), rows(a));
        assertEquals(View.VISIBLE, row(a, "Carol").findViewById(R.id.item_top_badge).getVisibility());
        assertEquals(3, new ChatStore(a).load().size());
        assertTrue(a.binding.infoText.getText().toString().contains("会话列表已加载: 3 条（置顶 1）"));

        // The completion passes that follow merge what the page shows later into the rows.
        idle(1000);
        // This partial answer lists only Bob; his days go from 3 to 4 while the other rows stay as
        // they were.
        answerParse(a, new JSONArray().put(chat("Bob", "晚安", "5分钟前", "4", "normal_normal")).toString());
        assertEquals("Bob|晚安|5分钟前|4", rows(a).get(2));
    }

    @Test
    public void pinAndDeleteSurviveARestart() throws Exception {
        ActivityController<ChatActivity> c = open();
        ChatActivity a = c.get();
        answerParse(a, page());
        // Nothing pinned yet: the first row's swipe menu opens to show pin and delete.
        idle(300);
        // A scroll offset above zero means the first row's swipe menu was opened.
        assertTrue(row(a, "Alice").getScrollX() > 0);

        row(a, "Bob").findViewById(R.id.menu_top).performClick();
        assertEquals("已置顶", ShadowToast.getTextOfLatestToast());
        row(a, "Carol").findViewById(R.id.menu_delete).performClick();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        // Bob is pinned and moves above Alice; the deleted Carol is gone.
        assertEquals(Arrays.asList("Bob|晚安|5分钟前|3", "Alice|早上好|刚刚|12"), rows(a));
        assertEquals(View.VISIBLE, row(a, "Bob").findViewById(R.id.item_top_badge).getVisibility());
        assertEquals(180f, row(a, "Bob").findViewById(R.id.item_pin_icon).getRotation(), 0f);

        // After a restart the stored list comes back with the pin, and the page's list keeps it first.
        c.pause().stop().destroy();
        ActivityController<ChatActivity> c2 = open();
        ChatActivity b = c2.get();
        assertEquals(Collections.singleton("Bob"), b.loadPinnedKeys());
        List<String> cached = new ArrayList<>();
        for (ChatItem item : b.adapter.items) cached.add(item.name + (item.isTop ? "*" : ""));
        // Before the page answers, the cached list shows pinned Bob first and no Carol.
        assertEquals(Arrays.asList("Bob*", "Alice"), cached);
        answerParse(b, page());
        // The page's list brings Carol back at the end while Bob stays first.
        assertEquals(Arrays.asList("Bob|晚安|5分钟前|3", "Alice|早上好|刚刚|12", "Carol|在吗|昨天|"), rows(b));

        // Unpinning puts Bob back in time order.
        row(b, "Bob").findViewById(R.id.menu_top).performClick();
        assertEquals("取消置顶", ShadowToast.getTextOfLatestToast());
        // With the pin removed, the rows return to page order.
        assertEquals(Arrays.asList("Alice|早上好|刚刚|12", "Bob|晚安|5分钟前|3", "Carol|在吗|昨天|"), rows(b));
        assertTrue(b.loadPinnedKeys().isEmpty());
    }

    @Test
    public void refreshHeaderAndLogPanel() throws Exception {
        ChatActivity a = open().get();
        answerParse(a, page());

        // The refresh button scrolls the page's list to the top, then parses it again.
        a.binding.refreshButton.performClick();
        // 2.2 s covers the scroll to the top and the second parse that follows the click.
        idle(2200);
        answerParse(a, new JSONArray().put(chat("Alice", "新消息", "刚刚", "13", "normal_normal")).toString());
        assertEquals("Alice|新消息|刚刚|13", rows(a).get(0));
        // Pull-to-refresh does the same and ends the spinner.
        a.binding.refreshLayout.autoRefresh();
        idle(1000);
        // The spinner is still on until the parse answer arrives.
        assertTrue(a.binding.refreshLayout.isRefreshing());
        idle(2200);
        answerParse(a, page());
        assertFalse(a.binding.refreshLayout.isRefreshing());
        assertEquals("Alice|早上好|刚刚|12", rows(a).get(0));

        // The user/self page hands the header its avatar and name.
        WebView self = a.webView;
        assertEquals("https://www.douyin.com/user/self", shadowOf(self).getLastLoadedUrl());
        shadowOf(self).getWebViewClient().onPageFinished(self, "https://www.douyin.com/user/self");
        idle(1500);
        ((AvatarBridge) shadowOf(self).getJavascriptInterface("AvatarBridge"))
                .onAvatarData(new JSONObject().put("avatar", "https://p3.douyinpic.com/me.jpeg").put("name", "小明").toString());
        idle(10);
        assertEquals("小明", a.binding.statusText.getText().toString());
        // Glide keeps the requested image URL in this view tag, so the avatar load is checked
        // without any network access.
        assertTrue(String.valueOf(a.binding.avatarImageView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).contains("me.jpeg"));

        // The log panel shows each step; copy puts it on the clipboard, clear empties it.
        String log = a.binding.infoText.getText().toString();
        assertTrue(log.contains("昵称=小明"));
        // sparkButton copies the log here.
        a.binding.sparkButton.performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log, cm.getPrimaryClip().getItemAt(0).getText().toString());
        a.binding.clearButton.performClick();
        assertEquals("", a.binding.infoText.getText().toString());
    }

    @Test
    public void brokenOrEmptyPageKeepsTheSkeleton() throws Exception {
        ChatActivity a = open().get();
        answerParse(a, "null");
        idle(2000);
        answerParse(a, "[]");
        assertNotSame(a.adapter, a.binding.chatList.getAdapter());
        // Both "null" and an empty array leave listLoaded false and the skeleton on screen.
        assertFalse(a.listLoaded);

        // The 10 s retry parses the page again while nothing has loaded.
        idle(7000);
        assertTrue(a.binding.infoText.getText().toString().contains("第 1 次重试解析"));
        answerParse(a, page());
        assertEquals(3, rows(a).size());
    }

    @Test
    public void noSessionOrLoginRedirectGoesBackToLogin() {
        // No sessionid cookie: the page is not loaded and the login screen follows after 1.5 s.
        CookieManager.getInstance().removeAllCookies(null);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals("登录态失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a.backgroundWebView).getLastLoadedUrl());
        // The move to MainActivity waits 1.5 s, and the activity finishes.
        idle(1500);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Logged in, but /chat lands on the login page.
        CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=abc123; Path=/");
        ChatActivity b = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Landing on a login URL after the session check still sends the user back, after the 1.2
        // s wait.
        shadowOf(b.backgroundWebView).getWebViewClient().onPageFinished(b.backgroundWebView, "https://www.douyin.com/passport/web/login");
        assertEquals("登录态失效，请先登录", ShadowToast.getTextOfLatestToast());
        idle(1200);
        assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    @Test
    public void headerButtons() throws Exception {
        ChatActivity a = open().get();
        answerParse(a, page());

        // Start runs now; with nothing pinned the run ends at once.
        a.binding.startButton.performClick();
        assertTrue(a.binding.infoText.getText().toString().contains("手动启动自动续火花"));
        // With nothing pinned, the run ends at once with zero sent, and autoSparkMode is off
        // again.
        assertEquals("续火花完成: 共0个，成功0个", ShadowToast.getTextOfLatestToast());
        assertFalse(a.autoSparkMode);

        a.binding.settingsButton.performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.binding.loginButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void oldWebViewShowsTheUpdateCard() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "70.0.3538.110";
        // With WebView major version 70, the activity builds no background WebView and shows the
        // update card instead of the list.
        ShadowWebView.setCurrentWebViewPackage(info);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertNull(a.backgroundWebView);
        assertEquals(View.VISIBLE, a.binding.updateCard.getVisibility());
        assertEquals(View.GONE, a.binding.refreshLayout.getVisibility());
        // Only the major part of versionName is shown.
        assertEquals("v70", a.binding.versionText.getText().toString());
        assertEquals("Android System WebView", a.binding.downloadText.getText().toString());

        a.binding.helpButton.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The help button opens a VIEW intent for a download page.
        assertTrue(view.getDataString().contains("apkmirror"));
    }
}
