package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 图片, handed to the gallery's detail page in its arguments (key "Picture").
 */
public class PictureVo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String picUrl;// 图片地址

    public String getPicUrl() {
        return picUrl;
    }
}
