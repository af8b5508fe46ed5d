/*
 * Holds one quotation a supplier made for an inquiry: product, quantity, unit price, time, status
 * and remark, with every accessor passing its field through unchanged.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 报价 (供应商对询价的报价). pubTime is Unix seconds; status 1 is 报价中.
 */
public class QuotationVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int oid;// 报价ID
    public int eid;// 询价ID
    public int uid;// 用户ID
    public String proName;// 产品名
    public int buyCount;// 采购数量
    public String unit;// 单位
    public double price;// 单价
    /**
     * Convert to milliseconds with a long multiply, e.g. 1400000000 * 1000L = 1400000000000.
     */
    public int pubTime;// 报价时间
    /**
     * A plain int; only value 1 (报价中) is named in this class, and other values pass through
     * unchanged.
     */
    public int status;// 报价状态
    public String remark;// 备注

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    /**
     * eid, uid, proName and unit are only set through accessors; readers use the public fields.
     */
    public void setEid(int eid) {
        this.eid = eid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public int getBuyCount() {
        return buyCount;
    }

    public void setBuyCount(int buyCount) {
        this.buyCount = buyCount;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getPubTime() {
        return pubTime;
    }

    public void setPubTime(int pubTime) {
        this.pubTime = pubTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
