/*
 * Wraps the caller's listener in a OnceListener whose armed flag gates delivery. show() disarms
 * it, and a positive-button click arms it just before the base class handles the click. The first
 * onTimeSet that then gets through disarms it again. So a time reaches the caller only after a
 * positive click, and at most once per click.
 */
package com.branolio.gain.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * 时间选择对话框
 * 只有点击确定按钮时才回调 {@link TimePickerDialog.OnTimeSetListener}，且每次弹出最多回调一次：
 * 部分系统版本在对话框关闭（包括按返回键取消）时还会再回调一次 onTimeSet，这里把这些多余的回调挡掉。
 */
public class MyTimePickerDialog extends TimePickerDialog {

    private final OnceListener mOnceListener;

    public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
            boolean is24HourView) {
        // Going through the private constructor lets the one wrapper instance be both handed to
        // super and kept in mOnceListener.
        this(context, new OnceListener(callBack), hourOfDay, minute, is24HourView);
    }

    private MyTimePickerDialog(Context context, OnceListener listener, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, listener, hourOfDay, minute, is24HourView);
        mOnceListener = listener;
    }

    @Override
    public void show() {
        mOnceListener.armed = false;
        super.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            mOnceListener.armed = true;
        }
        super.onClick(dialog, which);
    }

    /**
     * 只在确定按钮点击后放行一次的监听器
     */
    private static class OnceListener implements OnTimeSetListener {
        private final OnTimeSetListener mTarget;
        boolean armed;

        OnceListener(OnTimeSetListener target) {
            mTarget = target;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (armed) {
                armed = false;
                if (mTarget != null) {
                    mTarget.onTimeSet(view, hourOfDay, minute);
                }
            }
        }
    }
}
