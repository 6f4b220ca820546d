/*
 * Mutable holder that formula nodes receive in interpret, carrying the page data model, the
 * current row index, the keys of the currency columns and a unit multiplier. Apart from defaulting
 * the unit, it only stores what it is given.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Value source of a formula: one row of a page's data model. Variables whose key is one of the currency columns
 * are multiplied by the unit.
 */
public class ExpressionContext {

    private IDataModel dataModel;
    private int currentRowIndex;
    /**
     * The no-argument and two-argument constructors leave this null.
     */
    private Collection<String> currencyColumnKeys;
    /**
     * Defaults to one, so a context built without a unit leaves values unchanged when they are
     * multiplied by it.
     */
    private BigDecimal unitData = BigDecimal.ONE;

    public ExpressionContext() {
    }

    public ExpressionContext(IDataModel dataModel, int currentRowIndex) {
        this.dataModel = dataModel;
        this.currentRowIndex = currentRowIndex;
    }

    public ExpressionContext(IDataModel dataModel, int currentRowIndex, Collection<String> currencyColumnKeys, BigDecimal unitData) {
        // Delegates to the two-argument constructor, then sends the unit through setUnitData so
        // that a null unit also becomes one.
        this(dataModel, currentRowIndex);
        this.currencyColumnKeys = currencyColumnKeys;
        setUnitData(unitData);
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public void setCurrentRowIndex(int currentRowIndex) {
        this.currentRowIndex = currentRowIndex;
    }

    public Collection<String> getCurrencyColumnKeys() {
        return currencyColumnKeys;
    }

    public void setCurrencyColumnKeys(Collection<String> currencyColumnKeys) {
        this.currencyColumnKeys = currencyColumnKeys;
    }

    public BigDecimal getUnitData() {
        return unitData;
    }

    public void setUnitData(BigDecimal unitData) {
        // Null becomes ONE instead of being stored, so getUnitData never returns null.
        this.unitData = unitData == null ? BigDecimal.ONE : unitData;
    }
}
