/*
 * Resumes a headless send by re-injecting the send script into the runner that owns the given
 * ChatWebViewClient.
 */
package app.chat.handlers;

import app.chat.session.HeadlessSparkRunner;

/**
 * kind 5: posted by the headless runner's ChatWebViewClient 3 s after the chat page reloaded, so
 * the page has rendered; the send of the current item resumes.
 */
public final class ReloadResumeTask implements Runnable {
    public final int kind;
    public final ChatWebViewClient client;

    public ReloadResumeTask(int kind, ChatWebViewClient client) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                // client.owner must be a HeadlessSparkRunner; any other owner throws
                // ClassCastException.
                HeadlessSparkRunner runner = (HeadlessSparkRunner) client.owner;
                // Logs null when no item is current, but injects anyway.
                runner.log("恢复发送: " + (runner.current != null ? runner.current.name : "null"));
                HeadlessSparkRunner.injectSendScript(runner);
                return;
        }
    }
}
