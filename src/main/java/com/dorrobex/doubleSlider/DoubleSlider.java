/*
 * Draws and drives a horizontal two-thumb range slider: a bar, a filled span between the thumbs,
 * two thumbs and optional text bubbles above or below them. onDraw lays out the bar first, and the
 * bar rectangle it stores, inset by half a bubble width at each end, is the scale that setValue
 * and the drag code use to convert between integer values and thumb pixel positions. Thumb
 * positions live in lowerSliderLeft and upperSlideLeft and values in curLowerValue and
 * curUpperValue, and both setValue and touch moves update them together. A touch grabs the thumb
 * last drawn under the finger, snaps it to an mStep pixel grid, pushes the other thumb if they
 * cross, and reports values to an OnSliderChangeListener.
 */
package com.dorrobex.doubleSlider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.uzmap.pkg.uzkit.UZUtility;

public class DoubleSlider extends View{

    public static final String TAG = "DoubleSlider";

    /**
     * lowerX和upperX的回调频率type
     * 频繁回调 FREQUENCY_CONTINUOUS
     * 离散回调 FREQUENCY_STEP
     */
    public int frequencyType = FREQUENCY_STEP;
    /**
     * 频繁回调
     */
    public static final int FREQUENCY_CONTINUOUS = 5;
    /**
     * 离散回调
     */
    public static final int FREQUENCY_STEP = 6;

    //滑条最大值
    private int mMaxValue = 100;
    //滑条最小值
    private int mMinValue = 0;
    //滑条的高度
    private double mBarHeight = UZUtility.dipToPix(10);
    //下面的滑块
    private RectF mLowerSlider = null;
    //上面的滑块
    private RectF mUpperSlider = null;
    //bar的矩形
    private RectF mBarRect = null;

    //滑条的画笔
    private Paint mLowerSliderPaint = null;
    private Paint mUpperSliderPaint = null;
    private Paint mBarPaint = null;
    /**
     * Fills the span between the thumb centres when no active-bar bitmap is set.
     */
    private Paint mActivePaint;
    /**
     * Shared by both bubbles for the bubble bitmap and the text, so setBubbleTextColor and
     * setBubbleTextSize affect both.
     */
    private Paint bubblePaint;


    public static final int ORIENTATION_HORIZONTAL = -1; //水平横向
    public static final int ORIENTATION_VERTICAL = -2; //垂直方向

    private Bitmap mLowerSlideBmp;// 滑块背景
    private Bitmap mUpperSlideBmp;// 滑块背景
    private Bitmap mBarBgBmp;// bar背景
    /**
     * 是否锁住滑块
     */
    private boolean lock = false;
    //滑块宽度
    private double mSliderWidth = UZUtility.dipToPix(20);
    //滑块高度
    private double mSliderHeight = UZUtility.dipToPix(15);
    /**
     * 气泡提示显示规则
     * 高亮 highlight
     * 显示 always
     * 隐藏 hide
     */
    private String bubbleShowType = "always";


    //滑块左边的位置
    private double lowerSliderLeft = 0;
    /**
     * Left edge of the upper thumb in view pixels; written by setValue and by drags, read by
     * onDraw.
     */
    private double upperSlideLeft = 0;


    /**
     * With BUBBLE_TOP the slider strip sits at the bottom of the view with bubbles above it; any
     * other value puts the strip at the top with bubbles below.
     */
    public static final int BUBBLE_TOP = 256, BUBBLE_BOTTOM = 257;

    private int mBubbleGravity = BUBBLE_TOP;


    /**事件回调监听**/
    private OnSliderChangeListener mOnSliderChangeListener;

    /**
     * Snap spacing in pixels along x, not in value units; drag code divides by it, so it should be
     * positive before the first drag.
     */
    private double mStep;

    /** Runs the delayed tasks that hide the bubbles in highlight mode; a touch down cancels them. */
    private Handler mHideHandler = new Handler(Looper.getMainLooper());

    /**
     * Wrapped around the number whenever setValue or a drag rebuilds bubble text.
     */
    private String mPrefix = "", mSuffix = "";

    /**
     * When set, it is stretched over the span between thumb centres instead of the mActivePaint
     * fill.
     */
    private Bitmap barActiveBgBmp = null;

    /**
     * Reused each draw and each set to a bitmap's full bounds, so the whole bitmap is scaled into
     * its target rectangle.
     */
    private Rect srcBubbleBgRect,
            srcLowerSliderRect,
            srcUpperSliderRect,
            srcBarRect,
            srcBarActiveRect;

    /**
     * 气泡的宽度 高度
     */
    private int bubbleW = UZUtility.dipToPix(20);
    private int bubbleH = UZUtility.dipToPix(15);

    /**
     * Optional; without it a bubble is only its text.
     */
    private Bitmap mBubbleBmp;
    //下滑块当前值
    private int curLowerValue;
    //上滑块当前值
    private int curUpperValue;
    /**
     * 当前按下的是upperSlider还是lowerSlider
     */
    private boolean isUpperDown = false;
    /**
     * Both flags can be true when the thumbs overlap; move handling checks the upper one first, so
     * it wins.
     */
    private boolean isLowerDown = false;

    /**
     * Index of the last mStep-wide x band that fired onMove in FREQUENCY_STEP mode; starts at 0
     * and is kept across gestures.
     */
    private int lastStepBucket = 0;

    /**
     * 是否绘制气泡
     */
    private boolean isDrawBubble = true;
    /**
     * 气泡的显示文字值
     */
    private String upperBubbleText;
    /**
     * Null until setValue, a drag or setBubbleText fills it; drawing skips empty or null text.
     */
    private String lowerBubbleText;


    /**
     * 初始化
     */
    public void initBar() {
        // rectActiveBg is created here, but drawActiveBg replaces it on every draw.
        mBarRect = new RectF();
        mBarPaint = new Paint();
        mBarPaint.setStyle(Paint.Style.FILL);
        mBarPaint.setAntiAlias(true);
        srcBarRect = new Rect();
        srcBarActiveRect = new Rect();
        rectActiveBg = new Rect();
        mActivePaint = new Paint();
        mActivePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * These init methods are public; calling one again replaces its paint and drops any colour set
     * earlier.
     */
    public void initLowerSlider() {
        mLowerSlider = new RectF();
        mLowerSliderPaint = new Paint();
        mLowerSliderPaint.setAntiAlias(true);
        srcLowerSliderRect = new Rect();
    }

    public void initUpperSlider() {
        mUpperSlider = new RectF();
        mUpperSliderPaint = new Paint();
        mUpperSliderPaint.setAntiAlias(true);
        srcUpperSliderRect = new Rect();
    }

    public void initBubble() {
        bubblePaint = new Paint();
        bubblePaint.setAntiAlias(true);
        bubblePaint.setFilterBitmap(true);
        srcBubbleBgRect = new Rect();
    }

    public DoubleSlider(Context context) {
        // The init calls must come before any setter, since setters such as setBarColor
        // dereference the paints they create.
        super(context);
        initBar();
        initLowerSlider();
        initUpperSlider();
        initBubble();
    }

    public void setBarHeight(int barHeight) {
        // Like most setters here it does not invalidate; the new height shows on the next draw.
        mBarHeight = barHeight;
    }

    public void setLock(boolean lock) {
        // Only move handling checks the lock; touch down and up still run and onEnd still fires.
        this.lock = lock;
    }

    public int getCurrentLowerValue() {
        return curLowerValue;
    }

    public int getCurrentUpperValue() {
        return curUpperValue;
    }

    public void setBarBgBmp(Bitmap barBgBmp) {
        mBarBgBmp = barBgBmp;
    }



    public void setBarActiveColor(int color) {
        // Unlike most setters, this one redraws at once.
        mActivePaint.setColor(color);
        invalidate();
    }

    public int getmMaxValue() {
        return mMaxValue;
    }

    public void setmMaxValue(int mMaxValue) {
        // Thumbs are not moved; positions are recomputed only by setValue or a drag. Max should
        // exceed min, since setValue divides by their difference.
        this.mMaxValue = mMaxValue;
    }

    public int getmMinValue() {
        return mMinValue;
    }

    public void setmMinValue(int mMinValue) {
        this.mMinValue = mMinValue;
    }

    public void setLowerSliderBgColor(int color) {
        mLowerSliderPaint.setColor(color);
    }

    public void setLowerSliderBg(Bitmap slideBmp) {
        mLowerSlideBmp = slideBmp;
    }

    public void setUpperSlideBg(Bitmap slideBmp) {
        mUpperSlideBmp = slideBmp;
    }

    public void setUpperSliderBgColor(int color) {
        mUpperSliderPaint.setColor(color);
    }

    public void setSliderWidth(double width) {
        mSliderWidth = width;
    }

    public void setSliderHeight(double height) {
        mSliderHeight = height;
    }

    public void setBubbleShowType(String showType) {
        // "highlight" and any other string leave isDrawBubble as it is; in highlight mode the
        // delayed tasks and touch-down handling toggle it.
        bubbleShowType = showType;
        if ("hide".equals(bubbleShowType)) {
            isDrawBubble = false;
        }
        if ("always".equals(bubbleShowType)) {
            isDrawBubble = true;
        }
    }

    public void setBubbleGravity(int gravity) {
        mBubbleGravity = gravity;
    }

    /**
     * Marks the first onDraw, after which mBarRect has a real width for setValue to scale by.
     */
    private boolean isFirst = true;

    @Override
    public void onDraw(Canvas canvas) {
        double lowerSliderTop;
        double upperSliderTop;
        double barTop;
        // The strip is as tall as the taller of thumb and bar, and both are centred in it.
        // Example: height 100, thumb 15, bar 10 gives strip 15; with BUBBLE_TOP barTop is 87.5 and
        // thumb top 85, otherwise 2.5 and 0.
        double stripHeight = Math.max(mSliderHeight, mBarHeight);
        if (mBubbleGravity == BUBBLE_TOP) {
            barTop = getHeight() - stripHeight + (stripHeight - mBarHeight) / 2;
            lowerSliderTop = upperSliderTop = getHeight() - stripHeight + (stripHeight - mSliderHeight) / 2;
        } else {
            barTop = (stripHeight - mBarHeight) / 2;
            lowerSliderTop = upperSliderTop = (stripHeight - mSliderHeight) / 2;
        }
        // Order matters: the bar sets mBarRect, which the span needs; the span is drawn before the
        // thumbs so they cover its ends.
        drawHorizontalBar(canvas, barTop);
        drawActiveBg(canvas, barActiveBgBmp, lowerSliderLeft ,upperSlideLeft);
        drawLowerSlider(canvas, lowerSliderLeft, lowerSliderTop);
        drawUpperSlider(canvas, upperSlideLeft, upperSliderTop);
        // The slider positions need mBarRect's width, which is only known once drawHorizontalBar
        // has run. So the stored values are applied once, after the first draw, and setValue
        // triggers a redraw with the real positions.
        if (isFirst) {
            isFirst = false;
            setValue(curLowerValue,curUpperValue);
        }
    }

    private Rect rectActiveBg = null;

    /**
     * Covers the bar's height from the lower thumb's centre to the upper thumb's centre, so it
     * needs mBarRect from drawHorizontalBar earlier in the same draw.
     */
    public void drawActiveBg(Canvas canvas, Bitmap barActiveBg,double lowerLeft,double upperLeft) {
        if (barActiveBg != null) {
            rectActiveBg = new Rect();
            rectActiveBg.left = (int) (lowerLeft + mSliderWidth / 2);
            rectActiveBg.right = (int) (upperLeft + mSliderWidth / 2);
            rectActiveBg.top = (int) mBarRect.top;
            rectActiveBg.bottom = (int) (mBarRect.bottom);
            srcBarActiveRect.left = 0;
            srcBarActiveRect.right = barActiveBg.getWidth();
            srcBarActiveRect.top = 0;
            srcBarActiveRect.bottom = barActiveBg.getHeight();
            canvas.drawBitmap(barActiveBg, srcBarActiveRect, rectActiveBg, mBarPaint);
        } else {
            rectActiveBg = new Rect();
            rectActiveBg.left = (int) (lowerLeft + mSliderWidth / 2);
            rectActiveBg.right = (int) (upperLeft + mSliderWidth / 2);
            rectActiveBg.top = (int) mBarRect.top;
            rectActiveBg.bottom = (int) (mBarRect.bottom);
            canvas.drawRect(rectActiveBg,mActivePaint);
        }

    }

    public void setTextDecoration(String prefix, String suffix) {
        // Only affects text built afterwards; current bubble text keeps the old decoration until
        // the next setValue or drag.
        mPrefix = prefix;
        mSuffix = suffix;
    }

    public void setBarActiveBg(Bitmap activeBmp) {
        barActiveBgBmp = activeBmp;
    }

    public void setBarColor(int color) {
        mBarPaint.setColor(color);
    }

    public void drawHorizontalBar(Canvas canvas, double barTop) {
        // The bar is inset by half a bubble width so a bubble centred at either end stays in the
        // view. Example: width 300, bubbleW 40 gives left 20, right 280, width 260. The right side
        // uses integer halving, so an odd bubbleW leaves it half a pixel off the left inset.
        // mBarRect is read later by setValue, the drag code and drawActiveBg.
        mBarRect.left = bubbleW / 2.0F;
        mBarRect.top = (float) barTop;
        mBarRect.right = getWidth()-bubbleW/2;
        mBarRect.bottom = (float) (mBarRect.top + mBarHeight);
        if (mBarBgBmp != null) {
            srcBarRect.left = 0;
            srcBarRect.top = 0;
            srcBarRect.right = mBarBgBmp.getWidth();
            srcBarRect.bottom = mBarBgBmp.getHeight();
            mBarPaint.setFilterBitmap(true);
            canvas.drawBitmap(mBarBgBmp, srcBarRect, mBarRect, mBarPaint);
        } else {
            canvas.drawRect(mBarRect, mBarPaint);
        }
    }

    /**
     * 设置上下滑块的值 确定滑块位置
     */
    public void setValue(int lower,int upper) {
        // Out-of-range input is ignored silently. Thumb positions use the smaller argument for the
        // lower thumb and the larger for the upper, while the stored values and texts keep the
        // arguments as given.
        if (lower < mMinValue || upper > mMaxValue){
            return;
        }
        curLowerValue = lower;
        curUpperValue = upper;
        upperBubbleText = mPrefix + String.valueOf(curUpperValue) + mSuffix;
        lowerBubbleText = mPrefix + String.valueOf(curLowerValue) + mSuffix;
        // Offset by half a thumb so that a value maps to the thumb's centre. Example: range
        // 0..100, bar left 20 and width 260, thumb 20 wide: startX is 10, value 25 gives 65 + 10 =
        // 75, centre 85 = 20 + 65.
        float startX = bubbleW / 2.0F - (float) mSliderWidth / 2.0F;
        int val = Math.min(lower,upper);
        // The scaled pixel offset is truncated to int before startX is added. Before the first
        // draw mBarRect has zero width, so both thumbs land at startX until onDraw's first pass
        // calls this again.
        lowerSliderLeft = (int) (((double) val - mMinValue) / ((double) mMaxValue - mMinValue) * mBarRect.width()) + startX;

        val = Math.max(lower,upper);
        upperSlideLeft = (int) (((double) val - mMinValue) / ((double) mMaxValue - mMinValue) * mBarRect.width()) + startX;

        // postInvalidate can be called off the UI thread; the new positions show on the next draw.
        postInvalidate();
        requestLayout();
    }



    public void setBubbleTextColor(int color) {
        bubblePaint.setColor(color);
    }

    public void setBubbleTextSize(int size) {
        bubblePaint.setTextSize(size);
    }

    public void setBubbleBg(Bitmap bg) {
        mBubbleBmp = bg;
    }

    public void setBubbleWidth(int w) {
        bubbleW = w;
    }

    public void setBubbleHeight(int h) {
        bubbleH = h;
    }

    public void setStep(double step) {
        // Pixels between snap points, not a value step; see the move handling.
        mStep = step;
    }

    /**
     * 绘制滑块
     */
    public void drawLowerSlider(Canvas canvas, double left, double top) {
        // mLowerSlider keeps this drawn rectangle, and touch hit-testing reads it, so grab regions
        // follow the last drawn position.
        mLowerSlider.left = (float) left;
        mLowerSlider.top = (float) top;
        mLowerSlider.right = (float) (mLowerSlider.left + mSliderWidth);
        mLowerSlider.bottom = (float) (mLowerSlider.top + mSliderHeight);
        if (mLowerSlideBmp != null) {
            srcLowerSliderRect.left = 0;
            srcLowerSliderRect.top = 0;
            srcLowerSliderRect.right = mLowerSlideBmp.getWidth();
            srcLowerSliderRect.bottom = mLowerSlideBmp.getHeight();
            mLowerSliderPaint.setFilterBitmap(true);
            canvas.drawBitmap(mLowerSlideBmp, srcLowerSliderRect, mLowerSlider, mLowerSliderPaint);
        } else {
            canvas.drawRect(mLowerSlider, mLowerSliderPaint);
        }
        if (isDrawBubble) {
            // The bubble is centred over the thumb, 5dp above its top or below its bottom; bubbleW
            // is halved with integer division.
            double centerLower = mLowerSlider.left + mLowerSlider.width() / 2;

            double bl, br, bt, bb;

            bl = centerLower - bubbleW / 2;
            br = centerLower + bubbleW / 2;
            if (BUBBLE_TOP == mBubbleGravity) {
                bt = mLowerSlider.top - bubbleH - UZUtility.dipToPix(5);
                bb = mLowerSlider.top - UZUtility.dipToPix(5);
            } else {
                bt = mLowerSlider.bottom + UZUtility.dipToPix(5);
                bb = mLowerSlider.bottom + bubbleH + UZUtility.dipToPix(5);
            }
            RectF rf = new RectF();
            rf.left = (float) bl;
            rf.right = (float)br;
            rf.top = (float) bt;
            rf.bottom = (float) bb;
            if (mBubbleBmp != null) {
                srcBubbleBgRect.left = 0;
                srcBubbleBgRect.right = mBubbleBmp.getWidth();
                srcBubbleBgRect.top = 0;
                srcBubbleBgRect.bottom = mBubbleBmp.getHeight();
                canvas.drawBitmap(mBubbleBmp, srcBubbleBgRect, rf, bubblePaint);
            }
            // Empty text is skipped, but the bubble bitmap is still drawn.
            if (!TextUtils.isEmpty(lowerBubbleText)) {
                drawTextInCenter(canvas,bubblePaint,rf,lowerBubbleText);
            }
        }
    }

    public void drawTextInCenter(Canvas canvas,Paint paint,RectF targetRect,String xVal) {
        // The baseline centres the font's top-to-bottom extent in the box. Example: box top 0,
        // height 40, fontMetrics top -30 and bottom 8: extent 38, (40 - 38) / 2 = 1, baseline 1 +
        // 30 = 31. It also leaves the shared paint set to centre alignment.
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        int baseline = (int) (targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(xVal, targetRect.centerX(), baseline, paint);
     }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.i("debug","onVisibilityChanged");
    }

    public void drawUpperSlider(Canvas canvas, double left, double top) {
        // Same as the lower thumb, except for where a bottom bubble goes.
        mUpperSlider.left = (float) left;
        mUpperSlider.top = (float) top;
        mUpperSlider.right = (float) (mUpperSlider.left + mSliderWidth);
        mUpperSlider.bottom = (float) (mUpperSlider.top + mSliderHeight);
        if (mUpperSlideBmp != null) {
            srcUpperSliderRect.left = 0;
            srcUpperSliderRect.top = 0;
            srcUpperSliderRect.right = mUpperSlideBmp.getWidth();
            srcUpperSliderRect.bottom = mUpperSlideBmp.getHeight();
            mUpperSliderPaint.setFilterBitmap(true);
            canvas.drawBitmap(mUpperSlideBmp, srcUpperSliderRect, mUpperSlider, mUpperSliderPaint);
        } else {
            canvas.drawRect(mUpperSlider, mUpperSliderPaint);
        }
        if (isDrawBubble) {
            double centerUpper = mUpperSlider.left + mUpperSlider.width() / 2;
            double bl, br, bt, bb;
            bl = centerUpper - bubbleW / 2;
            br = centerUpper + bubbleW / 2;
            if (mBubbleGravity == BUBBLE_TOP) {
                bt = mUpperSlider.top - bubbleH - UZUtility.dipToPix(5);
                bb = mUpperSlider.top - UZUtility.dipToPix(5);
            } else {
                // Below the bar, this bubble is placed from the lower thumb's bottom plus one bar
                // height, so it sits mBarHeight lower than the lower bubble and needs
                // drawLowerSlider to have run earlier in the draw.
                bt = mBarHeight + mLowerSlider.bottom + UZUtility.dipToPix(5);
                bb = mBarHeight + mLowerSlider.bottom + bubbleH + UZUtility.dipToPix(5);
            }
            RectF rf = new RectF();
            rf.left = (float) bl;
            rf.right = (float)br;
            rf.top = (float) bt;
            rf.bottom = (float) bb;
            if (mBubbleBmp != null) {
                srcBubbleBgRect.left = 0;
                srcBubbleBgRect.right = mBubbleBmp.getWidth();
                srcBubbleBgRect.top = 0;
                srcBubbleBgRect.bottom = mBubbleBmp.getHeight();
                canvas.drawBitmap(mBubbleBmp, srcBubbleBgRect, rf, bubblePaint);
            }
            if (!TextUtils.isEmpty(upperBubbleText)) {
                drawTextInCenter(canvas,bubblePaint,rf,upperBubbleText);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i("debug","onAttachedToWindow");
        // In highlight mode bubbles show for 2 seconds after attach, then hide; a touch down
        // cancels this task.
        if ("highlight".equals(bubbleShowType)) {
            mHideHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDrawBubble = false;
                    invalidate();
                }
            },2000);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the unmasked action, so multi-touch pointer actions fall to default. Returning true
        // for every event keeps the view receiving the move and up events of each gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // onEnd fires on every release, including touches that grabbed neither thumb.
                isUpperDown = isLowerDown = false;
                if (mOnSliderChangeListener != null) {
                    mOnSliderChangeListener.onEnd(this,curLowerValue,curUpperValue);
                }
                // In highlight mode, the bubbles are hidden 2 seconds after release. Each release
                // posts a separate delayed task, and the next touch down cancels it.
                if ("highlight".equals(bubbleShowType)) {
                    mHideHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isDrawBubble = false;
                            invalidate();
                        }
                    },2000);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Hit tests use strict inequalities, so a touch exactly on a thumb's edge grabs
                // nothing.
                if (isLowerSliderRegion((int) event.getX(), (int) event.getY())) {
                    isLowerDown = true;
                }

                if (isUpperSliderRegion((int) event.getX(), (int) event.getY())) {
                    isUpperDown = true;
                }
                if ("highlight".equals(bubbleShowType)) {
                    // Clears every pending task on the handler, including the one posted on
                    // attach.
                    mHideHandler.removeCallbacksAndMessages(null);
                    isDrawBubble = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Skips both the position update and all onMove callbacks.
                if (lock){
                    break;
                }
                // 按步长对齐滑块位置
                int count;
                if (isUpperDown) {
                    float startX = bubbleW / 2.0F;
                    // Snaps the thumb centre to startX + count * mStep, with count truncated
                    // toward zero. Example: startX 20, step 65, x 90: 70 / 65 gives 1, centre 85,
                    // left 75 for a 20-pixel thumb.
                    count = (int) ((event.getX() - startX) / mStep);
                    upperSlideLeft = count * mStep + startX - mSliderWidth / 2;
                    // The clamps keep the thumb centre between the bar's two ends.
                    if (upperSlideLeft > getWidth() - startX - mSliderWidth / 2) {
                        upperSlideLeft = getWidth() - startX - mSliderWidth / 2;
                    }

                    if (upperSlideLeft < startX - mSliderWidth / 2) {
                        upperSlideLeft = startX - mSliderWidth / 2;
                    }

                    double centerUpperX = upperSlideLeft + mSliderWidth / 2;

                    // The value is the ceiling of the centre's fraction of the bar times the
                    // range, plus min. Example: centre 85, bar left 20, width 260, range 0..100:
                    // 65 / 260 * 100 = 25. Floating-point error can push an exact result up by
                    // one.
                    curUpperValue = (int) Math.ceil((centerUpperX - mBarRect.left) / mBarRect.width() * (mMaxValue - mMinValue)) + mMinValue;
                    upperBubbleText = mPrefix + String.valueOf(curUpperValue) + mSuffix;

                    // The upper slider cannot pass below the lower one. Dragging it past pushes
                    // the lower slider along, and the lower slider takes the same value and text.
                    if (upperSlideLeft <= lowerSliderLeft) {
                        lowerSliderLeft = upperSlideLeft;
                        lowerBubbleText = upperBubbleText;
                        curLowerValue = curUpperValue;
                    }
                    invalidate();
                } else if (isLowerDown) {
                    float startX = bubbleW / 2.0F;
                    count = (int) ((event.getX() - startX) / mStep);
                    lowerSliderLeft = count * mStep + startX - mSliderWidth / 2;

                    if (lowerSliderLeft > getWidth() - startX - mSliderWidth / 2) {
                        lowerSliderLeft = getWidth() - startX - mSliderWidth / 2;
                    }

                    if (lowerSliderLeft < startX - mSliderWidth / 2) {
                        lowerSliderLeft= startX - mSliderWidth / 2;
                    }
                    double centerLowerSliderX =  lowerSliderLeft + mSliderWidth / 2;
                    // Same conversion as for the upper thumb: ceiling of the centre fraction times
                    // the range, plus min.
                    curLowerValue = (int) Math.ceil((centerLowerSliderX - mBarRect.left) / mBarRect.width() * (mMaxValue - mMinValue)) + mMinValue;
                    lowerBubbleText = mPrefix + String.valueOf(curLowerValue) + mSuffix;

                    // Mirrors the upper case: the lower slider pushes the upper slider ahead of
                    // it.
                    if (lowerSliderLeft > upperSlideLeft) {
                        upperSlideLeft = lowerSliderLeft;
                        upperBubbleText = lowerBubbleText;
                        curUpperValue = curLowerValue;
                    }
                    invalidate();
                }
                // In continuous mode, onMove fires on every move while a slider is held. It
                // reports the values after this event's update.
                if (mOnSliderChangeListener !=null && (isUpperDown || isLowerDown) && frequencyType == FREQUENCY_CONTINUOUS) {
                    mOnSliderChangeListener.onMove(this,curLowerValue,curUpperValue);
                }
                 // Buckets come from the raw x divided by mStep, not offset by startX, and this
                 // check does not require a held thumb, so any move crossing into a new band fires
                 // onMove.
                 if (mOnSliderChangeListener !=null && frequencyType == FREQUENCY_STEP) {
                    int bucket = (int) (event.getX() / mStep);
                    if (lastStepBucket != bucket) {
                        mOnSliderChangeListener.onMove(this,curLowerValue,curUpperValue);
                        lastStepBucket = bucket;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Tests against the thumb rectangle from the last draw, so before any draw only points
     * strictly inside the empty rectangle at 0,0 could match, and none do.
     */
    public boolean isLowerSliderRegion(int inputX, int inputY) {
        if (mLowerSlider != null) {
            if ((inputX > mLowerSlider.left && inputX < mLowerSlider.right)
                    && (inputY < mLowerSlider.bottom && inputY > mLowerSlider.top)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUpperSliderRegion(int inputX, int inputY) {
        if (mUpperSlider != null) {
            if ((inputX > mUpperSlider.left && inputX < mUpperSlider.right)
                    && (inputY < mUpperSlider.bottom && inputY > mUpperSlider.top)) {
                return true;
            }
        }
        return false;
    }

    public void setOnSliderChangeListener(OnSliderChangeListener changeListener) {
        mOnSliderChangeListener = changeListener;
    }

    public void setCallbackFrequency(int frequencyType) {
        // Values other than the two FREQUENCY constants turn off onMove entirely.
        this.frequencyType = frequencyType;
    }

    public void setBubbleText(String bubbleText,String handler) {
        // The text stays until the next setValue or a drag of that thumb rebuilds it; empty text
        // and handler names other than lower and upper are ignored.
        if ("lower".equals(handler)&&!TextUtils.isEmpty(bubbleText)) {
            lowerBubbleText = bubbleText;
        }
        if ("upper".equals(handler) && !TextUtils.isEmpty(bubbleText)) {
            upperBubbleText = bubbleText;
        }
        invalidate();
    }


    /**
     * onMove fires during drags as frequencyType selects; onEnd fires on each touch release.
     */
    public interface OnSliderChangeListener {
        /**
         * 例：frequencyType == FREQUENCY_CONTINUOUS 时，监听下面和上面两个滑块移动,onMove会被频繁持续回调
         * frequencyType == FREQUENCY_STEP 时，每移动一个步长回调一次
         */
        public void onMove(DoubleSlider sender, int lower, int upper);
        /**
         * Receives the stored values, which setValue may have left with lower above upper.
         */
        public void onEnd(DoubleSlider sender, int lower, int upper);
    }
}
