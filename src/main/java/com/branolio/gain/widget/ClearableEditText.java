/*
 * Shows a clear button as the right compound drawable while the field is focused and non-empty,
 * and empties the field when a touch both starts and ends on that button. The constructor resolves
 * the drawable and its bounds, then installs one internal TextWatcher that re-evaluates the button
 * on every change and forwards the three callbacks to the optional OnTextWatcher; focus changes
 * re-evaluate it too. A gesture that begins on the button is consumed whole, so the base class
 * never sees it and the cursor does not move; every other touch passes through.
 */
package com.branolio.gain.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.branolio.gain.R;

/**
 * 带清除按钮的输入框
 * 获得焦点且有内容时在右侧显示清除按钮，点击清空内容并回调 {@link OnClearBtnClickListener}；
 * 文本变化通过 {@link OnTextWatcher} 通知。
 * 属性：clearBtnDrawable（默认 common_input_box_clear）、clearBtnDrawableWidth、clearBtnDrawableHeight。
 */
public class ClearableEditText extends EditText {

    /**
     * 文本变化监听器（与 TextWatcher 相同的三个回调）
     */
    public interface OnTextWatcher {
        void beforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void afterTextChanged(Editable s);
    }

    /**
     * 清除按钮点击监听器，在内容清空之后回调
     */
    public interface OnClearBtnClickListener {
        void onClearBtnClick();
    }

    /**
     * Bounds are set once in the constructor; setCompoundDrawables, unlike the WithIntrinsicBounds
     * variant, needs them already set.
     */
    private Drawable mClearDrawable;
    /**
     * Last applied visibility; updateClearButton compares against it so compound drawables are
     * reset only on a real change.
     */
    private boolean mClearVisible;
    /**
     * True from a DOWN inside the visible button until the next UP or CANCEL; marks the gesture as
     * owned by the button.
     */
    private boolean mClearPressed;
    private OnTextWatcher mOnTextWatcher;
    private OnClearBtnClickListener mOnClearBtnClickListener;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle gives this view the same default style as a plain EditText.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText);
        mClearDrawable = a.getDrawable(R.styleable.ClearableEditText_clearBtnDrawable);
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(R.drawable.common_input_box_clear);
        }
        // An explicit width or height attribute wins; otherwise the drawable's intrinsic size is
        // used, which is -1 for drawables that have none.
        int width = a.getDimensionPixelSize(R.styleable.ClearableEditText_clearBtnDrawableWidth,
                mClearDrawable.getIntrinsicWidth());
        int height = a.getDimensionPixelSize(R.styleable.ClearableEditText_clearBtnDrawableHeight,
                mClearDrawable.getIntrinsicHeight());
        a.recycle();
        // Shape drawables have no intrinsic size: fall back to the text height.
        int fallback = (int) getTextSize();
        // Example: a shape drawable with no size in a field with 16 px text gets 16 x 16 bounds.
        mClearDrawable.setBounds(0, 0, width > 0 ? width : fallback, height > 0 ? height : fallback);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mOnTextWatcher != null) {
                    mOnTextWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs before the user's callback, so the button state is already current when
                // that callback fires.
                updateClearButton();
                if (mOnTextWatcher != null) {
                    mOnTextWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mOnTextWatcher != null) {
                    mOnTextWatcher.afterTextChanged(s);
                }
            }
        });
        // Sets the initial state from focus and text; a new, unfocused view keeps the button
        // hidden.
        updateClearButton();
    }

    public void setOnTextWatcher(OnTextWatcher watcher) {
        mOnTextWatcher = watcher;
    }

    public void setOnClearBtnClickListener(OnClearBtnClickListener listener) {
        mOnClearBtnClickListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    /**
     * 有焦点且有内容时显示清除按钮，保留布局中设置的其它 compound drawable
     */
    private void updateClearButton() {
        // Both conditions are needed: a focused empty field and an unfocused filled one both show
        // no button.
        boolean visible = isFocused() && length() > 0;
        if (visible == mClearVisible) {
            return;
        }
        mClearVisible = visible;
        Drawable[] ds = getCompoundDrawables();
        // Left, top and bottom drawables are passed back unchanged, so only the right slot is
        // touched.
        setCompoundDrawables(ds[0], ds[1], visible ? mClearDrawable : null, ds[3]);
    }

    /**
     * 清除按钮所占的触摸区域：右侧 compound 内边距（按钮宽度 + 间距 + 右内边距）
     */
    private boolean isInClearButton(MotionEvent event) {
        // Example: a 600 px wide field with a right compound padding of 64 accepts x from 536 to
        // 600.
        return event.getX() >= getWidth() - getCompoundPaddingRight() && event.getX() <= getWidth()
                && event.getY() >= 0 && event.getY() <= getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The decision is made on DOWN only, so a drag that starts in the text and ends on the
            // button does not clear.
            mClearPressed = mClearVisible && isInClearButton(event);
            if (mClearPressed) {
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mClearPressed) {
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mClearPressed) {
                mClearPressed = false;
                // Lifting outside the strip drops the clear, as with an ordinary button, but the
                // gesture is still consumed.
                if (isInClearButton(event)) {
                    clear();
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mClearPressed) {
                mClearPressed = false;
                return true;
            }
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 清空内容并通知监听器
     */
    private void clear() {
        // setText fires the internal TextWatcher, which hides the button and forwards the change
        // before the click listener runs.
        setText("");
        if (mOnClearBtnClickListener != null) {
            mOnClearBtnClickListener.onClearBtnClick();
        }
    }
}
