/*
 * Converts an MDX result into cube cells for the request's dimensions, filling in default members
 * set per dimension in the properties. transRst builds the default member map once, then wraps
 * each engine cell with KDCell.of and drops cells for which that returns null.
 */
package kd.epm.eb.olap.impl.query.kd.rst;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.query.kd.param.IParamConfig;

public class KDOlapResult implements IKDOlapResult {

    private IParamConfig paramConfig = null;
    protected IParamConfig getParamConfig() {
        return paramConfig;
    }
    private IKDOlapRequest request = null;
    protected IKDOlapRequest getRequest() {
        return request;
    }

    public KDOlapResult(IParamConfig paramConfig, IKDOlapRequest request){
        this.paramConfig = paramConfig;
        this.request = request;
    }

    public List<IKDCell> transRst(MdxResult rst){
        List<IKDCell> cells = new LinkedList<>();
        // A null result gives an empty list rather than null, so callers can iterate without a
        // check.
        if(rst == null){
            return cells;
        }
        Cell cell = null;
        IKDCell kdCell = null;
        // Built once before the loop because it depends only on the request and config, not on any
        // cell.
        Map<String, String> defaultMemberMap = getDefaultMemberMap(this.getRequest(), this.getParamConfig());
        for(Iterator<Cell> _cells = rst.getCellIterator(); _cells.hasNext(); ){
            cell = _cells.next();
            kdCell = KDCell.of(cell, getRequest().getOlapQuery().getUseDimensions(), defaultMemberMap);
            if (kdCell == null) {
            	// 这里会存在空单元
            	continue;
            }
            cells.add(kdCell);
        }
        return cells;
    }

    /**
     * 获取自定义默认成员集合
     * @param request
     * @param config
     * @return
     */
    public static Map<String, String> getDefaultMemberMap(IKDOlapRequest request, IParamConfig config) {
        // Keys are dimension short numbers; values come from the property DEF_MEMBER_NUM_ plus the
        // dimension number. For example, if that property holds the string E01 for a dimension,
        // its short number maps to E01. Absent or non-string values are skipped, and a null
        // request or config gives an empty map.
        Map<String, String> defaultMemberMap = new HashMap<>();
        if (request == null || config == null) {
            return defaultMemberMap;
        }
        IKDValue value = null;
        List<Dimension> dimensions = request.getOlapQuery().getUseDimensions();
        for (Dimension dimension : dimensions) {
            value = config.getProperties().getPropertyValue("DEF_MEMBER_NUM_" + dimension.getNumber());
            if (value != null && value.isString()) {
                defaultMemberMap.put(dimension.getShortNumber(), value.getString());
            }
        }
        return defaultMemberMap;
    }

}
