package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.BlobField;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

/**
 * Androrm model for a contact's details. It is close to CardDetail, but it names the company field
 * company, not companyName, and it adds callNum and hadSee.
 */
public class ContactsDetail extends Model {
	public IntegerField cardId = new IntegerField();
	public IntegerField companyId = new IntegerField();
	public IntegerField userId = new IntegerField();
	/**
	 * lastCallTime is the only column behind getLastDoTime and setLastDoTime. This class has no
	 * lastDoTime field.
	 */
	public IntegerField lastCallTime = new IntegerField();
	public IntegerField start = new IntegerField();
	public IntegerField sex = new IntegerField();
	public IntegerField callNum = new IntegerField();
	public IntegerField hadSee = new IntegerField();
	public IntegerField remindTime = new IntegerField();
	public IntegerField sysTime = new IntegerField();
	public CharField contactsName = new CharField();
	public CharField logo = new CharField();
	public CharField nick = new CharField();
	public CharField position = new CharField();
	public CharField company = new CharField();
	public CharField remark = new CharField();
	/**
	 * tels holds raw bytes whose layout is set by the writer, and readers must decode it the same
	 * way.
	 */
	public BlobField tels = new BlobField();
	/**
	 * @return the cardId
	 */
	public IntegerField getCardId() {
		return cardId;
	}
	/**
	 * @param cardId the cardId to set
	 */
	public void setCardId(int cardId) {
		// Takes a primitive int, so null cannot be stored through this or the other int setters.
		this.cardId.set(cardId);
	}
	/**
	 * @return the companyId
	 */
	public IntegerField getCompanyId() {
		return companyId;
	}
	/**
	 * @param companyId the companyId to set
	 */
	public void setCompanyId(int companyId) {
		this.companyId.set(companyId);
	}
	/**
	 * @return the userId
	 */
	public IntegerField getUserId() {
		return userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(int userId) {
		this.userId.set(userId);
	}
	/**
	 * @return the contactsName
	 */
	public CharField getContactsName() {
		return contactsName;
	}
	/**
	 * @param contactsName the contactsName to set
	 */
	public void setContactsName(String contactsName) {
		this.contactsName.set(contactsName);
	}
	/**
	 * @return the logo
	 */
	public CharField getLogo() {
		return logo;
	}
	/**
	 * @param logo the logo to set
	 */
	public void setLogo(String logo) {
		this.logo.set(logo);
	}
	/**
	 * @return the nick
	 */
	public CharField getNick() {
		return nick;
	}
	/**
	 * @param nick the nick to set
	 */
	public void setNick(String nick) {
		this.nick.set(nick);
	}
	/**
	 * @return the position
	 */
	public CharField getPosition() {
		return position;
	}
	/**
	 * @param position the position to set
	 */
	public void setPosition(String position) {
		this.position.set(position);
	}
	/**
	 * @return the company
	 */
	public CharField getCompany() {
		return company;
	}
	/**
	 * @param company the company to set
	 */
	public void setCompany(String company) {
		this.company.set(company);
	}
	/**
	 * @return the lastDoTime
	 */
	public IntegerField getLastDoTime() {
		// Returns the lastCallTime field even though the method is named for lastDoTime.
		return lastCallTime;
	}
	/**
	 * @param lastDoTime the lastDoTime to set
	 */
	public void setLastDoTime(int lastDoTime) {
		// Writes into lastCallTime, so queries must filter on that column, not on lastDoTime.
		this.lastCallTime.set(lastDoTime);
	}
	/**
	 * @return the remindTime
	 */
	public IntegerField getRemindTime() {
		return remindTime;
	}
	/**
	 * @param remindTime the remindTime to set
	 */
	public void setRemindTime(int  remindTime) {
		this.remindTime.set(remindTime);
	}
	/**
	 * @return the start
	 */
	public IntegerField getStart() {
		return start;
	}
	/**
	 * @param start the start to set
	 */
	public void setStart(int start) {
		this.start.set(start);
	}
	/**
	 * @return the tels
	 */
	public BlobField getTels() {
		return tels;
	}
	/**
	 * @param tels the tels to set
	 */
	public void setTels(byte[] tels) {
		this.tels.set(tels);
	}
	/**
	 * @return the remark
	 */
	public CharField getRemark() {
		return remark;
	}
	/**
	 * @param remark the remark to set
	 */
	public void setRemark(String remark) {
		this.remark.set(remark);
	}
	/**
	 * @return the sysTime
	 */
	public IntegerField getSysTime() {
		return sysTime;
	}
	/**
	 * @param sysTime the sysTime to set
	 */
	public void setSysTime(int sysTime) {
		this.sysTime.set(sysTime);
	}
	/**
	 * @return the sex
	 */
	public IntegerField getSex() {
		return sex;
	}
	/**
	 * @param sex the sex to set
	 */
	public void setSex(int sex) {
		this.sex.set(sex);
	}
	/**
	 * @return the callNum
	 */
	public IntegerField getCallNum() {
		return callNum;
	}
	/**
	 * @param callNum the callNum to set
	 */
	public void setCallNum(int callNum) {
		this.callNum.set(callNum);
	}
	/**
	 * @return the hadSee
	 */
	public IntegerField getHadSee() {
		return hadSee;
	}
	/**
	 * @param hadSee the hadSee to set
	 */
	public void setHadSee(int hadSee) {
		this.hadSee.set(hadSee);
	}
}
