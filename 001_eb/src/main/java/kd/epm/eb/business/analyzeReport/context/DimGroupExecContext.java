/*
 * Carries the inputs for evaluating one dimension group: model id, fetched cells, page and
 * function dimension members, and the executors map. Each collection setter swaps null for an
 * empty collection, so the collection getters do not return null and executors can iterate without
 * checks. Only modelId may be null.
 */
package kd.epm.eb.business.analyzeReport.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.analyzeReport.execute.IDimGroupExecutor;
import kd.epm.eb.common.olapdao.BGCell;

/**
 * 维度组（指标）计算的上下文
 */
public class DimGroupExecContext {

    private Long modelId;
    /**
     * Starts empty, so a context that was never filled reads as having no cells.
     */
    private List<BGCell> olapData = new ArrayList<>(0);
    private Map<String, String> pageDimMembers = new HashMap<>(0);
    private Map<String, String> functionDimMembs = new HashMap<>(0);
    private Map<Long, IDimGroupExecutor> memberGroupMap = new HashMap<>(0);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<BGCell> getOlapData() {
        return olapData;
    }

    public void setOlapData(List<BGCell> olapData) {
        // Null becomes a new empty list; any other list is kept by reference.
        this.olapData = olapData == null ? new ArrayList<>(0) : olapData;
    }

    public Map<String, String> getPageDimMembers() {
        return pageDimMembers;
    }

    public void setPageDimMembers(Map<String, String> pageDimMembers) {
        this.pageDimMembers = pageDimMembers == null ? new HashMap<>(0) : pageDimMembers;
    }

    public Map<String, String> getFunctionDimMembs() {
        return functionDimMembs;
    }

    public void setFunctionDimMembs(Map<String, String> functionDimMembs) {
        this.functionDimMembs = functionDimMembs == null ? new HashMap<>(0) : functionDimMembs;
    }

    public Map<Long, IDimGroupExecutor> getMemberGroupMap() {
        return memberGroupMap;
    }

    public void setMemberGroupMap(Map<Long, IDimGroupExecutor> memberGroupMap) {
        this.memberGroupMap = memberGroupMap == null ? new HashMap<>(0) : memberGroupMap;
    }
}
