/*
 * Holds one detail record of a rule execution log: the log and rule it belongs to, neighbouring
 * rules, the rule's order, when it ran, the execution message and scope, plus counters and result
 * fields. It is a plain mutable bean with no validation or defaults, so every field stays null
 * until set. Each getter hands back the stored reference as it is, including the mutable Date.
 */
package kd.epm.eb.business.bizrule.entity;

import java.util.Date;

public class RuleExecLogDetail{

    /**
     * 执行日志
     */
    private Long logId;
    /**
     * 规则ID
     */
    private Long ruleId;
    /**
     * 前置规则
     */
    private String predecessors;
    /**
     * 下级规则
     */
    private String successors;

    /**
     * Raw String with no format check, like the other text fields.
     */
    private String reltemplate;
    /**
     * 执行时间
     */
    private Date createtime;
    /**
     * 是否A同步到B
     */
    private String issyn;
    /**
     * 规则顺序
     */
    private Integer sequence;
    /**
     *执行信息
     */
    private String executelog;
    /**
     * 执行范围
     */
    private String exescope;

    /**
     * Boxed Long, null until set rather than zero.
     */
    private Long sum;

    private Integer affectrow;

    private String resultexample;

    private String pushstatus;

    private String datascope;

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getPredecessors() {
        return predecessors;
    }

    public void setPredecessors(String predecessors) {
        this.predecessors = predecessors;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getReltemplate() {
        return reltemplate;
    }

    public void setReltemplate(String reltemplate) {
        this.reltemplate = reltemplate;
    }

    public Date getCreatetime() {
        return createtime;
    }

    /**
     * Stores the caller's Date object itself, so later changes to it show through getCreatetime.
     */
    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getIssyn() {
        return issyn;
    }

    public void setIssyn(String issyn) {
        this.issyn = issyn;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getExecutelog() {
        return executelog;
    }

    public void setExecutelog(String executelog) {
        this.executelog = executelog;
    }

    public String getExescope() {
        return exescope;
    }

    public void setExescope(String exescope) {
        this.exescope = exescope;
    }

    public Long getSum() {
        return sum;
    }

    public void setSum(Long sum) {
        this.sum = sum;
    }

    public Integer getAffectrow() {
        return affectrow;
    }

    public void setAffectrow(Integer affectrow) {
        this.affectrow = affectrow;
    }

    public String getResultexample() {
        return resultexample;
    }

    public void setResultexample(String resultexample) {
        this.resultexample = resultexample;
    }

    public String getPushstatus() {
        return pushstatus;
    }

    public void setPushstatus(String pushstatus) {
        this.pushstatus = pushstatus;
    }

    public String getDatascope() {
        return datascope;
    }

    public void setDatascope(String datascope) {
        this.datascope = datascope;
    }
}
