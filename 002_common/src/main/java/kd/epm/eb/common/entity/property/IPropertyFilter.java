/*
 * Extends base data with a string key derived from the id and a foreign key that implementers
 * supply.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.model.IBaseData;

/**
 * Id为自定义属性Id
 */
public interface IPropertyFilter extends IBaseData {

    /**
     * 返回key，取自ID
     */
    default String getKey() {
        // A null id yields the string "null".
        return String.valueOf(getId());
    }


    /**
     * 关联外键
     */
    String getForeignKey();
}
