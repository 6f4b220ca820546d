/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.OlapConfig: connection flags. */
package kd.epm.eb.algo.olap;

public class OlapConfig {
    public boolean BUILD_AUTOJOINFACTSQL = true;
    /** a non-leaf cell with its own fact row keeps that value */
    public boolean useSelfData = false;
    public boolean FOREAS = false;
    /** a fact cell given several times takes the last row (otherwise numbers are summed) */
    public boolean useLastData = false;
}
