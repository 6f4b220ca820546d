/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.DistinctSelectCommandInfo: like
   SelectCommandInfo, but each row holds only the members (one per dimension of getDimensions()), once per distinct
   combination that has a value. It declares its own _dynamicCalcVersion, as the code sets the field by reflection on
   the runtime class (getDeclaredField). */
package kd.bos.olap.dataSources;

public class DistinctSelectCommandInfo extends SelectCommandInfo {

    private static final long serialVersionUID = 1L;

    private DynamicCalcVersion _dynamicCalcVersion = DynamicCalcVersion.V1;

    @Override
    public DynamicCalcVersion getDynamicCalcVersion() {
        return _dynamicCalcVersion;
    }
}
