/* Stand-in for the MDX engine enum kd.epm.eb.algo.olap.LeafFeature: which cells a scoped member expression applies to. */
package kd.epm.eb.algo.olap;

public enum LeafFeature {
    ALL, LEAF, NOTLEAF
}
