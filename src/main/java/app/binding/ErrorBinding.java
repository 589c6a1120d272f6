/*
 * Keeps the crash screen's views in final fields so ErrorActivity and ErrorClickListener reach
 * them without lookups; ErrorClickListener copies title's text as the crash report.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for the crash screen (activity_error). It holds the inflated views so callers don't
 * have to look them up again.
 */
public final class ErrorBinding implements ViewBinding {
    public final RelativeLayout rootView;

    /**
     * An inner RelativeLayout of the same type as rootView, so swapping the first two constructor
     * arguments still compiles and makes getRoot return the wrong view.
     */
    public final RelativeLayout header;
    public final View gradientLeft;
    public final View gradientBottom;
    public final ImageView icon;
    public final ImageView copyButton;
    /**
     * Holds the crash report text that the copy click puts on the clipboard, so whatever is shown
     * here is exactly what gets copied.
     */
    public final TextView title;
    public final CardView restartCard;

    /**
     * Fields are assigned exactly as passed, with no null checks. Callers must pass arguments in
     * parameter order.
     */
    public ErrorBinding(RelativeLayout rootView,
                        RelativeLayout header,
                        View gradientLeft,
                        View gradientBottom,
                        ImageView icon,
                        ImageView copyButton,
                        TextView title,
                        CardView restartCard) {
        this.rootView = rootView;
        this.header = header;
        this.gradientLeft = gradientLeft;
        this.gradientBottom = gradientBottom;
        this.icon = icon;
        this.copyButton = copyButton;
        this.title = title;
        this.restartCard = restartCard;
    }

    @NonNull
    @Override
    public View getRoot() {
        // Returns the outer RelativeLayout, not header, which has the same type.
        return rootView;
    }
}
