package com.branolio.gain.bean;

import com.orm.androrm.Model;
import com.orm.androrm.field.CharField;
import com.orm.androrm.field.IntegerField;

/**
 * Androrm model holding push settings for one userId. Each flag is a plain int with no range
 * checked here.
 */
public class PushStatus extends Model {
	public IntegerField userId = new IntegerField();
	public IntegerField cardFlag = new IntegerField();
	public IntegerField disturbFlag = new IntegerField();
	public IntegerField messageFlag = new IntegerField();
	public IntegerField enquiryFlag = new IntegerField();
	/**
	 * startTime and endTime are declared with a length of 8. Values written through these setters
	 * should fit in 8 characters.
	 */
	public CharField startTime = new CharField(8);
	public CharField endTime = new CharField(8);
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
		// Takes a primitive int, so null cannot be stored through this or the other int setters.
		this.userId.set(userId);
	}
	/**
	 * @return the cardFlag
	 */
	public IntegerField getCardFlag() {
		return cardFlag;
	}
	/**
	 * @param cardFlag the cardFlag to set
	 */
	public void setCardFlag(int cardFlag) {
		this.cardFlag.set(cardFlag);
	}
	/**
	 * @return the disturbFlag
	 */
	public IntegerField getDisturbFlag() {
		return disturbFlag;
	}
	/**
	 * @param disturbFlag the disturbFlag to set
	 */
	public void setDisturbFlag(int disturbFlag) {
		this.disturbFlag.set(disturbFlag);
	}
	/**
	 * @return the messageFlag
	 */
	public IntegerField getMessageFlag() {
		return messageFlag;
	}
	/**
	 * @param messageFlag the messageFlag to set
	 */
	public void setMessageFlag(int messageFlag) {
		this.messageFlag.set(messageFlag);
	}
	/**
	 * @return the enquiryFlag
	 */
	public IntegerField getEnquiryFlag() {
		return enquiryFlag;
	}
	/**
	 * @param enquiryFlag the enquiryFlag to set
	 */
	public void setEnquiryFlag(int enquiryFlag) {
		this.enquiryFlag.set(enquiryFlag);
	}
	/**
	 * @return the startTime
	 */
	public CharField getStartTime() {
		return startTime;
	}
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(String startTime) {
		this.startTime.set(startTime);
	}
	/**
	 * @return the endTime
	 */
	public CharField getEndTime() {
		return endTime;
	}
	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(String endTime) {
		this.endTime.set(endTime);
	}
}
