/*
 * Serializable display block filled during toPanel. Text fragments and their values are appended
 * in pairs, and getShowString joins the fragments with no separator. Back-stage keys map to a
 * position inside that node and keep insertion order; putting the same key again replaces its
 * number. Key, type and clickability are fixed at construction.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 规则公式的一个展示块：展示文字（及成员的值）和它在后台公式中对应的节点key与序号
 */
public class ExprPanel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final ExprPanelType type;

    /** 是否可以点击（成员块） */
    private final boolean clickable;

    private final List<String> showStrings = new ArrayList<>(2);

    private final List<String> values = new ArrayList<>(2);

    /** key:后台节点key value:在该节点中的序号 */
    private final Map<String, Integer> backStageKeyAndSeq = new LinkedHashMap<>(2);

    public ExprPanel(String key, ExprPanelType type, boolean clickable) {
        this.key = key;
        this.type = type;
        this.clickable = clickable;
    }

    public void addShowStringAndValue(String showString, String value) {
        // Both lists grow together, so index i of showStrings and values always belong to the same
        // fragment; the value may be null.
        showStrings.add(showString);
        values.add(value);
    }

    public void addBackStageKeyAndSeq(String backStageKey, int seq) {
        backStageKeyAndSeq.put(backStageKey, seq);
    }

    public String getKey() {
        return key;
    }

    public ExprPanelType getType() {
        return type;
    }

    public boolean isClickable() {
        return clickable;
    }

    /** 展示文字（多段拼接） */
    public String getShowString() {
        // Two fragments "a" and "b" give "ab".
        return String.join("", showStrings);
    }

    public List<String> getValues() {
        // Returns the field itself, so changes made by a caller alter this panel.
        return values;
    }

    public Map<String, Integer> getBackStageKeyAndSeq() {
        return backStageKeyAndSeq;
    }

    @Override
    public String toString() {
        return getShowString();
    }
}
