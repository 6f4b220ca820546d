/*
 * One query block: query members per dimension, plus the dimensions laid out as floating rows and
 * columns.
 */
package kd.epm.eb.olap.api.query;

import java.util.List;

import kd.epm.eb.common.model.Dimension;

/**
 * 一个查询块：各维度的查询成员，以及浮动行、浮动列的维度
 */
public interface IKDQuery {

    List<Dimension> getDimension();

    List<Dimension[]> getFloatRows();

    List<Dimension> getFloatCols();
}
