/*
 * Serializable template description with a name, a picture and a flag, all public Strings with
 * one-field accessors.
 */
package com.branolio.gain.vo;

import java.io.Serializable;

/**
 * 模板VO
 * 
 */
public class TemplateVo implements Serializable {
    /**
     * Serialization reads this constant whether it is public or private. Changing its value makes
     * older serialized TemplateVo streams fail to load.
     */
    public static final long serialVersionUID = 1L;
    /** 模板名字 */
    public String templateName;
    /** 模板图片 */
    public String templatePic;
    /** 模板标识 */
    public String templateFlag;

    public String getTemplateFlag() {
        return templateFlag;
    }

    public void setTemplateFlag(String templateFlag) {
        this.templateFlag = templateFlag;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplatePic() {
        return templatePic;
    }

    public void setTemplatePic(String templatePic) {
        this.templatePic = templatePic;
    }
}
