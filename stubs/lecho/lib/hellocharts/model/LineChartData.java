// Stand-in for the hellocharts library (lecho.lib.hellocharts): only the members this app calls.
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 折线图数据：若干折线，加上底部 x 轴和左侧 y 轴（都可以为空，为空时不画）
 */
public class LineChartData {

    private final List<Line> lines;
    private Axis axisXBottom;
    private Axis axisYLeft;

    public LineChartData(List<Line> lines) {
        this.lines = lines == null ? new ArrayList<Line>() : lines;
    }

    public List<Line> getLines() {
        return lines;
    }

    public Axis getAxisXBottom() {
        return axisXBottom;
    }

    public void setAxisXBottom(Axis axisXBottom) {
        this.axisXBottom = axisXBottom;
    }

    public Axis getAxisYLeft() {
        return axisYLeft;
    }

    public void setAxisYLeft(Axis axisYLeft) {
        this.axisYLeft = axisYLeft;
    }
}
