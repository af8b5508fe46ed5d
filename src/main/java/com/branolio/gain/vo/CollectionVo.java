/*
 * Holds one collected product or company, with the fields of both kinds side by side. Each
 * accessor reads or writes one field directly, with no conversion or check, so a field and its
 * camel-case accessor always agree.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 收藏 (产品或企业), also a row of the collection table: the public fields carry the column names
 * (collectid, picurl, comname, is_mobile, licensestatus ...), the accessors are camel case.
 */
public class CollectionVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int id;// 收藏记录ID
    public String title;// 产品名
    public int type;// 收藏类型
    /**
     * Whether collectid names a product or a company depends on type; nothing in this class ties
     * the two together.
     */
    public int collectid;// 被收藏的产品或企业ID
    public String province;
    public String city;
    public String contact;// 联系人
    public String tel;// 联系电话
    public String picurl;// 产品图片
    /**
     * price is a double here, whereas ReleaseProEntityVo keeps its price as text.
     */
    public double price;// 价格
    public String comname;// 企业名
    public int uid;// 用户ID
    /**
     * is_mobile and licensestatus are int flags; their getters return the stored int unchanged,
     * with no mapping to boolean.
     */
    public int is_mobile;// 是否绑定手机
    public int licensestatus;// 是否实名认证

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * type, contact, tel and uid are written through setters only; code that reads them goes to
     * the public fields.
     */
    public void setType(int type) {
        this.type = type;
    }

    public int getCollectId() {
        return collectid;
    }

    public void setCollectId(int collectid) {
        this.collectid = collectid;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPicUrl() {
        return picurl;
    }

    public void setPicUrl(String picurl) {
        this.picurl = picurl;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getComName() {
        return comname;
    }

    public void setComName(String comname) {
        this.comname = comname;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getIsMobile() {
        return is_mobile;
    }

    public void setIsMobile(int is_mobile) {
        this.is_mobile = is_mobile;
    }

    public int getLicenseStatus() {
        return licensestatus;
    }

    public void setLicenseStatus(int licensestatus) {
        this.licensestatus = licensestatus;
    }
}
