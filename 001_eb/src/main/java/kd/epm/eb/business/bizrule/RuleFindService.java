/*
 * Answers rule lookups for planning cells against the rule list cached for each business model:
 * whether a displayed cell has a detail rule, which non-leaf rules touch a scope, and which single
 * rule governs a cell. Each method resolves the dataset's business model and dimension views
 * through the model cache and maps the cell's member numbers to members. It then filters rules by
 * leaf feature and by whether the rule's left-side members cover the cell. Matching of expanded or
 * multi-member scopes is delegated to RuleRelationService, while the single-member check is done
 * here.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.lang3.BooleanUtils;

public class RuleFindService {

    private static final Log log = LogFactory.getLog(RuleFindService.class);

    /**
     * Holder class: the JVM initialises it, and so creates the one instance, on the first
     * getInstance call.
     */
    private static class InnerClass{
        private static RuleFindService instance = new RuleFindService();
    }

    public static RuleFindService getInstance(){
        return InnerClass.instance;
    }

    private RuleFindService(){ }

    /**
    * 查询显示明细单元格是否有规则
    */
    public boolean checkCellDetailHasRule(long modelId, Long datasetId, Map<String, String> cell) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);

        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        Map<String, Member> detailMembers = Maps.newHashMap();
        Map<String, Member> noDetailMembers = Maps.newHashMap();
        // Every dataset dimension must have a non-empty member number in cell, otherwise
        // KDBizException is thrown. A number not found in the dimension's view gives null, and
        // that dimension then joins neither map, so it constrains nothing.
        for (Dimension dimension : dimensionList) {
            String dimNum = dimension.getNumber();
            String membNum = cell.get(dimNum);
            if(StringUtils.isEmpty(membNum))throw new KDBizException("RuleFilterService.checkCellHasRule Error," + dimNum + " not found.cell:" + cell);
            Member member = dimension.getMember(viewMap.get(dimNum), membNum);
            if(member !=null ){
                if(member.isLeaf()) detailMembers.put(dimNum, member);
                else noDetailMembers.put(dimNum,member);
            }
        }

        // An empty or null cached rule list means no rule can apply.
        List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList();
        if (allRules == null || allRules.isEmpty()) return false;

        // Keeps rules bound to this business model whose leaf feature is anything but NOTLEAF.
        List<RuleDto> firstFilterRules = allRules.stream()
                .filter(rule1 -> rule1 != null)
                .filter(rule1 -> busModelId.equals(rule1.getBizCtrlRangeId()))
                .filter(rule1 -> rule1.getLeafFeature() != LeafFeature.NOTLEAF)
                .collect(Collectors.toList());

        List<RuleDto> secondFilterRules = Lists.newLinkedList();
        for (RuleDto rule : firstFilterRules) {
            // A rule survives only if each leaf member of the cell lies in the rule's left members
            // for that dimension and isIfHasNotParam is exactly Boolean.FALSE; a null flag fails
            // BooleanUtils.isFalse and drops the rule.
            if( checkRelate(detailMembers, rule.getLeftMembers()) &&  BooleanUtils.isFalse(rule.isIfHasNotParam())){ //判断明细算法规则
                secondFilterRules.add(rule);
            }
        }
        //判断所有明细具体算法规则
        if(noDetailMembers.isEmpty()) return !secondFilterRules.isEmpty();
        if(secondFilterRules.isEmpty()) return false;

        // Each non-leaf member is replaced by the numbers of all its detail descendants under the
        // dataset's view, so a summary cell is matched through the detail cells beneath it.
        Map<String, Set<String>> noDetailToDetailMap = Maps.newHashMapWithExpectedSize(noDetailMembers.size());
        for(Map.Entry<String ,Member> entry :noDetailMembers.entrySet()){
            String dimNum = entry.getKey();
            Member noDetailMember = entry.getValue();
            List<Member> detailMemberList = modelCache.getMember(dimNum, viewMap.get(dimNum), noDetailMember.getNumber(),RangeEnum.ALL_DETAIL.getIndex());
            Set<String> members = detailMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            noDetailToDetailMap.put(dimNum, members);
        }

        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        // Returns true on the first rule whose left members relate to the expanded scope according
        // to RuleRelationService; these rules already passed the leaf check above.
        for (RuleDto rule : secondFilterRules) {
            if( RuleRelationService.getInstance().checkRelate(noDetailToDetailMap, rule.getLeftMembers(), dimNumbers)
                    && BooleanUtils.isFalse(rule.isIfHasNotParam())){ //判断所有明细具体算法规则
                return true;
            }
        }
        return false;
    }

    /**
     * 判断数据范围是否有规则
     * @Param dataScope 当前数据范围 ； ruleScope 规则中数据范围
     * @return 如果数据范围都在规则的范围中，则表示数据有规则
     */
    public boolean checkRelate(Map<String, Member> dataScope, Map<String, Set<String>> ruleScope) {
        // Only the data's dimensions are checked, and a dimension the rule does not list is
        // unconstrained. E.g. data {Account: A1} with rule {Account: [A1, A2]} gives true, rule
        // {Account: [A2]} gives false, and an empty dataScope gives true.
        for (Map.Entry<String, Member> entry : dataScope.entrySet()) {
            String dimNumber = entry.getKey();
            Member dataMember = entry.getValue();

            Set<String> ruleMembers = ruleScope.get(dimNumber);
            if (ruleMembers != null && !ruleMembers.contains(dataMember.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查询所有有关联数据范围的非明细算法
     * @return 规则列表
     */
    public List<RuleDto> findNotLeafRuleByScope(IModelCacheHelper modelCache, long datasetId, Map<String, Set<String>> queryScope) {
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList();
        // Drops only rules whose new leaf feature is LEAF, so NOTLEAF and any other feature stay.
        ruleDtos = ruleDtos.stream().filter(ruleDto -> ruleDto.getNewLeafFeature() != kd.epm.eb.olap.service.LeafFeature.LEAF).collect(Collectors.toList());

        List<RuleDto> relateRuleDtos = Lists.newLinkedList();

        // Unlike the cell methods, dimension numbers come from the whole model, not from the
        // dataset.
        List<String> dimNumbers = modelCache.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (RuleDto ruleDto : ruleDtos) {
            boolean relate = RuleRelationService.getInstance().checkRelate(queryScope, ruleDto.getLeftMembers(), dimNumbers);
            if (relate) {
                relateRuleDtos.add(ruleDto);
            }
        }
        // Keeps cache order; empty when nothing relates.
        return relateRuleDtos;
    }

    /**
     * 查询当前单元对应的规则
     * @return 规则
     */
    public RuleDto findRuleByCell(long modelId, long datasetId, Map<String, Long> viewMap, Map<String, String> cell) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);;
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);

        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // A null viewMap is replaced by the dataset's own views.
        if( viewMap == null ) viewMap = modelCache.getViewsByDataSet(datasetId);
        boolean isLeaf = true;
        // The cell counts as leaf only if every dataset dimension resolves to a leaf member; the
        // first missing or non-leaf member ends the scan.
        for (Dimension dimension : dimensionList) {
            String dimNum = dimension.getNumber();
            String membNum = cell.get(dimNum);
            if(StringUtils.isEmpty(membNum)) throw new KDBizException("RuleFilterService.checkCellHasRule Error," + dimNum + " not found.cell:" + cell);
            Member member = dimension.getMember(viewMap.get(dimNum), membNum);
            if(member == null || !member.isLeaf()){ //如果不是明细维度，则表示该单元格不是明细
                isLeaf = false;
                break;
            }
        }

        HashMap<String, Set<String>> cellScope = Maps.newHashMapWithExpectedSize(cell.size());
        // Every cell entry, including keys that are not dataset dimensions, becomes a one-member
        // scope for RuleRelationService.
        cell.forEach((k,v) -> cellScope.put(k, Sets.newHashSet(v)));

        List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList();
        if (allRules == null || allRules.isEmpty()) return null;

        List<String> dimNumbers = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        for (RuleDto ruleDto : allRules) {
            // Leaf cells skip NOTLEAF rules and non-leaf cells skip LEAF rules; rules with any
            // other feature are tried for both. The first related rule in cache order is returned,
            // so list order decides between overlapping rules.
            boolean ifNotNeed = !isLeaf && ruleDto.getNewLeafFeature() == kd.epm.eb.olap.service.LeafFeature.LEAF
                    || isLeaf && ruleDto.getNewLeafFeature() == kd.epm.eb.olap.service.LeafFeature.NOTLEAF; //判断叶子规则
            if (ifNotNeed) continue;
            boolean relate = RuleRelationService.getInstance().checkRelate(cellScope, ruleDto.getLeftMembers(), dimNumbers);
            if (relate) {
                return ruleDto;
            }
        }
        // null when no rule relates to the cell.
        return null;
    }

}
