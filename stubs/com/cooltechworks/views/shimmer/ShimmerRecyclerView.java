// Small working replacement for ShimmerRecyclerView (com.cooltechworks:shimmerrecyclerview, not served here): a RecyclerView that can show placeholder rows instead of its adapter's rows.
package com.cooltechworks.views.shimmer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ShimmerRecyclerView extends RecyclerView {
    private static final int PLACEHOLDER_ROWS = 8;

    private Adapter<?> actualAdapter;
    /**
     * These are always eight plain grey bars with no animation, and styled attributes are ignored,
     * unlike the library, which draws animated shimmer rows from its demo-layout attributes.
     */
    private final Adapter<ViewHolder> shimmerAdapter = new Adapter<ViewHolder>() {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // 灰色占位条，代替一行会话
            View bar = new View(parent.getContext());
            int h = (int) (64 * parent.getResources().getDisplayMetrics().density);
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            lp.setMargins(h / 4, h / 8, h / 4, h / 8);
            bar.setLayoutParams(new LayoutParams(lp));
            bar.setBackgroundColor(Color.parseColor("#FFE6E6E6"));
            return new ViewHolder(bar) { };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // 占位行没有数据可绑定
        }

        @Override
        public int getItemCount() {
            return PLACEHOLDER_ROWS;
        }
    };
    private boolean shimmerShown = false;

    public ShimmerRecyclerView(@NonNull Context context) {
        super(context);
    }

    public ShimmerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShimmerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        actualAdapter = adapter;
        // 骨架显示期间只记下真实 adapter，hideShimmerAdapter() 时再换回
        if (!shimmerShown) {
            super.setAdapter(adapter);
        }
    }

    /** 隐藏骨架，显示真实列表。 */
    public void hideShimmerAdapter() {
        if (!shimmerShown) return;
        shimmerShown = false;
        super.setAdapter(actualAdapter);
    }

    /** 显示骨架占位行。 */
    public void showShimmerAdapter() {
        shimmerShown = true;
        super.setAdapter(shimmerAdapter);
    }
}
