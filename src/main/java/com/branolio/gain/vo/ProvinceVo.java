package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 省份, a row of the province table in area.db.
 */
public class ProvinceVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public int pid;// 省份ID
    public String pname;// 省份名

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }
}
