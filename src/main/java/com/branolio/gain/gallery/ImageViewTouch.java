/*
 * Displays a drawable through two composed matrices: mBaseMatrix fits the image into the padded
 * content area and mSuppMatrix holds the user's zoom and pan. applyMatrix concatenates them, base
 * then supp, into the image matrix. Touch events go to a ScaleGestureDetector and, when no pinch
 * is in progress, also to a GestureDetector. Pinch, drag and double tap each change mSuppMatrix,
 * then call center to clamp the edges and applyMatrix to redraw. A new drawable or a new size
 * resets both matrices, so zoom does not survive an image change, and canScrollHorizontally tells
 * a parent pager whether a zoomed image can still pan.
 */
package com.branolio.gain.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 可缩放的图片控件
 * 图片先按 fitCenter 放进控件；双指缩放，放大后单指拖动查看，双击在原始大小和放大之间切换（{@link Cubic} 缓动动画），
 * 单击触发 OnClickListener。放大且还能向某侧拖动时告诉外层 ViewPager 先不要翻页。
 */
public class ImageViewTouch extends ImageView {

    /**
     * These limits apply to mSuppMatrix, so they are relative to the fitted size: 4 means four
     * times the fitCenter size, not four times the bitmap's pixels.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    /**
     * Length of the double-tap zoom animation, in milliseconds.
     */
    private static final long ZOOM_DURATION = 300;

    /** 把图片 fitCenter 放进控件的基础矩阵 */
    private final Matrix mBaseMatrix = new Matrix();
    /** 用户的缩放与平移 */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Scratch matrix shared by applyMatrix and getDisplayRect, so no matrix is allocated on each
     * touch event.
     */
    private final Matrix mDisplayMatrix = new Matrix();
    /**
     * getDisplayRect returns this same instance, so a caller must use the result before the next
     * call.
     */
    private final RectF mRect = new RectF();
    private final float[] mValues = new float[9];
    private final Easing mEasing = new Cubic();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Stays false while ImageView's constructor runs, because this class's field initializers, the
     * matrices included, only run after super returns.
     */
    private boolean mReady;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix
        // instead of its own fitting.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mReady = true;
        // The view has no size yet, so this leaves mBaseMatrix as identity. The real fit happens
        // in onSizeChanged.
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by ImageView's own constructor too, before this class is set up.
        if (mReady) {
            resetMatrix();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mReady) {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A rotation or relayout refits the image and drops any zoom.
        resetMatrix();
    }

    /** 新图片或新尺寸：回到 fitCenter、不缩放 */
    private void resetMatrix() {
        mSuppMatrix.reset();
        mBaseMatrix.reset();
        Drawable d = getDrawable();
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the sizes are 0, and some drawables report -1 as their intrinsic size.
        // Both cases leave mBaseMatrix as identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // Example: a 2000x1000 image in a 1000x1500 area gets scale min(0.5, 1.5) = 0.5. It is
            // drawn at 1000x500 and shifted down by (1500 - 500) / 2 = 500.
            float scale = Math.min(vw / dw, vh / dh);
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
    }

    /** 当前相对 fitCenter 的缩放倍数 */
    private float getScale() {
        mSuppMatrix.getValues(mValues);
        // This works because mSuppMatrix only ever receives uniform scales and translations, so
        // MSCALE_X equals the Y scale and no rotation mixes in.
        return mValues[Matrix.MSCALE_X];
    }

    /** 图片在控件坐标中的位置（无图片时为 null） */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's bounds through base then supp, the same order applyMatrix uses.
        mDisplayMatrix.mapRect(mRect);
        return mRect;
    }

    /** 图片比控件小的方向居中，比控件大的方向不留空边 */
    private void center() {
        RectF r = getDisplayRect();
        if (r == null) {
            return;
        }
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0;
        float dy = 0;
        // Example with a 1000-wide area: an 800-wide image is centred (dx = 100 - left). A
        // 2000-wide image with its left edge at 50 is pulled back to 0, and one with its right
        // edge at 900 is pushed out to 1000.
        if (r.width() <= vw) {
            dx = (vw - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < vw) {
            dx = vw - r.right;
        }
        if (r.height() <= vh) {
            dy = (vh - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < vh) {
            dy = vh - r.bottom;
        }
        mSuppMatrix.postTranslate(dx, dy);
    }

    /** 以 (px, py)（内容坐标，已去掉内边距）为中心缩放到 scale 倍（限制在 1 到 MAX_SCALE 之间） */
    private void zoomTo(float scale, float px, float py) {
        // A pinch stops at 1 on the way down and at MAX_SCALE on the way up.
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        // postScale multiplies, so the factor is the ratio to the current scale: going from 2 to 3
        // uses 1.5. It is applied around (px, py), so that point stays put until center adjusts
        // the edges.
        float factor = scale / getScale();
        mSuppMatrix.postScale(factor, factor, px, py);
        center();
        applyMatrix();
    }

    /** 用 Cubic 缓动在 ZOOM_DURATION 内缩放到 target 倍 */
    private void animateZoomTo(final float target, final float px, final float py) {
        final float from = getScale();
        final long start = SystemClock.uptimeMillis();
        // Each run is posted to the view's message queue and reposts itself. t is capped at
        // ZOOM_DURATION, so the last run uses the full duration and ends the loop.
        post(new Runnable() {
            @Override
            public void run() {
                long t = Math.min(ZOOM_DURATION, SystemClock.uptimeMillis() - start);
                float scale = (float) mEasing.easeOut(t, from, target - from, ZOOM_DURATION);
                zoomTo(scale, px, py);
                if (t < ZOOM_DURATION) {
                    post(this);
                }
            }
        });
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = getDisplayRect();
        // At fitCenter the image cannot pan, so this returns false and the parent is free to
        // swipe.
        if (r == null || getScale() <= 1f) {
            return false;
        }
        // The half-pixel margin ignores float rounding left behind by center's edge snapping.
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        // direction < 0: content can move right to show more on the left.
        return direction < 0 ? r.left < -0.5f : r.right > vw + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // The gesture detector is skipped during a pinch, so two-finger movement is not also read
        // as a scroll or a tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Always consuming the event keeps the rest of each gesture coming to this view.
        return true;
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops a parent such as a ViewPager from taking over the pinch as a swipe.
            disallowParentIntercept();
            // Without a drawable, the detector ignores the pinch.
            return getDrawable() != null;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The focus is shifted by the padding because the matrices work in content
            // coordinates.
            zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX() - getPaddingLeft(),
                    detector.getFocusY() - getPaddingTop());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Drags at scale 1 return false and leave the matrix alone.
            if (getScale() <= 1f || getDrawable() == null) {
                return false;
            }
            mSuppMatrix.postTranslate(-distanceX, -distanceY);
            center();
            applyMatrix();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (getDrawable() == null) {
                return false;
            }
            // Any zoom above 1 goes back to 1. At 1, the image zooms to DOUBLE_TAP_SCALE around
            // the tapped point.
            animateZoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX() - getPaddingLeft(),
                    e.getY() - getPaddingTop());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap arrives only after the double-tap timeout, so a double tap
            // does not also count as a click.
            return performClick();
        }
    }
}
