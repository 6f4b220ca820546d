/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.Level: a level of a hierarchy (the stand-in keeps one level per hierarchy). */
package kd.epm.eb.algo.olap;

public interface Level extends OlapElement {
    Hierarchy getHierarchy();
}
