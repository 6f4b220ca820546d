/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client enum kd.bos.olap.dataSources.DynamicCalcVersion: the
   dynamic-calc algorithm a select asks for (the code sets V2 by reflection; the stand-in server has one algorithm). */
package kd.bos.olap.dataSources;

public enum DynamicCalcVersion {
    V1, V2
}
