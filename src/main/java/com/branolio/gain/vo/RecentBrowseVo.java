/*
 * Serializable recently browsed item with getters only. category and price are boxed, so their
 * getters can return null, while id defaults to 0.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 最近浏览
 * 
 */
public class RecentBrowseVo implements Serializable {
    private static final long serialVersionUID = -2286330067145822151L;
    public Integer category;
    public int id;
    public Double price;
    public String name;

    public String getName() {
        return name;
    }

    public Integer getCategory() {
        return category;
    }

    public Double getPrice() {
        return price;
    }

    public int getId() {
        return id;
    }
}
