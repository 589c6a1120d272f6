/*
 * Gives typed access to the views of the dialog_edittext layout, including a TextInputLayout and
 * the TextInputEditText with id bookUrl. Both inflate methods produce the view tree and pass it to
 * bind. bind looks up ten required child views in a fixed order and returns one instance whose
 * public final fields hold them, with the top view kept for getRoot. If a view is missing, nothing
 * is built and a NullPointerException reports the first missing id by its resource name.
 */
package com.galderix.dyxhh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galderix.dyxhh.R;

public final class DialogEdittextBinding implements ViewBinding {
  /**
   * Held as the top of the tree. The cast in bind needs the layout's top view to be a
   * ConstraintLayout, or bind throws ClassCastException after the lookups.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from the id bookUrl, the only camel-case id here; the other ids use underscores.
   */
  @NonNull
  public final TextInputEditText bookUrl;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final RelativeLayout group;

  @NonNull
  public final TextInputLayout itemEd;

  @NonNull
  public final LinearLayout itemLinEd;

  @NonNull
  public final TextView negative;

  @NonNull
  public final TextView positive;

  @NonNull
  public final CardView positiveButton;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  private DialogEdittextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText bookUrl, @NonNull CardView cardView, @NonNull RelativeLayout group,
      @NonNull TextInputLayout itemEd, @NonNull LinearLayout itemLinEd, @NonNull TextView negative,
      @NonNull TextView positive, @NonNull CardView positiveButton, @NonNull TextView subTitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.bookUrl = bookUrl;
    this.cardView = cardView;
    this.group = group;
    this.itemEd = itemEd;
    this.itemLinEd = itemLinEd;
    this.negative = negative;
    this.positive = positive;
    this.positiveButton = positiveButton;
    this.subTitle = subTitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEdittextBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEdittextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the parent only contributes layout params. Attaching is
    // done by hand below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_edittext, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEdittextBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in the order bookUrl, card_view, group, item_ed, item_lin_ed, negative,
    // positive, positive_button, sub_title, title. Only the first failure is reported. Example: if
    // both group and title are missing, id is R.id.group when the block is left.
    missingId: {
      id = R.id.bookUrl;
      TextInputEditText bookUrl = ViewBindings.findChildViewById(rootView, id);
      if (bookUrl == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.group;
      RelativeLayout group = ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
        break missingId;
      }

      id = R.id.item_ed;
      TextInputLayout itemEd = ViewBindings.findChildViewById(rootView, id);
      if (itemEd == null) {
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

      id = R.id.positive;
      TextView positive = ViewBindings.findChildViewById(rootView, id);
      if (positive == null) {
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

      // Reached only after all ten views were found. The arguments follow the constructor's
      // parameter order.
      return new DialogEdittextBinding((ConstraintLayout) rootView, bookUrl, cardView, group,
          itemEd, itemLinEd, negative, positive, positiveButton, subTitle, title);
    }
    // Converts the id into its resource name so the message says which view is missing, not a bare
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
