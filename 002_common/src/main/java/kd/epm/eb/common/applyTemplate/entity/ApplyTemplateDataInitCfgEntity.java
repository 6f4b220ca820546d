/*
 * Serializable holder of a set of dimension ids and a set of column keys. Both start as empty
 * HashSets, so the getters return non-null sets unless a setter is passed null.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ApplyTemplateDataInitCfgEntity implements Serializable {

    //维度ID
    private Set<Long> dimIds = new HashSet<>(16);
    //列标识
    private Set<String> columnKeys = new HashSet<>(16);

    public Set<Long> getDimIds() {
        return dimIds;
    }

    public void setDimIds(Set<Long> dimIds) {
        this.dimIds = dimIds;
    }

    public Set<String> getColumnKeys() {
        return columnKeys;
    }

    public void setColumnKeys(Set<String> columnKeys) {
        this.columnKeys = columnKeys;
    }
}
