/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client enum kd.bos.olap.dataSources.AggOperators: how a child adds into
   its dynamic-calc parent. */
package kd.bos.olap.dataSources;

public enum AggOperators {
    PLUS, SUBTRACT, NoConsolidationInCurrentDimension
}
