/*
 * Finds the business rule that covers one report cell, given the cell's member numbers keyed by
 * dimension number. The dataset of the account member is tried first. When the account is unknown
 * or has no dataset, every dataset of the model is tried in turn and the first rule found is
 * returned.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 报表展示业务规则：单元格上的业务规则（CommonCheckUtil.checkRules 反射调用）
 */
public class ShowBizRuleUtils {

    /**
     * 查询单元格对应的业务规则：科目所属数据集，科目没有数据集时依次查体系下的数据集
     *
     * @return 规则，没有规则覆盖该单元格时返回null
     */
    public RuleDto getReportShowBizRuleBo(Map<String, String> dimenData, Long modelId, AnalysisContext ctx) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
                dimenData.get(SysDimensionEnum.Account.getNumber()));
        List<Long> datasetIds = new ArrayList<>(4);
        // An account with a set dataset limits the search to that single dataset. Otherwise the
        // order in which getAllDatasets returns datasets decides which rule wins when several
        // datasets have a matching rule.
        if (account != null && IDUtils.isNotNull(account.getDatasetId())) {
            datasetIds.add(account.getDatasetId());
        } else {
            for (Dataset dataset : DatasetServiceHelper.getAllDatasets(modelId)) {
                datasetIds.add(dataset.getId());
            }
        }
        for (Long datasetId : datasetIds) {
            // The same dimenData map is passed for every dataset tried; the loop stops at the
            // first non-null rule.
            RuleDto rule = RuleFindService.getInstance().findRuleByCell(modelId, datasetId, null, dimenData);
            if (rule != null) {
                return rule;
            }
        }
        return null;
    }
}
