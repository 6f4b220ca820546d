/*
 * Gathers the column keys of an analysis by kind: data, formula, pre-formula, balance and other
 * columns. It also keeps maps from formula key to column id and from column key to member number,
 * and a table of control columns per balance column. The getters hand back the live collections,
 * so whatever a caller adds through them is seen by every later reader. Only balance columns are
 * deduplicated; the other lists keep duplicates in insertion order.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyseColTypeGroup {

    private final List<String> dataCols = new ArrayList<>(16);

    private final List<String> formulaCols = new ArrayList<>(16);

    private final List<String> preFormulaCols = new ArrayList<>(16);

    private final List<String> balanceCols = new ArrayList<>(16);

    /**
     * Outer key is a balance column key; inner key is an AnalysePreColType number, mapped to the
     * control column key, so each balance column holds at most one control column per type.
     */
    private final Map<String, Map<String, String>> controlCols = new HashMap<>(16);

    private final List<String> otherCols = new ArrayList<>(16);
    /**
     * 指标公式
     */
    private final Map<String, Long> formulaMap = new HashMap<>(16);
    /**
     * 维度成员
     */
    private final Map<String, String> colMemberMap = new HashMap<>(16);

    public void addDataCol(String dataCol) {
        this.dataCols.add(dataCol);
    }

    /**
     * Returns the internal list itself, not a copy; the other getters here work the same way.
     */
    public List<String> getDataCols() {
        return this.dataCols;
    }

    public void addFormulaCol(String formulaCol) {
        this.formulaCols.add(formulaCol);
    }

    public List<String> getFormulaCols() {
        return this.formulaCols;
    }

    public void addPreFormulaCol(String preFormulaCol) {
        this.preFormulaCols.add(preFormulaCol);
    }

    public List<String> getPreFormulaCols() {
        return this.preFormulaCols;
    }

    /**
     * The linear contains check keeps balance columns unique in first-insertion order, so a
     * repeated call from addControlCol adds nothing.
     */
    public void addBalanceCol(String balanceCol) {
        if (!this.balanceCols.contains(balanceCol)) {
            this.balanceCols.add(balanceCol);
        }
    }

    public List<String> getBalanceCols() {
        return this.balanceCols;
    }

    public void addOtherCol(String otherCol) {
        this.otherCols.add(otherCol);
    }

    public List<String> getOtherCols() {
        return this.otherCols;
    }

    /**
     * A repeated formula key replaces the earlier column id.
     */
    public void addFormulaInfo(String formulaKey, Long colId) {
        this.formulaMap.put(formulaKey, colId);
    }

    public Map<String, Long> getFormulaMap() {
        return this.formulaMap;
    }

    public void addColMember(String colKey, String memberNumber) {
        this.colMemberMap.put(colKey, memberNumber);
    }

    public Map<String, String> getColMemberMap() {
        return this.colMemberMap;
    }

    public Map<String, Map<String, String>> getControlCols() {
        return this.controlCols;
    }

    /**
     * Registers the balance column first so it is listed even if it was only reached through
     * control columns; e.g. ("b1","c1",CONTROL_OCCUPY) then ("b1","c2",CONTROL_EXECUTE) gives
     * balanceCols [b1] and {b1:{control_occupy:c1, control_execute:c2}}, while a second call with
     * the same type overwrites; a null type throws at getNumber.
     */
    public void addControlCol(String balanceCol, String controlCol, AnalysePreColType type) {
        addBalanceCol(balanceCol);
        Map<String, String> controls = this.controlCols.computeIfAbsent(balanceCol, k -> new HashMap<>(16));
        controls.put(type.getNumber(), controlCol);
    }

}
