package com.branolio.gain.vo;

import com.orm.androrm.tovo.SerializableInterface;

import java.io.Serializable;
import java.util.List;

/**
 * 名片列表项, a row of the cardentity table. The star flag is named star here (start in
 * CardDetailVo). Phone numbers come as the serialized bytes in tels and are decoded into
 * telsEntity on first access.
 */
public class CardEntityVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int cardId;// 名片ID
    public int remindTime;// 提醒时间
    public int lastDoTime;// 最后操作时间
    public int star;// 是否标星，1为标星，0为未标星
    public int sex;// 0为未填，1为男，2为女
    public int hadSee;// 本条记录是否被查看过
    public int companyId;// 公司ID
    public String logo;// logo
    public String nick;// 昵称
    public String contactsName;// 姓名
    public String position;// 职位
    public String companyName;// 公司
    public String initial;// 姓名首字母
    public byte[] tels;// 电话号码集
    public List<String> telsEntity;

    public int getCardId() {
        return cardId;
    }

    public int getRemindTime() {
        return remindTime;
    }

    public int getLastDoTime() {
        return lastDoTime;
    }

    public int getStar() {
        return star;
    }

    public int getSex() {
        return sex;
    }

    public int getHadSee() {
        return hadSee;
    }

    public void setHadSee(int hadSee) {
        this.hadSee = hadSee;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getLogo() {
        return logo;
    }

    public String getNick() {
        return nick;
    }

    public String getContactsName() {
        return contactsName;
    }

    public String getPosition() {
        return position;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getInitial() {
        return initial;
    }

    public void setInitial(String initial) {
        this.initial = initial;
    }

    /**
     * Decodes tels only on first access, then caches the list.
     */
    public List<String> getTelsEntity() {
        if (telsEntity == null)
            telsEntity = SerializableInterface.deserialize(tels, List.class);
        return telsEntity;
    }
}
