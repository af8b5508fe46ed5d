/*
 * Serializable summary of a company: verification flags, location, contact, products and business
 * mode, plus the owning user, a username and whether the current user has it as a favourite. All
 * fields are public and each accessor only reads or writes one field. Nothing here validates
 * values or keeps related fields in step, such as isfav and collectid.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

public class CompanyVo implements Serializable {
    /**
     * Pinning this value keeps earlier serialized CompanyVo streams readable after compatible
     * changes; altering it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 3873447331882820417L;
    public int comId;//企业id
    public String comName;//企业名
    public String logo;//企业logo
    public int verifyLicense;//是否实名认证
    public int verifyMobile;//是否绑定手机
    public String location;//企业所在地
    public String contactsName;//联系人姓名
    public String mainProduct;//主营产品
    public String businessMode;//经营模式
    /**
     * Held by reference and serialized along with this object. When non-null, its runtime class
     * must be Serializable, or writeObject throws NotSerializableException.
     */
    public UserVo user;//用户信息
    public String username;
    
    public int isfav;//公司是否被用户收藏,1为已收藏
    public int collectid;
    /**
     * Has no initializer, so it stays false until setDianJin is called. Its accessors use the
     * boolean is/set naming, so bean tools see a property named dianJin.
     */
    public boolean isDianJin;
    public int getComId() {
        return comId;
    }

    public void setComId(int comId) {
        this.comId = comId;
    }

    public String getComName() {
        return comName;
    }

    public void setComName(String comName) {
        this.comName = comName;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getVerifyLicense() {
        return verifyLicense;
    }

    public void setVerifyLicense(int verifyLicense) {
        this.verifyLicense = verifyLicense;
    }

    public int getVerifyMobile() {
        return verifyMobile;
    }

    public void setVerifyMobile(int verifyMobile) {
        this.verifyMobile = verifyMobile;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getContactsName() {
        return contactsName;
    }

    public void setContactsName(String contactsName) {
        this.contactsName = contactsName;
    }

    public String getMainProduct() {
        return mainProduct;
    }

    public void setMainProduct(String mainProduct) {
        this.mainProduct = mainProduct;
    }

    public String getBusinessMode() {
        return businessMode;
    }

    public void setBusinessMode(String businessMode) {
        this.businessMode = businessMode;
    }

    public UserVo getUser() {
        return user;
    }

    public void setUser(UserVo uv) {
        this.user = uv;
    }
    
    public String getUsername() {
    	return username;
    }
    
    public void setUsername(String username) {
		this.username = username;
	}
    
    public int getIsFav() {
    	return isfav;
    }
    
    public void setIsFav(int isfav) {
    	this.isfav = isfav;
    }
    
    public int getCollectId() {
    	return collectid;
    }
    
    public void setCollectId(int collectid) {
    	this.collectid = collectid;
    }

	public boolean isDianJin() {
		return isDianJin;
	}

	public void setDianJin(boolean isDianJin) {
		this.isDianJin = isDianJin;
	}
}
