package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.BlobField;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

/**
 * Androrm model for a card's details. Setters take plain values and write them into the field
 * objects. Getters return the field object itself, not its value, so callers read it with get().
 */
public class CardDetail extends Model {
	public IntegerField cardId = new IntegerField();
	public IntegerField companyId = new IntegerField();
	public IntegerField userId = new IntegerField();
	/**
	 * lastDoTime, remindTime and sysTime are plain int columns. Nothing here checks their range or
	 * unit, so writers and readers must agree on one.
	 */
	public IntegerField lastDoTime = new IntegerField();
	public IntegerField remindTime = new IntegerField();
	public IntegerField start = new IntegerField();
	public IntegerField sysTime = new IntegerField();
	public IntegerField sex = new IntegerField();
	public CharField contactsName = new CharField();
	public CharField logo = new CharField();
	public CharField nick = new CharField();
	public CharField position = new CharField();
	public CharField companyName = new CharField();
	public CharField remark = new CharField();
	/**
	 * tels is one raw byte array. Whoever writes it sets the layout, and readers must decode it
	 * the same way.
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
	 * @return the companyName
	 */
	public CharField getCompanyName() {
		return companyName;
	}
	/**
	 * @param companyName the companyName to set
	 */
	public void setCompanyName(String companyName) {
		this.companyName.set(companyName);
	}
	/**
	 * @return the lastDoTime
	 */
	public IntegerField getLastDoTime() {
		return lastDoTime;
	}
	/**
	 * @param lastDoTime the lastDoTime to set
	 */
	public void setLastDoTime(int lastDoTime) {
		this.lastDoTime.set(lastDoTime);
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
}
