/*
 * runSecurityCheck runs three checks in order: signature match, then attached debugger, then hook
 * framework. It returns false at the first check that fails. The signature check takes the first
 * signing certificate, through SigningInfo on API 28 and later or the legacy signatures array
 * below that. It hashes that certificate with SHA-256 and compares the hash with a stored
 * constant. getCurrentSignatureHash reads the certificate the same way but returns the hash
 * instead of comparing it. isEmulator and disableWebViewDebug are separate checks that
 * runSecurityCheck does not call.
 */
package com.galderix.dyxhh.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.webkit.WebView;

import java.security.MessageDigest;

public class SecurityUtils {
    private static final String TAG = "SecurityUtils";
    // 期望的签名哈希
    private static final String EXPECTED_SIGNATURE_HASH = "";
    /**
     * This is a process-wide static switch that stops remote inspection of every WebView in the
     * app.
     */
    public static void disableWebViewDebug() {
        WebView.setWebContentsDebuggingEnabled(false);
    }

    public static boolean runSecurityCheck(Context context) {
        if (!verifySignature(context)) {
            Log.w(TAG, "");
            return false;
        }
        if (isDebuggerConnected()) {
            Log.w(TAG, "检测到调试器");
            return false;
        }
        if (hasHookFramework()) {
            Log.w(TAG, "");
            return false;
        }
        return true;
    }

    /**
     * Heuristic checks on Build fields, where any single match returns true. For example, HARDWARE
     * containing "ranchu" alone is enough.
     */
    public static boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) {
            return true;
        }
        if (Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")) {
            return true;
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            return true;
        }
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            return true;
        }
        if (Build.PRODUCT.equals("google_sdk")) {
            return true;
        }
        if (Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")) {
            return true;
        }
        return false;
    }

    public static boolean isDebuggerConnected() {
        return Debug.isDebuggerConnected();
    }

    /**
     * Looks for the Xposed bridge class through this class's loader. Only ClassNotFoundException
     * is treated as absence, and other errors from loading propagate to the caller.
     */
    public static boolean hasHookFramework() {
        try {
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // 取当前签名指纹
    public static String getCurrentSignatureHash(Context context) {
        try {
            Signature sig;
            // On API 28 and later, the current APK signers are used when there are several
            // signers. Otherwise the signing certificate history is used. In each case the first
            // entry is taken.
            if (Build.VERSION.SDK_INT >= 33) {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                Signature[] sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
                if (sigs == null || sigs.length == 0) return "";
                sig = sigs[0];
            } else if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                Signature[] sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
                if (sigs == null || sigs.length == 0) return "";
                sig = sigs[0];
            } else {
                // Devices below API 28 use the legacy GET_SIGNATURES flag and take the first
                // signature.
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (pi == null) return "";
                Signature[] sigs = pi.signatures;
                if (sigs == null || sigs.length == 0) return "";
                sig = sigs[0];
            }
            return getSignatureHash(sig);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Fails closed: a null signingInfo, an empty signer array or any exception all give false.
     */
    public static boolean verifySignature(Context context) {
        try {
            Signature sig;
            if (Build.VERSION.SDK_INT >= 33) {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                if (si == null) return false;
                Signature[] sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
                if (sigs == null || sigs.length == 0) return false;
                sig = sigs[0];
            } else if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                if (si == null) return false;
                Signature[] sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
                if (sigs == null || sigs.length == 0) return false;
                sig = sigs[0];
            } else {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (pi == null) return false;
                Signature[] sigs = pi.signatures;
                if (sigs == null || sigs.length == 0) return false;
                sig = sigs[0];
            }
            return EXPECTED_SIGNATURE_HASH.equals(getSignatureHash(sig));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Digests the encoded certificate bytes with SHA-256, giving 32 bytes. Each byte is appended
     * through the format string. Any exception yields an empty string.
     */
    private static String getSignatureHash(Signature signature) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(signature.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
