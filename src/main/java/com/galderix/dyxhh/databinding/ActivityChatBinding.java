/*
 * Holds typed references to the views of the activity_chat layout, so callers reach them through
 * fields instead of repeated lookups. Both inflate methods expand R.layout.activity_chat and pass
 * the resulting root to bind. bind resolves each child by ID in a fixed order. It either builds an
 * instance through the private constructor or throws, naming the first ID it could not find.
 * Because only bind calls the constructor, every field of an instance is non-null. getRoot and the
 * main field return the same RelativeLayout.
 */
package com.galderix.dyxhh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.galderix.dyxhh.R;

/**
 * activity_chat 布局的视图绑定类。
 *
 * <p>通过 {@link #inflate(LayoutInflater)} 创建实例，
 * 通过 {@link #bind(View)} 绑定已有视图。</p>
 */
public final class ActivityChatBinding implements ViewBinding {
  /** 根布局 */
  @NonNull
  private final RelativeLayout rootView;

  /** 顶部应用栏布局 */
  @NonNull
  public final RelativeLayout appBarLayout;

  /** 背景视图 */
  @NonNull
  public final View background;

  /** 背景遮罩 */
  @NonNull
  public final View backgroundShade;

  /** 设置按钮 */
  @NonNull
  public final ImageView btnSetting;

  /** 聊天记录列表 */
  @NonNull
  public final RecyclerView chatRecyclerView;

  /** 复制按钮 */
  @NonNull
  public final ImageView copy;

  /** 头像 */
  @NonNull
  public final ShapeableImageView headImg;

  /** 日志内容的滚动容器 */
  @NonNull
  public final ScrollView logScrollView;

  /** 日志文本内容显示控件 */
  @NonNull
  public final TextView logTextView;

  /** 日志面板容器 */
  @NonNull
  public final LinearLayout logView;

  /** 根容器布局 */
  @NonNull
  public final RelativeLayout main;

  /** 内容卡片 */
  @NonNull
  public final CardView myContent;

  /** 下拉刷新容器 */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  /** 显示距今天数的文本 */
  @NonNull
  public final TextView tvDaysAgo;

  /** 标题文本 */
  @NonNull
  public final TextView tvTitle;

  /**
   * Reachable only from bind, which has already null-checked every argument, so none of the final
   * fields can hold null; bind passes the same root object for both rootView and main.
   */
  private ActivityChatBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout appBarLayout, @NonNull View background,
      @NonNull View backgroundShade, @NonNull ImageView btnSetting,
      @NonNull RecyclerView chatRecyclerView, @NonNull ImageView copy,
      @NonNull ShapeableImageView headImg, @NonNull ScrollView logScrollView,
      @NonNull TextView logTextView, @NonNull LinearLayout logView, @NonNull RelativeLayout main,
      @NonNull CardView myContent, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull TextView tvDaysAgo, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.background = background;
    this.backgroundShade = backgroundShade;
    this.btnSetting = btnSetting;
    this.chatRecyclerView = chatRecyclerView;
    this.copy = copy;
    this.headImg = headImg;
    this.logScrollView = logScrollView;
    this.logTextView = logTextView;
    this.logView = logView;
    this.main = main;
    this.myContent = myContent;
    this.refreshLayout = refreshLayout;
    this.tvDaysAgo = tvDaysAgo;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the object bind cast from its argument, which is also stored in main.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * 从布局中绑定视图。
   *
   * @param rootView 根视图（必须包含所有期望的子视图）
   * @return 绑定后的 ActivityChatBinding 实例
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Always holds the ID of the lookup in progress, so after a break it identifies exactly which
    // view was absent.
    int id;
    // Labeled block: any failed lookup breaks to the error path below and skips construction, so
    // reaching the return means all fourteen child lookups succeeded.
    missingId: {
      id = R.id.appBarLayout;
      // findChildViewById searches the children of rootView and their descendants and returns null
      // when no view has the ID. The result type is inferred from the variable, so a view of a
      // different class with this ID fails here with ClassCastException instead of at the null
      // check.
      RelativeLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.background;
      View background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.background_shade;
      View backgroundShade = ViewBindings.findChildViewById(rootView, id);
      if (backgroundShade == null) {
        break missingId;
      }

      id = R.id.btn_setting;
      ImageView btnSetting = ViewBindings.findChildViewById(rootView, id);
      if (btnSetting == null) {
        break missingId;
      }

      id = R.id.chat_recycler_view;
      RecyclerView chatRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (chatRecyclerView == null) {
        break missingId;
      }

      // Lookups run in field-name order, so if several views are absent, for example both copy and
      // tv_title, the exception reports copy because it is checked first.
      id = R.id.copy;
      ImageView copy = ViewBindings.findChildViewById(rootView, id);
      if (copy == null) {
        break missingId;
      }

      id = R.id.head_img;
      ShapeableImageView headImg = ViewBindings.findChildViewById(rootView, id);
      if (headImg == null) {
        break missingId;
      }

      id = R.id.log_scroll_view;
      ScrollView logScrollView = ViewBindings.findChildViewById(rootView, id);
      if (logScrollView == null) {
        break missingId;
      }

      id = R.id.log_text_view;
      TextView logTextView = ViewBindings.findChildViewById(rootView, id);
      if (logTextView == null) {
        break missingId;
      }

      id = R.id.log_view;
      LinearLayout logView = ViewBindings.findChildViewById(rootView, id);
      if (logView == null) {
        break missingId;
      }

      // The root itself serves as main and is not searched for. This cast throws
      // ClassCastException if bind receives a root that is not a RelativeLayout.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.my_content;
      CardView myContent = ViewBindings.findChildViewById(rootView, id);
      if (myContent == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.tvDaysAgo;
      TextView tvDaysAgo = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysAgo == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootView is cast again for the root parameter, so rootView and main end up as one object.
      return new ActivityChatBinding((RelativeLayout) rootView, appBarLayout, background,
          backgroundShade, btnSetting, chatRecyclerView, copy, headImg, logScrollView, logTextView,
          logView, main, myContent, refreshLayout, tvDaysAgo, tvTitle);
    }
    // Turns the ID left in id into its full resource name, so the message names the view whose
    // lookup failed, such as the entry for R.id.copy.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view aborts with an exception rather than yielding a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * 从布局文件中创建视图并绑定。
   *
   * @param inflater  布局充气器（用于展开 XML 布局）
   * @return 新建的 ActivityChatBinding 实例
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the inflater has no parent to build the root's layout params
    // from, and the root is left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  /**
   * 从布局文件中创建视图并绑定，可选择附加到父容器。
   *
   * @param inflater  布局充气器（用于展开 XML 布局）
   * @param parent    可选的父 ViewGroup（如果为 null 且 attachToParent 为 false，
   *                  生成的视图不附加到父视图）
   * @param attachToParent 是否将生成的视图附加到 parent
   * @return 新建的 ActivityChatBinding 实例
   */
  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here. When parent is given, the inflater uses it only to
    // build the root's layout params, and attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true. The view is added before bind
      // runs, so if bind throws, the root stays in parent.
      parent.addView(root);
    }
    // Applies the same checks as binding an existing view, so a layout lacking any required ID
    // fails here.
    return bind(root);
  }
}
