package com.branolio.gain.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * 已发布产品. shareTime maps a share platform (sinawb, txwb, qzone, wxmoments) to the Unix time in
 * seconds of the last share there.
 */
public class ReleaseProEntityVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int proId;// 产品ID
    public String proName;// 产品名
    public String price;// 价格
    public String picUrl;// 产品图片
    public String unit;// 单位
    public int endTime;// 截止时间
    public Map<String, Integer> shareTime;// 各平台最近分享时间

    public int getProId() {
        return proId;
    }

    public void setProId(int proId) {
        this.proId = proId;
    }

    public String getProName() {
        return proName;
    }

    public void setProName(String proName) {
        this.proName = proName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public Map<String, Integer> getShareTime() {
        return shareTime;
    }

    public void setShareTime(Map<String, Integer> shareTime) {
        this.shareTime = shareTime;
    }
}
