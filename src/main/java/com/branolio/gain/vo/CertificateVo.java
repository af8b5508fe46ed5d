/*
 * Holds one enterprise certificate as plain public fields with matching accessors; nothing is
 * derived or checked, so each getter returns exactly what its setter or a direct field write
 * stored.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 企业证书. effectTime and endTime are kept as the text the server sends.
 */
public class CertificateVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int id;// 证书ID
    public String name;// 证书名称
    public String author;// 发证机构
    /**
     * Being text, these dates get no parsing or range check here; an empty or null value passes
     * through unchanged.
     */
    public String effectTime;// 生效日期
    public String endTime;// 截止日期
    public String picUrl;// 证书图片

    /**
     * The only accessor for id, so reading it means using the public field.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(String effectTime) {
        this.effectTime = effectTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}
