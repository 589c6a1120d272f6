/*
 * Supplies fixed strings used elsewhere in the app. One of them is decoded at run time from Base64
 * with a repeating XOR key. The others are plain constants: a web chat page, an app package name,
 * a scheme, a desktop browser user agent and the user's own profile page.
 */
package com.galderix.dyxhh.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class StringCrypto {
    private static final byte[] WEBVIEW_APK_URL_KEY = {};
    private static final String WEBVIEW_APK_URL_ENC =
            "";

    // Base64 解码后按密钥循环异或还原
    public static String getWebViewApkUrl() {
        try {
            final byte[] encrypted =
                    Base64.decode(WEBVIEW_APK_URL_ENC, Base64.DEFAULT);
            // The key repeats through i modulo its length. For example, with a 4-byte key, byte 5
            // is XORed with key byte 1. Any failure returns an empty string instead of throwing.
            final byte[] decrypted = new byte[encrypted.length];
            for (int i = 0; i < encrypted.length; i++)
                decrypted[i] = (byte) (encrypted[i] ^ WEBVIEW_APK_URL_KEY[i % WEBVIEW_APK_URL_KEY.length]);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getChatUrl() {
        return "https://www.douyin.com/chat";
    }

    public static String getDouyinPackage() {
        return "com.ss.android.ugc.aweme";
    }

    public static String getDouyinScheme() {
        return "";
    }

    /**
     * Identifies as desktop Chrome on 64-bit Windows.
     */
    public static String getDesktopUa() {
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
    }

    public static String getUserSelfUrl() {
        return "https://www.douyin.com/user/self";
    }
}
