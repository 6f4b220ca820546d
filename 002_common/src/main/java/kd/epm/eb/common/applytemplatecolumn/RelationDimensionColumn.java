package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A dimension column whose members depend on another dimension column (dimension-member relation).
 */
@JsonTypeName(value = "RelationDimensionColumn")
public class RelationDimensionColumn extends DimensionColumn {

    private static final long serialVersionUID = 1L;

    /** key of the column this one depends on */
    private String relationColumnKey;
    /** dimension relation (epm_dimensionrelation) used */
    private long relationId;

    @Override
    public ColumnEnum getType() {
        return ColumnEnum.RelationDimension;
    }

    public String getRelationColumnKey() {
        return relationColumnKey;
    }

    public void setRelationColumnKey(String relationColumnKey) {
        this.relationColumnKey = relationColumnKey;
    }

    public long getRelationId() {
        return relationId;
    }

    public void setRelationId(long relationId) {
        this.relationId = relationId;
    }
}
