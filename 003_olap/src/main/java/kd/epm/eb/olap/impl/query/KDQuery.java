/*
 * One query block: the dimensions with their chosen members, plus lists for the floating-row and
 * floating-column dimensions. addDimension appends a dimension and returns this for chaining. The
 * getters return the live lists, so callers add floating rows and columns through them.
 */
package kd.epm.eb.olap.impl.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.olap.api.query.IKDQuery;

/**
 * 一个查询块：各维度的查询成员，以及浮动行、浮动列的维度
 */
public class KDQuery implements IKDQuery, Serializable {

    private static final long serialVersionUID = 1L;

    private List<Dimension> dimension = new ArrayList<>(16);

    private List<Dimension[]> floatRows = new ArrayList<>(2);

    private List<Dimension> floatCols = new ArrayList<>(2);

    public KDQuery() {
    }

    public KDQuery(List<Dimension> dimension) {
        // A null list becomes a fresh list, so addDimension never hits null.
        this.dimension = dimension == null ? new ArrayList<>(16) : dimension;
    }

    /** 添加一个维度及其查询成员 */
    public KDQuery addDimension(Dimension dim) {
        dimension.add(dim);
        return this;
    }

    @Override
    public List<Dimension> getDimension() {
        return dimension;
    }

    @Override
    public List<Dimension[]> getFloatRows() {
        return floatRows;
    }

    @Override
    public List<Dimension> getFloatCols() {
        return floatCols;
    }
}
