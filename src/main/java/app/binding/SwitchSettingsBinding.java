/*
 * Keeps typed, final references to every view of a settings screen: a header with two gradient
 * views and an icon, four rows for auto start, background running, spark content and spark time, a
 * logout card, a launch row, four MaterialSwitch toggles and four labels. The single constructor
 * fills all the fields in one step, so the object is complete once it is built. Callers then
 * attach listeners or read switch states straight from the fields, and getRoot supplies the outer
 * RelativeLayout as the view to attach.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.materialswitch.MaterialSwitch;

public final class SwitchSettingsBinding implements ViewBinding {
    public final RelativeLayout rootView;

    /**
     * header and launchRow have the same RelativeLayout type as rootView, so swapping those
     * constructor arguments still compiles and silently binds the wrong view.
     */
    public final RelativeLayout header;
    /**
     * The gradient views are typed as plain View, so only View methods such as visibility or
     * background are available on them without a cast.
     */
    public final View gradientLeft;
    public final View gradientBottom;
    public final ImageView icon;
    public final LinearLayout autoStartRow;
    public final LinearLayout backgroundRunRow;
    public final LinearLayout sparkContentRow;
    public final LinearLayout sparkTimeRow;
    public final CardView logoutButton;
    public final RelativeLayout launchRow;
    /**
     * The switches are MaterialSwitch, a CompoundButton subclass, so their checked state is read
     * and set through isChecked and setChecked.
     */
    public final MaterialSwitch autoSparkSwitch;
    public final MaterialSwitch highPerfSwitch;
    public final MaterialSwitch notifySwitch;
    public final MaterialSwitch sendIfSparkedSwitch;
    public final TextView brandLabel;
    public final TextView autoLabel;
    public final TextView statusLabel;
    public final TextView hintLabel;

    /**
     * Takes nineteen arguments, the root plus eighteen child views, and assigns each one to its
     * field unchecked. Argument order is the only thing that pairs an argument with its field.
     */
    public SwitchSettingsBinding(RelativeLayout rootView,
                                 RelativeLayout header,
                                 View gradientLeft,
                                 View gradientBottom,
                                 ImageView icon,
                                 LinearLayout autoStartRow,
                                 LinearLayout backgroundRunRow,
                                 LinearLayout sparkContentRow,
                                 LinearLayout sparkTimeRow,
                                 CardView logoutButton,
                                 RelativeLayout launchRow,
                                 MaterialSwitch autoSparkSwitch,
                                 MaterialSwitch highPerfSwitch,
                                 MaterialSwitch notifySwitch,
                                 MaterialSwitch sendIfSparkedSwitch,
                                 TextView brandLabel,
                                 TextView autoLabel,
                                 TextView statusLabel,
                                 TextView hintLabel) {
        this.rootView = rootView;
        this.header = header;
        this.gradientLeft = gradientLeft;
        this.gradientBottom = gradientBottom;
        this.icon = icon;
        this.autoStartRow = autoStartRow;
        this.backgroundRunRow = backgroundRunRow;
        this.sparkContentRow = sparkContentRow;
        this.sparkTimeRow = sparkTimeRow;
        this.logoutButton = logoutButton;
        this.launchRow = launchRow;
        this.autoSparkSwitch = autoSparkSwitch;
        this.highPerfSwitch = highPerfSwitch;
        this.notifySwitch = notifySwitch;
        this.sendIfSparkedSwitch = sendIfSparkedSwitch;
        this.brandLabel = brandLabel;
        this.autoLabel = autoLabel;
        this.statusLabel = statusLabel;
        this.hintLabel = hintLabel;
    }

    @NonNull
    @Override
    public View getRoot() {
        // Returns rootView, not header or launchRow, which are also RelativeLayouts.
        return rootView;
    }
}
