/*
 * Serializable description of the template context a rule run works in: the model id, the template
 * type, either a single template id or a list of applied template ids, the current entity id and a
 * scope map. The constructor chosen decides the type: the list form marks it apply, and every
 * other form keeps the default budget. The scope starts as an empty map unless the four-argument
 * constructor or the setter replaces it.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleTemplateInfo implements Serializable {

    private Long modelId;
    /**
     * 模板类型
     */
    private String templateType = "budget";
    /**
     * 模板id
     */
    private Long templateId;

    /**
     * 引用模板ID
     */
    private List<Long> applyTemplateIds;
    /**
     * 当前节点可操作的实体id
     */
    private Long currentEntityId;
    /**
     * 当前节点模型可操作范围
     */
    Map<String, Set<String>> templateScope = new HashMap<>(16);

    public RuleTemplateInfo() {
    }

    public RuleTemplateInfo(final Long modelId, final Long templateId) {
        this.modelId = modelId;
        this.templateId = templateId;
    }

    /**
     * The only constructor that changes templateType; templateId stays null here, while the other
     * constructors leave applyTemplateIds null.
     */
    public RuleTemplateInfo(final Long modelId, final List<Long> applyTemplateIds) {
        this.modelId = modelId;
        this.applyTemplateIds = applyTemplateIds;
        this.templateType = "apply";
    }

    /**
     * Takes the given scope as is, so passing null replaces the default empty map with null.
     */
    public RuleTemplateInfo(final Long modelId, final Long templateId, final Long currentEntityId, final Map<String, Set<String>> templateScope) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.currentEntityId = currentEntityId;
        this.templateScope = templateScope;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(final Long modelId) {
        this.modelId = modelId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(final String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(final Long templateId) {
        this.templateId = templateId;
    }

    public List<Long> getApplyTemplateIds() {
        return applyTemplateIds;
    }

    public void setApplyTemplateIds(List<Long> applyTemplateIds) {
        this.applyTemplateIds = applyTemplateIds;
    }

    public Long getCurrentEntityId() {
        return currentEntityId;
    }

    public void setCurrentEntityId(final Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    /**
     * Returns the live map, so callers that add entries change this object's scope.
     */
    public Map<String, Set<String>> getTemplateScope() {
        return templateScope;
    }

    public void setTemplateScope(Map<String, Set<String>> templateScope) {
        this.templateScope = templateScope;
    }
}
