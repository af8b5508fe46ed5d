// Stand-in for the hellocharts library (lecho.lib.hellocharts): only the members this app calls.
package lecho.lib.hellocharts.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条折线：数据点、颜色、是否画成平滑曲线、是否画出数据点
 */
public class Line {

    private final List<PointValue> values;
    /**
     * Dark gray in this stub; the library's Line starts from its own ChartUtils default color
     * instead.
     */
    private int color = Color.DKGRAY;
    private boolean cubic;
    private boolean hasPoints = true;

    public Line(List<PointValue> values) {
        this.values = values == null ? new ArrayList<PointValue>() : values;
    }

    public List<PointValue> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public boolean isCubic() {
        return cubic;
    }

    /**
     * true 时相邻点之间画平滑曲线，false 时画直线
     */
    public Line setCubic(boolean cubic) {
        this.cubic = cubic;
        return this;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    /**
     * 是否在每个数据点上画小圆点，默认画
     */
    public Line setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
        return this;
    }
}
