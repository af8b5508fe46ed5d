package com.branolio.gain.util;

import com.branolio.gain.vo.ProductCategoryVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A top-level product category and its sub-categories, one group of the category list.
 */
public class Category {

    private String categoryName;
    private List<ProductCategoryVo> items = new ArrayList<ProductCategoryVo>();

    public Category(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void addItem(ProductCategoryVo item) {
        items.add(item);
    }

    public int getListSize() {
        return items.size();
    }

    /**
     * Returns the sub-category at position, or null when position is out of range.
     */
    public Object getListItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }
}
