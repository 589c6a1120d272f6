/*
 * Exposes the views of the activity_setting layout as final, typed fields. The inflate overloads
 * expand R.layout.activity_setting, attach the root to a parent on request, and delegate to bind.
 * bind looks up twenty child IDs in field-name order and, at the first absent one, throws with
 * that ID's resource name. Otherwise it hands every found view and the root, cast to
 * RelativeLayout, to the private constructor. Every field of a returned instance is therefore
 * non-null, and getRoot and main refer to one view.
 */
package com.galderix.dyxhh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.galderix.dyxhh.R;

/**
 * activity_setting 布局的视图绑定类。
 *
 * <p>通过 {@link #inflate(LayoutInflater)} 创建实例，
 * 通过 {@link #bind(View)} 绑定已有视图。</p>
 */
public final class ActivitySettingBinding implements ViewBinding {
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

  /** 后台运行设置卡片 */
  @NonNull
  public final CardView cardBackgroundRun;

  /** 关闭按钮 */
  @NonNull
  public final ImageView close;

  /** 选项分组容器 */
  @NonNull
  public final LinearLayout group;

  /** 头像 */
  @NonNull
  public final ShapeableImageView headImg;

  /** 后台运行设置项布局 */
  @NonNull
  public final LinearLayout itemBackgroundRun;

  /** 火花内容设置项布局 */
  @NonNull
  public final LinearLayout itemSparkContent;

  /** 火花时间设置项布局 */
  @NonNull
  public final LinearLayout itemSparkTime;

  /** 根容器布局 */
  @NonNull
  public final RelativeLayout main;

  /** report 卡片 */
  @NonNull
  public final CardView reportCard;

  /** search 卡片 */
  @NonNull
  public final CardView searchCard;

  /** 启动 TikTok 按钮容器 */
  @NonNull
  public final RelativeLayout startTiktok;

  /** 自动续火花开关 */
  @NonNull
  public final MaterialSwitch switchAutoSpark;

  /** 完成通知开关 */
  @NonNull
  public final MaterialSwitch switchNotifyDone;

  /** 已续火花时仍发送开关 */
  @NonNull
  public final MaterialSwitch switchSendIfSparked;

  /** 后台运行文本 */
  @NonNull
  public final TextView tvBackgroundRun;

  /** 火花内容文本 */
  @NonNull
  public final TextView tvSparkContent;

  /** 火花时间文本 */
  @NonNull
  public final TextView tvSparkTime;

  /** WebView 容器 */
  @NonNull
  public final FrameLayout webviewContainer;

  /**
   * Only bind invokes this, after checking each view for null. The same root object arrives as
   * both rootView and main.
   */
  private ActivitySettingBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout appBarLayout, @NonNull View background,
      @NonNull View backgroundShade, @NonNull CardView cardBackgroundRun, @NonNull ImageView close,
      @NonNull LinearLayout group, @NonNull ShapeableImageView headImg,
      @NonNull LinearLayout itemBackgroundRun, @NonNull LinearLayout itemSparkContent,
      @NonNull LinearLayout itemSparkTime, @NonNull RelativeLayout main,
      @NonNull CardView reportCard, @NonNull CardView searchCard,
      @NonNull RelativeLayout startTiktok, @NonNull MaterialSwitch switchAutoSpark,
      @NonNull MaterialSwitch switchNotifyDone, @NonNull MaterialSwitch switchSendIfSparked,
      @NonNull TextView tvBackgroundRun, @NonNull TextView tvSparkContent,
      @NonNull TextView tvSparkTime, @NonNull FrameLayout webviewContainer) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.background = background;
    this.backgroundShade = backgroundShade;
    this.cardBackgroundRun = cardBackgroundRun;
    this.close = close;
    this.group = group;
    this.headImg = headImg;
    this.itemBackgroundRun = itemBackgroundRun;
    this.itemSparkContent = itemSparkContent;
    this.itemSparkTime = itemSparkTime;
    this.main = main;
    this.reportCard = reportCard;
    this.searchCard = searchCard;
    this.startTiktok = startTiktok;
    this.switchAutoSpark = switchAutoSpark;
    this.switchNotifyDone = switchNotifyDone;
    this.switchSendIfSparked = switchSendIfSparked;
    this.tvBackgroundRun = tvBackgroundRun;
    this.tvSparkContent = tvSparkContent;
    this.tvSparkTime = tvSparkTime;
    this.webviewContainer = webviewContainer;
  }

  /**
   * Hands back the root stored at construction; it is identical to the main field.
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
   * @return 绑定后的 ActivitySettingBinding 实例
   */
  @NonNull
  public static ActivitySettingBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so the error path after the block knows which view
    // was missing.
    int id;
    // A failed lookup leaves this block early and skips construction; the return inside it runs
    // only after all twenty lookups succeed.
    missingId: {
      id = R.id.appBarLayout;
      // The lookup covers rootView's children and everything below them and gives null when the ID
      // is absent. The generic result is cast to the variable's type, so a mismatched view class
      // throws ClassCastException at this assignment.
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

      // R.id names follow the layout and do not always match the field names, such as
      // card_background_run for cardBackgroundRun, or reportCard kept as is. A renamed ID must be
      // changed here as well as in the field.
      id = R.id.card_background_run;
      CardView cardBackgroundRun = ViewBindings.findChildViewById(rootView, id);
      if (cardBackgroundRun == null) {
        break missingId;
      }

      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.group;
      LinearLayout group = ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
        break missingId;
      }

      id = R.id.head_img;
      ShapeableImageView headImg = ViewBindings.findChildViewById(rootView, id);
      if (headImg == null) {
        break missingId;
      }

      id = R.id.item_background_run;
      LinearLayout itemBackgroundRun = ViewBindings.findChildViewById(rootView, id);
      if (itemBackgroundRun == null) {
        break missingId;
      }

      id = R.id.item_spark_content;
      LinearLayout itemSparkContent = ViewBindings.findChildViewById(rootView, id);
      if (itemSparkContent == null) {
        break missingId;
      }

      id = R.id.item_spark_time;
      LinearLayout itemSparkTime = ViewBindings.findChildViewById(rootView, id);
      if (itemSparkTime == null) {
        break missingId;
      }

      // The root doubles as main and is not searched for. This cast throws ClassCastException if
      // the given root is not a RelativeLayout.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.reportCard;
      CardView reportCard = ViewBindings.findChildViewById(rootView, id);
      if (reportCard == null) {
        break missingId;
      }

      id = R.id.searchCard;
      CardView searchCard = ViewBindings.findChildViewById(rootView, id);
      if (searchCard == null) {
        break missingId;
      }

      id = R.id.start_tiktok;
      RelativeLayout startTiktok = ViewBindings.findChildViewById(rootView, id);
      if (startTiktok == null) {
        break missingId;
      }

      // The three switches are declared as MaterialSwitch, so a layout that uses a plain switch
      // widget under these IDs fails with a class cast instead of a null result.
      id = R.id.switch_auto_spark;
      MaterialSwitch switchAutoSpark = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoSpark == null) {
        break missingId;
      }

      id = R.id.switch_notify_done;
      MaterialSwitch switchNotifyDone = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifyDone == null) {
        break missingId;
      }

      id = R.id.switch_send_if_sparked;
      MaterialSwitch switchSendIfSparked = ViewBindings.findChildViewById(rootView, id);
      if (switchSendIfSparked == null) {
        break missingId;
      }

      id = R.id.tv_background_run;
      TextView tvBackgroundRun = ViewBindings.findChildViewById(rootView, id);
      if (tvBackgroundRun == null) {
        break missingId;
      }

      id = R.id.tv_spark_content;
      TextView tvSparkContent = ViewBindings.findChildViewById(rootView, id);
      if (tvSparkContent == null) {
        break missingId;
      }

      id = R.id.tv_spark_time;
      TextView tvSparkTime = ViewBindings.findChildViewById(rootView, id);
      if (tvSparkTime == null) {
        break missingId;
      }

      id = R.id.webviewContainer;
      FrameLayout webviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webviewContainer == null) {
        break missingId;
      }

      // The root is cast once more for the root parameter, so rootView and main share a reference.
      return new ActivitySettingBinding((RelativeLayout) rootView, appBarLayout, background,
          backgroundShade, cardBackgroundRun, close, group, headImg, itemBackgroundRun,
          itemSparkContent, itemSparkTime, main, reportCard, searchCard, startTiktok,
          switchAutoSpark, switchNotifyDone, switchSendIfSparked, tvBackgroundRun, tvSparkContent,
          tvSparkTime, webviewContainer);
    }
    // Turns the last attempted ID into its full resource name. For example, if only tv_spark_time
    // were absent, every earlier lookup would succeed and the message would name tv_spark_time.
    String missingId = rootView.getResources().getResourceName(id);
    // The first missing view ends bind with this exception. Views checked after it are never
    // looked up, so one run reports at most one missing ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * 从布局文件中创建视图并绑定。
   *
   * @param inflater  布局充气器（用于展开 XML 布局）
   * @return 新建的 ActivitySettingBinding 实例
   */
  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument form with no parent, so layout params declared on the layout's root
    // are dropped and the view stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  /**
   * 从布局文件中创建视图并绑定，可选择附加到父容器。
   *
   * @param inflater  布局充气器（用于展开 XML 布局）
   * @param parent    可选的父 ViewGroup（如果为 null 且 attachToParent 为 false，
   *                  生成的视图不附加到父视图）
   * @param attachToParent 是否将生成的视图附加到 parent
   * @return 新建的 ActivitySettingBinding 实例
   */
  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching. A non-null parent only lets the inflater create matching
    // layout params for the root, and attaching is done below.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or this call throws. The root is
      // added before bind checks it, so a failed bind still leaves it inside parent.
      parent.addView(root);
    }
    // Subjects the freshly inflated tree to the same checks as any existing view, so a missing ID
    // surfaces as an exception from this call.
    return bind(root);
  }
}
