/*
 * Draws a vertical index of 27 labels, A to Z then #, each in an equal slot of the padded height,
 * and turns a press or drag into the label under the finger. onTouchEvent maps y to a slot through
 * letterIndexAt and stores it in mChoose. Only when the slot changes does it notify the listener,
 * fill and show the optional hint TextView and redraw. onDraw reads mChoose to shade the bar and
 * highlight that label.
 */
package com.branolio.gain.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 字母索引条
 * 竖直排列 A–Z（末尾 # 表示其它），按住或滑动时把手指所在的字母回调给
 * {@link OnTouchingLetterChangedListener}，并在 {@link #setTextView(TextView)} 给出的提示框里显示该字母，松手后隐藏。
 */
public class AlphabetScrollBar extends View {

    /**
     * 触摸字母改变监听器
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    /**
     * Array order is the slot order from top to bottom; onDraw and letterIndexAt both divide the
     * height by its length, 27.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener mListener;
    private TextView mTextView;
    /** 当前按住的字母下标，-1 表示未按住 */
    private int mChoose = -1;

    public AlphabetScrollBar(Context context) {
        super(context);
    }

    public AlphabetScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphabetScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置滑动时显示当前字母的提示框
     */
    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int top = getPaddingTop();
        int height = getHeight() - top - getPaddingBottom();
        int width = getWidth();
        // Before layout, or when padding leaves no room, nothing is drawn, so the slot and text
        // sizes never become zero or negative.
        if (height <= 0 || width <= 0) {
            return;
        }
        if (mChoose >= 0) {
            // Shade the bar while it is held.
            canvas.drawColor(0x22000000);
        }
        float slot = height / (float) LETTERS.length;
        // Text fills 80% of a slot or of the width, whichever is smaller; e.g. 540 px of height
        // gives 20 px slots, and on a 40 px wide bar the text is 16 px.
        mPaint.setTextSize(Math.min(slot * 0.8f, width * 0.8f));
        mPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // ascent is negative, so this centres the glyph box in the slot: the box midpoint,
        // baseline + (ascent + descent) / 2, lands at slot / 2.
        float baselineOffset = (slot - fm.ascent - fm.descent) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            boolean chosen = i == mChoose;
            mPaint.setColor(chosen ? 0xFF2FA838 : 0xFF666666);
            mPaint.setFakeBoldText(chosen);
            canvas.drawText(LETTERS[i], width / 2f, top + slot * i + baselineOffset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // Only on first contact, the parent (such as a scrolling list) is asked not to
            // intercept, so the following moves along the bar keep reaching this view.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            int index = letterIndexAt(event.getY());
            // Listener and hint fire once per slot crossed, not on every move event.
            if (index != mChoose) {
                mChoose = index;
                String letter = LETTERS[index];
                if (mListener != null) {
                    mListener.onTouchingLetterChanged(letter);
                }
                if (mTextView != null) {
                    mTextView.setText(letter);
                    mTextView.setVisibility(View.VISIBLE);
                }
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mChoose = -1;
            if (mTextView != null) {
                mTextView.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    /**
     * 把触摸点的 y 坐标换算成字母下标（超出上下边界时取第一个/最后一个）
     */
    private int letterIndexAt(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return 0;
        }
        // Example: 540 px tall with no padding, y = 100 gives 100 / 540 * 27 = 5, so F; touches
        // above or below the bar clamp to 0 (A) or 26 (#).
        int index = (int) ((y - getPaddingTop()) / height * LETTERS.length);
        return Math.max(0, Math.min(LETTERS.length - 1, index));
    }
}
