/*
 * Holds company information as an Androrm model: every field is built at declaration, and each
 * setter copies one value into its field without checks. cid, uid and is_vip are integer fields,
 * and every other field is text.
 */
package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

public class ComInfo extends Model {

	public IntegerField cid = new IntegerField();
	public IntegerField uid = new IntegerField();
	public CharField companyname = new CharField();
	public CharField logo = new CharField();
	public CharField template = new CharField();
	public CharField regcountry = new CharField();
	public CharField regprovince = new CharField();
	public CharField regcity = new CharField();
	public CharField regarea = new CharField();
	public CharField mobileurl = new CharField();
	public IntegerField is_vip = new IntegerField();
	
	public ComInfo() {
		super();
	}
	
	public void setCid(int cid)
	{
		this.cid.set(cid);
	}
	
	public void setUid(int uid) 
	{
		this.uid.set(uid);
	}
	
	public void setCompanyName(String companyname) 
	{
		this.companyname.set(companyname);
	}
	
	public void setLogo(String logo) 
	{
		this.logo.set(logo);
	}
	
	public void setTemplate(String template) 
	{
		this.template.set(template);
	}
	
	/**
	 * Writes into the regcountry field, so readers must look there for the value set here.
	 */
	public void setRegCounty(String regcounty) 
	{
		this.regcountry.set(regcounty);
	}
	
	public void setRegProvince(String regprovince) 
	{
		this.regprovince.set(regprovince);
	}
	
	public void setRegCity(String regcity) 
	{
		this.regcity.set(regcity);
	}
	
	public void setRegArea(String regarea) 
	{
		this.regarea.set(regarea);
	}
	
	public void setMobileUrl(String mobileurl) 
	{
		this.mobileurl.set(mobileurl);
	}
	
	/**
	 * is_vip is an int, and any value is stored exactly as given.
	 */
	public void setIsVip(int is_vip) 
	{
		this.is_vip.set(is_vip);
	}
}
