// Stand-in for the hellocharts library (lecho.lib.hellocharts): only the members this app calls.
package lecho.lib.hellocharts.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.Viewport;

/**
 * 画底部 x 轴和左侧 y 轴：留出刻度文字的边距、网格线、轴线、刻度文字，并负责图表坐标到像素的换算。
 */
public class AxesRenderer {

    /**
     * 坐标轴刻度线位置的回调
     */
    public interface OnClickLineListener {

        /**
         * @param lines 每个可见刻度 4 个数（startX, startY, stopX, stopY，与 Canvas.drawLines 相同），
         *              为窗口坐标，按刻度顺序排列
         */
        void onClickLine(float[] lines);
    }

    /** 自动刻度时大约分成几段 */
    private static final int AUTO_STEPS = 4;

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint axisPaint = new Paint();
    private final float gap;

    private final RectF contentRect = new RectF();
    private Viewport viewport = new Viewport(0, 1, 1, 0);
    private List<AxisValue> xValues = new ArrayList<AxisValue>();
    private List<AxisValue> yValues = new ArrayList<AxisValue>();
    private float[] xLines = new float[0];
    private float[] yLines = new float[0];

    public AxesRenderer(DisplayMetrics metrics) {
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
        gridPaint.setColor(Color.rgb(0xdd, 0xdd, 0xdd));
        gridPaint.setStrokeWidth(Math.max(1f, metrics.density / 2));
        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(Math.max(1f, metrics.density));
        gap = 4 * metrics.density;
    }

    /**
     * 按数据和可见范围排布：在给定的区域里为刻度文字留出边距，剩下的就是画折线的区域；并算出各刻度线的位置
     */
    public void layout(LineChartData data, Viewport viewport,
                        float left, float top, float right, float bottom) {
        this.viewport = viewport;
        Axis axisX = data.getAxisXBottom();
        Axis axisY = data.getAxisYLeft();
        // An x axis without values gets no ticks here, while hellocharts auto-generates x labels
        // as well.
        xValues = axisX == null ? new ArrayList<AxisValue>() : visible(axisX.getValues(), viewport.left, viewport.right);
        yValues = axisY == null ? new ArrayList<AxisValue>()
                : axisY.getValues().isEmpty() ? autoValues(viewport.bottom, viewport.top)
                : visible(axisY.getValues(), viewport.bottom, viewport.top);

        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        float textHeight = fm.descent - fm.ascent;
        float marginLeft = gap, marginRight = gap, marginTop = gap, marginBottom = gap;
        if (axisY != null) {
            float width = axisY.getMaxLabelChars() * labelPaint.measureText("0");
            for (AxisValue v : yValues) {
                width = Math.max(width, labelPaint.measureText(v.getLabel(), 0, v.getLabel().length));
            }
            marginLeft += width + gap;
            // 最上面的刻度文字以刻度线为中心，要留出半行
            marginTop = Math.max(marginTop, textHeight / 2);
        }
        if (axisX != null) {
            marginBottom += textHeight + gap;
            if (!xValues.isEmpty()) {
                // 最左、最右的刻度文字以刻度线为中心，要各留出半个文字宽
                char[] first = xValues.get(0).getLabel();
                char[] last = xValues.get(xValues.size() - 1).getLabel();
                marginLeft = Math.max(marginLeft, labelPaint.measureText(first, 0, first.length) / 2);
                marginRight = Math.max(marginRight, labelPaint.measureText(last, 0, last.length) / 2);
            }
        }
        contentRect.set(left + marginLeft, top + marginTop, right - marginRight, bottom - marginBottom);
        if (contentRect.right < contentRect.left) contentRect.right = contentRect.left;
        if (contentRect.bottom < contentRect.top) contentRect.bottom = contentRect.top;

        // 刻度线，每条 4 个数，与 Canvas.drawLines 的格式相同
        yLines = new float[yValues.size() * 4];
        for (int i = 0; i < yValues.size(); i++) {
            float y = computeRawY(yValues.get(i).getValue());
            yLines[i * 4] = contentRect.left;
            yLines[i * 4 + 1] = y;
            yLines[i * 4 + 2] = contentRect.right;
            yLines[i * 4 + 3] = y;
        }
        xLines = new float[xValues.size() * 4];
        for (int i = 0; i < xValues.size(); i++) {
            float x = computeRawX(xValues.get(i).getValue());
            xLines[i * 4] = x;
            xLines[i * 4 + 1] = contentRect.top;
            xLines[i * 4 + 2] = x;
            xLines[i * 4 + 3] = contentRect.bottom;
        }
    }

    /**
     * 图表 x 坐标换算成像素（以最近一次 layout 为准）；可见范围宽度为 0 时取中间
     */
    public float computeRawX(float x) {
        float w = viewport.width();
        if (w <= 0) return contentRect.centerX();
        return contentRect.left + (x - viewport.left) / w * contentRect.width();
    }

    /**
     * 图表 y 坐标换算成像素（以最近一次 layout 为准）；可见范围高度为 0 时贴底
     */
    public float computeRawY(float y) {
        float h = viewport.height();
        if (h <= 0) return contentRect.bottom;
        return contentRect.bottom - (y - viewport.bottom) / h * contentRect.height();
    }

    /**
     * 把最近一次 layout 排好的刻度线位置回调给各轴的监听者
     *
     * @param windowOffset 图表控件左上角的窗口坐标，回调的坐标都加上它
     */
    public void reportLines(LineChartData data, int[] windowOffset) {
        if (data.getAxisYLeft() != null) report(data.getAxisYLeft(), yLines, windowOffset);
        if (data.getAxisXBottom() != null) report(data.getAxisXBottom(), xLines, windowOffset);
    }

    /**
     * 按最近一次 layout 画两条坐标轴：网格线、轴线和刻度文字
     */
    public void draw(Canvas canvas, LineChartData data) {
        Axis axisX = data.getAxisXBottom();
        Axis axisY = data.getAxisYLeft();
        Paint.FontMetrics fm = labelPaint.getFontMetrics();

        if (axisY != null) {
            if (axisY.hasLines()) canvas.drawLines(yLines, gridPaint);
            if (axisY.hasLinesInsure()) {
                canvas.drawLine(contentRect.left, contentRect.top, contentRect.left, contentRect.bottom, axisPaint);
            }
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < yValues.size(); i++) {
                char[] label = yValues.get(i).getLabel();
                float baseline = yLines[i * 4 + 1] - (fm.ascent + fm.descent) / 2;
                canvas.drawText(label, 0, label.length, contentRect.left - gap, baseline, labelPaint);
            }
        }

        if (axisX != null) {
            if (axisX.hasLines()) canvas.drawLines(xLines, gridPaint);
            if (axisX.hasLinesInsure()) {
                canvas.drawLine(contentRect.left, contentRect.bottom, contentRect.right, contentRect.bottom, axisPaint);
            }
            labelPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = contentRect.bottom + gap - fm.ascent;
            for (int i = 0; i < xValues.size(); i++) {
                char[] label = xValues.get(i).getLabel();
                canvas.drawText(label, 0, label.length, xLines[i * 4], baseline, labelPaint);
            }
        }
    }

    private static void report(Axis axis, float[] lines, int[] windowOffset) {
        OnClickLineListener listener = axis.getOnClickLineListener();
        if (listener == null) return;
        float[] out = new float[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = lines[i] + (i % 2 == 0 ? windowOffset[0] : windowOffset[1]);
        }
        listener.onClickLine(out);
    }

    /**
     * 落在 [min, max] 内的刻度
     */
    private static List<AxisValue> visible(List<AxisValue> values, float min, float max) {
        float eps = Math.abs(max - min) * 1e-4f;
        List<AxisValue> out = new ArrayList<AxisValue>();
        for (AxisValue v : values) {
            if (v.getValue() >= min - eps && v.getValue() <= max + eps) out.add(v);
        }
        return out;
    }

    /**
     * 在 [min, max] 内按 1、2、5×10^n 的步长生成大约 AUTO_STEPS 段刻度；范围为 0 时只有 min 一个刻度
     */
    private static List<AxisValue> autoValues(float min, float max) {
        List<AxisValue> out = new ArrayList<AxisValue>();
        float range = max - min;
        if (!(range > 0)) {
            out.add(new AxisValue(min, format(min, 1).toCharArray()));
            return out;
        }
        // Hellocharts sizes its auto step from the pixel space the labels need; this stub always
        // aims at about AUTO_STEPS parts, whatever the chart size.
        double raw = range / AUTO_STEPS;
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / mag;
        double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * mag;
        double first = Math.ceil(min / step) * step;
        for (int i = 0; first + i * step <= max + step * 1e-6; i++) {
            double v = first + i * step;
            out.add(new AxisValue((float) v, format(v, step).toCharArray()));
        }
        return out;
    }

    /**
     * 刻度文字：步长是整数时不带小数，否则带够区分步长的小数位
     */
    private static String format(double v, double step) {
        int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step) - 1e-9);
        if (decimals == 0) return String.valueOf(Math.round(v));
        return String.format(Locale.US, "%." + decimals + "f", v);
    }
}
