/*
 * Carries the inputs of a drill query as a plain mutable bean: model, business model and dataset
 * ids, a string-to-id view map, the row, column and common dimension lists, and external data
 * rows. Setters store the given references unchanged and getters return them, with no checks. Its
 * toString is the only logic; it compresses each dimension list into a compact form for logging.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.metadata.IDataRow;

public class DrillQueryRequest {


    /**模型*/
    private Long modelId;
    /**业务模型id*/
    private Long bizModelId;
    private Long datasetId;
    private Map<String, Long> viewMap;

    /**行dimensions*/
    private List<Dimension> rowDims;
    /**列dimensions*/
    private List<Dimension> colDims;
    /**公共维度*/
    private List<Dimension> commDims;

    /**外部行*/
    private List<IDataRow> dataRows;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public List<Dimension> getRowDims() {
        return rowDims;
    }

    public void setRowDims(List<Dimension> rowDims) {
        this.rowDims = rowDims;
    }

    public List<Dimension> getColDims() {
        return colDims;
    }

    public void setColDims(List<Dimension> colDims) {
        this.colDims = colDims;
    }

    public List<Dimension> getCommDims() {
        return commDims;
    }

    public void setCommDims(List<Dimension> commDims) {
        this.commDims = commDims;
    }

    public List<IDataRow> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<IDataRow> dataRows) {
        this.dataRows = dataRows;
    }

    @Override
    public String toString() {
        // Dimension lists go through getPrintInfo so that only numbers appear, while viewMap and
        // dataRows are printed with their own toString.
        return "DrillQueryRequest{" +
                "modelId=" + modelId +
                ", bizModelId=" + bizModelId +
                ", datasetId=" + datasetId +
                ", viewMap=" + viewMap +
                ", rowDims=" + getPrintInfo(rowDims) +
                ", colDims=" + getPrintInfo(colDims) +
                ", commDims=" + getPrintInfo(commDims) +
                ", dataRows=" + dataRows +
                '}';
    }

    /**
     * Joins, with no separator, each dimension's number followed by the set of its member numbers.
     * For example, dimension A with members a1 and a2 followed by dimension B with no member list
     * gives A[a1, a2]B[]. A null list yields "null" and an empty list yields an empty string.
     */
    private String getPrintInfo(List<Dimension> dimensions) {
        if(dimensions != null) {
            StringBuilder sb = new StringBuilder();
            for(Dimension dimension : dimensions) {
                sb.append(dimension.getNumber());
                if(dimension.getMembers() != null) {
                    // Collecting into a set drops repeated member numbers and keeps no fixed
                    // order, so the printed member order can differ from the member list.
                    sb.append(dimension.getMembers().stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
                } else {
                    sb.append("[]");
                }
            }
            return sb.toString();
        } else {
            return "null";
        }
    }
}
