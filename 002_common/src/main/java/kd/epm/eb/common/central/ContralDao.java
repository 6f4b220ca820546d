/*
 * Plain serializable holder for one centralized scheme: identifiers, description, the controlled
 * accounts text, an enable flag and the scheme's scope rows.
 */
package kd.epm.eb.common.central;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 归口方案（eb_centralscheme）
 */
public class ContralDao implements Serializable {

    private static final long serialVersionUID = 1395032716630049382L;

    /**
     * All ids are primitive long, so a missing id reads as 0, never null.
     */
    private long id;
    private String number;
    /**
     * Localized text that holds one value per language.
     */
    private ILocaleString description;
    private long modelId;
    private long dimensionId;
    private long bussmodelId;
    /**
     * Accounts are kept as raw text, not as a parsed set.
     */
    private String accounts;
    /**
     * Primitive boolean, false until set.
     */
    private boolean enable;
    /**
     * Starts as a mutable empty list. setCells stores the given list as is, so the list can be
     * null afterwards.
     */
    private List<ContralCellDao> cells = new ArrayList<>(4);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public long getBussmodelId() {
        return bussmodelId;
    }

    public void setBussmodelId(long bussmodelId) {
        this.bussmodelId = bussmodelId;
    }

    public String getAccounts() {
        return accounts;
    }

    public void setAccounts(String accounts) {
        this.accounts = accounts;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<ContralCellDao> getCells() {
        return cells;
    }

    public void setCells(List<ContralCellDao> cells) {
        this.cells = cells;
    }
}
