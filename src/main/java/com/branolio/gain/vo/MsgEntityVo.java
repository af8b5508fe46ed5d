package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 消息列表项. isCheck is the list's selection mark and is read and written directly as well as
 * through setCheck.
 */
public class MsgEntityVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int msgId;// 消息ID
    public String msgName;// 消息标题
    public int isRead;// 是否已读，1为已读，0为未读
    public boolean isCheck;// 是否被选中

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public String getMsgName() {
        return msgName;
    }

    public void setMsgName(String msgName) {
        this.msgName = msgName;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    /**
     * The boolean setter follows the isX/setX naming, so it is setCheck.
     */
    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
