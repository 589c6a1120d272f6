/*
 * Drives ChatActivity under Robolectric against a chat page that play simulates. play answers
 * every script the activity evaluates on its background WebView: the parse script gets a fixed
 * list of four chats, and the count and scroll-to-top probes get matching answers. The send script
 * reports its outcome through the registered JsBridge, using the reply field. Each send's
 * parameter script is recorded in sends, so the tests can check which chats got which text and in
 * what order. open must run first in every test, because it sets the login cookie, fires the page
 * load and waits until the list is loaded; row and testSend then act on the laid-out list.
 */
package com.galderix.dyxhh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galderix.dyxhh.model.ChatItem;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.ChatStore;
import com.galderix.dyxhh.utils.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.chat.handlers.ChatActivityTask;
import app.chat.handlers.JsBridge;

/** Sending from the chat screen — a test send to one chat, and the run over all pinned chats. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChatSendTest {

    /** What the page answers to the send script: {ok, reason}, or null for no answer. */
    private Object[] reply = {1, "ok"};
    /** Each "window.__sendName=...;window.__sendText=...;" the app ran, in order. */
    private final List<String> sends = new ArrayList<>();
    /**
     * The last callback that has already been answered. The shadow keeps returning the same last
     * callback until a new script is evaluated, so this comparison stops one script from being
     * answered twice. The field carries over between play calls and between activities.
     */
    private Object answered;

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One chat in the shape the parse script returns. spark is true only when days is non-empty,
     * so Alice with "12" is sparked and Carol with "" is not.
     */
    private static JSONObject chat(String name, String content, String time, String days, String sparkType) throws Exception {
        return new JSONObject().put("name", name).put("content", content).put("avatar", "")
                .put("spark", !days.isEmpty()).put("days", days).put("sparkType", sparkType)
                .put("time", time).put("isStickOnTop", false);
    }

    /**
     * Alice and Bob carry spark days, while Carol and Dave have none. The run test expects Alice's
     * normal_normal type to count as sparked today and Bob's gray_normal not to, so Bob is still
     * sent to.
     */
    private static String page() throws Exception {
        return new JSONArray()
                .put(chat("Alice", "早上好", "刚刚", "12", "normal_normal"))
                .put(chat("Bob", "晚安", "5分钟前", "3", "gray_normal"))
                .put(chat("Carol", "在吗", "10分钟前", "", ""))
                .put(chat("Dave", "好的", "昨天", "", "")).toString();
    }

    /**
     * Plays the chat page for ms: runs the app's tasks one at a time and answers each script the
     * app runs on the page (list, item count, scroll to top, send parameters, send script) as the
     * page would. One task at a time, since the WebView shadow keeps only the last script.
     */
    @SuppressWarnings("unchecked")
    private void play(ChatActivity a, long ms) throws Exception {
        // Loaded from the same asset the activity evaluates, so the send script can be recognised
        // by exact equality.
        String sendJs = new String(a.getAssets().open("send_msg.js").readAllBytes(), StandardCharsets.UTF_8);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            ShadowWebView web = shadowOf(a.backgroundWebView);
            ValueCallback<String> cb;
            // Answering a callback may make the activity evaluate its next script at once, and
            // that script becomes the last callback. This loop therefore keeps going until the
            // last one has been answered. A script that matches no branch is still marked
            // answered; it simply gets no value.
            while ((cb = web.getLastEvaluatedJavascriptCallback()) != null && cb != answered) {
                answered = cb;
                String js = web.getLastEvaluatedJavascript();
                if (js.equals(ChatActivityTask.PARSE_JS)) {
                    cb.onReceiveValue(page());
                } else if (js.contains("conversationConversationItemwrapper').length")) {
                    // Matches the four chats that page() returns.
                    cb.onReceiveValue("4");
                } else if (js.contains("'topped'")) {
                    // JSON-encoded with its quotes, because evaluateJavascript hands back string
                    // results in that form.
                    cb.onReceiveValue("\"topped\"");
                } else if (js.startsWith("window.__sendName=")) {
                    // Recorded before it is answered. The parameter script is a plain statement,
                    // so its value is null.
                    sends.add(js);
                    cb.onReceiveValue("null");
                } else if (js.equals(sendJs)) {
                    cb.onReceiveValue("null");
                    // The result arrives separately through the bridge, as a page would call it.
                    // With reply null nothing arrives, and only the activity's own timeout can end
                    // the send.
                    if (reply != null) {
                        ((JsBridge) web.getJavascriptInterface("AndroidBridge")).onSendResult((int) reply[0], (String) reply[1]);
                    }
                }
            }
            // Zero is taken to mean an empty queue. A task due after end stays queued for the next
            // play call.
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > end) break;
            // Exactly one task per pass, so any script it evaluates is answered at the top of the
            // loop before a later task can replace it in the shadow.
            looper.runOneTask();
        }
        // Moves the clock on to end even when tasks ran out early, so each call covers exactly ms.
        // The difference is clamped at zero.
        looper.idleFor(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
    }

    /** Starts the chat screen logged in, plays /chat loading and waits out the list's follow-up parses. */
    private ActivityController<ChatActivity> open() throws Exception {
        // The session cookie exists before setup, so the activity starts in its logged-in state
        // and loads the chat page.
        CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=abc123; Path=/");
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity a = c.get();
        // Robolectric's WebView loads nothing, so the load completion is delivered by hand. This
        // is what starts the first parse.
        shadowOf(a.backgroundWebView).getWebViewClient().onPageFinished(a.backgroundWebView, "https://www.douyin.com/chat");
        // 7000 ms covers the first parse and the follow-up parses the list schedules after it.
        play(a, 7000);
        assertTrue(a.listLoaded);
        return c;
    }

    private static View row(ChatActivity a, String name) {
        // Lets the RecyclerView lay out pending adapter changes first. Only attached children are
        // searched, which works because the tall screen set in @Config fits all four rows.
        idle(50);
        RecyclerView list = a.binding.chatList;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row, types the text into the dialog and presses send. */
    private static void testSend(ChatActivity a, String name, String text) {
        // The click opens the send dialog. getContentView returns the view of the most recently
        // shown dialog.
        row(a, name).performClick();
        View dialog = DialogUtils.getContentView();
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.findViewById(R.id.btnPositive).performClick();
    }

    private static void pinAndConfigure(String... pinned) {
        // Written with commit rather than apply, so the values are stored before open starts the
        // activity. send_if_sparked false makes the run skip chats already sparked today, and
        // notify_on_done true makes it post a completion notification.
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE).edit()
                .putStringSet("pinned_key", new HashSet<>(Arrays.asList(pinned))).commit();
        ctx.getSharedPreferences("spark_settings", Context.MODE_PRIVATE).edit()
                .putString("spark_content", "🔥续火花").putBoolean("send_if_sparked", false)
                .putBoolean("notify_on_done", true).commit();
    }

    private static String sendOf(String name, String text) {
        // Quoted with JSONObject.quote so that non-ASCII text and emoji compare as the app writes
        // them. Callers use startsWith because the recorded script may continue past these two
        // assignments.
        return "window.__sendName=" + JSONObject.quote(name) + ";window.__sendText=" + JSONObject.quote(text) + ";";
    }

    private static void assertRunFinished(ChatActivity a) {
        // Checks what a finished run over Bob and Dave leaves behind: the done flag, exactly those
        // two names in the sent set and the 2-of-2 summary toast. It also checks that the lock and
        // the global flag are released, and that the progress key total is removed so a later open
        // has nothing to resume.
        assertTrue(SparkService.isDone(a, "10:00"));
        assertEquals(new HashSet<>(Arrays.asList("Bob", "Dave")), SparkService.getSentChats(a));
        assertEquals("续火花完成: 共2个，成功2个", ShadowToast.getTextOfLatestToast());
        assertFalse(ChatActivity.sparkLock.get());
        assertFalse(SparkService.isGlobalRunning(a));
        assertFalse(a.getSharedPreferences("chat_progress", Context.MODE_PRIVATE).contains("total"));
    }

    @Test
    public void testSendToOneChat() throws Exception {
        ChatActivity a = open().get();

        testSend(a, "Bob", "你好");
        assertTrue(DialogUtils.loadDialog.isShowing());
        // 200 ms is enough, because play answers the send script and its result in the same pass.
        play(a, 200);
        assertEquals(1, sends.size());
        assertTrue(sends.get(0).startsWith(sendOf("Bob", "你好")));
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertFalse(DialogUtils.loadDialog.isShowing());
        // The row and the stored list show the sent text and the send time.
        View bob = row(a, "Bob");
        assertEquals("你好", text(bob, R.id.item_content));
        // The send time is shown as HH:mm in place of the page's relative time.
        assertTrue(text(bob, R.id.item_time).matches("\\d\\d:\\d\\d"));
        // The stored copy is updated as well, not only the adapter.
        for (ChatItem item : new ChatStore(a).load()) {
            if (item.name.equals("Bob")) assertEquals("你好", item.content);
        }

        // The page reports a failure: its toast, the row stays as it was.
        reply = new Object[]{0, "未找到会话"};
        // With ok 0, the toast shows the page's reason after the failure prefix.
        testSend(a, "Carol", "在吗?");
        play(a, 200);
        assertEquals("发送失败: 未找到会话", ShadowToast.getTextOfLatestToast());
        // Carol keeps the content from page(), not the unsent "在吗?".
        assertEquals("在吗", text(row(a, "Carol"), R.id.item_content));

        // No answer within 30 s: timeout.
        reply = null;
        // reply is now null, so the send script gets no result. 30000 ms of play reaches the 30 s
        // send timeout.
        testSend(a, "Dave", "嗨");
        play(a, 30000);
        assertEquals("发送失败: 发送超时", ShadowToast.getTextOfLatestToast());
        // There are three parameter scripts: Dave's was still recorded even though his send timed
        // out.
        assertEquals(3, sends.size());

        // Empty input sends nothing.
        testSend(a, "Bob", "  ");
        // Input made only of spaces counts as empty, so no script runs and sends stays at three.
        play(a, 200);
        assertEquals("请输入发送内容", ShadowToast.getTextOfLatestToast());
        assertEquals(3, sends.size());
    }

    @Test
    public void testSendTimeoutFailsOnlyTheSendItWasPostedFor() throws Exception {
        ChatActivity a = open().get();
        // Bob's send is answered at once, but its 30 s timeout stays queued. Carol's send starts
        // 10 s later and gets no answer.
        testSend(a, "Bob", "你好");
        play(a, 10000);
        reply = null;
        testSend(a, "Carol", "在吗?");
        // Bob's 30 s are up, Carol's are not: Carol still waits for the page.
        play(a, 25000);
        // Play ends at 35 s. Bob's timeout was due at 30 s, so it has fired, yet it has not ended
        // Carol's send; Carol's timeout is due at 40 s. The dialog is therefore still up, and the
        // latest toast is still Bob's success.
        assertTrue(DialogUtils.loadDialog.isShowing());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startSendsToPinnedChatsOnceADay() throws Exception {
        // Alice is pinned but already sparked today; Carol is not pinned.
        pinAndConfigure("Alice", "Bob", "Dave");
        ChatActivity a = open().get();

        a.binding.startButton.performClick();
        // 12000 ms gives the run time to send to Bob and then to Dave.
        play(a, 12000);
        assertEquals(2, sends.size());
        assertTrue(sends.get(0).startsWith(sendOf("Bob", "🔥续火花")));
        assertTrue(sends.get(1).startsWith(sendOf("Dave", "🔥续火花")));
        assertRunFinished(a);
        // notify_on_done was set, so exactly one completion notification is posted, and it counts
        // both successes.
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("成功 2 个"));

        // A second start the same day sends nothing again.
        a.binding.startButton.performClick();
        // On the same day Bob and Dave are already in the sent set and Alice still counts as
        // sparked. The run finds nothing to send and reports 0 of 0, and the lock is released
        // anyway.
        play(a, 6000);
        assertEquals(2, sends.size());
        assertEquals("续火花完成: 共0个，成功0个", ShadowToast.getTextOfLatestToast());
        assertFalse(ChatActivity.sparkLock.get());
    }

    @Test
    public void runCutOffMidQueueResumesOnNextLoad() throws Exception {
        pinAndConfigure("Alice", "Bob", "Dave");
        ActivityController<ChatActivity> c = open();
        c.get().binding.startButton.performClick();
        // Bob is sent, then the screen goes away before Dave's turn.
        play(c.get(), 2500);
        // After 2500 ms only Bob's send has happened, so Dave is still queued when the activity is
        // destroyed.
        assertEquals(1, sends.size());
        c.pause().stop().destroy();

        // The new activity resumes the stored queue once its list loads. sends belongs to the
        // test, so Bob's entry from the first activity still counts, and the total reaches 2 only
        // if Dave alone is sent.
        ChatActivity b = open().get();
        play(b, 6000);
        assertEquals(2, sends.size());
        assertTrue(sends.get(1).startsWith(sendOf("Dave", "🔥续火花")));
        assertRunFinished(b);
    }
}
