/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.MemberMetadataItem: a member of a
   dimension with its storage type and, for dynamic-calc members, the aggregation factors (children) it is computed
   from. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.olap.metadata.MemberStorageTypes;

public class MemberMetadataItem extends MetadataItem {

    private static final long serialVersionUID = 1L;

    private MemberStorageTypes storageType = MemberStorageTypes.Stored;
    private List<AggFactorMetadataItem> factors = new ArrayList<>();

    public MemberMetadataItem(String name) {
        super(name);
    }

    public MemberStorageTypes getStorageType() {
        return storageType;
    }

    public void setStorageType(MemberStorageTypes storageType) {
        this.storageType = storageType == null ? MemberStorageTypes.Stored : storageType;
    }

    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors == null ? new ArrayList<AggFactorMetadataItem>() : new ArrayList<>(factors);
    }

    /** Sets the factors after mending them: empty entries and repeats of a child (the last one counts) are dropped. */
    public void repairFactors(List<AggFactorMetadataItem> items) {
        Map<String, AggFactorMetadataItem> byName = new LinkedHashMap<>();
        if (items != null) {
            for (AggFactorMetadataItem item : items) {
                if (item != null && item.getName() != null && !item.getName().isEmpty()) {
                    byName.put(item.getName().toLowerCase(Locale.ROOT), item);
                }
            }
        }
        this.factors = new ArrayList<>(byName.values());
    }
}
