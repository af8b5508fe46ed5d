// Stand-in for the hellocharts library (lecho.lib.hellocharts): only the members this app calls.
package lecho.lib.hellocharts.model;

import lecho.lib.hellocharts.renderer.AxesRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * 坐标轴。给了刻度就按刻度画；没给（y 轴常见）就按可见范围自动生成整齐的刻度。
 */
public class Axis {

    private final List<AxisValue> values;
    private boolean hasLines;
    private boolean hasLinesInsure;
    private int maxLabelChars = 3;
    private AxesRenderer.OnClickLineListener onClickLineListener;

    /**
     * 自动刻度的坐标轴
     */
    public Axis() {
        this(new ArrayList<AxisValue>());
    }

    /**
     * Here an empty list still auto-labels a y axis; hellocharts stops auto labels once any list
     * is given.
     */
    public Axis(List<AxisValue> values) {
        this.values = values == null ? new ArrayList<AxisValue>() : values;
    }

    public List<AxisValue> getValues() {
        return values;
    }

    public boolean hasLines() {
        return hasLines;
    }

    /**
     * 是否在每个刻度处画横贯图表的网格线
     */
    public Axis setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
        return this;
    }

    public boolean hasLinesInsure() {
        return hasLinesInsure;
    }

    /**
     * 是否画出坐标轴本身的轴线（x 轴在图表底边，y 轴在图表左边）
     */
    public Axis setHasLinesInsure(boolean hasLinesInsure) {
        this.hasLinesInsure = hasLinesInsure;
        return this;
    }

    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    /**
     * 为刻度文字预留的最少字符数（y 轴据此留出左边距），小于 0 按 0 算
     */
    public Axis setMaxLabelChars(int maxLabelChars) {
        // Hellocharts also caps this at 32, while here only negative counts are clamped.
        this.maxLabelChars = Math.max(0, maxLabelChars);
        return this;
    }

    public AxesRenderer.OnClickLineListener getOnClickLineListener() {
        return onClickLineListener;
    }

    /**
     * 每次排布该轴的刻度线时，把刻度线的窗口坐标告诉监听者
     */
    public Axis setOnClickLineListener(AxesRenderer.OnClickLineListener listener) {
        this.onClickLineListener = listener;
        return this;
    }
}
