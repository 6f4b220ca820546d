/*
 * Carries one approval configuration: the template and approval type it refers to, a split flag,
 * central scheme ids, a central organization and member filters. Member filters come in two forms,
 * a single map in filterMemberIds and a list of maps in matchMemberIds, and getMatchMemberIds
 * joins them.
 */
package kd.epm.eb.common.centralapproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 审批流程单据配置
 *
 */
public class ApproveBillConfig {
    // 模板id
    private Long templateId;

    private String templateNumber;

    private Long approveType;

    private String approveTypeNumber;

    private boolean isSplitCentral;

    public String getTemplateNumber() {
		return templateNumber;
	}

	public void setTemplateNumber(String templateNumber) {
		this.templateNumber = templateNumber;
	}

	public Set<Long> getCentralSchemaIds() {
		return centralSchemaIds;
	}

	public void setCentralSchemaIds(Set<Long> centralSchemaIds) {
		this.centralSchemaIds = centralSchemaIds;
	}

	/**
	 * Starts as an empty set; the setter replaces it by reference.
	 */
	private Set<Long> centralSchemaIds = new HashSet<>();

    private Long centralOrg;

    public Long getCentralOrg() {
		return centralOrg;
	}

	public void setCentralOrg(Long centralOrg) {
		this.centralOrg = centralOrg;
	}

	public Map<String, Set<Long>> getFilterMemberIds() {
		return filterMemberIds;
	}

	public void setFilterMemberIds(Map<String, Set<Long>> filterMemberIds) {
		this.filterMemberIds = filterMemberIds;
	}

	// 过滤成员信息
    private Map<String,Set<Long>> filterMemberIds = new HashMap<>(16);

    // 多套审批参数
    private List<Map<String,Set<Long>>> matchMemberIds = new ArrayList<>(16);

    public List<Map<String, Set<Long>>> getMatchMemberIds() {
        // When no match sets were given but a filter map exists, the filter map itself is appended
        // as the only set. The getter therefore changes state on its first call, and later edits
        // to that map show through the list. For example, with filterMemberIds holding one key
        // mapped to ids 1 and 2 and no match sets, the result is a one-element list holding that
        // same map.
        if(matchMemberIds.isEmpty() && !filterMemberIds.isEmpty()) {
            matchMemberIds.add(filterMemberIds);
        }
        return matchMemberIds;
    }

    public void setMatchMemberIds(List<Map<String, Set<Long>>> matchMemberIds) {
	    this.matchMemberIds=matchMemberIds;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getApproveType() {
        return approveType;
    }

    public void setApproveType(Long approveType) {
        this.approveType = approveType;
    }

    public String getApproveTypeNumber() {
        return approveTypeNumber;
    }

    public void setApproveTypeNumber(String approveTypeNumber) {
        this.approveTypeNumber = approveTypeNumber;
    }

    public boolean isSplitCentral() {
        return isSplitCentral;
    }

    public void setSplitCentral(boolean splitCentral) {
        isSplitCentral = splitCentral;
    }
}
