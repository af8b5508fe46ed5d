/*
 * Serializable holder for a company profile: ids, name, logo, template, registered location parts,
 * a mobile address and a VIP flag. Every field is public, and each getter and setter only reads or
 * stores one field, so callers may use either route and no value is checked or defaulted.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

public class ComInfoVo implements Serializable{
    /**
     * The fixed serialVersionUID keeps streams written earlier readable after compatible class
     * changes; changing it makes Java serialization reject them.
     */
    private static final long serialVersionUID = 8444861365341436669L;
	/**
	 * No field has an initializer, so a new instance has 0 in its ints and null in its strings
	 * until they are set.
	 */
	public int cid;
    public int uid;
    public String companyname;
    public String logo;
    public String template;
    public String regcountry;
    public String regprovince;
    public String regcity;
    public String regarea;
    public String mobileurl;
    /**
     * Stored as an int rather than a boolean; nothing here limits it to 0 or 1.
     */
    public int is_vip;
    
    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getCompanyName() {
        return companyname;
    }

    public void setCompanyName(String comname) {
        companyname = comname;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template  = template;
    }

    public String getRegCounty() {
        return regcountry;
    }

    public void setRegCounty(String regcounty) {
        regcountry = regcounty;
    }

    public String getRegProvince() {
        return regprovince;
    }

    public void setRegProvince(String regprovince) {
        this.regprovince = regprovince;
    }

    public String getRegCity() {
        return regcity;
    }

    public void setRegCity(String regcity) {
        this.regcity = regcity;
    }

    public String getRegArea() {
        return regarea;
    }

    public void setRegArea(String regarea) {
        this.regarea = regarea;
    }

    public String getMobileUrl() {
        return mobileurl;
    }

    public void setMobileUrl(String m) {
        mobileurl = m;
    }
    
    public int getIsVip() {
    	return is_vip;
    }
    
    public void setIsVip(int is_vip) {
    	this.is_vip = is_vip;
    }
}
