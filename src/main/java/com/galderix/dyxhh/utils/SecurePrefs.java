/*
 * Wraps one private SharedPreferences file. Chosen strings are stored as XOR-masked bytes in
 * Base64 text, while ints, booleans and string sets pass through unchanged. A key written with
 * putEncrypted must be read with getEncrypted. Reading it through getRaw returns the Base64 text.
 */
package com.galderix.dyxhh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Set;

public class SecurePrefs {
    // XOR 字节密钥
    private static final byte XOR_KEY = (byte) 0x5A;
    private final SharedPreferences sp;

    public SecurePrefs(Context ctx, String name) {
        // The application context is used so that no Activity is kept alive by this object.
        this.sp = ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getRaw() {
        return sp;
    }

    /**
     * Both directions use the platform default charset, so a round trip holds on the same device.
     * A null value stays null, and putString with null removes the key.
     */
    private String encrypt(String val) {
        if (val == null) return null;
        byte[] src = val.getBytes();
        for (int i = 0; i < src.length; i++) src[i] ^= XOR_KEY;
        return Base64.encodeToString(src, Base64.NO_WRAP);
    }

    private String decrypt(String val) {
        // Missing, empty or malformed Base64 yields an empty result instead of an exception.
        if (val == null || val.isEmpty()) return "";
        try {
            byte[] src = Base64.decode(val, Base64.NO_WRAP);
            for (int i = 0; i < src.length; i++) src[i] ^= XOR_KEY;
            return new String(src);
        } catch (Exception e) {
            return ""; // 解密失败返回空
        }
    }

    // 读加密字符串（不存在或解密失败返回 default）
    public String getEncrypted(String key, String def) {
        String stored = sp.getString(key, null);
        if (stored == null) return def;
        String dec = decrypt(stored);
        // A stored value that decodes to no characters is reported as def, the same as a missing
        // key.
        return dec.isEmpty() ? def : dec;
    }

    // 写加密字符串
    public void putEncrypted(String key, String value) {
        // apply() updates the in-memory value at once and writes to disk asynchronously.
        sp.edit().putString(key, encrypt(value)).apply();
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public Set<String> getStringSet(String key, Set<String> def) {
        return sp.getStringSet(key, def);
    }

    public void putStringSet(String key, Set<String> value) {
        sp.edit().putStringSet(key, value).apply();
    }
}
