/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.FormConfig: the runtime configuration of a form. */
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;

    private String caption;

    public FormConfig() {
    }

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
