/*
 * Forms the last links of the headless send chain. Kind 3 fires after the send parameters ran and
 * then runs send_msg.js with a kind 4 instance, whose result is only logged.
 */
package app.chat.handlers;

import android.webkit.ValueCallback;

import app.chat.session.HeadlessSparkRunner;

/**
 * The headless runner's script callbacks. kind 3 follows the injected send parameters: it loads
 * send_msg.js (as ScriptInjectCallback does) and runs it. Any other kind only logs the value.
 */
public final class ScriptCallback implements ValueCallback<String> {
    public final int kind;
    public final HeadlessSparkRunner runner;

    public ScriptCallback(int kind, HeadlessSparkRunner runner) {
        this.kind = kind;
        this.runner = runner;
    }

    @Override
    public final void onReceiveValue(String value) {
        HeadlessSparkRunner r = this.runner;
        switch (kind) {
            case 3:
                String scriptContent;
                try {
                    scriptContent = ScriptInjectCallback.loadSendScript(r.context);
                } catch (Exception e) {
                    r.log("读取 assets/send_msg.js 失败: " + e.getMessage());
                    scriptContent = null;
                }
                // Null both when loading threw and when loadSendScript returned null; either way
                // the current send is reported as failed with ok 0.
                if (scriptContent == null) {
                    r.onSendResult(0, "读取发送脚本失败");
                    return;
                }
                // The WebView is gone when the run ended meanwhile
                if (r.webView == null) {
                    return;
                }
                // The kind 4 callback receives the script's return value and only logs it.
                r.webView.evaluateJavascript(scriptContent, new ScriptCallback(4, r));
                return;
            default:
                r.log("发送脚本已注入执行: " + value);
                return;
        }
    }
}
