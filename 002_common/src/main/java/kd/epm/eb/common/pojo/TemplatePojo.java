/*
 * Holds a template's id, number and name as a serializable value with plain getters and setters.
 * No field has a default, so each one starts null until it is set.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

/**
 * 模板信息
 */
public class TemplatePojo implements Serializable {

    private static final long serialVersionUID = -1542203617265071102L;

    private Long templateIdLong;
    private String templateNumberString;
    private String templateNameString;

    public Long getTemplateIdLong() {
        return templateIdLong;
    }

    public void setTemplateIdLong(Long templateIdLong) {
        this.templateIdLong = templateIdLong;
    }

    public String getTemplateNumberString() {
        return templateNumberString;
    }

    public void setTemplateNumberString(String templateNumberString) {
        this.templateNumberString = templateNumberString;
    }

    public String getTemplateNameString() {
        return templateNameString;
    }

    public void setTemplateNameString(String templateNameString) {
        this.templateNameString = templateNameString;
    }
}
