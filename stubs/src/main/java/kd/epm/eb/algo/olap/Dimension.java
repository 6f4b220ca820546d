/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.Dimension: a cube dimension named by the dimension short number. */
package kd.epm.eb.algo.olap;

public interface Dimension extends OlapElement {
    Hierarchy getDefaultHierarchy();
}
