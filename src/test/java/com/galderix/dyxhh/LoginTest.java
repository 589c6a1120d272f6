/*
 * Drives MainActivity's login flow. The login WebView hands over a QR image and a login link as
 * JSON through its QrBridge. The activity decodes the data URL, shows the image with a pop-in
 * animation and keeps the link, which the login button turns into a VIEW intent for the video
 * app's custom scheme. A poll that watches the site's session cookie marks the login, then opens
 * ChatActivity after a short delay and finishes; when the cookie is kept, a later launch goes
 * straight there. The second test covers the failure toasts, the browser view toggle and an image
 * that does not decode.
 */
package com.galderix.dyxhh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galderix.dyxhh.web.DouyinWebViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The login screen — QR code, open-in-app link, browser view, login detected. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Carries query parameters and a fragment, so the launch test proves the link survives being
     * placed in another URL's url parameter. Uri.encode escapes its ?, & and #, and
     * getQueryParameter decodes it back unchanged.
     */
    private static final String LINK = "https://aweme.snssdk.com/magic/login?token=t1&next=a#b";

    /** The QrBridge that the login page's WebView registered. */
    private static DouyinWebViewManager.QrBridge bridgeOf(MainActivity a) {
        // The login WebView is the container's first child. It is also checked to have loaded the
        // site root before its bridge is taken.
        WebView webView = (WebView) a.binding.webContainer.getChildAt(0);
        assertEquals("https://www.douyin.com/", shadowOf(webView).getLastLoadedUrl());
        return (DouyinWebViewManager.QrBridge) shadowOf(webView).getJavascriptInterface("QrBridge");
    }

    private static String qrJson(byte[] image, String link) throws Exception {
        // NO_WRAP keeps the base64 on one line, which a data URL needs.
        return new JSONObject()
                .put("img", "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP))
                .put("link", link).toString();
    }

    @Test
    public void qrCodeOpensDouyinAndLoginGoesToChat() throws Exception {
        // A 33-pixel square, so the width asserted later shows that this decoded bitmap is the one
        // on screen.
        Bitmap qr = Bitmap.createBitmap(33, 33, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The video app is installed and takes its snssdk1128 links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) above makes startActivity fail when nothing resolves. The package
        // and an activity that filters VIEW on the snssdk1128 scheme are therefore registered so
        // the launch can succeed.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = "com.ss.android.ugc.aweme";
        pm.installPackage(douyin);
        ComponentName schema = new ComponentName("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.SchemaActivity");
        pm.addActivityIfNotPresent(schema);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("snssdk1128");
        pm.addIntentFilterForActivity(schema, filter);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.binding.logText.getText().toString().contains("未登录，获取登录二维码"));

        // The page hands over the QR image and the login link.
        bridgeOf(a).onQrCode(qrJson(png.toByteArray(), LINK));
        // The activity posts its UI changes to the main thread, so the looper is idled before they
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.binding.qrLoading.getVisibility());
        assertEquals(View.VISIBLE, a.binding.qrImage.getVisibility());
        assertEquals("等待扫码登录…", a.binding.statusText.getText().toString());
        assertEquals(33, ((BitmapDrawable) a.binding.qrImage.getDrawable()).getBitmap().getWidth());
        // The pop-in starts from alpha 0 and scale 0.6; its end listener settles the card at 1.
        assertEquals(1f, a.binding.qrCard.getAlpha(), 0f);
        // Idling ran the animation to its end, so both values are already back at 1.
        assertEquals(1f, a.binding.qrCard.getScaleX(), 0f);
        assertEquals(LINK, a.loginLink);

        a.binding.loginButton.performClick();
        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("com.ss.android.ugc.aweme", launch.getPackage());
        assertEquals("snssdk1128://webview/?url=" + Uri.encode(LINK), launch.getDataString());
        assertEquals(LINK, launch.getData().getQueryParameter("url"));

        // Confirming in the app sets the site's session cookie; the poll picks it up.
        CookieManager.getInstance().setCookie("https://www.douyin.com", "sessionid=abc123; Path=/");
        // One second is enough for the cookie poll to see the new cookie.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("已登录", a.binding.statusText.getText().toString());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Navigation waits a further delay after the success toast, and 800 ms more reaches it.
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(ChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // With the login kept, the launcher goes straight on to the chat screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cookie from this test is still set, so the new screen moves on without showing a QR
        // code.
        assertEquals(ChatActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void launchBrowserAndQrFailures() throws Exception {
        // Here nothing is installed, so with checkActivities on, the launch intent resolves to no
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No login link yet.
        a.binding.loginButton.performClick();
        // Before a QR code arrives, loginLink is unset and the button only shows a toast.
        assertEquals("未获取到登录链接，无法拉起抖音", ShadowToast.getTextOfLatestToast());

        // A link, but the video app is not installed.
        a.loginLink = LINK;
        a.binding.loginButton.performClick();
        assertEquals("未安装抖音 App", ShadowToast.getTextOfLatestToast());

        // The browser button shows the login page, the close button hides it.
        a.binding.browserButton.performClick();
        assertTrue(a.browserVisible);
        assertEquals(View.VISIBLE, a.binding.webContainer.getVisibility());
        a.binding.closeBrowserButton.performClick();
        assertFalse(a.browserVisible);
        assertEquals(View.GONE, a.binding.webContainer.getVisibility());

        // An image that does not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // With invalid data disallowed, Robolectric's BitmapFactory returns null for these bytes
        // instead of a blank bitmap, so the decode fails.
        bridgeOf(a).onQrCode(qrJson("not an image".getBytes("UTF-8"), LINK));
        shadowOf(Looper.getMainLooper()).idle();
        // A failed decode puts the status back to not logged in, keeps the image hidden and asks
        // the user to retry.
        assertEquals("未登录", a.binding.statusText.getText().toString());
        assertEquals("二维码获取失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.binding.qrImage.getVisibility());
    }
}
