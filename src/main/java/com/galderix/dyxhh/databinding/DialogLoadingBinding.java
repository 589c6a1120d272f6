/*
 * Gives typed access to the dialog_loading layout, whose only required child is a
 * LottieAnimationView. The inflate methods build the tree and pass it to bind, which finds that
 * view by id or throws a NullPointerException naming the missing id.
 */
package com.galderix.dyxhh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.galderix.dyxhh.R;

public final class DialogLoadingBinding implements ViewBinding {
  /**
   * bind casts the top view to RelativeLayout, so the layout must have one there.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LottieAnimationView lottieView;

  private DialogLoadingBinding(@NonNull RelativeLayout rootView,
      @NonNull LottieAnimationView lottieView) {
    this.rootView = rootView;
    this.lottieView = lottieView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root to the parent only when asked. A null parent
    // together with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoadingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the required view if it is missing.
    int id;
    // With one required view the block has one exit: id stays R.id.lottie_view when it is missing.
    missingId: {
      id = R.id.lottie_view;
      LottieAnimationView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      return new DialogLoadingBinding((RelativeLayout) rootView, lottieView);
    }
    // Turns the id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
