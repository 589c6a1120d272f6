/*
 * Gives typed access to the fourteen required views of the item_message_list layout, whose top
 * view is a LinearLayout. They include a SwipeMenuLayout, a MaterialCardView, a
 * ShapeableImageView, several image and text views, and nested containers. Both inflate methods
 * build the tree and hand it to bind. bind finds each view by id in a fixed order and stores them
 * in public final fields, or throws a NullPointerException naming the first id that could not be
 * found. One field, layout_2, is bound from the id layout, so field names do not always match ids.
 */
package com.galderix.dyxhh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.galderix.dyxhh.R;

public final class ItemMessageListBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it is given to LinearLayout, so the layout's top view
   * must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView btnTop;

  @NonNull
  public final TextView content;

  /**
   * Found by the id group; its type is SwipeMenuLayout, unlike the RelativeLayout that other
   * layouts bind under that id.
   */
  @NonNull
  public final SwipeMenuLayout group;

  @NonNull
  public final ShapeableImageView headImg;

  @NonNull
  public final CardView istop;

  @NonNull
  public final ImageView istopIcon;

  @NonNull
  public final ImageView ivTopIcon;

  /**
   * Filled from R.id.layout, not from an id named layout_2. Renaming either side needs the lookup
   * in bind kept in step.
   */
  @NonNull
  public final RelativeLayout layout_2;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView numText;

  @NonNull
  public final LinearLayoutCompat rightGroup;

  @NonNull
  public final ImageView sparkIcon;

  @NonNull
  public final LinearLayout sparkLayout;

  @NonNull
  public final TextView time;

  private ItemMessageListBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView btnTop, @NonNull TextView content, @NonNull SwipeMenuLayout group,
      @NonNull ShapeableImageView headImg, @NonNull CardView istop, @NonNull ImageView istopIcon,
      @NonNull ImageView ivTopIcon, @NonNull RelativeLayout layout_2, @NonNull TextView name,
      @NonNull TextView numText, @NonNull LinearLayoutCompat rightGroup,
      @NonNull ImageView sparkIcon, @NonNull LinearLayout sparkLayout, @NonNull TextView time) {
    this.rootView = rootView;
    this.btnTop = btnTop;
    this.content = content;
    this.group = group;
    this.headImg = headImg;
    this.istop = istop;
    this.istopIcon = istopIcon;
    this.ivTopIcon = ivTopIcon;
    this.layout_2 = layout_2;
    this.name = name;
    this.numText = numText;
    this.rightGroup = rightGroup;
    this.sparkIcon = sparkIcon;
    this.sparkLayout = sparkLayout;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the row is neither attached nor given a parent's
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that a parent, if given, only supplies layout params.
    // attachToParent true needs a non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.item_message_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Views are looked up in field order from btn_top to time, and id is updated before each
    // lookup. If several are missing, only the first is reported. Example: with num_text and time
    // both absent, id is R.id.num_text when the block is left.
    missingId: {
      id = R.id.btn_top;
      MaterialCardView btnTop = ViewBindings.findChildViewById(rootView, id);
      if (btnTop == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.group;
      SwipeMenuLayout group = ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
        break missingId;
      }

      id = R.id.head_img;
      ShapeableImageView headImg = ViewBindings.findChildViewById(rootView, id);
      if (headImg == null) {
        break missingId;
      }

      id = R.id.istop;
      CardView istop = ViewBindings.findChildViewById(rootView, id);
      if (istop == null) {
        break missingId;
      }

      id = R.id.istop_icon;
      ImageView istopIcon = ViewBindings.findChildViewById(rootView, id);
      if (istopIcon == null) {
        break missingId;
      }

      id = R.id.iv_top_icon;
      ImageView ivTopIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTopIcon == null) {
        break missingId;
      }

      // The local is named layout2 while the field is layout_2, and the id is layout. The
      // constructor call below links them by position.
      id = R.id.layout;
      RelativeLayout layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.num_text;
      TextView numText = ViewBindings.findChildViewById(rootView, id);
      if (numText == null) {
        break missingId;
      }

      id = R.id.right_group;
      LinearLayoutCompat rightGroup = ViewBindings.findChildViewById(rootView, id);
      if (rightGroup == null) {
        break missingId;
      }

      id = R.id.spark_icon;
      ImageView sparkIcon = ViewBindings.findChildViewById(rootView, id);
      if (sparkIcon == null) {
        break missingId;
      }

      id = R.id.spark_layout;
      LinearLayout sparkLayout = ViewBindings.findChildViewById(rootView, id);
      if (sparkLayout == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned views. The arguments must stay in the
      // constructor's parameter order, since several neighbours share a type, such as the three
      // ImageViews and four TextViews, and a swap would still compile.
      return new ItemMessageListBinding((LinearLayout) rootView, btnTop, content, group, headImg,
          istop, istopIcon, ivTopIcon, layout2, name, numText, rightGroup, sparkIcon, sparkLayout,
          time);
    }
    // getResourceName turns the numeric id into its resource name so the exception says which view
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
