package com.galderix.dyxhh.web;

/**
 * 按 mode 把字符串任务分派给 {@link DouyinWebViewManager} 的任务。
 */
public final class ManagerTaskRunnable implements Runnable {

    /**
     * 操作模式：0 与其他值分派到不同的处理方法。
     */
    public final int mode;

    /**
     * 处理任务的管理器实例。
     */
    public final DouyinWebViewManager manager;

    /**
     * 交给管理器处理的字符串。
     */
    public final String payload;

    /**
     * 构造函数，初始化任务。
     *
     * @param manager 管理器实例。
     * @param payload 交给管理器处理的字符串。
     * @param mode    执行模式。
     */
    public ManagerTaskRunnable(DouyinWebViewManager manager, String payload, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Only 0 selects injectQrScript. Every other value, negative ones included, falls to
        // pollLogin, so an unknown mode is never rejected.
        switch (mode) {
            case 0:
                DouyinWebViewManager.injectQrScript(manager, payload);
                return;
            default:
                DouyinWebViewManager.pollLogin(manager, payload);
                return;
        }
    }
}
