/*
 * Holds one quotation received for an inquiry and links it by id to the inquiry, the receiving
 * record, the quoting user and the companies involved; every accessor passes its field through
 * unchanged.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 询价回复 (收到的报价). pubTime is Unix seconds.
 */
public class InquiryReplyVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int oid;// 报价ID
    public int eid;// 询价ID
    public int uid;// 报价用户ID
    public int cid;// 报价企业ID
    public int fid;// 询价接收记录ID
    public int scid;// 供应商企业ID
    public String comName;// 企业名
    /**
     * The unit price is kept as received, with no rounding.
     */
    public double price;// 单价
    /**
     * Being seconds in an int, a millisecond value needs a long multiply: 1400000000 * 1000L gives
     * 1400000000000, while an int multiply would overflow.
     */
    public int pubTime;// 报价时间
    public String contact;// 联系人
    public String tel;// 联系电话

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    /**
     * uid and cid can be set but have no getter, so readers use the public fields.
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getScid() {
        return scid;
    }

    public void setScid(int scid) {
        this.scid = scid;
    }

    public String getComName() {
        return comName;
    }

    public void setComName(String comName) {
        this.comName = comName;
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
}
