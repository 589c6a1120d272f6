/*
 * Reads a file from the app's assets, decrypts it with AES under one fixed key and returns the
 * result as UTF-8 text. encrypt uses the same key and cipher settings in the opposite direction,
 * so its output is the format decryptAsset expects to find in an asset.
 */
package com.galderix.dyxhh.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AssetCrypto {
    // 16-byte AES key placeholder
    private static final byte[] KEY = "REPLACE_WITH_KEY".getBytes();

    private static byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, 
                                                      BadPaddingException, IllegalBlockSizeException, 
                                                      NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // doFinal checks the PKCS5 padding, so a wrong key or damaged input usually surfaces here
        // as BadPaddingException or IllegalBlockSizeException.
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, 
                                                      BadPaddingException, IllegalBlockSizeException, 
                                                      NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static String decryptAsset(Context context, String fileName) {
        try {
            // Any failure, from a missing asset to a failed decryption, lands in the catch below
            // and yields null. Callers must treat null as unavailable without learning which step
            // failed.
            InputStream is = context.getAssets().open(fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            is.close();
            
            byte[] encrypted = baos.toByteArray();
            byte[] decrypted = decrypt(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
