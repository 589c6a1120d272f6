/*
 * Gives typed access to the views of the dialog_yhxy_yszc layout, whose top view is a
 * RelativeLayout. Both inflate methods produce the tree and pass it to bind. bind finds seven
 * required child views in declaration order and keeps them in public final fields of one instance.
 * The first view that cannot be found stops the lookup and is reported by resource name in a
 * NullPointerException.
 */
package com.galderix.dyxhh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galderix.dyxhh.R;

public final class DialogYhxyYszcBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to RelativeLayout only after all lookups
   * succeed.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView content;

  /**
   * A RelativeLayout found by the id group, which is a separate view from rootView even though
   * both have the same type.
   */
  @NonNull
  public final RelativeLayout group;

  @NonNull
  public final TextView negative;

  @NonNull
  public final TextView positive;

  @NonNull
  public final CardView positiveButton;

  @NonNull
  public final TextView title;

  private DialogYhxyYszcBinding(@NonNull RelativeLayout rootView, @NonNull CardView cardView,
      @NonNull TextView content, @NonNull RelativeLayout group, @NonNull TextView negative,
      @NonNull TextView positive, @NonNull CardView positiveButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.content = content;
    this.group = group;
    this.negative = negative;
    this.positive = positive;
    this.positiveButton = positiveButton;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogYhxyYszcBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogYhxyYszcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout params. When attachToParent is true
    // the parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.dialog_yhxy_yszc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogYhxyYszcBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is stored before each lookup so that a break leaves it naming the missing view. Example:
    // with card_view and content present but group missing, the block ends with id equal to
    // R.id.group and the remaining lookups do not run.
    missingId: {
      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.group;
      RelativeLayout group = ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Only reached once all seven lookups found their views.
      return new DialogYhxyYszcBinding((RelativeLayout) rootView, cardView, content, group,
          negative, positive, positiveButton, title);
    }
    // The numeric id is turned into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
