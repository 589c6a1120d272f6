/*
 * Value holder posted to a Handler. Its fields are fixed at construction, so the main thread reads
 * exactly the ok flag and message the bridge captured.
 */
package app.chat.session;

/**
 * Hands a result that send_msg.js reported through the runner's AndroidBridge to
 * {@link HeadlessSparkRunner#onSendResult} on the main thread.
 */
public final class SendResultTask implements Runnable {
    public final JsBridge bridge;
    public final int ok;
    public final String msg;

    public SendResultTask(JsBridge bridge, int ok, String msg) {
        this.bridge = bridge;
        this.ok = ok;
        this.msg = msg;
    }

    @Override
    public void run() {
        bridge.host.onSendResult(ok, msg);
    }
}
