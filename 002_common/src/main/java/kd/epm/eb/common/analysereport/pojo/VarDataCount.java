/*
 * Holds success and total counts per variable type, keyed by the type's number. The two totals
 * feed every stored value into a Counter and return its size.
 */
package kd.epm.eb.common.analysereport.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.utils.Counter;

public class VarDataCount {
    private Map<String, Integer> varSussCount = new HashMap<>(16);
    private Map<String, Integer> varTotalCount = new HashMap<>(16);

    public Map<String, Integer> getVarSussCount() {
        return varSussCount;
    }

    public Map<String, Integer> getVarTotalCount() {
        return varTotalCount;
    }

    /**
     * Setting the same variable type again replaces its earlier count instead of adding to it.
     */
    public void setSussCount(VariableTypeEnum variableType, int count) {
        getVarSussCount().put(variableType.getNumber(), count);
    }

    public void setTotalCount(VariableTypeEnum variableType, int count) {
        getVarTotalCount().put(variableType.getNumber(), count);
    }

    public int getAllTotalCount() {
        Counter count = new Counter();
        getVarTotalCount().values().forEach(count::add);
        return count.getSize();
    }

    public int getAllSussCount() {
        Counter count = new Counter();
        getVarSussCount().values().forEach(count::add);
        return count.getSize();
    }
}
