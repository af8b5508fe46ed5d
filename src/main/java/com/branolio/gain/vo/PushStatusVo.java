/*
 * Serializable snapshot of notification state: unread counts per message and enquiry category, a
 * card reminder count, a do-not-disturb flag, and start and end time strings with a sign flag.
 * Most accessors read or write one field. getStartTime and getEndTime also replace a one-character
 * stored value with a fixed default and keep that default in the field.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

public class PushStatusVo implements Serializable {

    private static final long serialVersionUID = 1L;
    public int msgAll;// 未读信息总数
    public int msgSys;// 系统消息
    public int msgService;// 服务消息
    public int msgLeave;// 留言消息
    public int enquiryNew;// 最新报价
    public int enquiryReplay;// 报价回复
    public int enquiryAll;// 全部报价
    public int card;// 名片提醒
    public int dontDisturb;// 是否开启免打扰 1为开启
    public String startTime;
    public String endTime;
    public int sign;                // 1表示勾上了设置时间 0 或null 表示没有勾
    
    public int getMsgAll() {
        return msgAll;
    }

    public void setMsgAll(int msgAll) {
        this.msgAll = msgAll;
    }

    public int getMsgSys() {
        return msgSys;
    }

    public void setMsgSys(int msgSys) {
        this.msgSys = msgSys;
    }

    public int getMsgService() {
        return msgService;
    }

    public void setMsgService(int msgService) {
        this.msgService = msgService;
    }

    public int getMsgLeave() {
        return msgLeave;
    }

    public void setMsgLeave(int msgLeave) {
        this.msgLeave = msgLeave;
    }

    public int getEnquiryNew() {
        return enquiryNew;
    }

    public void setEnquiryNew(int enquiryNew) {
        this.enquiryNew = enquiryNew;
    }

    public int getEnquiryReplay() {
        return enquiryReplay;
    }

    public void setEnquiryReplay(int enquiryReplay) {
        this.enquiryReplay = enquiryReplay;
    }

    public int getEnquiryAll() {
        return enquiryAll;
    }

    public void setEnquiryAll(int enquiryAll) {
        this.enquiryAll = enquiryAll;
    }

    public int getCard() {
        return card;
    }

    public void setCard(int card) {
        this.card = card;
    }

    public int getDontDisturb() {
        return dontDisturb;
    }

    public void setDontDisturb(int dontDisturb) {
        this.dontDisturb = dontDisturb;
    }

    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public String getStartTime() {
        // A one-character value, for example "0", is replaced with "2200" and written back, so
        // later calls return "2200" without rechecking. Longer values pass through unchanged.
        // startTime must be non-null here, or length() throws NullPointerException.
        if (startTime.length() == 1) {
            startTime = "2200";
        }
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        // Same rule as getStartTime, with "600" as the replacement. An empty string has length 0
        // and is returned as is.
        if (endTime.length() == 1) {
            endTime = "600";
        }
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

}
