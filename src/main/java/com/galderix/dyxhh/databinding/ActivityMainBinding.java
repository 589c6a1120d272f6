/*
 * Wraps the view tree of activity_main in final, typed fields for the activity to use. inflate
 * expands R.layout.activity_main, optionally adds the root to a parent, and then calls bind. bind
 * walks thirteen child IDs in order and stops at the first one that cannot be found, reporting its
 * resource name in a NullPointerException. On success it passes every found view, plus the root
 * cast to RelativeLayout, to the private constructor. getRoot and main therefore expose the same
 * view.
 */
package com.galderix.dyxhh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galderix.dyxhh.R;

/**
 * activity_main 布局的视图绑定类。
 *
 * <p>通过 {@link #inflate(LayoutInflater)} 创建实例，
 * 通过 {@link #bind(View)} 绑定已有视图。</p>
 */
public final class ActivityMainBinding implements ViewBinding {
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

  /** 关闭浏览器按钮 */
  @NonNull
  public final TextView closeBrowserBtn;

  /** info 图标按钮 */
  @NonNull
  public final ImageView info;

  /** jczt 卡片 */
  @NonNull
  public final CardView jcztCard;

  /** 启动抖音按钮 */
  @NonNull
  public final CardView launchDouyinBtn;

  /** 日志内容的滚动容器 */
  @NonNull
  public final ScrollView logScrollView;

  /** 日志文本内容显示控件 */
  @NonNull
  public final TextView logTextView;

  /** 根容器布局 */
  @NonNull
  public final RelativeLayout main;

  /** 二维码显示 ImageView */
  @NonNull
  public final ImageView qrCodeImageView;

  /** 二维码加载进度条 */
  @NonNull
  public final ProgressBar qrProgressBar;

  /** 显示距今天数的文本 */
  @NonNull
  public final TextView tvDaysAgo;

  /** WebView 容器 */
  @NonNull
  public final FrameLayout webviewContainer;

  /**
   * Private so that instances come only from bind, which guarantees each argument was found.
   * rootView and main receive the same object.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout appBarLayout, @NonNull View background,
      @NonNull View backgroundShade, @NonNull TextView closeBrowserBtn, @NonNull ImageView info,
      @NonNull CardView jcztCard, @NonNull CardView launchDouyinBtn,
      @NonNull ScrollView logScrollView, @NonNull TextView logTextView, @NonNull RelativeLayout main,
      @NonNull ImageView qrCodeImageView, @NonNull ProgressBar qrProgressBar,
      @NonNull TextView tvDaysAgo, @NonNull FrameLayout webviewContainer) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.background = background;
    this.backgroundShade = backgroundShade;
    this.closeBrowserBtn = closeBrowserBtn;
    this.info = info;
    this.jcztCard = jcztCard;
    this.launchDouyinBtn = launchDouyinBtn;
    this.logScrollView = logScrollView;
    this.logTextView = logTextView;
    this.main = main;
    this.qrCodeImageView = qrCodeImageView;
    this.qrProgressBar = qrProgressBar;
    this.tvDaysAgo = tvDaysAgo;
    this.webviewContainer = webviewContainer;
  }

  /**
   * The object returned is the one also held by main.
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
   * @return 绑定后的 ActivityMainBinding 实例
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so when a lookup returns null this variable still holds the ID
    // that failed.
    int id;
    // Each missing view breaks out of this block; only when all thirteen lookups succeed is the
    // return inside it reached.
    missingId: {
      id = R.id.appBarLayout;
      // Searches the descendants of rootView for the ID and yields null when none matches. The
      // generic result is cast to the declared type, so a view of another class under this ID
      // throws ClassCastException here.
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

      id = R.id.closeBrowserBtn;
      TextView closeBrowserBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBrowserBtn == null) {
        break missingId;
      }

      id = R.id.info;
      ImageView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.jczt_card;
      CardView jcztCard = ViewBindings.findChildViewById(rootView, id);
      if (jcztCard == null) {
        break missingId;
      }

      // The view behind this ID is a CardView, not a Button, so the layout must declare it as a
      // CardView or this assignment fails with a class cast.
      id = R.id.launchDouyinBtn;
      CardView launchDouyinBtn = ViewBindings.findChildViewById(rootView, id);
      if (launchDouyinBtn == null) {
        break missingId;
      }

      id = R.id.logScrollView;
      ScrollView logScrollView = ViewBindings.findChildViewById(rootView, id);
      if (logScrollView == null) {
        break missingId;
      }

      id = R.id.logTextView;
      TextView logTextView = ViewBindings.findChildViewById(rootView, id);
      if (logTextView == null) {
        break missingId;
      }

      // Not searched for: the root is reused as main. If the root is not a RelativeLayout, this
      // cast throws ClassCastException before the remaining lookups run.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.qrCodeImageView;
      ImageView qrCodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImageView == null) {
        break missingId;
      }

      id = R.id.qrProgressBar;
      ProgressBar qrProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (qrProgressBar == null) {
        break missingId;
      }

      id = R.id.tvDaysAgo;
      TextView tvDaysAgo = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysAgo == null) {
        break missingId;
      }

      id = R.id.webviewContainer;
      FrameLayout webviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webviewContainer == null) {
        break missingId;
      }

      // The root is cast a second time for the root parameter, so rootView and main hold the same
      // reference.
      return new ActivityMainBinding((RelativeLayout) rootView, appBarLayout, background,
          backgroundShade, closeBrowserBtn, info, jcztCard, launchDouyinBtn, logScrollView,
          logTextView, main, qrCodeImageView, qrProgressBar, tvDaysAgo, webviewContainer);
    }
    // Resolves the stored ID to its full resource name. For example, a layout without
    // qrProgressBar but with every earlier view yields a message ending in that ID's name.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException, so no binding with an absent view is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * 从布局文件中创建视图并绑定。
   *
   * @param inflater  布局充气器（用于展开 XML 布局）
   * @return 新建的 ActivityMainBinding 实例
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so layout params declared on the layout's root are not applied and the
    // view is not placed in any hierarchy.
    return inflate(inflater, null, false);
  }

  /**
   * 从布局文件中创建视图并绑定，可选择附加到父容器。
   *
   * @param inflater  布局充气器（用于展开 XML 布局）
   * @param parent    可选的父 ViewGroup（如果为 null 且 attachToParent 为 false，
   *                  生成的视图不附加到父视图）
   * @param attachToParent 是否将生成的视图附加到 parent
   * @return 新建的 ActivityMainBinding 实例
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never lets the inflater attach the view. A non-null parent only supplies layout params, and
    // attachment is handled just below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent set to true throws here. The root is attached
      // before bind validates it, so a failing bind leaves an attached view behind.
      parent.addView(root);
    }
    // Any required view missing from the inflated layout makes this call throw rather than return.
    return bind(root);
  }
}
