/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.Cube: the cube built from the schema XML. */
package kd.epm.eb.algo.olap;

public interface Cube extends OlapElement {
    Dimension getDimension(String name);

    /** the cube dimensions in schema order (the stand-in has no measures dimension, so the flag changes nothing) */
    Dimension[] getDimensions(boolean includeMeasures);
}
