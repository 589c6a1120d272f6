/*
 * Holds the chat screen's views in final fields so the handlers reach them without lookups. The
 * log pair infoText and scrollView is appended to and scrolled by ChatUiTask kind 5, and copied or
 * cleared by ChatClickListener. chatList and refreshLayout change state once
 * ChatActivityTask.applyParsed has a list. avatarImageView and statusText are filled from the
 * avatar page's JSON by ChatUiTask kind 7. getRoot hands the outer RelativeLayout to the
 * ViewBinding contract.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.google.android.material.imageview.ShapeableImageView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * View binding for activity_chat. ChatActivity.onCreate looks every view up and passes them in
 * parameter order.
 */
public final class ChatBinding implements ViewBinding {
    /**
     * The outer layout of the whole screen, returned by getRoot.
     */
    public final RelativeLayout root;

    public final View gradientLeft;
    public final View gradientBottom;
    // 内核过低卡片上的“重试”“帮助”
    public final CardView retryButton;
    public final CardView helpButton;
    public final ImageView sparkButton;
    /**
     * applyParsed hides its shimmer skeleton once a parse yields items. ChatActivityTask kind 10
     * asks it for the holder at adapter position 0, which is null when that row is not laid out.
     */
    public final ShimmerRecyclerView chatList;
    public final TextView loginButton;
    public final ImageView settingsButton;
    public final CardView refreshButton;
    public final ShapeableImageView avatarImageView;
    public final ImageView clearButton;
    // 日志面板
    public final ScrollView scrollView;
    /**
     * Every log line is appended here, so the copy and clear buttons act on the whole session's
     * log.
     */
    public final TextView infoText;
    public final LinearLayout contentLayout;
    /**
     * applyParsed switches pull-to-refresh on only after a parse returned items. The refresh
     * button reuses the same path through ChatRefreshListener.
     */
    public final SmartRefreshLayout refreshLayout;
    // 内核过低卡片上的文字（statusText 除外，它是顶部的登录状态/昵称）
    public final TextView versionText;
    public final TextView statusText;
    public final TextView kernelText;
    public final TextView downloadText;
    public final TextView packageText;
    public final TextView minVersionText;
    public final TextView latestVersionText;
    public final TextView startButton;
    // 内核过低时代替列表显示的卡片
    public final SmartRefreshLayout updateCard;

    /**
     * Views of one type can be swapped without a compile error. For example, retryButton and
     * helpButton are both CardView, so argument order is the only thing tying each field to its
     * view.
     */
    public ChatBinding(RelativeLayout root, View gradientLeft, View gradientBottom, CardView retryButton,
                       CardView helpButton, ImageView sparkButton, ShimmerRecyclerView chatList,
                       TextView loginButton, ImageView settingsButton, CardView refreshButton,
                       ShapeableImageView avatarImageView, ImageView clearButton, ScrollView scrollView,
                       TextView infoText, LinearLayout contentLayout, SmartRefreshLayout refreshLayout,
                       TextView versionText, TextView statusText, TextView kernelText, TextView downloadText,
                       TextView packageText, TextView minVersionText, TextView latestVersionText,
                       TextView startButton, SmartRefreshLayout updateCard) {
        this.root = root;
        this.gradientLeft = gradientLeft;
        this.gradientBottom = gradientBottom;
        this.retryButton = retryButton;
        this.helpButton = helpButton;
        this.sparkButton = sparkButton;
        this.chatList = chatList;
        this.loginButton = loginButton;
        this.settingsButton = settingsButton;
        this.refreshButton = refreshButton;
        this.avatarImageView = avatarImageView;
        this.clearButton = clearButton;
        this.scrollView = scrollView;
        this.infoText = infoText;
        this.contentLayout = contentLayout;
        this.refreshLayout = refreshLayout;
        this.versionText = versionText;
        this.statusText = statusText;
        this.kernelText = kernelText;
        this.downloadText = downloadText;
        this.packageText = packageText;
        this.minVersionText = minVersionText;
        this.latestVersionText = latestVersionText;
        this.startButton = startButton;
        this.updateCard = updateCard;
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }
}
