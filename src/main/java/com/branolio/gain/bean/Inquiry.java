/*
 * Holds one inquiry as an Androrm model: product, quantity and unit, contact details, two category
 * ints, timing ints, an offer count with a new-offer flag, and status and type codes. Callers
 * build it with either constructor, fill it through the setters and read the public field objects
 * directly. hasnewoffer is the only boolean field; every other field is an int or text.
 */
package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.BooleanField;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

/**
 * Androrm model for an inquiry. Every field is created in each constructor, and the setters
 * write into those field objects.
 */
public class Inquiry extends Model {

	/**
	 * These are declared without initializers, so they stay null until a constructor assigns them;
	 * a new field needs an assignment in both constructors, or its setter throws
	 * NullPointerException.
	 */
	public IntegerField eid;
	public IntegerField endtime;
	public IntegerField offernum;
	public IntegerField status;
	public IntegerField uid;
	public IntegerField cid;
	public CharField proname;
	public IntegerField buycount;
	public CharField unit;
	public IntegerField period;
	public CharField contact;
	public CharField tel;
	public IntegerField cate1;
	public IntegerField cate2;
	public CharField message;
	public IntegerField pubtime;
	public IntegerField lastdotime;
	public BooleanField hasnewoffer;
	public IntegerField rid;
	public IntegerField type;
	
	/**
	 * Leaves the autoincrement behaviour to the base Model's default.
	 */
	public Inquiry() {
		super();
		eid = new IntegerField();
		endtime = new IntegerField();
		offernum = new IntegerField();
		status = new IntegerField();
		uid = new IntegerField();
		cid = new IntegerField();
		proname = new CharField();
		buycount = new IntegerField();
		unit = new CharField();
		period = new IntegerField();
		contact = new CharField();
		tel = new CharField();
		cate1 = new IntegerField();
		cate2 = new IntegerField();
		message = new CharField();
		pubtime = new IntegerField();
		lastdotime = new IntegerField();
		hasnewoffer = new BooleanField();
		rid = new IntegerField();
		type = new IntegerField();
	}
	
	/**
	 * Hands the flag to the base constructor, then makes the same field assignments as the no-arg
	 * constructor.
	 */
	public Inquiry(boolean supressAutoincrement) {
		// This call must come first, so the base Model takes the flag before any field here is
		// assigned.
		super(supressAutoincrement);
		eid = new IntegerField();
		endtime = new IntegerField();
		offernum = new IntegerField();
		status = new IntegerField();
		uid = new IntegerField();
		cid = new IntegerField();
		proname = new CharField();
		buycount = new IntegerField();
		unit = new CharField();
		period = new IntegerField();
		contact = new CharField();
		tel = new CharField();
		cate1 = new IntegerField();
		cate2 = new IntegerField();
		message = new CharField();
		pubtime = new IntegerField();
		lastdotime = new IntegerField();
		hasnewoffer = new BooleanField();
		rid = new IntegerField();
		type = new IntegerField();
	}
	
	public void setEid(int eid)
	{
		this.eid.set(eid);
	}
	
	public void setEndTime(int endtime) 
	{
		this.endtime.set(endtime);
	}
	
	public void setOfferNum(int offernum) 
	{
		this.offernum.set(offernum);
	}
	
	public void setStatus(int status) 
	{
		this.status.set(status);
	}
	
	public void setUid(int uid) 
	{
		this.uid.set(uid);
	}
	
	public void setCid(int cid) 
	{
		this.cid.set(cid);
	}
	
	public void setProName(String proname) 
	{
		this.proname.set(proname);
	}
	
	public void setBuyCount(int buycount) 
	{
		this.buycount.set(buycount);
	}
	
	public void setUnit(String unit) 
	{
		this.unit.set(unit);
	}
	
	public void setPeriod(int period) 
	{
		this.period.set(period);
	}
	
	public void setContact(String contact) 
	{
		this.contact.set(contact);
	}
	
	public void setTel(String tel) 
	{
		this.tel.set(tel);
	}

	/**
	 * cate1 and cate2 are independent ints, and no check links the second to the first.
	 */
	public void setCate1(int cate1) 
	{
		this.cate1.set(cate1);
	}
	
	public void setCate2(int cate2) 
	{
		this.cate2.set(cate2);
	}
	
	public void setMessage(String message) 
	{
		this.message.set(message);
	}
	
	/**
	 * pubtime, endtime and lastdotime are all stored as int, so whatever unit callers use must fit
	 * in 32 bits.
	 */
	public void setPubTime(int pubtime) 
	{
		this.pubtime.set(pubtime);
	}
	
	public void setLastDoTime(int lastdotime) 
	{
		this.lastdotime.set(lastdotime);
	}
	
	/**
	 * The parameter name differs from the field; the value goes into hasnewoffer.
	 */
	public void setHasNewOffer(boolean has_newoffer) 
	{
		this.hasnewoffer.set(has_newoffer);
	}
	
	public void setRid(int rid) 
	{
		this.rid.set(rid);
	}
	
	public void setType(int type) 
	{
		this.type.set(type);
	}
}
