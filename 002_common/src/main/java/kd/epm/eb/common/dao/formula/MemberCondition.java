/*
 * Serializable description of one member condition used in formulas: which member version it names
 * (id, number, name, long number, view id), how far around it the condition reaches (relation,
 * range, range level), plus an optional nested exclude condition and flags for property, variable
 * and removal. Each constructor fills a different subset of these fields and leaves the rest at
 * their defaults. toString renders the name with the display name of the range, wrapped in
 * Remove(...) when the removal flag is set.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * 成员条件
 */
public class MemberCondition implements Serializable {
    /**
     * Fixed so that serialized instances stay readable while this value is unchanged.
     */
    private static final long serialVersionUID = -5690203152720358630L;
    /**
     * 成员版本id
     */
    private String id;
    /**
     * 成员版本编码
     */
    private String number;
    /**
     * 成员版本名称
     */
    private String name;
    /**
     * 一次层，二次层
     */
    private String relation;
    /**
     * 范围
     */
    private String range;
    /**
     * 范围层级
     */
    private int rangeLevel = 0;
    /**
     * 成员版本Longnumber
     */
   private String longnumber;

    /**
     * 排除成员
     */
    private MemberCondition excludeMember;
    /**
     * 是否是参照属性
     */
    private boolean isProp = false;

    /**
     * 视图id
     */
    private String viewId;

    private boolean isVariable=false;

    /**
     * 是否移除
     */
    private Boolean removeBoolean;

    public MemberCondition() {

    }

    /**
     * The Long id is stored via String.valueOf, so a null id becomes the text "null" rather than
     * null; viewId stays null.
     */
    public MemberCondition(Long id,String number,String name, String relation, String range) {
        this.id = String.valueOf(id);
        this.number = number;
        this.name = name;
        this.relation = relation;
        this.range = range;
    }

    /**
     * Sets only the number from code; id stays null.
     */
    public MemberCondition(String code,String name, String relation, String range) {
        this.number = code;
        this.name = name;
        this.relation = relation;
        this.range = range;
    }


    /**
     * Sets viewId and id but leaves relation null.
     */
    public MemberCondition(Long viewId,Long id,String number,String name, String range) {
        this.viewId = String.valueOf(viewId);
        this.id = String.valueOf(id);
        this.number = number;
        this.name = name;
        this.range = range;
    }

    /**
     * Only id, range and the property flag are set, so name is null and toString prints
     * "null[...]".
     */
    public MemberCondition(Long id, String range, boolean isProp) {
        this.id = String.valueOf(id);
        this.range = range;
        this.isProp = isProp;
    }

    public MemberCondition(Long id) {
        this.id = String.valueOf(id);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isVariable() {
        return isVariable;
    }

    public void setVariable(boolean variable) {
        isVariable = variable;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public int getRangeLevel() {
        return rangeLevel;
    }

    public void setRangeLevel(int rangeLevel) {
        this.rangeLevel = rangeLevel;
    }


    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    /**
     * Needs range to hold a numeric string, since Integer.parseInt throws NumberFormatException on
     * null or non-numeric text; the number is looked up in RangeEnum to get the label.
     */
    @Override
    public String toString() {
        // Only Boolean.TRUE gives the removal form; null and FALSE both give the plain form, e.g.
        // name "A" gives "Remove(A[label])" versus "A[label]".
        if( removeBoolean != null && removeBoolean.equals(Boolean.TRUE)
        ) {
            return "Remove(" + name + "[" + RangeEnum.getRangeByVal(Integer.parseInt(range)).getName() + "])";
        }
        return name + "[" + RangeEnum.getRangeByVal(Integer.parseInt(range)).getName() + "]";
    }

    public void setExcludeMember(MemberCondition excludeMember) {
        this.excludeMember = excludeMember;
    }

    public MemberCondition getExcludeMember() {
        return excludeMember;
    }

    public boolean isProp() {
        return isProp;
    }

    public void setProp(boolean prop) {
        isProp = prop;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    /**
     * Boxed Boolean, so three states exist; toString treats null like FALSE.
     */
    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }
}
