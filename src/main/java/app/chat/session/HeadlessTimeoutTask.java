package app.chat.session;

/**
 * kind 0 is the hard timeout. Any other value advances the runner to its next queued send.
 */
public final class HeadlessTimeoutTask implements Runnable {
    public final HeadlessSparkRunner owner;
    public final int kind;

    public HeadlessTimeoutTask(HeadlessSparkRunner owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public void run() {
        switch (kind) {
            // Forces finish only while a send is in flight or still queued. Otherwise the runner
            // has already completed; one stopped on the login page has no WebView left.
            case 0:
                // 硬超时：仍有未完成的条目时强制结束
                if (owner.webView != null && (owner.current != null || !owner.queue.isEmpty())) {
                    owner.log("硬超时：20 分钟仍未跑完，强制结束（剩余 " + owner.queue.size() + " 条）");
                    owner.finish("强制超时(20分钟)");
                }
                return;
            default:
                HeadlessSparkRunner.sendNext(owner);
        }
    }
}
