/*
 * Bundles the column definitions of one layout with extras for that layout: a string map, a list
 * of table configurations looked up by tab key, and subtotal settings. Every collection starts
 * empty, and every setter stores the caller's object as given.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;

public class ColumnList implements Serializable {


    /**
     * This is an ArrayList by default, so columns keep insertion order; setColumns accepts any
     * Collection, and that collection's own order rules then apply.
     */
    private Collection<BaseColumn> columns = new ArrayList<>(10);

    /**
     * 列部分业务事件信息map
     */
    private Map<String, String> entityinfomap = new HashMap<>();


    /**
     * 业务规划模型的表KEY集合
     */
    private List<BizTableConfig> bizTableConfigList = new ArrayList<>(10);

    /**
     * 小计列的配置信息
     */
    private ApplyTemplateSubTotal applyTemplateSubTotal = new ApplyTemplateSubTotal();


    public ColumnList() {}

    /**
     * Adds the arguments in order. A call with no arguments leaves the list empty, and a null
     * element is stored like any other.
     */
    public ColumnList(BaseColumn... filters) {
        columns.addAll(Arrays.asList(filters));
    }

    public Collection<BaseColumn> getColumns() {
        return columns;
    }

    public void setColumns(Collection<BaseColumn> columns) {
        this.columns = columns;
    }
    public void addColumn(BaseColumn column){
        columns.add(column);
    }

    public Map<String, String> getEntityinfomap() {
        return entityinfomap;
    }

    public void setEntityinfomap(final Map<String, String> entityinfomap) {
        this.entityinfomap = entityinfomap;
    }

    /**
     * 业务规划的相关配置信息
     */
    public List<BizTableConfig> getBizTableConfigList() {
        return bizTableConfigList;
    }

    /**
     * A linear scan that returns the first config whose tab key equals the argument, or null if
     * none does. Every config must have a non-null tab key, and a null argument never matches.
     */
    public BizTableConfig getBizTableConfig(String bizPlanTabKey) {
        for (BizTableConfig bizTableConfig : bizTableConfigList) {
            if (bizTableConfig.getTabKey().equals(bizPlanTabKey)) {
                return bizTableConfig;
            }
        }
        return null;
    }

    /**
     * 业务规划的相关配置信息
     */
    public void setBizTableConfigList(List<BizTableConfig> bizTableConfigList) {
        this.bizTableConfigList = bizTableConfigList;
    }

    /**
     * 业务规划的相关配置信息
     */
    public void addBizTableConfig(BizTableConfig bizTableConfig) {
        bizTableConfigList.add(bizTableConfig);
    }

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return applyTemplateSubTotal;
    }

    public void setApplyTemplateSubTotal(ApplyTemplateSubTotal applyTemplateSubTotal) {
        this.applyTemplateSubTotal = applyTemplateSubTotal;
    }
}
