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
public final class CardItemBinding implements ViewBinding {
    public final RelativeLayout rootView;

    public final RelativeLayout container;
    public final View divider;
    public final View separator;
    public final ImageView icon;
    public final ImageView avatar;
    public final TextView title;
    public final CardView card;

    /**
     * Fields are assigned exactly as passed, with no null checks. Callers must pass arguments in
     * parameter order.
     */
    public CardItemBinding(RelativeLayout rootView,
                           RelativeLayout container,
                           View divider,
                           View separator,
                           ImageView icon,
                           ImageView avatar,
                           TextView title,
                           CardView card) {
        this.rootView = rootView;
        this.container = container;
        this.divider = divider;
        this.separator = separator;
        this.icon = icon;
        this.avatar = avatar;
        this.title = title;
        this.card = card;
    }

    @NonNull
    @Override
    public View getRoot() {
        // Returns the outer RelativeLayout, not container, which has the same type.
        return rootView;
    }
}
