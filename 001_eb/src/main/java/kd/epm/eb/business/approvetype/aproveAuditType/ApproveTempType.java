/*
 * Implements the template variant of an approval type, where every allocation record keeps its
 * chosen templates as id and type pairs in the first detail record of its template list. Selected
 * templates become a record plus a narrowed query filter, and are then written as entry rows whose
 * type decides between the applytemplate and template columns. Records read from the database are
 * grouped by primary key. Change detection, member quote building and removal of already-allocated
 * templates all read that first detail record, and four template controls are toggled for panel
 * visibility.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * description: 审批类型 - 模板
 */
public class ApproveTempType extends ApproveMixType{

    public ApproveTempType(IFormView view, IDataModel model) {
        super(view, model);
    }

    /**
     * 添加模板记录数据
     *
     * @param allocateRecord
     * @param records
     * @param curDataVersion
     * @param type
     */
    @Override
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type){
        List<AllocateDetailRecord> detailRecords = allocateRecord.getTemplateRecords();
        // Only the first detail record is read, so callers must supply a record with at least one
        // detail record; get(0) on an empty list throws.
        AllocateDetailRecord detailRecord = detailRecords.get(0);
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        for(TemplateEntryPojo template : templates){
            DynamicObject newRow = records.addNew();
            String templateType = template.getType();
            // Apply templates store their id in applytemplate and all other types in template, so
            // each new row fills exactly one of the two reference columns.
            if( TemplateTypeEnum.APPLY.getCode().equals(templateType)){
                newRow.set("applytemplate", template.getId());
            }else{
                newRow.set("template",template.getId());
            }

            // Type, audit type and data version are written to every row whichever column held the
            // id.
            newRow.set("templatetype", templateType);
            newRow.set("audittype", type);
            newRow.set("dataversion", curDataVersion);
        }
    }

    /**
     * 构建报送模版对应的记录
     *
     * @param qFilter
     * @param templateBaseInfo
     * @return
     */
    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, TemplateEntryPojo> templateBaseInfo) {
        AllocateRecord  record = new AllocateRecord();

        AllocateDetailRecord detailRecord = new AllocateDetailRecord();
        // The selected templates form the one detail record, and the same ids are passed to
        // addTemplateQFilter to narrow the caller's filter.
        List<TemplateEntryPojo> templates = getSelectedTemplates(templateBaseInfo);
        detailRecord.setTemplates(templates);
        record.addTemplateRecord(detailRecord);

        addTemplateQFilter(qFilter,templates.stream().map(template -> template.getId()).collect(Collectors.toList()));
        return record;
    }

    /**
     * 构建分配记录，toQueryTemplates用于收集模板主键，用于后续构建qfilter
     *
     * @param record
     * @param toQueryTemplates
     * @param toQueryEntities
     * @param qFilter
     * @param templateId
     * @param templateType
     * @param entityId
     * @param entityRange
     */
    @Override
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities, QFilter qFilter, Long templateId, String templateType, Long entityId, String entityRange) {
        List<AllocateDetailRecord> templateRecords = record.getTemplateRecords();
        AllocateDetailRecord detailRecord = null;
        // The first detail record is created on the first call and reused afterwards, so every
        // template accumulates in a single list.
        if(templateRecords.size() == 0){
            detailRecord = new AllocateDetailRecord();
            record.addTemplateRecord(detailRecord);
        }else{
            detailRecord = templateRecords.get(0);
        }
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        if(templates == null){
            templates = new ArrayList<>(16);
            detailRecord.setTemplates(templates);
        }
        templates.add( new TemplateEntryPojo(templateId,templateType));
        // Template ids are collected for later filter building only when a filter is given; the
        // entity arguments are ignored for templates.
        if(qFilter != null){
            toQueryTemplates.add(templateId);
        }
    }

    @Override
    protected void setPanelVisible(List<String> unVisiblePanels,List<String> visiblePanels)
    {
        // Each of the four template controls is passed to changeVisible with both lists.
        changeVisible(unVisiblePanels,visiblePanels, "temp_panel");
        changeVisible(unVisiblePanels,visiblePanels, "tempnumber");
        changeVisible(unVisiblePanels,visiblePanels, "tempname");
        changeVisible(unVisiblePanels,visiblePanels, "tabap1");
    }

    @Override
    protected void loadOtherTree(Long bizModelId){
        //模板不需要
    }

    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId, String templateType, long entityId, String range, String name, long dataVersion) {
        // Rows sharing a pkId join one detail record, and id, name and version come only from the
        // first such row; rows (pk 5, template 11) and (pk 5, template 12) yield one record
        // holding both templates.
        AllocateDetailRecord detailRecord = recordMap.get(pkId);
        if(detailRecord == null){
            detailRecord = new AllocateDetailRecord();
            recordMap.put(pkId, detailRecord);

            allocateRecord.addTemplateRecord(detailRecord);

            detailRecord.setRecordId(pkId);
            detailRecord.setRecordName(name);
            detailRecord.setRecordVersion(dataVersion);
        }
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        if(templates == null){
            templates = new ArrayList<>(16);
            detailRecord.setTemplates(templates);
        }
        templates.add( new TemplateEntryPojo(templateId,templateType));
    }

    /**
     * 添加已分配过的记录
     * @param toAllocateRecord
     */
    @Override
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId) {
        List<AllocateDetailRecord> templateRecords = toAllocateRecord.getTemplateRecords();

        // With no detail record or no template list, no allocation rows are added.
        if(templateRecords.size() == 0){
            return ;
        }
        AllocateDetailRecord allocateDetailRecord = templateRecords.get(0);
        List<TemplateEntryPojo> templates = allocateDetailRecord.getTemplates();
        if(templates == null){
            return ;
        }
        for(TemplateEntryPojo template : templates){
            // One allocation row is added per template; each template id must be a key of
            // templateBaseInfo, because name, number and type are read from its entry.
            int newEntryRow = this.getModel().createNewEntryRow("entryentity_allocate");
            TemplateEntryPojo templateInfo = templateBaseInfo.get(template.getId());
            this.getModel().setValue("tempname", templateInfo.getName(), newEntryRow);
            this.getModel().setValue("tempnumber", templateInfo.getNumber(), newEntryRow);
            this.getModel().setValue("temptype", templateInfo.getType(), newEntryRow);
            // The sign joins id, type and 0 with "!", so template 101 gives "101!" followed by its
            // type and "!0".
            this.getModel().setValue("allocatesign", template.getId() + "!" + template.getType() + "!" + 0, newEntryRow);
        }
    }

    /**
     * 模板类型无需填充Entry，返回0
     *
     * @param entry
     * @param modelId
     * @param row
     * @return
     */
    @Override
    protected Long bindEntityCols(DynamicObject entry, Long modelId, int row) {
        // No entity columns exist for templates, so the entry is left untouched and 0 is returned.
        return 0L;
    }

    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord){
        // Only a missing detail record counts as empty; a detail record with no templates still
        // makes the record non-empty.
        return allocateRecord.getTemplateRecords().size() == 0;
    }

    /**
     * 检测记录
     * @param curVersionRecords 当前分配记录
     * @param allocateRecord 原来分配记录
     * @return
     */
    @Override
    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        List<AllocateDetailRecord> detailRecords = allocateRecord.getTemplateRecords();
        if(detailRecords == null || detailRecords.size() == 0){
            // With nothing stored, the data changed exactly when current rows exist.
            return curVersionRecords.size() != 0;
        }

        AllocateDetailRecord detailRecord = detailRecords.get(0);
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        List<Long> templateIds = templates.stream().map(entry -> entry.getId()).collect(Collectors.toList());

        // A count mismatch means a change; with equal counts, each current row's id must appear
        // among the stored ids, checked by membership only, so stored [1, 2] against current [1,
        // 1] reports no change.
        if(curVersionRecords.size() != templates.size() ){
            return true;
        }

        for(DynamicObject curVersionRecord : curVersionRecords){
            // The id is read from the reference column that matches the row's template type,
            // mirroring how fillAllocateEntry wrote it.
            long template = TemplateTypeEnum.APPLY.getCode().equals(curVersionRecord.getString("templatetype")) ? curVersionRecord.getLong("applytemplate.id") : curVersionRecord.getLong("template.id");
            if(!templateIds.contains(template)){
                return true;
            }
        }
        return false;
    }

    @Override
    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        List<MemberQuoteDao> memberQuotes = new ArrayList<>(16);
        for(DynamicObject record : records) {
            Object template;
            String templateType = record.getString("templatetype");
            MemberTypeEnum memberTypeEnum;
            if(TemplateTypeEnum.APPLY.getCode().equals(templateType)){
                template = record.get("applytemplate");
                memberTypeEnum = MemberTypeEnum.APPLYTEMPLATE;
            }else{
                template = record.get("template");
                memberTypeEnum = MemberTypeEnum.TEMPLATE;
            }
            // The reference may be a loaded DynamicObject or a raw Long; any other value, null
            // included, skips the row and produces no quote.
            long templateId = 0;
            if(template instanceof DynamicObject){
                templateId = ((DynamicObject) template).getLong("id");
            }else if(template instanceof Long){
                templateId = ConvertUtils.toLong(template);
            } else {
                continue;
            }
            // Each quote links the template id and its member type to this approval record pkId
            // within the model, tagged with the approve-type resource.
            memberQuotes.add(new MemberQuoteDao(modelId,0L,0L,templateId,memberTypeEnum,MemberQuoteResourceEnum.APPROVE_TYPE,pkId));
        }
        return memberQuotes;
    }

    /**
     * 从需要分配的数据中去除已分配的数据
     * @param toAllocateRecord
     */
    @Override
    public void removeHasAllocateRecords(AllocateRecord toAllocateRecord) {
        // 待分配的
        if(toAllocateRecord == null){
            return;
        }
        List<AllocateDetailRecord> templateRecords = toAllocateRecord.getTemplateRecords();
        if(templateRecords == null || templateRecords.size() == 0){
            return ;
        }
        AllocateDetailRecord detailRecord = templateRecords.get(0);
        List<TemplateEntryPojo> templates = detailRecord.getTemplates();
        if(templates == null){
            return ;
        }

        // The already-allocated templates come from buildHasAllocateRecords with a null argument;
        // if any level of that result is missing, the pending list stays unchanged.
        AllocateRecord record = buildHasAllocateRecords(null);
        if(record == null){
            return ;
        }
        List<AllocateDetailRecord> hasTemplateRecords = record.getTemplateRecords();
        if(hasTemplateRecords == null || hasTemplateRecords.size() == 0){
            return ;
        }
        AllocateDetailRecord hasDetailRecord = hasTemplateRecords.get(0);
        List<TemplateEntryPojo> hasTemplates = hasDetailRecord.getTemplates();
        if(hasTemplates == null){
            return ;
        }
        // removeAll changes the pending list in place, dropping every entry that equals an
        // allocated one under TemplateEntryPojo's equals.
        templates.removeAll(hasTemplates);
    }

}
