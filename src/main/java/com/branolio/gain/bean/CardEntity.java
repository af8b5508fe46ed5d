package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.BlobField;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

/**
 * Androrm model for a card in a list. Getters return field objects, read with get(). The field set
 * differs from CardDetail: this class has hadSee and initial, and no remark or sysTime.
 */
public class CardEntity extends Model {
	public IntegerField cardId = new IntegerField();
	public IntegerField remindTime = new IntegerField();
	public IntegerField lastDoTime = new IntegerField();
	/**
	 * Named star here, while CardDetail and ContactsDetail use start. Copying between the classes
	 * has to map the name by hand.
	 */
	public IntegerField star = new IntegerField();
	public IntegerField sex = new IntegerField();
	public IntegerField hadSee = new IntegerField();
	public IntegerField companyId = new IntegerField();
	public IntegerField userId = new IntegerField();
	public CharField logo = new CharField();
	public CharField nick = new CharField();
	public CharField contactsName = new CharField();
	public CharField position = new CharField();
	public CharField companyName = new CharField();
	/**
	 * No length is given for initial, so nothing here limits it to one character.
	 */
	public CharField initial = new CharField();
	/**
	 * tels is stored as an opaque byte array. The encoding is fixed by the code that writes it.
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
	 * @return the remindTime
	 */
	public IntegerField getRemindTime() {
		return remindTime;
	}
	/**
	 * @param remindTime the remindTime to set
	 */
	public void setRemindTime(int remindTime) {
		this.remindTime.set(remindTime);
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
	 * @return the star
	 */
	public IntegerField getStar() {
		return star;
	}
	/**
	 * @param star the star to set
	 */
	public void setStar(int star) {
		this.star.set(star);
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
	/**
	 * @return the initial
	 */
	public CharField getInitial() {
		return initial;
	}
	/**
	 * @param initial the initial to set
	 */
	public void setInitial(String initial) {
		this.initial.set(initial);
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
}
