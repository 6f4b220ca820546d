/*
 * Short codes for the expanded flag and the three recognized colors, written into node rows and
 * mapped back when reading.
 */
package kd.epm.eb.common.utils.compress.object;

public class CompressConstants {
    public static final String TREE_STR = "1";
    public static final String COLOR_RED = "r";
    public static final String COLOR_GREEN = "g";

    /**
     *  灰色
     */
    public static final String COLOR_GRAY = "gr";
}
