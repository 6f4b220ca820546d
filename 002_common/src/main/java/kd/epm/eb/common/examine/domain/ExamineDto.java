/*
 * Carries one examine rule's settings between layers as a serializable bean. The settings cover
 * the rule's identity within a model and dataset, the check type with the tolerance and scope
 * filters used for full checks, and the formula text. They also cover the template ids the rule
 * reads from and the ones that trigger it, plus the custom variable conditions. Every field is
 * mutable and stays null until set, and the getters hand back the stored references, so a caller
 * that edits a returned list or map changes this object.
 */
package kd.epm.eb.common.examine.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;

public class ExamineDto implements Serializable {

    /**
     * Ids are boxed Long values, so they can be null; nothing here checks that modelId, datasetId
     * and the template ids agree with each other.
     */
    private Long id;
    private String name;
    private String number;
    private Long modelId;
    private Long datasetId;
    private Date date; // 勾稽起始时间
    private String remarkColor; // 勾稽提示颜色

    private String explain;

    private ExamineCheckTypeEnum examineCheckTypeEnum; // 勾稽校验类型（全数校验或部分勾稽）
    private BigDecimal tolerance; // 全数校验时的可容差值
    private ExamineBehaviorEnum examineBehaviorEnum;
    private Map<String, Set<String>> scopes; // 全数校验时范围筛选
    private String mainDimension;
    private String formulaStr; // 勾稽校验公式
    private List<Long> disTempIds; // 勾稽校验取数的模板
    private List<Long> applyTempIds; // 当操作在此模板内时触发勾稽
    private Map<String, List<MemberCondition>> varConditions; // 作用在计算前的自定义变量条件
    private Map<String, List<MemberCondition>> removeConditions; // 删除作用在计算前的自定义变量条件
    private Map<String, Set<String>> formulaVar; // 自定义变量所在的公式编号
    private List<ExamineFormulaExtend> examineFormulaExtends;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getModelId() {
        return this.modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * Returns the same Date instance, so changing it with setTime also changes this object's start
     * time.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getRemarkColor() {
        return remarkColor;
    }

    public void setRemarkColor(String remarkColor) {
        this.remarkColor = remarkColor;
    }

    public ExamineCheckTypeEnum getExamineCheckTypeEnum() {
        return examineCheckTypeEnum;
    }

    public void setExamineCheckTypeEnum(ExamineCheckTypeEnum examineCheckTypeEnum) {
        this.examineCheckTypeEnum = examineCheckTypeEnum;
    }

    public BigDecimal getTolerance() {
        return tolerance;
    }

    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    public ExamineBehaviorEnum getExamineBehaviorEnum() {
        return examineBehaviorEnum;
    }

    public void setExamineBehaviorEnum(ExamineBehaviorEnum examineBehaviorEnum) {
        this.examineBehaviorEnum = examineBehaviorEnum;
    }

    /**
     * Returns the stored map itself, with no copy made, and returns null if it was never set.
     */
    public Map<String, Set<String>> getScopes() {
        return scopes;
    }

    /**
     * Keeps the caller's reference, so the caller and this object share any later edits to the map
     * or its sets.
     */
    public void setScopes(Map<String, Set<String>> scopes) {
        this.scopes = scopes;
    }

    public String getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(String mainDimension) {
        this.mainDimension = mainDimension;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public List<Long> getDisTempIds() {
        return disTempIds;
    }

    /**
     * The list is stored as passed, so adding ids to it afterwards changes which templates this
     * object reports.
     */
    public void setDisTempIds(List<Long> disTempIds) {
        this.disTempIds = disTempIds;
    }

    public List<Long> getApplyTempIds() {
        return applyTempIds;
    }

    public void setApplyTempIds(List<Long> applyTempIds) {
        this.applyTempIds = applyTempIds;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stored without copying, so the map and its MemberCondition lists remain shared with the
     * caller.
     */
    public void setVarConditions(Map<String, List<MemberCondition>> varConditions) {
        this.varConditions = varConditions;
    }

    public Map<String, List<MemberCondition>> getVarConditions() {
        return this.varConditions;
    }

    public Map<String, List<MemberCondition>> getRemoveConditions() {
        return removeConditions;
    }

    /**
     * Same sharing as the variable conditions: the caller's map is kept, not copied.
     */
    public void setRemoveConditions(Map<String, List<MemberCondition>> removeConditions) {
        this.removeConditions = removeConditions;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public Map<String, Set<String>> getFormulaVar() {
        return formulaVar;
    }

    /**
     * The map and its sets of formula numbers are kept by reference, not copied.
     */
    public void setFormulaVar(Map<String, Set<String>> formulaVar) {
        this.formulaVar = formulaVar;
    }

    public List<ExamineFormulaExtend> getExamineFormulaExtends() {
        return examineFormulaExtends;
    }

    /**
     * The list is kept by reference, so its ExamineFormulaExtend entries remain shared with the
     * caller.
     */
    public void setExamineFormulaExtends(List<ExamineFormulaExtend> examineFormulaExtends) {
        this.examineFormulaExtends = examineFormulaExtends;
    }
}
