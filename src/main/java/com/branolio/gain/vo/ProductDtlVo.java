/*
 * Serializable product detail record: ids, order quantity limits, price, collection state, contact
 * numbers, unit, pictures, a detail page address, property entries and the owning company. Most
 * accessors read or write one field. getMobile, getTelephone and getFax instead return their field
 * passed through NumUtil.getNumEdtity, so each getter's result can differ from the public field.
 * The unit is held both as the int unit and as unitStr, and the two are not kept in step.
 */
package com.branolio.gain.vo;

import com.branolio.gain.util.NumUtil;

import java.io.Serializable;
import java.util.List;

public class ProductDtlVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int proId;// 产品Id
    /**
     * No check keeps minBuy at or below maxBuy.
     */
    public int maxBuy;// 最大起订量
    public int minBuy;// 最小起订量
    public int sex;
    /**
     * A double, so decimal amounts such as 0.1 are stored only approximately.
     */
    public double price;
    public int collectId;// 收藏Id ,等于0时未收藏该产品
    public int unit;
    /**
     * isCollect and collectId are set separately; neither is derived from the other.
     */
    public int isCollect;

    public String proName;// 产品名字
    public String mobile;// 产品移动电话
    public String fax;// 产品传真
    public String telephone;// 产品联系电话
    public String securityCode;// 验证码
    public String unitStr;
    public boolean isDianJin;
    public String firstPicUrl;
    public String webDetailUrl;// 产品详情
    /**
     * picUrls, property and company are stored by reference and serialized with this object. When
     * non-null, their runtime classes and elements must be Serializable, or writeObject throws
     * NotSerializableException.
     */
    public List<String> picUrls;
    public List<ProductProVo> property;// 产品属性
    public CompanyVo company;// 企业

    public int getProId() {
        return proId;
    }

    public void setProId(int proId) {
        this.proId = proId;
    }

    public List<String> getPicUrls() {
        return picUrls;
    }

    public void setPicUrls(List<String> picUrls) {
        this.picUrls = picUrls;
    }

    public String getProName() {
        return proName;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getMinBuy() {
        return minBuy;
    }

    public void setMinBuy(int minBuy) {
        this.minBuy = minBuy;
    }

    public int getMaxBuy() {
        return maxBuy;
    }

    public void setMaxBuy(int maxBuy) {
        this.maxBuy = maxBuy;
    }

    public String getWebDetailUrl() {
        return webDetailUrl;
    }

    public void setWebDetailUrl(String webDetailUrl) {
        this.webDetailUrl = webDetailUrl;
    }

    public List<ProductProVo> getProperty() {
        return property;
    }

    public void setProperty(List<ProductProVo> property) {
        this.property = property;
    }

    public CompanyVo getCompany() {
        return company;
    }

    public void setCompany(CompanyVo company) {
        this.company = company;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    /**
     * Reading the public mobile field directly skips the NumUtil.getNumEdtity step applied here;
     * getTelephone and getFax behave the same way.
     */
    public String getMobile() {
        return NumUtil.getNumEdtity(mobile);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTelephone() {
        return NumUtil.getNumEdtity(telephone);
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getFax() {
        return NumUtil.getNumEdtity(fax);
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFirstPicUrl() {
        return firstPicUrl;
    }

    public void setFirstPicUrl(String picUrl) {
        this.firstPicUrl = picUrl;
    }

    public String getUnitStr() {
        return unitStr;
    }

    public void setUnitStr(String unit) {
        this.unitStr = unit;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getCollectId() {
        return collectId;
    }

    public void setCollectId(int collectId) {
        this.collectId = collectId;
    }

    public int getUnit() {
        return unit;
    }

    /**
     * Writes the int unit field, not unitStr.
     */
    public void setUnitt(int unit) {
        this.unit = unit;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

	public boolean isDianJin() {
		return isDianJin;
	}

	public void setDianJin(boolean isDianJin) {
		this.isDianJin = isDianJin;
	}
}
