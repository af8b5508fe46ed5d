/*
 * Wraps both touch entry points of ViewPager so that an IllegalArgumentException thrown while
 * handling one event ends only that event.
 */
package com.branolio.gain.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 修正版 ViewPager
 * 页面里放可缩放的图片（PhotoView）时，多点触摸抬起手指后 ViewPager 会因手指索引失效抛出
 * IllegalArgumentException（pointerIndex out of range）；这里吞掉该异常，当作本次事件未处理。
 */
public class FixedViewPager extends ViewPager {

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false means the pager does not take over the gesture, so the child keeps
            // receiving it.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The event is reported as unhandled; exceptions of any other type still propagate.
            return false;
        }
    }
}
