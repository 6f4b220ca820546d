/*
 * Serializable bean for one member group read by an examine expression, holding the dataset id, a
 * member key and a dimension-to-member map.
 */
package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A member group an examine expression reads: its dataset, member key and members (dimension number -> member number).
 */
public class ExamineItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long datasetId;
    private String memberKey;
    /**
     * LinkedHashMap keeps dimensions in insertion order, so iteration follows the order members
     * were put in. setMemberMap replaces the map itself, so passing null there makes getMemberMap
     * return null.
     */
    private Map<String, String> memberMap = new LinkedHashMap<>(16);

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }
}
