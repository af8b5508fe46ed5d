/*
 * Holds one city: its id, its name and the id of the province it belongs to, with plain accessors.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 城市, a row of the city table in area.db.
 */
public class CityVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int cid;// 城市ID
    public String cname;// 城市名
    /**
     * Matches ProvinceVo.pid of the owning province.
     */
    public int pid;// 所属省份ID

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }
}
