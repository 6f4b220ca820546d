/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client enum kd.bos.olap.metadata.MemberStorageTypes: how a member's
   cells are kept (stored, computed from its aggregation factors when read, or both). */
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored, DynamicCalc, DynamicCalcAndStored
}
