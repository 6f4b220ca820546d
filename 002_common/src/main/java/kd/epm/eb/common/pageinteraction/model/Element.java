/*
 * Base description of a page control. Name and key are set only in the constructor, while size and
 * the drag, drop and label flags come through setters. A map of user objects carries extra values
 * keyed by string, and subclasses add control-specific fields.
 */
package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A control described for the page (dynamic page interaction): name, key, size, drag/drop and label flags, and
 * user objects carried with it.
 */
public class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String key;
    private LocaleString width;
    private LocaleString height;
    private boolean dragable;
    private boolean dropable;
    /**
     * Labels are shown unless turned off; the drag and drop flags start as false.
     */
    private boolean showLabel = true;
    /**
     * Insertion-ordered, so user objects come back in the order they were added; putting an
     * existing key again replaces its value without moving it.
     */
    private final Map<String, Object> userObjects = new LinkedHashMap<>(4);

    public Element(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public void addUserObject(String userKey, Object value) {
        userObjects.put(userKey, value);
    }

    /**
     * Returns the live map, so changes made through it affect this element.
     */
    public Map<String, Object> getUserObjects() {
        return userObjects;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public boolean isDragable() {
        return dragable;
    }

    public void setDragable(boolean dragable) {
        this.dragable = dragable;
    }

    public boolean isDropable() {
        return dropable;
    }

    public void setDropable(boolean dropable) {
        this.dropable = dropable;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }
}
