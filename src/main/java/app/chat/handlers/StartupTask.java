/*
 * A Runnable whose constructor picks the mode, while run dispatches on it and casts the shared
 * Object fields back to the types that constructor stored. Mode 0 polls CrashHandler. While no
 * crash is recorded it reposts itself on the handler every 500 ms, and after four retries it
 * restarts MainActivity. Once a crash exists it inflates the error layout, checks each required
 * child view, builds the binding and shows the latest crash text with click listeners. Mode 1
 * starts a HeadlessSparkRunner and reports any startup failure to the listener instead of letting
 * it escape.
 */
package app.chat.handlers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.galderix.dyxhh.ErrorActivity;
import com.galderix.dyxhh.MainActivity;
import com.galderix.dyxhh.R;
import com.galderix.dyxhh.service.SparkService;
import com.galderix.dyxhh.utils.CrashHandler;
import com.galderix.dyxhh.utils.SettingsManager;
import com.galderix.dyxhh.utils.StatusBarUtils;
import com.galderix.dyxhh.utils.Utils;

import app.binding.ErrorBinding;
import app.chat.session.HeadlessSparkRunner;
import app.chat.session.HeadlessListener;

/**
 * Runnable with two modes: 0 shows the crash screen of an {@link ErrorActivity} (or returns to
 * {@link MainActivity} when no crash is recorded), 1 starts a {@link HeadlessSparkRunner}.
 */
public final class StartupTask implements Runnable {
    /**
     * Set only by the constructors: 0 for the crash screen, 1 for the headless runner; run sends
     * every value other than 0 to the runner.
     */
    public final int mode;
    /**
     * The meaning of these three fields depends on mode: target is an ErrorActivity or a
     * SettingsManager, payload an int[] counter or a Context, callback a Handler or a
     * HeadlessListener.
     */
    public final Object target;
    public final Object payload;
    public final Object callback;

    /**
     * The int[] is a one-element counter that is changed in place, so its count survives between
     * reposted runs of this same instance.
     */
    public StartupTask(final ErrorActivity target, final int[] payload, final Handler callback) {
        this.mode = 0;
        this.target = target;
        this.payload = payload;
        this.callback = callback;
    }

    public StartupTask(final Context payload, final HeadlessListener callback, final SettingsManager target) {
        this.mode = 1;
        this.payload = payload;
        this.callback = callback;
        this.target = target;
    }

    /**
     * Any Throwable from building or starting the runner releases the SparkService global lock,
     * ignores errors from that release, and hands the message to onFailure.
     */
    private void startHeadlessRunner(final HeadlessListener headlessListener, final Context context, final SettingsManager settingsManager) {
        try {
            HeadlessSparkRunner.start(new HeadlessSparkRunner(context, headlessListener, settingsManager));
        }
        catch (Throwable t) {
            Log.e("HeadlessRunner", "启动异常", t);
            try {
                SparkService.releaseGlobalLock(context);
            }
            catch (Throwable t2) {}
            headlessListener.onFailure("启动异常: " + t.getMessage());
        }
    }

    private void showCrashOrRestart(final ErrorActivity errorActivity, final int[] retryCount, final Handler handler) {
        // Checked once per run, so each repost sees whatever the crash handler has recorded by
        // then.
        final boolean noCrash = !CrashHandler.hasCrash(errorActivity);
        if (noCrash) {
            // Retry a few times while no crash has been recorded yet
            final int count = retryCount[0];
            // If the counter starts at 0, runs one to four repost and the fifth run, about 2 s
            // after the first, falls through.
            if (count < 4) {
                retryCount[0] = count + 1;
                // Reposting this instance keeps its mode and fields, so the next run repeats the
                // same check.
                handler.postDelayed(this, 500L);
                return;
            }
        }
        if (noCrash) {
            final Intent intent = new Intent(errorActivity, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK clears the existing task before MainActivity
            // starts, and this activity is then finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            errorActivity.startActivity(intent);
            errorActivity.finish();
            return;
        }
        StatusBarUtils.transparentStatusNavigationBar(errorActivity);
        final View view = errorActivity.getLayoutInflater().inflate(R.layout.activity_error, null, false);
        // missingId always holds the ID being looked up, so a null at any step leaves the right ID
        // for the exception below.
        int missingId = R.id.header;
        final RelativeLayout header = (RelativeLayout) ViewBindings.findChildViewById(view, R.id.header);
        if (header != null) {
            missingId = R.id.gradient_left;
            final View gradientLeft = ViewBindings.findChildViewById(view, R.id.gradient_left);
            if (gradientLeft != null) {
                missingId = R.id.gradient_bottom;
                final View gradientBottom = ViewBindings.findChildViewById(view, R.id.gradient_bottom);
                if (gradientBottom != null) {
                    missingId = R.id.icon_back;
                    final ImageView iconBack = (ImageView) ViewBindings.findChildViewById(view, R.id.icon_back);
                    if (iconBack != null) {
                        missingId = R.id.settings_button;
                        final ImageView copyButton = (ImageView) ViewBindings.findChildViewById(view, R.id.settings_button);
                        if (copyButton != null) {
                            missingId = R.id.error_title;
                            final TextView errorTitle = (TextView) ViewBindings.findChildViewById(view, R.id.error_title);
                            if (errorTitle != null) {
                                missingId = R.id.avatar;
                                // The avatar, logout card and launch row are only checked for
                                // presence; the binding does not keep them.
                                if ((ShapeableImageView) ViewBindings.findChildViewById(view, R.id.avatar) != null) {
                                    final RelativeLayout root = (RelativeLayout) view;
                                    missingId = R.id.logout_card;
                                    if ((CardView) ViewBindings.findChildViewById(view, R.id.logout_card) != null) {
                                        missingId = R.id.restart_card;
                                        final CardView restartCard = (CardView) ViewBindings.findChildViewById(view, R.id.restart_card);
                                        if (restartCard != null) {
                                            missingId = R.id.launch_row;
                                            if ((RelativeLayout) ViewBindings.findChildViewById(view, R.id.launch_row) != null) {
                                                // The binding is stored on the activity before
                                                // setContentView, and the steps below reach the
                                                // views through it.
                                                errorActivity.binding = new ErrorBinding(root, header, gradientLeft, gradientBottom, iconBack, copyButton, errorTitle, restartCard);
                                                errorActivity.setContentView(root);
                                                Utils.setMargin(errorActivity.binding.header, 0, Utils.getStatusBarHeight(errorActivity), 0, 0);
                                                // Sizes come from integer division of the screen
                                                // height; e.g. for 2000 px the left gradient gets
                                                // 2000/5*2 = 800 and the bottom one 800/3 = 266.
                                                Utils.setLayoutParams(errorActivity.binding.gradientLeft, 0, Utils.getScreenHeight(errorActivity) / 5 * 2, 2);
                                                Utils.setLayoutParams(errorActivity.binding.gradientBottom, 0, Utils.getScreenHeight(errorActivity) / 5 * 2 / 3, 2);
                                                Utils.setViewGradientDrawableBackground(errorActivity.binding.gradientLeft, GradientDrawable.Orientation.LEFT_RIGHT, new int[] { errorActivity.getColor(R.color.gradient_left_start), errorActivity.getColor(R.color.gradient_left_end) });
                                                Utils.setViewGradientDrawableBackground(errorActivity.binding.gradientBottom, GradientDrawable.Orientation.TOP_BOTTOM, new int[] { errorActivity.getColor(R.color.gradient_bottom_start), errorActivity.getColor(R.color.gradient_bottom_end) });
                                                // A null text becomes empty and empty text becomes a
                                                // placeholder, so the title is never blank.
                                                String latestCrashText = CrashHandler.getLatestCrashText(errorActivity);
                                                if (latestCrashText == null) {
                                                    latestCrashText = "";
                                                }
                                                if (latestCrashText.isEmpty()) {
                                                    latestCrashText = "（无报错内容）";
                                                }
                                                errorActivity.binding.title.setText(latestCrashText);
                                                // Kinds 0, 1 and 2 go to the back icon, the copy
                                                // button and the restart card; ErrorClickListener
                                                // decides what each kind does.
                                                errorActivity.binding.icon.setOnClickListener(new ErrorClickListener(errorActivity, 0));
                                                errorActivity.binding.copyButton.setOnClickListener(new ErrorClickListener(errorActivity, 1));
                                                errorActivity.binding.restartCard.setOnClickListener(new ErrorClickListener(errorActivity, 2));
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; e.g. a layout without settings_button raises
        // an exception naming that resource.
        final String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 1 lands here, and so would any other nonzero mode.
            default: {
                this.startHeadlessRunner((HeadlessListener) callback, (Context) payload, (SettingsManager) target);
                break;
            }
            case 0: {
                // No break is needed because case 0 is the last case.
                this.showCrashOrRestart((ErrorActivity) target, (int[]) payload, (Handler) callback);
            }
        }
    }
}
