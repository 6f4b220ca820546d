/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.Cell: one result cell (one member per cube dimension and a value). */
package kd.epm.eb.algo.olap;

public interface Cell {
    Member[] getMemberContext();

    Object getValue();
}
