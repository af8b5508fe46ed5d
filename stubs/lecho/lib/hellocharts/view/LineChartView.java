// Stand-in for the hellocharts library (lecho.lib.hellocharts): only the members this app calls.
package lecho.lib.hellocharts.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.renderer.AxesRenderer;

/**
 * 折线图控件：在内边距以内画坐标轴（AxesRenderer）和每条折线（直线或平滑曲线，可带数据点）。
 * 可见范围默认按数据自动计算；关掉自动计算后用 setMaximumViewport / setCurrentViewport 给出的范围。
 * 本控件不支持手势缩放和拖动。
 */
public class LineChartView extends View {

    private final AxesRenderer axesRenderer;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pointRadius;
    private final int[] windowOffset = new int[2];

    private LineChartData data;
    private boolean viewportCalculationEnabled = true;
    private boolean zoomEnabled = true;
    private Viewport maximumViewport;
    private Viewport currentViewport;
    /** 数据动画进度，0 时所有点在底部，1 时在实际位置 */
    private float dataScale = 1f;
    private ValueAnimator animator;
    /** 数据、范围或位置变了，坐标轴要重新排布 */
    private boolean axesDirty = true;
    private final Runnable layoutAxesRunnable = new Runnable() {
        @Override
        public void run() {
            if (axesDirty) layoutAxes();
        }
    };

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        axesRenderer = new AxesRenderer(getResources().getDisplayMetrics());
        linePaint.setStyle(Paint.Style.STROKE);
        // Every line shares this stroke width and the point radius set below; hellocharts takes
        // both from each Line.
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setStyle(Paint.Style.FILL);
        pointRadius = 3 * density;
    }

    public void setLineChartData(LineChartData data) {
        this.data = data;
        axesChanged();
    }

    /**
     * true（默认）时可见范围由数据算出；false 时用 setMaximumViewport / setCurrentViewport 的范围
     */
    public void setViewportCalculationEnabled(boolean enabled) {
        this.viewportCalculationEnabled = enabled;
        axesChanged();
    }

    /**
     * 最大可见范围；当前范围超出的部分被裁掉
     */
    public void setMaximumViewport(Viewport viewport) {
        maximumViewport = new Viewport(viewport);
        if (currentViewport != null) setCurrentViewport(currentViewport);
        axesChanged();
    }

    /**
     * 当前可见范围，限制在最大可见范围以内
     */
    public void setCurrentViewport(Viewport viewport) {
        Viewport v = new Viewport(viewport);
        if (maximumViewport != null) {
            v.left = Math.max(v.left, maximumViewport.left);
            v.right = Math.min(v.right, maximumViewport.right);
            v.bottom = Math.max(v.bottom, maximumViewport.bottom);
            v.top = Math.min(v.top, maximumViewport.top);
        }
        currentViewport = v;
        axesChanged();
    }

    /**
     * 本控件没有缩放手势，这里只记下设置
     */
    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    /**
     * 折线从底部升到实际位置的动画
     *
     * @param duration 毫秒
     */
    public void startDataAnimation(int duration) {
        if (animator != null) animator.cancel();
        // Hellocharts instead moves each point toward a target set on that point, so points
        // without a target stay still there; here every line rises from the bottom.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, duration));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dataScale = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        dataScale = 0f;
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) axesChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) animator.cancel();
        dataScale = 1f;
        removeCallbacks(layoutAxesRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * 坐标轴要重新排布：调用方往往连着设置数据和范围，所以排布放到消息队列里，等这些设置都做完再排一次；
     * 在那之前画图的话，画之前就先排
     */
    private void axesChanged() {
        axesDirty = true;
        removeCallbacks(layoutAxesRunnable);
        post(layoutAxesRunnable);
        invalidate();
    }

    /**
     * 按当前大小、数据和可见范围排布坐标轴，并把刻度线的位置告诉各轴的监听者
     */
    private void layoutAxes() {
        if (data == null || getWidth() == 0 || getHeight() == 0) return;
        axesDirty = false;
        axesRenderer.layout(data, visibleViewport(), getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        getLocationInWindow(windowOffset);
        axesRenderer.reportLines(data, windowOffset);
    }

    /**
     * 自动计算时（或没给范围时）为数据的范围，否则为当前范围（没给当前范围时用最大范围）
     */
    private Viewport visibleViewport() {
        // With calculation on, a current viewport is ignored here; hellocharts still shows it,
        // clamped to the computed maximum.
        if (viewportCalculationEnabled || (currentViewport == null && maximumViewport == null)) {
            return dataViewport();
        }
        return currentViewport != null ? currentViewport : maximumViewport;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        if (axesDirty) layoutAxes();
        Viewport viewport = visibleViewport();
        axesRenderer.draw(canvas, data);

        float baseY = axesRenderer.computeRawY(viewport.bottom);
        for (Line line : data.getLines()) {
            List<PointValue> values = line.getValues();
            if (values.isEmpty()) continue;
            float[] xs = new float[values.size()];
            float[] ys = new float[values.size()];
            for (int i = 0; i < values.size(); i++) {
                xs[i] = axesRenderer.computeRawX(values.get(i).getX());
                ys[i] = baseY + (axesRenderer.computeRawY(values.get(i).getY()) - baseY) * dataScale;
            }
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < xs.length; i++) {
                if (line.isCubic()) {
                    // 控制点取两点横向中点，曲线在每个数据点处水平穿过
                    float mid = (xs[i - 1] + xs[i]) / 2;
                    // Hellocharts derives its control points from neighbouring points, so its
                    // curves take a different shape.
                    path.cubicTo(mid, ys[i - 1], mid, ys[i], xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            linePaint.setColor(line.getColor());
            canvas.drawPath(path, linePaint);
            if (line.hasPoints()) {
                pointPaint.setColor(line.getColor());
                for (int i = 0; i < xs.length; i++) {
                    canvas.drawCircle(xs[i], ys[i], pointRadius, pointPaint);
                }
            }
        }
    }

    /**
     * 包住所有数据点的范围；没有数据点时为 0..1
     */
    private Viewport dataViewport() {
        Viewport v = null;
        for (Line line : data.getLines()) {
            for (PointValue p : line.getValues()) {
                if (v == null) {
                    v = new Viewport(p.getX(), p.getY(), p.getX(), p.getY());
                } else {
                    v.left = Math.min(v.left, p.getX());
                    v.right = Math.max(v.right, p.getX());
                    v.bottom = Math.min(v.bottom, p.getY());
                    v.top = Math.max(v.top, p.getY());
                }
            }
        }
        return v == null ? new Viewport(0, 1, 1, 0) : v;
    }
}
