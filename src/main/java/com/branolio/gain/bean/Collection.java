/*
 * Holds one collected item as an Androrm model: each public field object keeps one column value,
 * and each setter copies its argument straight into the matching field. Every field is built at
 * declaration, so a new instance has all of them ready before any setter runs.
 */
package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.DoubleField;
import com.orm.androrm.field.IntegerField;

public class Collection extends Model {
	
	public IntegerField id = new IntegerField();
	public CharField title = new CharField();
	public IntegerField type = new IntegerField();
	public IntegerField collectid = new IntegerField();
	public CharField province = new CharField();
	public CharField city = new CharField();
	public CharField contact = new CharField();
	public CharField tel = new CharField();
	public CharField picurl = new CharField();
	public DoubleField price = new DoubleField();
	public CharField comname = new CharField();
	public IntegerField uid = new IntegerField();
	/**
	 * is_mobile and licensestatus are plain ints, and no range is checked when they are set.
	 */
	public IntegerField is_mobile = new IntegerField();
	public IntegerField licensestatus = new IntegerField();
	
	public Collection() {
		super();
	}
	public void setId(int id) 
	{
		this.id.set(id);
	}
	
	public void setTitle(String title) 
	{
		this.title.set(title);
	}
	
	public void setType(int type) 
	{
		this.type.set(type);
	}
	
	/**
	 * Setter names are camel-cased, but several fields are not (collectid, picurl, comname,
	 * is_mobile, licensestatus), so code that reads the fields directly must use the field names.
	 */
	public void setCollectId(int collectid) 
	{
		this.collectid.set(collectid);
	}
	
	public void setProvince(String province) 
	{
		this.province.set(province);
	}
	
	public void setCity(String city) 
	{
		this.city.set(city);
	}
	
	public void setContact(String contact) 
	{
		this.contact.set(contact);
	}
	
	public void setTel(String tel) 
	{
		this.tel.set(tel);
	}
	
	public void setPicUrl(String picurl) 
	{
		this.picurl.set(picurl);
	}
	
	public void setPrice(double price) 
	{
		this.price.set(price);
	}
	
	public void setComName(String comname) 
	{
		this.comname.set(comname);
	}
	
	public void setUid(int uid) 
	{
		this.uid.set(uid);
	}
	
	public void setIsMobile(int is_mobile) 
	{
		this.is_mobile.set(is_mobile);
	}
	
	public void setLicenseStatus(int licensestatus) 
	{
		this.licensestatus.set(licensestatus);
	}
}
