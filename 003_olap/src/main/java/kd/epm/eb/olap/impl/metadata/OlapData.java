/*
 * Bundle of cells to save, together with the user, business model, dataset and the dimension order
 * of each cell's member array. All fields are final and set once through of. check reports whether
 * the ids and the dimension order are usable and whether they cover the dataset's dimensions.
 */
package kd.epm.eb.olap.impl.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;

/**
 * 要保存的多维数据
 */
public class OlapData implements IOlapData, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long userId;

    private final Long busModelId;

    private final Long datasetId;

    private final String[] dimensions;

    /**
     * Because the field is transient, a deserialized instance has a null map, and check then skips
     * the coverage test.
     */
    private final transient Map<String, Dimension> dimensionMap;

    private final List<IKDCell> cells;

    private OlapData(Long userId, Long busModelId, Long datasetId, String[] dimensions,
            Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        this.userId = userId;
        this.busModelId = busModelId;
        this.datasetId = datasetId;
        this.dimensions = dimensions;
        this.dimensionMap = dimensionMap;
        // A null cell list becomes an empty list, so getCells never returns null.
        this.cells = cells == null ? new ArrayList<>(1) : cells;
    }

    /**
     * @param dimensions   单元格成员的维度顺序
     * @param dimensionMap 数据集的维度
     */
    public static OlapData of(Long userId, Long busModelId, Long datasetId, String[] dimensions,
            Map<String, Dimension> dimensionMap, List<IKDCell> cells) {
        return new OlapData(userId, busModelId, datasetId, dimensions, dimensionMap, cells);
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public Long getBusModelId() {
        return busModelId;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    @Override
    public String[] getDimensions() {
        return dimensions;
    }

    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    @Override
    public List<IKDCell> getCells() {
        return cells;
    }

    @Override
    public boolean check() {
        // Zero ids count as missing, just like null.
        if (userId == null || userId == 0L || datasetId == null || datasetId == 0L
                || dimensions == null || dimensions.length == 0) {
            return false;
        }
        if (dimensionMap != null) {
            // Every dataset dimension must appear in the dimension order, while extra entries are
            // allowed; e.g. map keys {A,B} with dimensions [A,B,C] pass, but with [A] the check
            // fails.
            for (String dimNumber : dimensionMap.keySet()) {
                boolean found = false;
                for (String dim : dimensions) {
                    if (dimNumber.equals(dim)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }
}
