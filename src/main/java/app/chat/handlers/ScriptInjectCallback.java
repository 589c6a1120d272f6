package app.chat.handlers;

import android.content.Context;
import android.webkit.ValueCallback;

import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.utils.AssetCrypto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Mode 0 loads and runs the send script once a prior evaluation returns. Any other mode only logs
 * the value.
 */
public final class ScriptInjectCallback implements ValueCallback<String> {
    public final int mode;
    public final ChatActivity activity;

    public ScriptInjectCallback(ChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The send script: encrypted asset first, plain asset as fallback. Also used by the headless
     * runner's ScriptCallback. Throws when the plain asset cannot be read either.
     */
    public static String loadSendScript(Context context) throws Exception {
        String scriptContent;
        try {
            scriptContent = AssetCrypto.decryptAsset(context, "send_msg.js.enc");
            // A null or empty decryption result counts as a failure and falls through to
            // the plain asset.
            if (scriptContent == null || scriptContent.isEmpty()) {
                throw new Exception("fallback");
            }
        } catch (Exception e) {
            InputStream is = context.getAssets().open("send_msg.js");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // The bytes are collected in 1 KB chunks and decoded as UTF-8 only at the
            // end, so multibyte characters split across chunks stay intact.
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            is.close();
            scriptContent = baos.toString("UTF-8");
        }
        return scriptContent;
    }

    @Override
    public final void onReceiveValue(String value) {
        ChatActivity chatActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Load the send script: encrypted asset first, plain asset as fallback
                String scriptContent = null;
                try {
                    scriptContent = loadSendScript(chatActivity);
                } catch (Exception e2) {
                    chatActivity.logMessage("读取 assets/send_msg.js 失败: " + e2.getMessage());
                    scriptContent = null;
                }
                // Null means both sources failed, and failure is reported with code 0.
                if (scriptContent == null) {
                    chatActivity.logMessage("读取 send_msg.js 失败");
                    chatActivity.onSendResult(0, "读取发送脚本失败");
                } else {
                    // Mode 1 chains in so the script's own return value gets logged.
                    chatActivity.backgroundWebView.evaluateJavascript(scriptContent, new ScriptInjectCallback(chatActivity, 1));
                }
                return;
            default:
                chatActivity.logMessage("发送脚本已注入执行: " + value);
                return;
        }
    }
}
