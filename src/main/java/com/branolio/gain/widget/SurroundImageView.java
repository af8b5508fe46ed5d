/*
 * Renders whatever the ImageView would draw into an off-screen bitmap the size of the view. It
 * then paints that bitmap onto the real canvas as a filled circle through a BitmapShader, so only
 * the inscribed circle of the image shows. When the thickness is above zero, a stroked ring is
 * drawn over the rim. The bitmap, its canvas and the shader are reused and rebuilt only when the
 * view size changes.
 */
package com.branolio.gain.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.branolio.gain.R;

/**
 * 圆形头像
 * 按 ImageView 原本的方式（scaleType 等）画出图片，再裁成内切圆，外面画一圈边框。
 * 属性：border_thickness（边框宽度，默认 0）、border_color（边框颜色，默认白色）。
 */
public class SurroundImageView extends ImageView {

    private final Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderThickness;
    private Bitmap mContent;
    private Canvas mContentCanvas;

    public SurroundImageView(Context context) {
        this(context, null);
    }

    public SurroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SurroundImageView);
        mBorderThickness = a.getDimensionPixelSize(R.styleable.SurroundImageView_border_thickness, 0);
        int borderColor = a.getColor(R.styleable.SurroundImageView_border_color, Color.WHITE);
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderThickness);
        mBorderPaint.setColor(borderColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = Math.min(w, h) / 2f;
        if (getDrawable() != null) {
            // The shader samples the bitmap one to one in view coordinates, so a bitmap of any
            // other size would misalign.
            if (mContent == null || mContent.getWidth() != w || mContent.getHeight() != h) {
                mContent = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mContentCanvas = new Canvas(mContent);
                mImagePaint.setShader(new BitmapShader(mContent, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            }
            // Clearing first stops the previous frame's pixels from showing through transparent
            // parts of the new image.
            mContent.eraseColor(Color.TRANSPARENT);
            // The image as ImageView would draw it, then only its inscribed circle is shown.
            super.onDraw(mContentCanvas);
            // Example: a 100 x 100 view with a 4 px border has radius 50, so the image circle has
            // radius 46.
            canvas.drawCircle(cx, cy, radius - mBorderThickness, mImagePaint);
        }
        if (mBorderThickness > 0) {
            // A stroke is centred on its path, so 50 - 2 = 48 strokes from 46 to 50, meeting the
            // image edge and the view edge.
            canvas.drawCircle(cx, cy, radius - mBorderThickness / 2f, mBorderPaint);
        }
    }
}
