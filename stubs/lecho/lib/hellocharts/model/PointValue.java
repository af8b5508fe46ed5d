// Stand-in for the hellocharts library (lecho.lib.hellocharts): only the members this app calls.
package lecho.lib.hellocharts.model;

/**
 * 折线上的一个数据点（图表坐标，不是像素）
 */
public class PointValue {

    private final float x;
    private final float y;

    public PointValue(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
