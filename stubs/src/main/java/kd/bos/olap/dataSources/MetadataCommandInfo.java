/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.MetadataCommandInfo: creates,
   alters or drops a cube (name), a dimension (name, owner = cube), members (items, owner = "cube.dimension") or a
   measure (name, owner = cube). Run by OlapCommand.executeNonQuery(). */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;

public class MetadataCommandInfo extends CommandInfo {

    private static final long serialVersionUID = 1L;

    private MetadataTypes metadataType;
    private CommandTypes action;
    private String name;
    private String ownerUniqueName;
    private final List<MetadataItem> items = new ArrayList<>();
    private final PropertyBag properties = new PropertyBag();

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    public PropertyBag getProperties() {
        return properties;
    }
}
