/*
 * Serializable record for one enquiry: id, quantity, several int time values, a validity period,
 * name, unit, contact details, a checked flag and a remark. Every field is public and each
 * accessor only reads or writes its own field. No ordering between startTime, restartTime and
 * endTime is checked.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

public class OldEnquiryEntityVo implements Serializable {
    /**
     * Pinned at 1L, so old streams stay readable only while the fields change compatibly; changing
     * the value rejects older data.
     */
    private static final long serialVersionUID = 1L;
    public int enquiryId;
    public int buyNum;
    /**
     * The time fields are plain ints; this class does not fix their unit.
     */
    public int startTime;
    public int restartTime;
    public int endTime;
    public int validity;// 有效期
    public String enquiryName;
    public String unit;
    public String contactsName;
    public String telephone;
    /**
     * Starts as false. Its accessors follow the boolean is/set naming, so bean-style tools see a
     * property named check.
     */
    public boolean isCheck;
    public String remark;
    
    public int getEnquiryId() {
        return enquiryId;
    }
    public void setEnquiryId(int enquiryId) {
        this.enquiryId = enquiryId;
    }
    public int getBuyNum() {
        return buyNum;
    }
    public void setBuyNum(int buyNum) {
        this.buyNum = buyNum;
    }
    public int getStartTime() {
        return startTime;
    }
    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }
    public int getRestartTime() {
        return restartTime;
    }
    public void setRestartTime(int restartTime) {
        this.restartTime = restartTime;
    }
    public int getEndTime() {
        return endTime;
    }
    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }
    public int getValidity() {
        return validity;
    }
    public void setValidity(int validity) {
        this.validity = validity;
    }
    public String getEnquiryName() {
        return enquiryName;
    }
    public void setEnquiryName(String enquiryName) {
        this.enquiryName = enquiryName;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
    public String getContactsName() {
        return contactsName;
    }
    public void setContactsName(String contactsName) {
        this.contactsName = contactsName;
    }
    public String getTelephone() {
        return telephone;
    }
    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
	public boolean isCheck() {
		return isCheck;
	}
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
    
}
