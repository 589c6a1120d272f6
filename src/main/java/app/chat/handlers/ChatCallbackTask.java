/*
 * Runnable for a main-thread handler that does one of two UI callbacks, chosen by type: type 0
 * reports a send timeout on a ChatActivity, and any other type shows a login QR code on a
 * MainActivity. target and extra are cast by type, so the creator must pass a matching pair: a
 * ChatActivity with the ChatItem that was pending, or a LoginCallbackAdapter with a Bitmap. text
 * is the conversation label in the timeout log, or the login link stored on MainActivity.
 */
package app.chat.handlers;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import com.galderix.dyxhh.ChatActivity;
import com.galderix.dyxhh.MainActivity;
import com.galderix.dyxhh.model.ChatItem;

public final class ChatCallbackTask implements Runnable {
    public final int type;
    public final Object target;
    public final Object extra;
    public final String text;

    public ChatCallbackTask(int type, String text, Object target, Object extra) {
        this.type = type;
        this.target = target;
        this.extra = extra;
        this.text = text;
    }

    @Override
    public final void run() {
        String text = this.text;
        Object extra = this.extra;
        Object target = this.target;
        switch (this.type) {
            case 0:
                // Send timeout: only reported if the same item is still the pending one
                ChatActivity chatActivity = (ChatActivity) target;
                // The reference comparison ignores a timeout from an earlier send once pendingItem
                // has been cleared or replaced by another item, even if that item holds equal
                // data.
                if (chatActivity.isActivityAlive() && chatActivity.pendingItem != null && chatActivity.pendingItem == ((ChatItem) extra)) {
                    chatActivity.logMessage("发送超时: " + text + "（30秒未收到结果）");
                    try {
                        // Sets a page flag before the result is reported. A failure here is
                        // swallowed so that onSendResult(0, ...) still runs.
                        chatActivity.backgroundWebView.evaluateJavascript("window.__sendCancelled=true;", null);
                    } catch (Throwable ignored) {
                    }
                    chatActivity.onSendResult(0, "发送超时");
                    return;
                }
                return;
            default:
                // Show the login QR code with a pop-in animation
                LoginCallbackAdapter loginCallbackAdapter = (LoginCallbackAdapter) target;
                MainActivity mainActivity = loginCallbackAdapter.activity;
                mainActivity.binding.qrLoading.setVisibility(View.GONE);
                mainActivity.binding.qrImage.setImageBitmap((Bitmap) extra);
                mainActivity.binding.qrImage.setVisibility(View.VISIBLE);
                mainActivity.loginLink = text;
                View qrCard = mainActivity.binding.qrCard;
                qrCard.clearAnimation();
                qrCard.setVisibility(View.VISIBLE);
                // The view's own alpha and scale are set to the start values here, apart from the
                // view animation below, which does not change these properties itself.
                qrCard.setAlpha(0f);
                qrCard.setScaleX(0.6f);
                qrCard.setScaleY(0.6f);
                // Both pivots sit at 0.5 of the view's own size, so the card grows from 60% to
                // 100% around its centre.
                ScaleAnimation scaleAnim = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1.0f);
                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(scaleAnim);
                animSet.addAnimation(alphaAnim);
                // The true passed to AnimationSet shares this interpolator with the scale and the
                // alpha animations. A tension of 2.2 overshoots past full size before settling.
                animSet.setInterpolator(new OvershootInterpolator(2.2f));
                animSet.setDuration(320);
                // The transformation is not kept after the 320 ms run. ScaleResetListener receives
                // the card for the end of the animation.
                animSet.setFillAfter(false);
                animSet.setAnimationListener(new ScaleResetListener(qrCard));
                qrCard.startAnimation(animSet);
                mainActivity.appendLog("二维码已就绪，可拉起抖音扫码登录");
                return;
        }
    }
}
