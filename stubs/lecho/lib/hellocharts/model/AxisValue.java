// Stand-in for the hellocharts library (lecho.lib.hellocharts): only the members this app calls.
package lecho.lib.hellocharts.model;

/**
 * 坐标轴上的一个刻度：位置（图表坐标）和显示的文字
 */
public class AxisValue {

    private final float value;
    private final char[] label;

    /**
     * @param label 刻度文字，空数组表示该刻度不显示文字
     */
    public AxisValue(float value, char[] label) {
        this.value = value;
        this.label = label == null ? new char[0] : label;
    }

    public float getValue() {
        return value;
    }

    public char[] getLabel() {
        return label;
    }
}
