/* Stand-in for the MDX engine level of kd.epm.eb.algo.olap.impl: the single level of a stand-in hierarchy. */
package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Level;

public class LevelImpl implements Level {
    private final HierarchyImpl hierarchy;
    private final String name;

    public LevelImpl(HierarchyImpl hierarchy, String name) {
        this.hierarchy = hierarchy;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueName() {
        return hierarchy.getUniqueName() + ".[" + name + "]";
    }

    @Override
    public Hierarchy getHierarchy() {
        return hierarchy;
    }
}
