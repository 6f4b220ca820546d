/*
 * Holds the settings of a text-entry template column as a plain bean, tagged with the Jackson type
 * name TextColumn so that Jackson's polymorphic type handling can map that name to this subtype of
 * BaseColumn. The column kind and the field type are not stored; getType and getFieldtype return
 * fixed values.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * @description：文本写入列
 */
@JsonTypeName(value = "TextColumn")
public class TextColumn extends BaseColumn {
    // 文本写入列类型
    private int editStyle = 0;

    private int sourceTextEnum;

    //最大长度
    private int maxLength = 50;

    private long dimensionId;

    private boolean beforesubmitnolook;

    private boolean isRelationDimension;

    /**
     * The setter stores the caller's list as is and the getter returns that same list, so changes
     * made through either reference show up in this column.
     */
    private List<DimensionMemberRange> dimensionMemberRanges;

    private long metricmemberid;//指标成员id

    private boolean isHyperLink = false;

    public int getSourceTextEnum() {
		return sourceTextEnum;
	}

	public void setSourceTextEnum(int sourceTextEnum) {
		this.sourceTextEnum = sourceTextEnum;
	}

	public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getEditStyle() {
		return editStyle;
	}

	public void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}

	/**
	 * There is no setter for the column kind, so every TextColumn reports ColumnEnum.Text whatever
	 * its other settings are.
	 */
	public ColumnEnum getType() {
        return ColumnEnum.Text;
    }

    public FieldTypeEnum getFieldtype() {
        return FieldTypeEnum.TextField;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public boolean isBeforesubmitnolook() {
        return beforesubmitnolook;
    }

    public void setBeforesubmitnolook(boolean beforesubmitnolook) {
        this.beforesubmitnolook = beforesubmitnolook;
    }

    public boolean isRelationDimension() {
        return isRelationDimension;
    }

    /**
     * Because the pair is isRelationDimension and setRelationDimension, JavaBeans-style tools see
     * the property as relationDimension, not isRelationDimension; the same holds for hyperLink
     * below.
     */
    public void setRelationDimension(boolean relationDimension) {
        isRelationDimension = relationDimension;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }

    public long getMetricmemberid() {
        return metricmemberid;
    }

    public void setMetricmemberid(long metricmemberid) {
        this.metricmemberid = metricmemberid;
    }

    public boolean isHyperLink() {
        return isHyperLink;
    }

    public void setHyperLink(boolean hyperLink) {
        isHyperLink = hyperLink;
    }
}
