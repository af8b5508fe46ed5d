/*
 * Draws a rounded track and a round thumb whose position, mThumbPos, runs from 0 (left) to 1
 * (right). That position drives both the thumb's x and how strongly the green on colour covers the
 * grey track. setChecked snaps mThumbPos to 0 or 1 and redraws, so each change of checked state
 * ends with the thumb at an end. A touch that moves past the touch slop becomes a drag that
 * follows the finger and settles by the midpoint on release; one that never does is a click.
 */
package com.branolio.gain.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CompoundButton;

import com.branolio.gain.R;

/**
 * 滑动开关
 * 点击切换开/关，也可左右拖动滑块；状态改变时通过 {@link CompoundButton.OnCheckedChangeListener} 通知。
 * 开：绿色底、滑块在右；关：灰色底、滑块在左。
 */
public class SwitchButton extends CompoundButton {

    private static final int WIDTH_DP = 50;
    private static final int HEIGHT_DP = 30;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /** 滑块位置：0 在左（关），1 在右（开） */
    private float mThumbPos;
    private float mDownX;
    private boolean mDragging;
    private int mTouchSlop;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Brings the thumb in line with any checked state CompoundButton already applied while
        // constructing.
        mThumbPos = isChecked() ? 1f : 0f;
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        mThumbPos = checked ? 1f : 0f;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5f rounds to the nearest pixel; e.g. density 2 gives 100 x 60 px, and
        // resolveSize keeps that unless the parent's spec fixes or caps it.
        setMeasuredDimension(resolveSize((int) (WIDTH_DP * density + 0.5f), widthMeasureSpec),
                resolveSize((int) (HEIGHT_DP * density + 0.5f), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float radius = h / 2f;

        // Track: the "on" colour fades in as the thumb moves right.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFD0D0D0);
        mRect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        int on = getResources().getColor(R.color.app_green);
        mPaint.setColor(on);
        // Alpha follows the thumb and halves when disabled; e.g. opaque green at mThumbPos 0.5,
        // enabled, draws at alpha 127.
        mPaint.setAlpha((int) (Color.alpha(on) * mThumbPos * (isEnabled() ? 1f : 0.5f)));
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        // Thumb
        float inset = Math.max(1f, h / 15f);
        float thumbRadius = radius - inset;
        // The centre travels w - h, from left + radius at 0 to left + w - radius at 1.
        float cx = left + radius + (w - h) * mThumbPos;
        float cy = top + radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, thumbRadius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1f);
        mPaint.setColor(0x33000000);
        canvas.drawCircle(cx, cy, thumbRadius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Same travel as the thumb centre in onDraw, used to turn finger distance into a position
        // change.
        float range = getWidth() - getPaddingLeft() - getPaddingRight()
                - (getHeight() - getPaddingTop() - getPaddingBottom());
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = event.getX();
            mDragging = false;
            setPressed(true);
            return true;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getX() - mDownX;
            // Below the slop the gesture is still a possible click; past it, the parent is asked
            // not to intercept, so a scrolling container cannot steal the drag.
            if (!mDragging && Math.abs(dx) > mTouchSlop) {
                mDragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            if (mDragging && range > 0) {
                // Position is relative to the state at the start of the drag; e.g. checked, range
                // 40 px, dragged 30 px left gives 1 - 0.75 = 0.25.
                float pos = (isChecked() ? 1f : 0f) + dx / range;
                mThumbPos = Math.max(0f, Math.min(1f, pos));
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
            setPressed(false);
            if (mDragging) {
                mDragging = false;
                // Dropped past the middle counts as the other side; setChecked notifies the listener.
                setChecked(mThumbPos > 0.5f);
            } else {
                // performClick toggles through CompoundButton, which calls the overridden
                // setChecked, so the thumb jumps to the other end.
                performClick();
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            setPressed(false);
            mDragging = false;
            // A cancel drops any half-finished drag and returns the thumb to the end that matches
            // the unchanged state.
            mThumbPos = isChecked() ? 1f : 0f;
            invalidate();
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }
}
