/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client enum kd.bos.olap.common.CommandTypes: the action of a
   MetadataCommandInfo. */
package kd.bos.olap.common;

public enum CommandTypes {
    create, alter, drop
}
