/*
 * ExamineCheckReportV2 is a serializable, mostly flattened record of one stored examine-check
 * result, meant for display. The static factory of reads it from a DynamicObject row by property
 * path. It first gets the model cache from the row's model id, because getDimRangeString needs
 * that cache to turn the dimrange JSON into readable member names. It formats the annotation
 * modify date as text with a per-thread formatter and parses the showpanel text into a list of
 * JSON objects. The examine time stays a Date, while the annotation time becomes a string.
 */
package kd.epm.eb.common.examine.domain.report;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.base.JsonUtils;

public class ExamineCheckReportV2 implements Serializable {
    /**
     * SimpleDateFormat keeps mutable state and cannot be shared between threads, so each thread
     * lazily gets its own instance through initialValue. Being static, the holder is shared by all
     * reports and is not part of the serialized form.
     */
    private final static ThreadLocal<DateFormat> DF = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // The pattern gives a 24-hour time with seconds, padded to fixed width, and is the
            // form that of writes into annotationTime.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    /**
     * Row id of the stored check record, copied as a string from the row's "id" property.
     */
    private String id;
    /**
     * 校验方案id
     */
    private String examineId;

    /**
     * 校验方案number
     */
    private String examineNumber;
    /**
     * Name and explanation of the examine scheme, read in of from the referenced examine's "name"
     * and "explain" properties.
     */
    private String examineName;
    private String examineExplain;
    /**
     * 校验影响
     */
    private String behavior;

    /**
     * 校验结果
     */
    private int result;

    /**
     * 校验设置左值
     */
    private String leftValue;

    /**
     * 校验设置右值
     */
    private String rightValue;

    /**
     * 校验公式符号
     */
    private String symbol;
    /**
     * 左右值差异
     */
    private String difference;

    /**
     * 实体id
     */
    private String entityId;

    /**
     * 期间
     */
    private String periodId;

    /**
     * 数据类型
     */
    private String dataTypeId;

    /**
     * 版本
     */
    private String versionId;

    /**
     * 科目
     */
    private String accountId;
    /**
     * 选择的成员关系Json
     */
    private String dimRange;

    /**
     * 执行时间
     */
    private Date examineTime;

    /**
     * 模型id
     */
    private String modelId;

    /**
     * 数据集id
     */
    private String dataSetId;

    /**
     * 创建者id
     */
    private String creatorId;

    /**
     * 创建者name
     */
    private String creatorName;
    /**
     * 流程id
     */
    private String reportProcessId;

    /**
     * 模板Id
     */
    private String templateId;

    /**
     * 模板名称
     */
    private String templateName;

    /**
     * 批注id
     */
    private String annotationId;

    /**
     * 批注备注
     */
    private String annotationRemark;

    /**
     *  批注修改人名称
     */
    private String annotatorName;

    /**
     *  批注修改人Id
     */
    private String annotatorId;

    /**
     *  批注时间
     */
    private String annotationTime;

    /**
     * 维度
     */
    private List<JSONObject> showPanel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getExamineId() {
        return examineId;
    }

    public void setExamineId(String examineId) {
        this.examineId = examineId;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public String getExamineName() {
        return examineName;
    }

    public void setExamineName(String examineName) {
        this.examineName = examineName;
    }

    public String getExamineExplain() {
        return examineExplain;
    }

    public void setExamineExplain(String examineExplain) {
        this.examineExplain = examineExplain;
    }

    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    /**
     * The int comes straight from the row's "status" field in of; this class gives the number no
     * further meaning.
     */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getDifference() {
        return difference;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPeriodId() {
        return periodId;
    }

    public void setPeriodId(String periodId) {
        this.periodId = periodId;
    }

    public String getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(String dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * When filled by of, this holds the resolved member names joined with "/", not the raw JSON
     * stored on the row.
     */
    public String getDimRange() {
        return dimRange;
    }

    public void setDimRange(String dimRange) {
        this.dimRange = dimRange;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this report too.
     */
    public Date getExamineTime() {
        return examineTime;
    }

    public void setExamineTime(Date examineTime) {
        this.examineTime = examineTime;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(String reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getAnnotationId() {
        return annotationId;
    }

    public void setAnnotationId(String annotationId) {
        this.annotationId = annotationId;
    }

    public String getAnnotationRemark() {
        return annotationRemark;
    }

    public void setAnnotationRemark(String annotationRemark) {
        this.annotationRemark = annotationRemark;
    }

    public String getAnnotatorName() {
        return annotatorName;
    }

    public void setAnnotatorName(String annotatorName) {
        this.annotatorName = annotatorName;
    }

    public String getAnnotatorId() {
        return annotatorId;
    }

    public void setAnnotatorId(String annotatorId) {
        this.annotatorId = annotatorId;
    }

    /**
     * When set by of, this is either null or text in the DF pattern. Callers that need a Date must
     * parse it back with the same pattern.
     */
    public String getAnnotationTime() {
        return annotationTime;
    }

    public void setAnnotationTime(String annotationTime) {
        this.annotationTime = annotationTime;
    }

    /**
     * Filled by of from the row's "showpanel" text, parsed as a JSON array whose elements become
     * JSONObject entries.
     */
    public List<JSONObject> getShowPanel() {
        return showPanel;
    }

    public void setShowPanel(List<JSONObject> showPanel) {
        this.showPanel = showPanel;
    }

    /**
     * Precondition: doj is non-null and carries a "model.id" property, because the cache lookup
     * for that model runs before any field is copied. Dotted paths such as "examine.name" read
     * properties of the referenced object. The creator fields are read under the property name
     * "creater" exactly as it stands.
     */
    public static ExamineCheckReportV2 of(DynamicObject doj) {
        // The helper is fetched first because only the dimRange step below depends on it.
        // getOrCreate keys the cache by the numeric model id.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(doj.getLong("model.id"));
        ExamineCheckReportV2 examineCheckReport = new ExamineCheckReportV2();
        examineCheckReport.setId(doj.getString("id"));
        examineCheckReport.setExamineName(doj.getString("examine.name"));
        examineCheckReport.setExamineNumber(doj.getString("examine.number"));
        examineCheckReport.setExamineId(doj.getString("examine.id"));
        examineCheckReport.setExamineExplain(doj.getString("examine.explain"));
        examineCheckReport.setBehavior(doj.getString("examine.checkinfluence"));
        // getInt is used so the status lands in the primitive int field.
        examineCheckReport.setResult(doj.getInt("status"));
        examineCheckReport.setLeftValue(doj.getString("leftvalue"));
        examineCheckReport.setRightValue(doj.getString("rightvalue"));
        examineCheckReport.setSymbol(doj.getString("symbol"));
        examineCheckReport.setDifference(doj.getString("difference"));
        examineCheckReport.setEntityId(doj.getString("entity.id"));
        examineCheckReport.setPeriodId(doj.getString("period.id"));
        examineCheckReport.setDataTypeId(doj.getString("datatype.id"));
        examineCheckReport.setAccountId(doj.getString("account.id"));
        examineCheckReport.setVersionId(doj.getString("version.id"));
        // The raw dimrange JSON is converted here, so the report never keeps the JSON form. See
        // getDimRangeString for how entries that do not resolve are dropped.
        examineCheckReport.setDimRange(getDimRangeString(doj.getString("dimrange"), modelCacheHelper));
        examineCheckReport.setExamineTime(doj.getDate("examinetime"));
        // The same "model.id" property is read again, this time as a string, for the modelId
        // field.
        examineCheckReport.setModelId(doj.getString("model.id"));
        examineCheckReport.setCreatorId(doj.getString("creater.id"));
        examineCheckReport.setCreatorName(doj.getString("creater.name"));
        examineCheckReport.setReportProcessId(doj.getString("reportprocess.id"));
        examineCheckReport.setTemplateId(doj.getString("template.id"));
        examineCheckReport.setTemplateName(doj.getString("template.name"));
        examineCheckReport.setAnnotationId(doj.getString("annotation.id"));
        examineCheckReport.setAnnotationRemark(doj.getString("annotation.remark"));
        examineCheckReport.setAnnotatorName(doj.getString("annotation.modifier.name"));
        Date annotationDate = doj.getDate("annotation.modifydate");
        // The null check keeps an annotation without a modify date as null rather than passing
        // null to format. DF.get() hands back this thread's own formatter.
        examineCheckReport.setAnnotationTime(annotationDate == null ? null : DF.get().format(annotationDate));
        examineCheckReport.setAnnotatorId(doj.getString("annotation.modifier.id"));
        examineCheckReport.setDataSetId(doj.getString("dataset.id"));
        examineCheckReport.setShowPanel(JSONObject.parseArray(doj.getString("showpanel"), JSONObject.class));
        return examineCheckReport;
    }

    /**
     * Parses the JSON object into a string-to-string map. It looks up each entry in the model
     * cache as getMember(key, value) and joins the names of the members it finds with "/". Entries
     * whose lookup returns null are skipped silently. Names follow HashMap iteration order, not
     * the order in the JSON text.
     */
    public static String getDimRangeString(String dimRangeString, IModelCacheHelper modelCacheHelper) {
        StringBuilder dimRangeName = new StringBuilder();
        HashMap<String, String> map = JsonUtils.readValue(dimRangeString, new TypeReference<HashMap<String, String>>() {
        });
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            // An entry that does not resolve to a member adds nothing, not even a separator. If no
            // entry resolves, the result is the empty string.
            if (member == null) {
                continue;
            }
            dimRangeName.append(member.getName()).append("/");
        }
        // Each name was appended with a trailing "/", so the last character is cut. For example,
        // "A/B/" has length 4 and substring(0, 3) gives "A/B". The length check avoids
        // substring(0, -1) when nothing was appended.
        if (dimRangeName.length() > 0) {
            return dimRangeName.substring(0, dimRangeName.length() - 1);
        }
        return "";
    }
}
