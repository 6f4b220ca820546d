/*
 * Holds the plain and compressed property name arrays that subclasses write out and read back.
 * Setting the compressed array also builds a lookup set, which node conversion uses to decide per
 * property whether a value is coded.
 */
package kd.epm.eb.common.utils.compress.base.recording;

import java.util.Set;

import kd.epm.eb.common.utils.CollectionUtils;

public abstract class AbstractRecordProperties implements IRecordProperties {

    /**
     * 最大拆解数据长度
     */
    protected static final int MAX_PARSE_SIZE = 2;

    /**
     * Names of the node data properties, in the order their cells follow the fixed cells of each
     * row.
     */
    private String[] properties = null;

    @Override
    public void setProperties(String[] properties) {
        this.properties = properties;
    }

    @Override
    public String[] getProperties() {
        return this.properties;
    }


    private String[] compressProperties = null;

    @Override
    public void setCompressProperties(String[] compressProperties) {
        this.compressProperties = compressProperties;
        // The set is rebuilt only for a non-empty array, so passing null or an empty array leaves
        // any earlier set in place.
        if (compressProperties != null && compressProperties.length > 0) {
            this.compressPropertiesSet = CollectionUtils.asSet(compressProperties);
        }
    }

    @Override
    public String[] getCompressProperties() {
        return compressProperties;
    }

    /**
     * Stays null until a non-empty compressed array has been set.
     */
    private Set<String> compressPropertiesSet = null;

    @Override
    public Set<String> getCompressPropertiesSet() {
        return compressPropertiesSet;
    }
}
