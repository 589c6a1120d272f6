package com.galderix.dyxhh.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.core.content.res.ResourcesCompat;

import com.galderix.dyxhh.R;

import java.util.Locale;

/**
 * 滚轮选择器 View。
 * <p>
 * 1. 接收触摸与 Scroller 输出；
 * 2. 维护滚动偏移量与选中值；
 * 3. 绘制中心项及上下旁项。
 */
public class WheelPickerView extends View {

    /** 默认主文字字号，单位 sp。 */
    private static final float DEFAULT_TEXT_SIZE_SP = 36f;

    /** 默认旁项字号，单位 sp。 */
    private static final float DEFAULT_SMALL_TEXT_SIZE_SP = 28f;

    /** 默认上下各显示的旁项行数，总行数为 2N + 1。 */
    private static final int DEFAULT_PREVIEW_ROWS = 2;

    /** 每个条目上下各留的间距，单位 dp。 */
    private static final int ITEM_SPACING_DP = 8;

    /** 拖动超出边界后的阻尼系数，越小抗拉感越强。 */
    private static final float EDGE_DAMP = 0.3f;

    /** 松手瞬间继承 fling 速度的比例 (0 = 完全无惯性, 1 = 完全继承)。 */
    private static final float FLING_DAMP = 0.3f;

    /** 软边界在吸附边界之外再放宽的条目比例。 */
    private static final float OVERSHOOT_HALF = 0.5f;

    private final Paint mPaint;

    /**
     * 当前数值到手势偏移量的线性映射关系（value 为居中显示的值）：
     * dragOffset = (mValue - value) * mItemHeight
     */
    private float mDragOffset;

    /** 速度追踪器 */
    private final VelocityTracker mVelocityTracker;
    private final OverScroller mScroller;
    private final float mTouchSlop;
    private float mLastTouchY;
    private float mDownY;
    private boolean mIsDragging;

    /** 当前是否正在由 Scroller 驱动滚动 */
    private boolean mIsFlinging = false;
    private boolean mIsSnapping = false;

    private OnValueChangeListener mListener;
    private int mCenterY;
    private float mTextSizeSp = DEFAULT_TEXT_SIZE_SP;
    private float mSmallTextSizeSp = DEFAULT_SMALL_TEXT_SIZE_SP;
    private int mPreviewRows = DEFAULT_PREVIEW_ROWS;
    private int mItemHeight;

    private int mMinValue = 0;
    private int mMaxValue = 59;
    private int mValue = 0;
    /** true=无限循环, false=有限区间 */
    private boolean mWrap = true;
    private String mFormat = "%02d";

    /** 数值变化回调。 */
    public interface OnValueChangeListener {
        void onValueChange(WheelPickerView picker, int oldVal, int newVal);
    }

    public WheelPickerView(Context context) {
        this(context, null);
    }

    public WheelPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.WheelPickerView, defStyleAttr, 0);
            try {
                float density = getResources().getDisplayMetrics().density;
                int defaultTextPx = (int) (DEFAULT_TEXT_SIZE_SP * density);
                int defaultSmallPx = (int) (DEFAULT_SMALL_TEXT_SIZE_SP * density);
                int textSizePx = array.getDimensionPixelSize(R.styleable.WheelPickerView_wheelTextSize, defaultTextPx);
                int smallTextSizePx = array.getDimensionPixelSize(R.styleable.WheelPickerView_wheelSmallTextSize, defaultSmallPx);

                // Sizes are turned back into sp because mItemHeight and onDraw multiply by
                // scaledDensity again. If scaledDensity is not positive, the default sp values
                // stay.
                float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
                if (scaledDensity > 0f) {
                    mTextSizeSp = textSizePx / scaledDensity;
                    mSmallTextSizeSp = smallTextSizePx / scaledDensity;
                    // The side size is capped at the main size, so items never grow as they move
                    // away from the center.
                    if (mSmallTextSizeSp > mTextSizeSp) {
                        mSmallTextSizeSp = mTextSizeSp;
                    }
                }

                int previewRows = array.getInt(R.styleable.WheelPickerView_wheelPreviewRows, DEFAULT_PREVIEW_ROWS);
                // Rows are kept within 1 to 3. At least one row keeps maxDist in onDraw from being
                // zero.
                mPreviewRows = Math.max(1, previewRows);
                if (mPreviewRows > 3) {
                    mPreviewRows = 3;
                }
            } finally {
                array.recycle();
            }
        }

        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        Typeface rubik = ResourcesCompat.getFont(getContext(), R.font.rubik);
        mPaint.setTypeface(rubik != null ? Typeface.create(rubik, Typeface.BOLD) : Typeface.DEFAULT_BOLD);

        float itemSpacingPx = ITEM_SPACING_DP * 2 * getResources().getDisplayMetrics().density;
        // Height is spacing on both sides plus the main text size. Example: density 2 and
        // scaledDensity 2 give 32 + 72 = 104 px.
        mItemHeight = (int) (itemSpacingPx + mTextSizeSp * getResources().getDisplayMetrics().scaledDensity);

        mScroller = new OverScroller(getContext());
        mVelocityTracker = VelocityTracker.obtain();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterY = h / 2;
    }

    private void checkValueChange() {
        // Whole items are moved out of the offset into mValue, so the picture stays put. Example:
        // height 100 and offset 260 give 3 items, so the value drops by 3 and the offset becomes
        // -40. Dragging down therefore lowers the value.
        int items = Math.round(mDragOffset / mItemHeight);
        if (items == 0) {
            return;
        }

        int oldVal = mValue;
        int newVal = oldVal - items;
        int range = mMaxValue - mMinValue + 1;

        if (mWrap) {
            // The double modulo keeps negative results in range. Example: range 0..59 maps -2 to
            // 58.
            newVal = ((newVal - mMinValue) % range + range) % range + mMinValue;
        } else {
            newVal = Math.max(mMinValue, Math.min(mMaxValue, newVal));
        }

        // The offset is consumed only when the value actually changes. A clamped value that stays
        // the same leaves the offset for the spring-back.
        if (newVal != oldVal) {
            mValue = newVal;
            mDragOffset -= items * mItemHeight;
            if (mListener != null) {
                mListener.onValueChange(this, oldVal, newVal);
            }
        }
    }

    /**
     * 对超出软边界的拖动偏移量施加橡皮筋阻尼效果。
     * 允许小幅越界，松手后再回弹。
     */
    private float dampAgainstBounds(float rawOffset) {
        if (mWrap) return rawOffset;

        // 获取带有过冲余幅的边界
        float[] bounds = getSoftBounds();
        float minOffset = bounds[0];
        float maxOffset = bounds[1];

        float damped;
        if (rawOffset > maxOffset) {
            // 超出上边界：阻尼逼近到最大允许位置
            damped = maxOffset + (rawOffset - maxOffset) * EDGE_DAMP;
        } else if (rawOffset < minOffset) {
            // 超出下边界：阻尼逼近到最小允许位置
            damped = minOffset + (rawOffset - minOffset) * EDGE_DAMP;
        } else {
            damped = rawOffset;
        }
        return damped;
    }

    /**
     * 严格的吸附边界。松手时偏移量若超出此范围，先回弹到边界再吸附。
     */
    private float[] getSnapBounds() {
        if (mWrap || mItemHeight <= 0) return new float[]{Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY};
        // These are the offsets at which mMaxValue or mMinValue would sit at the center. Example:
        // 0..59, value 10 and height 100 give [-4900, 1000].
        float minOffset = (float) (mValue - mMaxValue) * mItemHeight;
        float maxOffset = (float) (mValue - mMinValue) * mItemHeight;
        return new float[]{minOffset, maxOffset};
    }

    /**
     * 在吸附边界外各放宽半个条目，用于拖动阻尼以及限制 fling 的终点不能越界过深。
     */
    private float[] getSoftBounds() {
        if (mWrap || mItemHeight <= 0) return new float[]{Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY};
        // With the same numbers this gives [-4950, 1050].
        float minOffset = (mValue - mMaxValue - OVERSHOOT_HALF) * mItemHeight;
        float maxOffset = (mValue - mMinValue + OVERSHOOT_HALF) * mItemHeight;
        return new float[]{minOffset, maxOffset};
    }

    private int getValueForOffset(int relativeIndex) {
        int range = mMaxValue - mMinValue + 1;
        // If max is below min, every row shows mMinValue.
        if (range <= 0) return mMinValue;

        int target = mValue + relativeIndex;
        if (mWrap) {
            return ((target - mMinValue) % range + range) % range + mMinValue;
        }
        // -1 marks an empty row outside the range, and onDraw skips it.
        return (target >= mMinValue && target <= mMaxValue) ? target : -1;
    }

    /**
     * A bounded wheel first animates back to the nearest limit. When that snap ends, computeScroll
     * calls checkValueChange. The limits are whole multiples of the item height, so no further
     * snap is needed.
     */
    private void snapOrSpringBack() {
        if (!mWrap) {
            float[] bounds = getSnapBounds();
            float minOffset = bounds[0];
            float maxOffset = bounds[1];

            // 检查是否超出边界
            if (mDragOffset > maxOffset) {
                // 上边界弹簧回弹
                int int_off = (int) mDragOffset;
                int int_target = (int) maxOffset;
                int dy = int_target - int_off;
                // A gap under 2 px is set directly instead of animated.
                if (Math.abs(dy) >= 2) {
                    mIsSnapping = true;
                    mScroller.startScroll(0, int_off, 0, dy, 180);
                    postInvalidateOnAnimation();
                    return;
                } else {
                    mDragOffset = maxOffset;
                }
            } else if (mDragOffset < minOffset) {
                // 下边界弹簧回弹
                int int_off = (int) mDragOffset;
                int int_target = (int) minOffset;
                int dy = int_target - int_off;
                if (Math.abs(dy) >= 2) {
                    mIsSnapping = true;
                    mScroller.startScroll(0, int_off, 0, dy, 180);
                    postInvalidateOnAnimation();
                    return;
                } else {
                    mDragOffset = minOffset;
                }
            }
        }
        snapToNearest();
    }

    private void snapToNearest() {
        // The target is the nearest whole-item offset. Example: offset 160 with height 100 gives
        // 200.
        int target = Math.round(mDragOffset / mItemHeight) * mItemHeight;
        int int_off = (int) mDragOffset;
        int dy = target - int_off;

        if (Math.abs(dy) < 2) {
            mDragOffset = target;
            checkValueChange();
            invalidate();
            return;
        }

        mIsSnapping = true;
        mScroller.startScroll(0, int_off, 0, dy, 200);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // The scroller owns mDragOffset while it runs. A finished fling is followed by a snap, and
        // a finished snap commits the value.
        if (mScroller.computeScrollOffset()) {
            mDragOffset = mScroller.getCurrY();
            postInvalidateOnAnimation();
        } else if (mIsFlinging) {
            mIsFlinging = false;
            snapOrSpringBack();
        } else if (mIsSnapping) {
            mIsSnapping = false;
            checkValueChange();
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text is drawn at half the width.
        int width = getWidth();

        float position = mDragOffset / mItemHeight;
        int baseOffset = Math.round(position);
        float fractionOffset = position - baseOffset;

        for (int i = -mPreviewRows; i <= mPreviewRows; i++) {
            // baseOffset shifts the value shown by each row. fractionOffset lies within about ±0.5
            // and moves the rows between whole positions.
            int val = getValueForOffset(i - baseOffset);
            if (val < 0) continue;

            float itemY = mCenterY + i * mItemHeight + fractionOffset * mItemHeight;
            float distFromCenter = Math.abs(itemY - mCenterY);
            float maxDist = mItemHeight * mPreviewRows;
            
            float ratio = distFromCenter / maxDist;
            // factor is 1 at the center and 0 at mPreviewRows rows away or further.
            float factor = Math.max(0f, 1f - ratio);

            float sizeSp = mSmallTextSizeSp + (mTextSizeSp - mSmallTextSizeSp) * factor;
            float density = getResources().getDisplayMetrics().scaledDensity;
            mPaint.setTextSize(sizeSp * density);
            
            // 主色：深蓝灰。透明度: 主项饱和，旁项柔浅
            int alpha = (int) (factor * factor * 215 + 40);
            int color = Color.argb(alpha, 0x1F, 0x29, 0x37);
            mPaint.setColor(color);

            String text = String.format(Locale.CHINA, mFormat, val);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Moving the baseline by half of ascent plus descent centers the glyphs vertically on
            // itemY.
            float baseline = itemY - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, width / 2f, baseline, mPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalRows = 2 * mPreviewRows + 1;
        // Example: 2 preview rows and a 104 px item height ask for 5 × 104 = 520 px.
        int desiredHeight = totalRows * mItemHeight;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any fling or snap, so the finger takes over from the current
                // offset.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    mIsFlinging = false;
                    mIsSnapping = false;
                }
                mDownY = event.getY();
                mLastTouchY = mDownY;
                mIsDragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_MOVE: {
                float dy = event.getY() - mLastTouchY;
                float distance = event.getY() - mDownY;
                // The slop test uses the total distance from the down point. mLastTouchY is only
                // updated while dragging, so the first drag step includes the slop distance.
                if (!mIsDragging && Math.abs(distance) > mTouchSlop) {
                    mIsDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mIsDragging) {
                    mDragOffset = mDragOffset + dy;
                    mDragOffset = dampAgainstBounds(mDragOffset);
                    mLastTouchY = event.getY();
                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityY = mVelocityTracker.getYVelocity();

                    // The threshold is in px per second: ten times the slop.
                    if (Math.abs(velocityY) > mTouchSlop * 10f) {
                        // Only FLING_DAMP of the release speed is kept. Example: 3000 px/s becomes
                        // 900.
                        int int_vel = (int) (velocityY * FLING_DAMP);
                        int int_off = (int) mDragOffset;

                        if (mWrap) {
                            mScroller.fling(0, int_off, 0, int_vel, 0, 0,
                                    Integer.MIN_VALUE, Integer.MAX_VALUE);
                        } else {
                            float[] bounds = getSoftBounds();
                            float minF = bounds[0];
                            float maxF = bounds[1];
                            // Infinite bounds occur when mItemHeight is not positive, and they are
                            // mapped to the int limits before casting.
                            int minBound = minF <= Float.NEGATIVE_INFINITY ? Integer.MIN_VALUE : (int) minF;
                            int maxBound = maxF >= Float.POSITIVE_INFINITY ? Integer.MAX_VALUE : (int) maxF;
                            mScroller.fling(0, int_off, 0, int_vel, 0, 0, minBound, maxBound);
                        }
                        mIsFlinging = true;
                        postInvalidateOnAnimation();
                    } else {
                        snapOrSpringBack();
                    }
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    // A tap may have stopped a fling or snap between items; settle from there.
                    snapOrSpringBack();
                }
                mIsDragging = false;
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    snapOrSpringBack();
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    snapOrSpringBack();
                }
                mIsDragging = false;
                return true;
        }
        return true;
    }

    /** 设置数值区间 */
    public void setRange(int min, int max, int initialValue) {
        mMinValue = min;
        mMaxValue = max;
        // The initial value is clamped into the new range, and any partial drag offset is dropped.
        mValue = Math.max(min, Math.min(max, initialValue));
        mDragOffset = 0f;
        invalidate();
    }

    /** 设置数值显示格式 */
    public void setFormat(String format) {
        if (format != null) {
            mFormat = format;
        }
    }

    /** 设置为无限循环模式或固定区间模式 */
    public void setWrap(boolean wrap) {
        mWrap = wrap;
    }

    /** 获取当前选中值 */
    public int getValue() {
        return mValue;
    }

    /**
     * 设置当前值。animate 参数未使用，始终立即更新。
     */
    public void setValue(int value, boolean animate) {
        // The scroller is stopped first so that computeScroll cannot overwrite the reset offset.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
            mIsFlinging = false;
            mIsSnapping = false;
        }
        int newVal = Math.max(mMinValue, Math.min(mMaxValue, value));
        mValue = newVal;
        mDragOffset = 0f;
        invalidate();
    }

    /** 监听数值变化 */
    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mListener = listener;
    }
}
