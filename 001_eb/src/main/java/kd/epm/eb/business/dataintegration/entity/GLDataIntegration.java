/*
 * Describes a general-ledger integration scheme. It is a subclass of `AbstractDataIntegration`,
 * and `getScheme` reports `IntegrationSchemeType.GL` whatever its fields hold. It holds the fetch
 * type and the ids of the GL sources: accounting model, accounting organization view, account
 * table, account book type, period type and currency. It also holds the chosen accounting
 * organization members as `SimpleObject`s. That member list can be replaced whole with the setter
 * or built up one entry at a time with `addCalculateOrgMembers`.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.dataintegration.DataIntegrationGetDataType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

public class GLDataIntegration  extends AbstractDataIntegration{

    /**
     * 取数类型
     */
    private DataIntegrationGetDataType getDataType;

    /**
     * 核算模型
     */
    private Long calculateModel;

    /**
     * 核算组织
     */
    private Long calculateView;

    /**
     * 核算组织成员
     */
    private List<SimpleObject> calculateOrgMembers;

    /**
     * 科目体系
     */
    private Long accountTable;

    /**
     * 账簿类型
     */
    private Long accountBookType;

    /**
     * 期间类型
     */
    private Long calculatePeriodType;

    /**
     * 币别
     */
    private Long currency;





    /**
     * Returns a constant, so this is the only scheme type this class can report.
     */
    @Override
    public IntegrationSchemeType getScheme(){
        return IntegrationSchemeType.GL;
    }


    public DataIntegrationGetDataType getGetDataType() {
        return getDataType;
    }

    public void setGetDataType(DataIntegrationGetDataType getDataType) {
        this.getDataType = getDataType;
    }

    public Long getCalculateModel() {
        return calculateModel;
    }

    public void setCalculateModel(Long calculateModel) {
        this.calculateModel = calculateModel;
    }

    public Long getCalculateView() {
        return calculateView;
    }

    public void setCalculateView(Long calculateView) {
        this.calculateView = calculateView;
    }

    /**
     * Returns null while nothing has been added or set. Only `addCalculateOrgMembers` creates the
     * list on its own.
     */
    public List<SimpleObject> getCalculateOrgMembers() {
        return calculateOrgMembers;
    }

    public void setCalculateOrgMembers(List<SimpleObject> calculateOrgMembers) {
        this.calculateOrgMembers = calculateOrgMembers;
    }

    /**
     * Creates the list with capacity 10 on the first add. Entries are appended as given, with no
     * check for duplicates or nulls.
     */
    public void addCalculateOrgMembers(SimpleObject calOrgMember) {
        if (calculateOrgMembers == null) {
            calculateOrgMembers = new ArrayList<>(10);
        }
        calculateOrgMembers.add(calOrgMember);
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    public Long getAccountBookType() {
        return accountBookType;
    }

    public void setAccountBookType(Long accountBookType) {
        this.accountBookType = accountBookType;
    }

    public Long getCalculatePeriodType() {
        return calculatePeriodType;
    }

    public void setCalculatePeriodType(Long calculatePeriodType) {
        this.calculatePeriodType = calculatePeriodType;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }
}
