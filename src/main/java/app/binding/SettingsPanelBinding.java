/*
 * Holds final references to the views of one settings panel, so callers reach each view as a typed
 * field instead of looking it up by id. The constructor sets every field once, so the binding
 * always points at the views it was built with. getRoot returns the outer RelativeLayout, which is
 * the view to attach.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

public final class SettingsPanelBinding implements ViewBinding {
    public final RelativeLayout rootView;

    public final View header;
    public final View footer;
    public final TextView subtitle;
    public final ImageView cover;
    public final CardView cardView;
    public final ScrollView scrollView;
    public final TextView message;
    public final ImageView logo;
    public final ProgressBar progress;
    public final TextView status;
    public final FrameLayout overlay;

    /**
     * Arguments are stored without checks and are paired with fields only by their position. A
     * null passed here stays null in its field.
     */
    public SettingsPanelBinding(RelativeLayout rootView,
                                View header,
                                View footer,
                                TextView subtitle,
                                ImageView cover,
                                CardView cardView,
                                ScrollView scrollView,
                                TextView message,
                                ImageView logo,
                                ProgressBar progress,
                                TextView status,
                                FrameLayout overlay) {
        this.rootView = rootView;
        this.header = header;
        this.footer = footer;
        this.subtitle = subtitle;
        this.cover = cover;
        this.cardView = cardView;
        this.scrollView = scrollView;
        this.message = message;
        this.logo = logo;
        this.progress = progress;
        this.status = status;
        this.overlay = overlay;
    }

    /**
     * Fulfils ViewBinding by returning the rootView given to the constructor, which is the top of
     * this panel's hierarchy.
     */
    @NonNull
    @Override
    public View getRoot() {
        return rootView;
    }
}
