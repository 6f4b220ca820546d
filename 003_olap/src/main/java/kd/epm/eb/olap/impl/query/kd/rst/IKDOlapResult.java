/*
 * Contract for turning an MDX query result into a list of cube cells.
 */
package kd.epm.eb.olap.impl.query.kd.rst;

import java.util.List;

import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.olap.api.metadata.IKDCell;

public interface IKDOlapResult {
    List<IKDCell> transRst(MdxResult rst);
}
