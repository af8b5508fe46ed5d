/*
 * Holds one purchase inquiry: the product, quantity and unit wanted, the buyer's contact, its
 * categories, validity and offer state. Each accessor reads or writes one field with no
 * conversion, so the camel-case accessors and the lower-case public fields always agree.
 * needToOffer is the one field outside the table and changes only through its setter or the field.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 询价, also a row of the inquiry table: the public fields carry the column names (endtime,
 * proname, buycount, lastdotime, hasnewoffer ...), the accessors are camel case. Times are Unix
 * seconds.
 */
public class InquiryVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int eid;// 询价ID
    /**
     * endtime and pubtime are seconds in an int; convert with a long multiply, e.g. 1400000000 *
     * 1000L, to avoid int overflow.
     */
    public int endtime;// 截止时间
    /**
     * offernum is read through getOfferNum but set only by writing the field.
     */
    public int offernum;// 报价数
    public int status;// 询价状态
    public int uid;// 用户ID
    public int cid;// 企业ID
    public String proname;// 产品名
    public int buycount;// 采购数量
    public String unit;// 单位
    public int period;// 有效期
    public String contact;// 联系人
    public String tel;// 联系电话
    /**
     * cate1 and cate2 are category ids held as ints; nothing here checks that cate2 belongs to
     * cate1.
     */
    public int cate1;// 一级分类
    public int cate2;// 二级分类
    public String message;// 补充说明
    public int pubtime;// 发布时间
    public int lastdotime;// 最后报价时间
    /**
     * A boolean, unlike the int flags in the other rows; getHasNewOffer returns it as is.
     */
    public boolean hasnewoffer;// 是否有新报价
    /**
     * Same kind of id as InquiryReplyVo.fid, the receiving record.
     */
    public int rid;// 询价接收记录ID
    /**
     * Not a column: set from the supplier's inquiry list (待报价).
     */
    public boolean needToOffer;

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public int getEndTime() {
        return endtime;
    }

    public void setEndTime(int endtime) {
        this.endtime = endtime;
    }

    public int getOfferNum() {
        return offernum;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * The only accessor for cid; writes go to the public field.
     */
    public int getCid() {
        return cid;
    }

    public String getProName() {
        return proname;
    }

    public void setProName(String proname) {
        this.proname = proname;
    }

    public int getBuyCount() {
        return buycount;
    }

    public void setBuyCount(int buycount) {
        this.buycount = buycount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getCate1() {
        return cate1;
    }

    public void setCate1(int cate1) {
        this.cate1 = cate1;
    }

    public int getCate2() {
        return cate2;
    }

    public void setCate2(int cate2) {
        this.cate2 = cate2;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Setter for message, spelt as its caller spells it.
     */
    public void setMessgae(String message) {
        this.message = message;
    }

    /**
     * pubtime is written here but read through the public field.
     */
    public void setPubTime(int pubtime) {
        this.pubtime = pubtime;
    }

    public int getLastDoTime() {
        return lastdotime;
    }

    public void setLastDoTime(int lastdotime) {
        this.lastdotime = lastdotime;
    }

    public boolean getHasNewOffer() {
        return hasnewoffer;
    }

    public void setHasNewOffer(boolean hasnewoffer) {
        this.hasnewoffer = hasnewoffer;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public boolean getNeedToOffer() {
        return needToOffer;
    }

    public void setNeedToOffer(boolean needToOffer) {
        this.needToOffer = needToOffer;
    }
}
