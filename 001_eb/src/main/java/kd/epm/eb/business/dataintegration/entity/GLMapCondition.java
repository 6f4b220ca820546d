/*
 * One condition of a GL mapping rule. It names the field type and entry field it applies to, the
 * `CompareSign` to apply, and the member values to compare against as `SimpleObject`s. The three
 * projection methods turn the member list into its numbers, ids or names, keeping the list order.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.analysereport.pojo.condition.AbstractCondition;
import kd.epm.eb.common.dataintegration.CompareSign;

public class GLMapCondition extends AbstractCondition implements Serializable {
    /**
     * 字段类型
     */
    private GlBizFieldType fieldType;

    /**
     * 字段分录标识
     */
    private String field;

    /**
     * 比较标记
     */
    private CompareSign compareSign;

    /**
     * 成员值
     */
    private List<SimpleObject> memValues;

    public GlBizFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(GlBizFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }


    public List<SimpleObject> getMemValues() {
        // Created with capacity 16 on first access, so members can be added directly to the
        // returned list.
        if (memValues == null) {
            memValues = new ArrayList<>(16);
        }
        return memValues;
    }

    public void setMemValues(List<SimpleObject> memValues) {
        this.memValues = memValues;
    }

    /**
     * 获取成员编码
     */
    public List<String> getMemValueNums() {
        // Reads the field directly instead of calling `getMemValues`, so a null list gives a new
        // empty list and does not create the field. Each call builds a new list, so changing the
        // result does not change memValues. For example, members with numbers "1001" and "1002"
        // give ["1001", "1002"].
        if (memValues != null) {
            return memValues.stream().map(SimpleObject::getNumber).collect(Collectors.toList());
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Same null handling and ordering as `getMemValueNums`, so position i here matches position i
     * of the numbers and names.
     */
    public List<Long> getMemValueIds() {
        if (memValues != null) {
            return memValues.stream().map(SimpleObject::getId).collect(Collectors.toList());
        } else {
            return new ArrayList<>(0);
        }
    }

    /**
     * Same null handling and ordering as `getMemValueNums`, giving the display names in list
     * order.
     */
    public List<String> getMemValueNames() {
        if (memValues != null) {
            return memValues.stream().map(SimpleObject::getName).collect(Collectors.toList());
        } else {
            return new ArrayList<>(0);
        }
    }

    public CompareSign getCompareSign() {
        return compareSign;
    }

    public void setCompareSign(CompareSign compareSign) {
        this.compareSign = compareSign;
    }
}
