/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client enum kd.bos.olap.metadata.MetadataTypes: the kind of object a
   MetadataCommandInfo creates, alters or drops. */
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube, Dimension, Member, Measure
}
