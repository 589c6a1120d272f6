/*
 * Gives typed access to the views of the dialog_data layout, so callers need no findViewById
 * calls. Both inflate methods build the view tree and hand it to bind, which looks up eight
 * required child views by id and stores them in public final fields of one immutable instance.
 * bind can also be called alone on a tree that is already inflated. If a required view is absent,
 * the lookup stops at the first missing id and a NullPointerException names that id's resource
 * name.
 */
package com.galderix.dyxhh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galderix.dyxhh.R;
import com.galderix.dyxhh.widget.WheelPickerView;

public final class DialogDataBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to ConstraintLayout after every lookup
   * succeeds, so a tree whose top view is another type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final LinearLayout itemLinEd;

  @NonNull
  public final TextView negative;

  @NonNull
  public final CardView positiveButton;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final WheelPickerView wpvMonth;

  @NonNull
  public final WheelPickerView wpvYear;

  private DialogDataBinding(@NonNull ConstraintLayout rootView, @NonNull CardView cardView,
      @NonNull LinearLayout itemLinEd, @NonNull TextView negative,
      @NonNull CardView positiveButton, @NonNull TextView subTitle, @NonNull TextView title,
      @NonNull WheelPickerView wpvMonth, @NonNull WheelPickerView wpvYear) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.itemLinEd = itemLinEd;
    this.negative = negative;
    this.positiveButton = positiveButton;
    this.subTitle = subTitle;
    this.title = title;
    this.wpvMonth = wpvMonth;
    this.wpvYear = wpvYear;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is not attached and receives no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params and attaching
    // is done in the next step. The parent must be non-null whenever attachToParent is true, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.dialog_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDataBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before each lookup, so after a break it holds the view that was not found and
    // later lookups are skipped. Example: if card_view is found but item_lin_ed is not, the block
    // is left with id equal to R.id.item_lin_ed.
    missingId: {
      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.item_lin_ed;
      LinearLayout itemLinEd = ViewBindings.findChildViewById(rootView, id);
      if (itemLinEd == null) {
        break missingId;
      }

      id = R.id.negative;
      TextView negative = ViewBindings.findChildViewById(rootView, id);
      if (negative == null) {
        break missingId;
      }

      id = R.id.positive_button;
      CardView positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.wpv_month;
      WheelPickerView wpvMonth = ViewBindings.findChildViewById(rootView, id);
      if (wpvMonth == null) {
        break missingId;
      }

      id = R.id.wpv_year;
      WheelPickerView wpvYear = ViewBindings.findChildViewById(rootView, id);
      if (wpvYear == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null views.
      return new DialogDataBinding((ConstraintLayout) rootView, cardView, itemLinEd, negative,
          positiveButton, subTitle, title, wpvMonth, wpvYear);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
