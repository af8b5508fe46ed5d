/*
 * Holds one business card's details as public fields, which other code may read and write directly
 * or through the getters and setters. Phone numbers move between two forms through
 * SerializableInterface: getTelsEntity builds the list from the stored bytes, and getTels turns
 * the list back into bytes. Once a list exists, it takes priority over the bytes. Bytes written
 * straight into tels after that are replaced on the next getTels call.
 */
package com.branolio.gain.vo;

import com.orm.androrm.tovo.SerializableInterface;

import java.io.Serializable;
import java.util.List;

/**
 * 名片详情, a row of the carddetail table. Phone numbers are held twice: as a List in telsEntity
 * and as the serialized bytes in tels.
 */
public class CardDetailVo implements Serializable {
    /**
     * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    public int cardId;// 名片ID
    public int companyId;// 公司ID
    public int userId;// 用户ID
    public int lastDoTime;// 最后操作时间
    public int remindTime;// 提醒时间
    public int start;// 是否标星，1为标星，0为未标星
    public int sysTime;// 服务器时间
    public int sex;// 0为未填，1为男，2为女
    public String contactsName;// 姓名
    public String logo;// logo
    public String nick;// 昵称
    public String position;// 职位
    public String companyName;// 公司
    public String remark;// 备注
    /**
     * Has no setter, so it is only assigned directly, for example by CreateVoBySqlite from a blob
     * column of the same name.
     */
    public byte[] tels;// 电话号码集
    /**
     * Null means the list has not been decoded or set. Reading the field directly skips the
     * decoding in getTelsEntity.
     */
    public List<String> telsEntity;

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getLastDoTime() {
        return lastDoTime;
    }

    public void setLastDoTime(int lastDoTime) {
        this.lastDoTime = lastDoTime;
    }

    public int getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(int remindTime) {
        this.remindTime = remindTime;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getSysTime() {
        return sysTime;
    }

    public void setSysTime(int sysTime) {
        this.sysTime = sysTime;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getContactsName() {
        return contactsName;
    }

    public void setContactsName(String contactsName) {
        this.contactsName = contactsName;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Whenever the list is present, it is serialized again on every call and overwrites tels.
     */
    public byte[] getTels() {
        if (telsEntity != null) {
            // The list is encoded again even when it has not changed, so each call pays for
            // serialization.
            tels = SerializableInterface.serialize(telsEntity);
        }
        return tels;
    }

    /**
     * Decodes tels only on first access, then caches the list.
     */
    public List<String> getTelsEntity() {
        if (telsEntity == null)
            telsEntity = SerializableInterface.deserialize(tels, List.class);
        return telsEntity;
    }

    public void setTelsEntity(List<String> telsEntity) {
        // Passing null makes getTels fall back to whatever bytes tels last held.
        this.telsEntity = telsEntity;
    }
}
