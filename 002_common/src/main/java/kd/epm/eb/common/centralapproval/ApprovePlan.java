/*
 * Holds one approve plan as a serializable bean: the central-approval flag, central scheme ids,
 * template ids, a classification given as base data or as a preset enum, and approvers grouped by
 * approver type. The three collection fields start non-null and their setters replace a null
 * argument with a fresh empty collection, so getCentralPlans, getTemplates and getApprovers never
 * return null. Getters hand back the live collections, so a caller that mutates them changes the
 * plan itself.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.centralapproval.entity.ApprovePlanClassifyEntity;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;

/**
 * An approve plan (eb_approveplan): approved centrally through central schemes, or by approvers given per
 * approver type; the templates it applies to and its classification.
 */
public class ApprovePlan implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private boolean cenApprove;
    private List<Long> centralPlans = new ArrayList<>(4);
    /**
     * LinkedHashSet keeps the order in which template ids were added and drops repeated ids.
     */
    private Set<Long> templates = new LinkedHashSet<>(8);
    /**
     * typeEnum and approvePlanClassifyEntity are set independently; nothing here keeps them
     * consistent or decides which one wins.
     */
    private CenClassifyTypeEnum typeEnum;
    private ApprovePlanClassifyEntity approvePlanClassifyEntity;
    /**
     * EnumMap iterates keys in ApproverTypeEnum declaration order (PERSON, RELATE, WORKFLOW_ROLE)
     * and rejects null keys.
     */
    private Map<ApproverTypeEnum, List<ApproverDto>> approvers = new EnumMap<>(ApproverTypeEnum.class);

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCenApprove() {
        return cenApprove;
    }

    public void setCenApprove(boolean cenApprove) {
        this.cenApprove = cenApprove;
    }

    public List<Long> getCentralPlans() {
        return centralPlans;
    }

    public void setCentralPlans(List<Long> centralPlans) {
        // A non-null list is stored as given, not copied, so later changes made through the
        // caller's reference show up in this plan.
        this.centralPlans = centralPlans == null ? new ArrayList<>(4) : centralPlans;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates == null ? new LinkedHashSet<>(8) : templates;
    }

    public CenClassifyTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public void setTypeEnum(CenClassifyTypeEnum typeEnum) {
        this.typeEnum = typeEnum;
    }

    public ApprovePlanClassifyEntity getApprovePlanClassifyEntity() {
        return approvePlanClassifyEntity;
    }

    public void setApprovePlanClassifyEntity(ApprovePlanClassifyEntity approvePlanClassifyEntity) {
        this.approvePlanClassifyEntity = approvePlanClassifyEntity;
    }

    public Map<ApproverTypeEnum, List<ApproverDto>> getApprovers() {
        return approvers;
    }

    public void setApprovers(Map<ApproverTypeEnum, List<ApproverDto>> approvers) {
        this.approvers = approvers == null ? new EnumMap<>(ApproverTypeEnum.class) : approvers;
    }
}
