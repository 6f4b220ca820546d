/*
 * Carries a template's id and name, an optional task list id, and its dimension scope in one of
 * two shapes. The first shape maps a string key to a set of strings. The second is a list of maps
 * from string keys to sets of TemplateTaskMemberDto, together with a separate member set. Each
 * constructor fills only one shape and leaves the other null, so readers must check which one is
 * present. The getters return the stored references, so changes made through them change this
 * object.
 */
package kd.epm.eb.business.template.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;

public class TemplateTaskDto {
    private Long templateId;
    private String templateName;
    private Long tasklistId;
    private Map<String, Set<String>> dimScope;
    /**
     * Starts as an empty mutable HashSet, so callers can add rule ids straight away without
     * calling the setter first.
     */
    private Set<Long> ruleIds = new HashSet<>(16);

    private List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList;
    private Set<TemplateTaskMemberDto> entityInPageMemberSet;



    public TemplateTaskDto() {
    }

    /**
     * Leaves tasklistId, dimScopeList and entityInPageMemberSet null.
     */
    public TemplateTaskDto(Long templateId, String templateName, Map<String, Set<String>> dimScope) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.dimScope = dimScope;
    }

    /**
     * Uses the member-object scope shape; dimScope and tasklistId stay null.
     */
    public TemplateTaskDto(Long templateId, String templateName, List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList, Set<TemplateTaskMemberDto> entityInPageMemberSet) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.dimScopeList = dimScopeList;
        this.entityInPageMemberSet = entityInPageMemberSet;
    }

    /**
     * Same as the three-argument map form, but also records the task list id; the list shape and
     * member set stay null.
     */
    public TemplateTaskDto(Long templateId, String templateName, Long tasklistId, Map<String, Set<String>> dimScope) {
        this.templateId = templateId;
        this.templateName = templateName;
        this.tasklistId = tasklistId;
        this.dimScope = dimScope;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Long getTasklistId() {
        return tasklistId;
    }

    public void setTasklistId(Long tasklistId) {
        this.tasklistId = tasklistId;
    }

    public Map<String, Set<String>> getDimScope() {
        return dimScope;
    }

    public void setDimScope(Map<String, Set<String>> dimScope) {
        this.dimScope = dimScope;
    }

    public Set<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(Set<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }

    public List<Map<String, Set<TemplateTaskMemberDto>>> getDimScopeList() {
        return dimScopeList;
    }

    public void setDimScopeList(List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList) {
        this.dimScopeList = dimScopeList;
    }

    public Set<TemplateTaskMemberDto> getEntityInPageMemberSet() {
        return entityInPageMemberSet;
    }

    public void setEntityInPageMemberSet(Set<TemplateTaskMemberDto> entityInPageMemberSet) {
        this.entityInPageMemberSet = entityInPageMemberSet;
    }
}
