/*
 * Holds the settings of a shade: a start and end point, a start and end color, and a tile mode,
 * set through setters that return this object so calls can be chained. Getters return fields as
 * stored, except that getEndY and getTile fill in a default on read and write it back into the
 * field.
 */
package lecho.lib.hellocharts.model;

import android.graphics.Shader;

/**
 * 阴影
 */
public class Shade {

    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int startColor;
    private int endColor;
    private Shader.TileMode tile;


    /**
     * All fields start at zero or null; getEndY and getTile later supply 100 and MIRROR for two of
     * them.
     */
    public Shade() {

    }

    /**
     * @param tile       结束阴影之后，是否继续填充
     */
    public Shade(int startX, int startY, int endX, int endY, int startColor, int endColor, Shader.TileMode tile) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.startColor = startColor;
        this.endColor = endColor;
        this.tile = tile;
    }

    /**
     * 起始点的X坐标
     */
    public int getStartX() {
        return startX;
    }

    /**
     * 起始点的X坐标
     */
    public Shade setStartX(int startX) {
        this.startX = startX;
        return this;
    }

    /**
     * 起始点的Y坐标
     */
    public int getStartY() {
        return startY;
    }

    /**
     * 起始点的Y坐标
     */
    public Shade setStartY(int startY) {
        this.startY = startY;
        return this;
    }

    /**
     * 结束点的X坐标
     */
    public int getEndX() {
        return endX;
    }

    /**
     * 结束点的X坐标
     */
    public Shade setEndX(int endX) {
        this.endX = endX;
        return this;
    }

    /**
     * 结束点的y坐标，未设置时为100
     */
    public int getEndY() {
        // Zero counts as unset, so an end Y of 0 cannot be kept: after setEndY(0), getEndY()
        // returns 100 and stores 100 in the field.
        if (endY == 0) {
            endY = 100;
        }
        return endY;
    }

    /**
     * 结束点的y坐标
     */
    public Shade setEndY(int endY) {
        this.endY = endY;
        return this;
    }

    /**
     * 起始颜色
     */
    public int getStartColor() {
        return startColor;
    }

    /**
     * 起始颜色
     */
    public Shade setStartColor(int startColor) {
        this.startColor = startColor;
        return this;
    }

    /**
     * 结束颜色
     */
    public int getEndColor() {
        return endColor;
    }

    /**
     * 结束颜色
     */
    public Shade setEndColor(int endColor) {
        this.endColor = endColor;
        return this;
    }

    /**
     * 结束阴影之后，是否继续填充
     */
    public Shader.TileMode getTile() {
        // A null tile mode, as left by the no-argument constructor or by setTile(null), is
        // replaced with MIRROR and stored, so every later read also returns MIRROR.
        if(tile == null){
            tile = Shader.TileMode.MIRROR;
        }
        return tile;
    }

    /**
     * 结束阴影之后，是否继续填充
     */
    public Shade setTile(Shader.TileMode tile) {
        this.tile = tile;
        return this;
    }


}
