/*
 * Carries the configuration of one apply-template column and converts it to and from an
 * eb_applytemplate_colcfg DynamicObject. convertToDynamic writes the scalar fields, then one
 * entryentity row per audit-trail config entry, and stamps creator and modifier from the inherited
 * user id. convertToEntity reads a loaded object in which applytemplateid and each entry's
 * audittrail are referenced objects. convertToEntity2 rebuilds the same shape from flat query
 * rows, one row per entry. The nested atCfgEntities list is the link between the header fields and
 * the entryentity rows in all three paths.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyTemplateColCfgEntity extends BaseEntity {

    private Long    applytemplateid;
    private String  applytemplatenumber;
    private String  colkey;
    private String  formtype;
    private String  edittype;
    private String  aggregate;
    private String summarydisplay;
    private Long    audittrailmemid;
    private String audittrailmemnum;
    /**
     * Package-private and null until set; both convertToEntity and convertToEntity2 always assign
     * a new list, even when there are no entries.
     */
    List<ApplyTemplateAtCfgEntity> atCfgEntities;

    /**
     * Empties the list in place, so any caller holding the same list reference sees it emptied; a
     * null list is left null rather than created.
     */
    public void clearAtCfgEntities(){
        if(CollectionUtils.isEmpty(atCfgEntities) ){
            return;
         }
        atCfgEntities.clear();
    }
    public List<ApplyTemplateAtCfgEntity> getAtCfgEntities() {
        return atCfgEntities;
    }

    public String getSummarydisplay() {
        return summarydisplay;
    }

    public void setSummarydisplay(String summarydisplay) {
        this.summarydisplay = summarydisplay;
    }

    public void setAtCfgEntities(List<ApplyTemplateAtCfgEntity> atCfgEntities) {
        this.atCfgEntities = atCfgEntities;
    }

    public String getAggregate() {
         return aggregate;
     }

     public void setAggregate(String aggregate) {
         this.aggregate = aggregate;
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

    public String getColkey() {
        return colkey;
    }

    public void setColkey(String colkey) {
        this.colkey = colkey;
    }

    public String getFormtype() {
        return formtype;
    }

    public void setFormtype(String formtype) {
        this.formtype = formtype;
    }

    public String getEdittype() {
        return edittype;
    }

    public void setEdittype(String edittype) {
        this.edittype = edittype;
    }


    public Long getAudittrailmemid() {
        return audittrailmemid;
    }

    public void setAudittrailmemid(Long audittrailmemid) {
        this.audittrailmemid = audittrailmemid;
    }

    public String getAudittrailmemnum() {
        return audittrailmemnum;
    }

    public void setAudittrailmemnum(String audittrailmemnum) {
        this.audittrailmemnum = audittrailmemnum;
    }


    /**
     * Builds a new object on every call, so createdate and modifydate are both set to the current
     * time here; an existing creation date is not carried over.
     */
    public DynamicObject convertToDynamic() {
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .newDynamicObject("eb_applytemplate_colcfg");
        dynamicObject.set("applytemplateid", applytemplateid);
        dynamicObject.set("applytemplatenumber", applytemplatenumber);
        dynamicObject.set("colkey", colkey);
        dynamicObject.set("formtype", formtype);
        dynamicObject.set("edittype", edittype);
        dynamicObject.set("aggregate", aggregate);
        dynamicObject.set("audittrailmemid", audittrailmemid);
        dynamicObject.set("audittrailmemnum", audittrailmemnum);
        dynamicObject.set("summarydisplay", summarydisplay);

        // Rows are appended in list order; with a null or empty atCfgEntities the collection gets
        // no rows, but the header fields are still written.
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isNotEmpty(atCfgEntities) ){
            for(ApplyTemplateAtCfgEntity atCfgEntity: atCfgEntities){
                DynamicObject entry = entryentity.addNew();
                // The id, number and use of each audit-trail entry are copied as stored; a null id
                // is written as it is.
                entry.set("audittrail",atCfgEntity.getAuditTrailMemId());
                entry.set("audittrailnum",atCfgEntity.getAuditTrailMemNum());
                entry.set("audittrailuse",atCfgEntity.getAuditTrailUse());
            }
        }
        // Creator and modifier both come from the inherited getUserId, so the same user is
        // recorded in both fields.
        dynamicObject.set("creator", this.getUserId());
        dynamicObject.set("modifier", this.getUserId());
        dynamicObject.set("createdate", TimeServiceHelper.now());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }


    /**
     * A null input returns an entity whose fields are all null, atCfgEntities included, rather
     * than throwing.
     */
    public static ApplyTemplateColCfgEntity convertToEntity(DynamicObject dynamicObject) {
        ApplyTemplateColCfgEntity applyTemplateColCfgEntity = new ApplyTemplateColCfgEntity();

        if (dynamicObject == null) {
            return applyTemplateColCfgEntity;
        }

        // Here applytemplateid is read as a referenced object and only its id is kept, unlike
        // convertToEntity2, which reads it as a plain long.
        applyTemplateColCfgEntity.setApplytemplateid(dynamicObject.getDynamicObject("applytemplateid").getLong("id"));
        applyTemplateColCfgEntity.setApplytemplatenumber(dynamicObject.getString("applytemplatenumber"));
        applyTemplateColCfgEntity.setColkey(dynamicObject.getString("colkey"));
        applyTemplateColCfgEntity.setFormtype(dynamicObject.getString("formtype"));
        applyTemplateColCfgEntity.setEdittype(dynamicObject.getString("edittype"));
        applyTemplateColCfgEntity.setAggregate(dynamicObject.getString("aggregate"));
        applyTemplateColCfgEntity.setSummarydisplay(dynamicObject.getString("summarydisplay"));
        // audittrailmemid is read as a plain long here, while each entry's audittrail below is a
        // referenced object.
        applyTemplateColCfgEntity.setAudittrailmemid(dynamicObject.getLong("audittrailmemid"));
        applyTemplateColCfgEntity.setAudittrailmemnum(dynamicObject.getString("audittrailmemnum"));

        // Each entry becomes one ApplyTemplateAtCfgEntity, in collection order.
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        List<ApplyTemplateAtCfgEntity> atCfgEntityList = new ArrayList<>(16);
        if(entryentity != null){
            for(DynamicObject object : entryentity){
                ApplyTemplateAtCfgEntity  applyTemplateAtCfgEntity = new  ApplyTemplateAtCfgEntity();
                applyTemplateAtCfgEntity.setAuditTrailUse(object.getString("audittrailuse"));
                applyTemplateAtCfgEntity.setAuditTrailMemNum(object.getString("audittrailnum"));
                DynamicObject audittrail = object.getDynamicObject("audittrail");
                // An entry without an audittrail reference keeps a null member id, but its number
                // and use are still copied.
                if(audittrail != null){
                    applyTemplateAtCfgEntity.setAuditTrailMemId(audittrail.getLong("id"));
                }
                atCfgEntityList.add(applyTemplateAtCfgEntity);
            }
        }
        applyTemplateColCfgEntity.setAtCfgEntities( atCfgEntityList );
        return applyTemplateColCfgEntity;
    }


    /**
     * 由平铺的查询结果行构建实体，每行对应一条分录
     */
    public static ApplyTemplateColCfgEntity convertToEntity2(List<DynamicObject> dynamicObjects) {
        // Header fields come from row 0 only, so all rows are expected to describe the same
        // column. audittrailmemid and audittrailmemnum are not set on this path. For example,
        // three rows for one colkey give one entity with three entries.
        ApplyTemplateColCfgEntity applyTemplateColCfgEntity = new ApplyTemplateColCfgEntity();
        // A null or empty list returns an entity with all fields null, atCfgEntities included.
        if(dynamicObjects == null || dynamicObjects.size() == 0 ){
            return applyTemplateColCfgEntity;
        }
        applyTemplateColCfgEntity.setApplytemplateid(dynamicObjects.get(0).getLong("applytemplateid"));
        applyTemplateColCfgEntity.setApplytemplatenumber(dynamicObjects.get(0).getString("applytemplatenumber"));
        applyTemplateColCfgEntity.setColkey(dynamicObjects.get(0).getString("colkey"));
        applyTemplateColCfgEntity.setFormtype(dynamicObjects.get(0).getString("formtype"));
        applyTemplateColCfgEntity.setEdittype(dynamicObjects.get(0).getString("edittype"));
        applyTemplateColCfgEntity.setAggregate(dynamicObjects.get(0).getString("aggregate"));
        applyTemplateColCfgEntity.setSummarydisplay(dynamicObjects.get(0).getString("summarydisplay"));
        List<ApplyTemplateAtCfgEntity> atCfgEntityList = new ArrayList<>(16);
        // Dotted names such as entryentity.audittrail.id read the flattened entry columns, so
        // every row, row 0 included, adds exactly one entry.
        for(DynamicObject dynamicObject : dynamicObjects ){
            ApplyTemplateAtCfgEntity  applyTemplateAtCfgEntity = new  ApplyTemplateAtCfgEntity();
            applyTemplateAtCfgEntity.setAuditTrailUse(dynamicObject.getString( "entryentity.audittrailuse"));
            applyTemplateAtCfgEntity.setAuditTrailMemNum(dynamicObject.getString("entryentity.audittrailnum"));
            applyTemplateAtCfgEntity.setAuditTrailMemId(dynamicObject.getLong("entryentity.audittrail.id"));
            atCfgEntityList.add(applyTemplateAtCfgEntity);
        }
        applyTemplateColCfgEntity.setAtCfgEntities( atCfgEntityList );
        return applyTemplateColCfgEntity;
    }



}
