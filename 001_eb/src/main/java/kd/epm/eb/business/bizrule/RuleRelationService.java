/*
 * Decides whether a data scope and a rule scope overlap, one dimension at a time, through a single
 * lazily created shared instance. Callers pass two maps from dimension number to member numbers,
 * plus the dimensions to test. checkRelate walks those dimensions and stops at the first one where
 * both sides name members but share none.
 */
package kd.epm.eb.business.bizrule;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 判断数据范围与规则范围是否有交集
 */
public class RuleRelationService {

    private static final Log log = LogFactory.getLog(RuleRelationService.class);

    /**
     * Holder class: the JVM creates the instance once, on the first call to getInstance, with no
     * explicit locking.
     */
    private static class InnerClass {
        private static final RuleRelationService instance = new RuleRelationService();
    }

    public static RuleRelationService getInstance() {
        return InnerClass.instance;
    }

    private RuleRelationService() {
    }

    /**
     * 在每个维度上，只要数据范围和规则范围都给出了成员，两者就必须有相同的成员；某一方没有限定的维度视为相交。
     *
     * @param scope       数据范围：维度 -> 成员编码
     * @param ruleMembers 规则范围（如规则左边的成员）：维度 -> 成员编码
     * @param dimNumbers  参与判断的维度
     * @return 所有维度都相交时为 true
     */
    public boolean checkRelate(Map<String, Set<String>> scope, Map<String, Set<String>> ruleMembers,
                               Collection<String> dimNumbers) {
        // A missing map means no restriction at all, so the scopes count as related.
        if (scope == null || ruleMembers == null) {
            return true;
        }
        for (String dimNumber : dimNumbers) {
            Set<String> dataMembers = scope.get(dimNumber);
            Set<String> ruleDimMembers = ruleMembers.get(dimNumber);
            // A dimension left empty on either side places no restriction, so it is skipped rather
            // than treated as a mismatch.
            if (dataMembers == null || dataMembers.isEmpty() || ruleDimMembers == null || ruleDimMembers.isEmpty()) {
                continue;
            }
            boolean intersect = false;
            // Iterates the smaller set and probes the larger one. For example, 2 data members
            // against 50 rule members costs at most 2 lookups.
            Set<String> small = dataMembers.size() <= ruleDimMembers.size() ? dataMembers : ruleDimMembers;
            Set<String> big = small == dataMembers ? ruleDimMembers : dataMembers;
            for (String member : small) {
                if (big.contains(member)) {
                    intersect = true;
                    break;
                }
            }
            if (!intersect) {
                if (log.isDebugEnabled()) {
                    log.debug("rule scope not relate on dimension {}", dimNumber);
                }
                return false;
            }
        }
        return true;
    }
}
