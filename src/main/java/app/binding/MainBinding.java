/*
 * Keeps the login screen's views in final fields: a progress bar and status line, a QR card with
 * its own loading spinner and image, a login card, a browser button with a container and close
 * button, and a scrollable log. getRoot returns root, the outer RelativeLayout, for the
 * ViewBinding contract.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for the login screen (activity_main). Fields are set once, exactly as passed.
 */
public final class MainBinding implements ViewBinding {
    public final RelativeLayout root;

    public final View gradientLeft;
    public final View gradientBottom;
    /**
     * One of two ProgressBar fields; qrLoading is the other, so their constructor arguments can be
     * swapped without a compile error.
     */
    public final ProgressBar progressView;
    public final TextView statusText;
    public final LinearLayout qrContainer;
    public final CardView qrCard;
    public final ProgressBar qrLoading;
    public final ImageView qrImage;
    public final CardView loginButton;
    public final TextView browserButton;
    /**
     * A FrameLayout left empty by the binding, so any view shown in it is added at run time.
     */
    public final FrameLayout webContainer;
    public final TextView closeBrowserButton;
    public final ScrollView logScroll;
    public final TextView logText;

    /**
     * Arguments are stored as passed, with no null checks. The four TextView parameters, the two
     * ProgressBars and the two CardViews can each be mixed up silently, so callers must keep this
     * exact order.
     */
    public MainBinding(RelativeLayout root,
                       View gradientLeft,
                       View gradientBottom,
                       ProgressBar progressView,
                       TextView statusText,
                       LinearLayout qrContainer,
                       CardView qrCard,
                       ProgressBar qrLoading,
                       ImageView qrImage,
                       CardView loginButton,
                       TextView browserButton,
                       FrameLayout webContainer,
                       TextView closeBrowserButton,
                       ScrollView logScroll,
                       TextView logText) {
        this.root = root;
        this.gradientLeft = gradientLeft;
        this.gradientBottom = gradientBottom;
        this.progressView = progressView;
        this.statusText = statusText;
        this.qrContainer = qrContainer;
        this.qrCard = qrCard;
        this.qrLoading = qrLoading;
        this.qrImage = qrImage;
        this.loginButton = loginButton;
        this.browserButton = browserButton;
        this.webContainer = webContainer;
        this.closeBrowserButton = closeBrowserButton;
        this.logScroll = logScroll;
        this.logText = logText;
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }
}
