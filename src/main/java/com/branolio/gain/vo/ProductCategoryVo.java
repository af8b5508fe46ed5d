/*
 * Serializable category with an id, a name and the id of its parent. It links to its parent only
 * through parentid, and nothing here checks that a category with that id exists. Each accessor
 * reads or writes one field.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 产品分类
 * 
 */
public class ProductCategoryVo implements Serializable {
    private static final long serialVersionUID = 8976007622402370536L;
    public int cateid;// 分类Id
    public String catename; // 分类名
    public int parentid; // 父类Id

    public String getCateName() {
        return catename;
    }

    public void setCateName(String cateName) {
        this.catename = cateName;
    }

    public int getCateId() {
        return cateid;
    }

    public void setCateId(int cateid) {
        this.cateid = cateid;
    }

    public int getParentId() {
        return parentid;
    }

    public void setParentId(int parentid) {
        this.parentid = parentid;
    }
}
