/*
 * Adds to the page element the base data entity id, fixed at construction, plus optional empty
 * text, field style and display property, which stay null or zero until set.
 */
package kd.epm.eb.common.pageinteraction.model;

/**
 * A base-data edit control (F7) bound to a member model (base data entity).
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;
    private String emptyText;
    private int fieldStyle;
    private String displayProp;

    /**
     * Name and key are passed to Element; the entity id is final and has no setter.
     */
    public BaseEditElement(String name, String key, String baseEntityId) {
        super(name, key);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public int getFieldStyle() {
        return fieldStyle;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
