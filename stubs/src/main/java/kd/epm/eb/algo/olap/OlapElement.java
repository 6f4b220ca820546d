/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.OlapElement: a named element of the cube schema. */
package kd.epm.eb.algo.olap;

public interface OlapElement {
    String getName();

    String getUniqueName();
}
