/*
 * Builds and drives one dialog at a time through static state. load and both Build overloads
 * replace the shared loadDialog and contentView with a new dialog and an inflated layout, then
 * return a new DialogUtils. That instance's chained setters look up views in the shared
 * contentView, and show attaches the view and displays the dialog. Because the state is static,
 * each new load or Build drops the reference to the previous dialog, and setters called before any
 * builder fail on the null view. Separate helpers expand a bottom sheet to full height and keep
 * scrollable children from losing touch gestures to their parents.
 */
package com.galderix.dyxhh.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.galderix.dyxhh.R;

public class DialogUtils {

    /**
     * Shared by every instance, so the last load or Build wins, and dismiss and the click
     * callbacks act on whatever dialog it holds at that moment.
     */
    public static AlertDialog loadDialog;

    @SuppressLint("StaticFieldLeak")
    private static View contentView;

    public interface OnClickListener {
        void onClick(AlertDialog dialog);
    }

    /** 载入对话框 */
    public static DialogUtils load(@NonNull Context context) {
        // load shows the dialog at once, while Build waits for an explicit show().
        loadDialog = new MaterialAlertDialogBuilder(context).create();
        contentView = View.inflate(context, R.layout.dialog_loading, null);
        LottieAnimationView lav = contentView.findViewById(R.id.lavLoader);
        if (Utils.isTablet(context)) {
            // Only on tablets is the loader resized through Utils.setLayoutParams.
            Utils.setLayoutParams(lav, 800, 0, 1);
        }
        loadDialog.setView(contentView);
        loadDialog.setCancelable(false);
        loadDialog.show();
        // The window background is set after show(). It is fully transparent, so only the layout's
        // own background is visible.
        loadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The returned instance has no state of its own; every method works on the static fields.
        return new DialogUtils();
    }
    /** 用指定布局创建对话框，找不到的控件会跳过 */
    public static DialogUtils Build(@NonNull Context context, int layoutResId) {
        // Each lookup below is null-checked, so any layout works and only the ids it contains are
        // wired.
        loadDialog = new MaterialAlertDialogBuilder(context).create();
        contentView = View.inflate(context, layoutResId, null);
        CardView btnPositive = contentView.findViewById(R.id.btnPositive);
        // By default the buttons only dismiss. setPositiveOnClickListener replaces this listener,
        // so a custom listener must dismiss the dialog itself if it should close.
        if (btnPositive != null)
            btnPositive.setOnClickListener(v -> loadDialog.dismiss());
        TextView btnNegative = contentView.findViewById(R.id.btnNegative);
        if (btnNegative != null)
            btnNegative.setOnClickListener(v -> loadDialog.dismiss());
        RelativeLayout relativeLayout = contentView.findViewById(R.id.relativeContent);
        if (relativeLayout != null)
            Utils.setViewGradientDrawableBackground(relativeLayout, GradientDrawable.Orientation.TL_BR, new int[]{context.getColor(R.color.progressBarStart), context.getColor(R.color.progressBarEnd)});
        return new DialogUtils();
    }
    /** 使用默认布局创建对话框 */
    public static DialogUtils Build(@NonNull Context context) {
        loadDialog = new MaterialAlertDialogBuilder(context).create();
        // Unlike the other overload, this one requires article_msdialog to contain all four ids,
        // because the views are used without null checks.
        contentView = View.inflate(context, R.layout.article_msdialog, null);
        CardView card = contentView.findViewById(R.id.dialog_card);
        RelativeLayout relativeLayout = contentView.findViewById(R.id.relativeContent);
        CardView btnPositive = contentView.findViewById(R.id.btnPositive);
        TextView btnNegative = contentView.findViewById(R.id.btnNegative);
        btnPositive.setOnClickListener(v -> loadDialog.dismiss());
        btnNegative.setOnClickListener(v -> loadDialog.dismiss());
        Utils.setViewGradientDrawableBackground(relativeLayout, GradientDrawable.Orientation.TL_BR, new int[]{context.getColor(R.color.progressBarStart), context.getColor(R.color.progressBarEnd)});
        if (Utils.isTablet(context)) {
            Utils.setLayoutParams(card, 800, 0, 1);
        }
        return new DialogUtils();
    }
    /** 获取视图 */
    public static @Nullable View getContentView(){return contentView;}
    /** 强制销毁对话框 */
    public static DialogUtils dismiss() {
        // Does nothing when no dialog has been created yet.
        if (loadDialog != null)
            loadDialog.dismiss();
        return new DialogUtils();
    }
    /** 递归为所有滚动控件加冲突修复监听 */
    private static void applyScrollConflictFixRecursive(@Nullable View view) {
        if (view == null) return;
        // The root is handled before its children, depth-first, so every scrollable view in the
        // tree gets the listener.
        applyScrollFix(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                applyScrollConflictFixRecursive(group.getChildAt(i));
            }
        }
    }
    /** 为滚动类控件添加触摸拦截修复 */
    @SuppressLint("ClickableViewAccessibility")
    private static void applyScrollFix(@Nullable View view) {
        if (view == null) return;
        // Setting a touch listener replaces any touch listener the view already had.
        if (view instanceof ScrollView
                || view instanceof NestedScrollView
                || view instanceof RecyclerView
                || view instanceof AbsListView
                || view instanceof EditText
                || view instanceof TextInputEditText) {
            //解决嵌套滚动混乱
            view.setOnTouchListener(DialogUtils::onScrollTouch);
        }
    }
    /** 底部弹窗显示后展开并铺满 */
    public static void setupToolboxBottomSheet(BottomSheetDialog dialog) {
        // The sheet view exists only once the dialog is shown, which is why the lookup happens
        // inside the show listener.
        dialog.setOnShowListener(d -> {
            FrameLayout sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet == null) return;

            // 吃满屏
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
            // Turning off fit-to-contents lets the expanded state reach the top of the parent
            // instead of stopping at the content height.
            behavior.setFitToContents(false);
            // With collapsed skipped and hideable on, dragging down dismisses the sheet instead of
            // parking it at peek height.
            behavior.setSkipCollapsed(true);
            behavior.setHideable(true);
            behavior.setDraggable(true);
            // 半展开比例接近全屏
            behavior.setHalfExpandedRatio(0.9999f);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // 强制 sheet 自己铺满
            ViewGroup.LayoutParams lp = sheet.getLayoutParams();
            // MATCH_PARENT makes the sheet fill the screen even when its content is short.
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            sheet.setLayoutParams(lp);

        });
    }

    /** 修复嵌套滚动冲突 */
    public static void fixScrollConflict(@Nullable View root) {
        // post runs the walk on the UI thread after the current work, so views attached in the
        // meantime are included.
        if (root == null) return;
        // post 之后再遍历子控件
        root.post(() -> applyScrollConflictFixRecursive(root));
    }

    /** 内层要滚的时候不让父级拦截。 */
    static boolean onScrollTouch(View v, MotionEvent e) {
        // 只要 v 还能纵向滚动
        if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
            // 不让父层拦截触摸事件
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        // UP/CANCEL 时交还给父层
        int action = e.getActionMasked();
        // Release happens only on up or cancel, so once a gesture starts on a scrollable view the
        // parent cannot take it over partway through.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // 不吃事件
        return false;
    }

    // ========== 绑定 View ========
    public DialogUtils setTitle(String title) {
        // Every setter does a fresh findViewById against the shared contentView and skips ids the
        // layout lacks.
        TextView tv = contentView.findViewById(R.id.txtTitle);
        if (tv != null) tv.setText(title);
        return this;
    }
    public DialogUtils setSubtitle(CharSequence subtitle) {
        TextView tv = contentView.findViewById(R.id.txtSubtitle);
        if (tv != null) {
            // A null or empty subtitle hides the view completely instead of leaving a blank line.
            if (subtitle == null || subtitle.length() == 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(subtitle);
                tv.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }
    public DialogUtils setContent(CharSequence content) {
        TextView tv = contentView.findViewById(R.id.txtContent);
        if (tv != null) tv.setText(content);
        return this;
    }
    public DialogUtils setContentGravity(int gravity) {
        TextView tv = contentView.findViewById(R.id.txtContent);
        if (tv != null) tv.setGravity(gravity);
        return this;
    }

    public DialogUtils setPositive(String positive) {
        // The text goes to a separate txtPositive view, not the btnPositive card, while
        // setNegative writes directly onto btnNegative, which is itself a TextView.
        TextView tv = contentView.findViewById(R.id.txtPositive);
        if (tv != null) tv.setText(positive);
        return this;
    }
    public DialogUtils setNegative(String negative) {
        TextView tv = contentView.findViewById(R.id.btnNegative);
        if (tv != null) tv.setText(negative);
        return this;
    }

    public DialogUtils setPositiveOnClickListener(OnClickListener listener) {
        CardView btn = contentView.findViewById(R.id.btnPositive);
        if (btn != null) {
            // The listener gets loadDialog as it is at click time, not as it was when this setter
            // ran.
            btn.setOnClickListener(v -> notifyPositiveClick(listener, v));
        }
        return this;
    }
    public DialogUtils setNegativeOnClickListener(OnClickListener listener) {
        TextView tv = contentView.findViewById(R.id.btnNegative);
        if (tv != null) {
            tv.setOnClickListener(v -> notifyNegativeClick(listener, v));
        }
        return this;
    }

    public CharSequence getEditTextText(@IdRes int editId) {
        TextInputEditText et = contentView.findViewById(editId);
        // Returns the live Editable of the field, or "" when the id or its text is missing.
        return (et != null && et.getText() != null) ? et.getText() : "";
    }
    public DialogUtils setEditText(@IdRes int editId, CharSequence text) {
        TextInputEditText et = contentView.findViewById(editId);
        if (et != null) {
            et.setText(text);
            // Moves the cursor to the end of the new text; for "abc" that is position 3.
            et.setSelection(et.getText() == null ? 0 : et.getText().length());
        }
        return this;
    }
    public DialogUtils setEditTextHint(@IdRes int tvId, CharSequence hint) {
        TextInputEditText tv = contentView.findViewById(tvId);
        if (tv != null) tv.setHint(hint);
        return this;
    }
    public DialogUtils setCancelable(boolean cancelable) {
        // One flag covers both the back key and taps outside the dialog.
        loadDialog.setCancelable(cancelable);
        // 点外部是否关闭
        loadDialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }
    public DialogUtils show() {
        // The layout is attached only now, so all setters can run before show.
        loadDialog.setView(contentView);
        loadDialog.show();
        // The background is replaced after show, the same as in load.
        loadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return this;
    }

    // ========== 回调分发（带 dialog 引用） ==========
    private static void notifyPositiveClick(OnClickListener l, View v) { l.onClick(DialogUtils.loadDialog); }
    private static void notifyNegativeClick(OnClickListener l, View v) { l.onClick(DialogUtils.loadDialog); }

}
