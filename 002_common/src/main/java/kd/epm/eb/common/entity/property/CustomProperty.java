/*
 * A serializable custom property of a dimension. It implements IPropertyFilter, so its key is its
 * id as a string and its foreign key is the dimension number. Equality and hashing use only number
 * and dimId, and those fields have setters, so changing them while the object sits in a hash set
 * or map key breaks lookups.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * @apiNote 自定义属性
 */
public class CustomProperty implements IPropertyFilter, Serializable {

    private static final long serialVersionUID = -2469536055135126665L;

	/**
	 * 自定义属性ID
	 */
	private Long id;

	/**
	 * 自定义属性标识
	 */
	private String number;

    /**
     * 所属维度ID
     */
    private Long dimId;

    /**
     * 所属维度number
     */
    private String dimNumber;

	/**
	 * 属性名称
	 */
	private String name;

    /**
     * 排序号
     */
    private int dseq;

    /**
     * 版本号
     */
    private Long version;

    /**
     * @see #getValues()
     */
    @Deprecated
    private Map<String, CustomPropertyValue> values = new LinkedHashMap<>(16);

	/**
	 * Leaves every field null except values, an empty LinkedHashMap, and dseq, which is 0.
	 */
	public CustomProperty() {
	}

	/**
	 * The primitive id is boxed. dimId, dimNumber and version stay null, and values stays an empty
	 * map.
	 */
	public CustomProperty(long id, String number, String name, int dseq) {
		this.id = id;
		this.number = number;
		this.name = name;
        this.dseq = dseq;
	}

	public CustomProperty(Long id, String number, String name, int dseq, Map<String, CustomPropertyValue> values) {
		this.id = id;
		this.number = number;
		this.name = name;
        this.dseq = dseq;
		// The given map is stored by reference and may be null, unlike the empty default.
		this.values = values;
	}

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    @Deprecated
	public Map<String, CustomPropertyValue> getValues() {
		return this.values;
	}

    @Deprecated
	public void setValues(Map<String, CustomPropertyValue> values) {
		this.values = values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
        CustomProperty that = (CustomProperty)o;
		// Id and name are ignored. Properties with ids 1 and 2 but number "P1" and dimId 5 are
		// equal.
		return new EqualsBuilder().append(number, that.number).append(this.dimId, that.dimId).isEquals();
	}

	@Override
	public int hashCode() {
        // Hashes the same two fields as equals, so equal properties share a hash code.
        return new HashCodeBuilder(17, 37).append(number).append(this.dimId).toHashCode();
	}

    @Override
    public String getForeignKey() {
        // Returns null until setDimNumber is called.
        return getDimNumber();
    }
}
