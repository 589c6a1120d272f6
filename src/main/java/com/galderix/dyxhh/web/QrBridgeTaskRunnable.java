package com.galderix.dyxhh.web;

/**
 * 按 mode 把字符串任务分派给 {@link DouyinWebViewManager.QrBridge} 的任务。
 */
public final class QrBridgeTaskRunnable implements Runnable {

    /**
     * 操作模式：0 与其他值分派到不同的处理方法。
     */
    public final int mode;

    /**
     * 处理任务的 QrBridge 实例。
     */
    public final DouyinWebViewManager.QrBridge bridge;

    /**
     * 交给 bridge 处理的字符串。
     */
    public final String payload;

    /**
     * 构造函数，初始化任务。
     *
     * @param bridge  QrBridge 实例。
     * @param payload 交给 bridge 处理的字符串。
     * @param mode    执行模式。
     */
    public QrBridgeTaskRunnable(DouyinWebViewManager.QrBridge bridge, String payload, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only mode 0 calls handleQrCode. Every other value goes to
        // handleQrError, so a mistyped mode still runs a task rather than failing.
        switch (mode) {
            case 0:
                DouyinWebViewManager.QrBridge.handleQrCode(bridge, payload);
                return;
            default:
                DouyinWebViewManager.QrBridge.handleQrError(bridge, payload);
                return;
        }
    }
}
