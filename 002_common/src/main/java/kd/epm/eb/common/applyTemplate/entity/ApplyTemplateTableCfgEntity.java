/*
 * Holds one apply template's table settings and converts them to and from an
 * eb_applytemplate_tablecfg DynamicObject. The column layout exists twice: as the raw columnjson
 * string, which is what gets persisted, and as columnList, which is parsed from that string when
 * an entity is read. convertToEntity and convertToEntityNew differ only in how they read
 * applytemplateid. convertToDynamic writes only columnjson, so a caller that changes columnList
 * must also update columnjson before saving.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;
import kd.epm.eb.common.utils.StringUtils;

public class ApplyTemplateTableCfgEntity extends BaseEntity {


    private Long applytemplateid;
    private String applytemplatenumber;
    private String tablename;

    /**
     * Filled only by the two read converters; convertToDynamic never serialises it.
     */
    private List<TableColumn> columnList;

    /**
     * The raw JSON array of columns; this is the only column data that convertToDynamic persists.
     */
    private String columnjson;

    public String getColumnjson() {
        return columnjson;
    }

    public void setColumnjson(String columnjson) {
        this.columnjson = columnjson;
    }

    public List<TableColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<TableColumn> columnList) {
        this.columnList = columnList;
    }

    public Long getApplytemplateid() {
        return applytemplateid;
    }

    public void setApplytemplateid(Long applytemplateid) {
        this.applytemplateid = applytemplateid;
    }

    public String getApplytemplatenumber() {
        return applytemplatenumber;
    }

    public void setApplytemplatenumber(String applytemplatenumber) {
        this.applytemplatenumber = applytemplatenumber;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    /**
     * Creates a new object on every call and stamps both the create and modify dates with the
     * current time, so an earlier creation date is not kept.
     */
    public DynamicObject convertToDynamic() {
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .newDynamicObject("eb_applytemplate_tablecfg");
        dynamicObject.set("applytemplateid", applytemplateid);
        dynamicObject.set("applytemplatenumber", applytemplatenumber);
        dynamicObject.set("tablename", tablename);
        dynamicObject.set("columnjson",columnjson);
        dynamicObject.set("creator", this.getUserId());
        dynamicObject.set("modifier", this.getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }


    /**
     * A null input returns an entity with every field null; here applytemplateid is read as a
     * referenced object, and only its id is kept.
     */
    public static ApplyTemplateTableCfgEntity convertToEntity(DynamicObject dynamicObject) {
        ApplyTemplateTableCfgEntity applyTemplateTableCfgEntity = new ApplyTemplateTableCfgEntity();

        if (dynamicObject == null) {
            return applyTemplateTableCfgEntity;
        }

        applyTemplateTableCfgEntity.setTablename(dynamicObject.getString("tablename"));
        applyTemplateTableCfgEntity.setApplytemplatenumber(dynamicObject.getString("applytemplatenumber"));
        applyTemplateTableCfgEntity.setApplytemplateid(dynamicObject.getDynamicObject("applytemplateid").getLong("id"));
        // An empty or null columnjson leaves columnList null, not empty, while columnjson itself
        // is still copied.
        String columnjson = dynamicObject.getString("columnjson");
        if ( StringUtils.isNotEmpty(columnjson ) ){
            // Parsing to ArrayList.class gives untyped elements, so each one is converted to a
            // TableColumn separately through the shared ObjectMapper; a three-element array yields
            // three TableColumns in the same order.
            List<Object> columns = SerializationUtils.fromJsonString(columnjson, ArrayList.class);
            List<TableColumn> tableColumns = new ArrayList<>(16);
            for(Object tableColumn : columns){
                TableColumn column = SerializationUtils.getObjectMapper2().convertValue(tableColumn,TableColumn.class);
                tableColumns.add(column);
            }
            applyTemplateTableCfgEntity.setColumnList(tableColumns);
        }
        // Keeping the raw string means that convertToDynamic called on this entity writes the same
        // JSON back.
        applyTemplateTableCfgEntity.setColumnjson(columnjson);
        return applyTemplateTableCfgEntity;
    }


    /**
     * Same as convertToEntity, except that applytemplateid is read directly as a long, for objects
     * where that property holds the id value itself rather than a referenced object.
     */
    public static ApplyTemplateTableCfgEntity convertToEntityNew(DynamicObject dynamicObject) {
        ApplyTemplateTableCfgEntity applyTemplateTableCfgEntity = new ApplyTemplateTableCfgEntity();

        if (dynamicObject == null) {
            return applyTemplateTableCfgEntity;
        }

        applyTemplateTableCfgEntity.setTablename(dynamicObject.getString("tablename"));
        applyTemplateTableCfgEntity.setApplytemplatenumber(dynamicObject.getString("applytemplatenumber"));
        applyTemplateTableCfgEntity.setApplytemplateid(dynamicObject.getLong("applytemplateid"));
        String columnjson = dynamicObject.getString("columnjson");
        // The same two-step JSON parse as convertToEntity; empty JSON again leaves columnList
        // null.
        if ( StringUtils.isNotEmpty(columnjson ) ){
            List<Object> columns = SerializationUtils.fromJsonString(columnjson, ArrayList.class);
            List<TableColumn> tableColumns = new ArrayList<>(16);
            for(Object tableColumn : columns){
                TableColumn column = SerializationUtils.getObjectMapper2().convertValue(tableColumn,TableColumn.class);
                tableColumns.add(column);
            }
            applyTemplateTableCfgEntity.setColumnList(tableColumns);
        }
        applyTemplateTableCfgEntity.setColumnjson(columnjson);
        return applyTemplateTableCfgEntity;
    }
}
