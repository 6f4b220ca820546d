/*
 * Base for approval-type allocation strategies, each bound to one form view and data model.
 * Subclasses fill and compare allocation records, bind entity columns, load extra trees and choose
 * which panels show. This class adds the shared steps: reading selected templates from the page
 * cache, limiting a filter to templates in either template field, and toggling panel visibility.
 * It also loads the allocations that other approval types of the same model hold and passes each
 * row to the subclass's buildAllocatedRecordFromDB.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 审批类型分配的基类：界面上选择模板（及组织）分配审批类型，分配记录保存在审批类型 eb_approvaltypeentity 的分录
 * entryentity {template | applytemplate, templatetype, entity, range, audittype, dataversion} 中。
 * 选中的模板以逗号分隔的id保存在页面缓存 selectTemplates 中。
 */
public abstract class ApproveMixType {

    public static final String ENTITY = "eb_approvaltypeentity";
    public static final String RECORD_ENTRY = "entryentity";
    public static final String CACHE_SELECT_TEMPLATES = "selectTemplates";

    /** 界面上由各审批类型控制显示的控件 */
    protected static final String[] TYPE_PANELS = {"temp_panel", "tempnumber", "tempname", "tabap1", "entity_panel",
            "entitynumber", "entityname"};

    /**
     * Either may be null; getSelectedTemplates, refreshPanelVisible and buildHasAllocateRecords
     * check before use.
     */
    private final IFormView view;
    private final IDataModel model;

    public ApproveMixType(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public abstract void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records,
                                           long curDataVersion, String type);

    public abstract AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter,
                                                                  Map<Long, TemplateEntryPojo> templateBaseInfo);

    protected abstract void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates,
                                               Set<Long> toQueryEntities, QFilter qFilter, Long templateId,
                                               String templateType, Long entityId, String entityRange);

    protected abstract void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels);

    protected abstract void loadOtherTree(Long bizModelId);

    public abstract void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap,
                                                    AllocateRecord allocateRecord, long pkId, long templateId,
                                                    String templateType, long entityId, String range, String name,
                                                    long dataVersion);

    public abstract void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord,
                                                     Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId);

    protected abstract Long bindEntityCols(DynamicObject entry, Long modelId, int row);

    public abstract boolean isRecordEmpty(AllocateRecord allocateRecord);

    public abstract boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord);

    public abstract List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId);

    public abstract void removeHasAllocateRecords(AllocateRecord toAllocateRecord);

    /**
     * 界面上选中的模板；没有选择时为全部模板
     */
    protected List<TemplateEntryPojo> getSelectedTemplates(Map<Long, TemplateEntryPojo> templateBaseInfo) {
        List<TemplateEntryPojo> templates = new ArrayList<>(16);
        // With no base info the result is empty, even when the cache lists templates.
        if (templateBaseInfo == null || templateBaseInfo.isEmpty()) {
            return templates;
        }
        // A null view is treated like an empty selection, so all templates are returned.
        String selected = view == null ? null : view.getPageCache().get(CACHE_SELECT_TEMPLATES);
        if (StringUtils.isBlank(selected)) {
            templates.addAll(templateBaseInfo.values());
            return templates;
        }
        // Each comma-separated id is trimmed and parsed; ids missing from the base info are
        // skipped. Example: "101, 102,999" with info for 101 and 102 returns those two.
        for (String id : selected.split(",")) {
            TemplateEntryPojo template = templateBaseInfo.get(IDUtils.toLong(id.trim()));
            if (template != null) {
                templates.add(template);
            }
        }
        return templates;
    }

    /**
     * 限定分配记录中的模板（预算模板或申报模板）
     */
    protected void addTemplateQFilter(QFilter qFilter, List<Long> templateIds) {
        // With no filter to extend, the call changes nothing.
        if (qFilter == null) {
            return;
        }
        // A record keeps its template in template or applytemplate depending on its type, so both
        // fields are ORed. The pair is then ANDed onto the caller's filter.
        QFilter templateFilter = new QFilter(RECORD_ENTRY + ".template", "in", templateIds);
        templateFilter.or(RECORD_ENTRY + ".applytemplate", "in", templateIds);
        qFilter.and(templateFilter);
    }

    /**
     * 把控件从不显示列表移到显示列表
     */
    protected void changeVisible(List<String> unVisiblePanels, List<String> visiblePanels, String key) {
        // Moves a key without making a duplicate, so it can be called more than once for the same
        // panel.
        unVisiblePanels.remove(key);
        if (!visiblePanels.contains(key)) {
            visiblePanels.add(key);
        }
    }

    /**
     * 按审批类型刷新控件的显示
     */
    public void refreshPanelVisible() {
        // Every type panel starts hidden; the subclass moves the ones it shows into visiblePanels.
        List<String> unVisiblePanels = new ArrayList<>(16);
        for (String panel : TYPE_PANELS) {
            unVisiblePanels.add(panel);
        }
        List<String> visiblePanels = new ArrayList<>(16);
        // The subclass runs even without a view; the lists are simply not applied then.
        setPanelVisible(unVisiblePanels, visiblePanels);
        if (view == null) {
            return;
        }
        // Empty lists skip the view call.
        if (!unVisiblePanels.isEmpty()) {
            view.setVisible(Boolean.FALSE, unVisiblePanels.toArray(new String[0]));
        }
        if (!visiblePanels.isEmpty()) {
            view.setVisible(Boolean.TRUE, visiblePanels.toArray(new String[0]));
        }
    }

    /**
     * 体系中已分配的记录（排除当前审批类型）
     *
     * @param excludePkId 当前审批类型id，为空时不排除
     */
    protected AllocateRecord buildHasAllocateRecords(Long excludePkId) {
        AllocateRecord allocateRecord = new AllocateRecord();
        // The model field may hold a DynamicObject or a raw id. A missing model is filtered as 0
        // rather than null.
        Object modelValue = model == null ? null : model.getValue("model");
        Long modelId = modelValue instanceof DynamicObject ? ((DynamicObject) modelValue).getLong("id")
                : IDUtils.toLong(modelValue);
        QFilter filter = new QFilter("model", "=", modelId == null ? 0L : modelId);
        if (IDUtils.isNotEmptyLong(excludePkId)) {
            filter.and("id", "!=", excludePkId);
        }
        String prefix = RECORD_ENTRY + ".";
        // One row per allocation entry, ordered by approval-type id.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "id, name, " + prefix + "template as template, " + prefix + "applytemplate as applytemplate, "
                        + prefix + "templatetype as templatetype, " + prefix + "entity as entity, "
                        + prefix + "range as range, " + prefix + "dataversion as dataversion",
                filter.toArray(), "id");
        Map<Long, AllocateDetailRecord> recordMap = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String templateType = row.getString("templatetype");
            // Apply-type rows read applytemplate and all other types read template. A zero id
            // means the entry has no template in that field, and the row is skipped.
            long templateId = TemplateTypeEnum.APPLY.getCode().equals(templateType) ? row.getLong("applytemplate")
                    : row.getLong("template");
            if (templateId == 0L) {
                continue;
            }
            // 各审批类型已分配的模板汇总到一条明细记录
            buildAllocatedRecordFromDB(recordMap, allocateRecord, 0L, templateId, templateType,
                    row.getLong("entity"), row.getString("range"), null, 0L);
        }
        return allocateRecord;
    }
}
