/*
 * Like the base-data element, it fixes the entity id at construction and adds optional empty text
 * and field style, but it carries an edit style instead of a display property; unset ints stay 0.
 */
package kd.epm.eb.common.pageinteraction.model;

/**
 * A text edit control whose button opens a member selection of a member model (base data entity).
 */
public class TextEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;
    private String emptyText;
    private int fieldStyle;
    private int editStyle;

    /**
     * Name and key are passed to Element; the final entity id has no setter.
     */
    public TextEditElement(String name, String key, String baseEntityId) {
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

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
