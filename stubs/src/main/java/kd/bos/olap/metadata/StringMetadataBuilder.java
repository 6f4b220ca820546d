/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.metadata.StringMetadataBuilder: tells
   OlapCommand.executeReader to give members as their names (String). */
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }

    /** The reader's representation of a member of a dimension: its name. */
    public Object buildMember(String dimension, String member) {
        return member;
    }
}
