/*
 * Assembles the query command for reading a dataset's data. It lists the dataset's dimensions,
 * adds each one as a query dimension and gives it a member filter. Members passed in paramMap take
 * priority. Otherwise, dimensions in dimsourceSet are filtered to their leaf members, and the rest
 * are fixed to one member: a preset number for four system dimensions, or the dimension's root.
 * Members are read from modelCache using each dimension's view id. Account gets extra filters,
 * from paramMap before the loop or, when absent there, to this dataset's leaf accounts after it.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.DatasetServiceHelper;

public class DataIntegrationOutService {
    private static final Log log = LogFactory.getLog(DataIntegrationOutService.class);

    private static class InnerClass {
        private static DataIntegrationOutService instance = new DataIntegrationOutService();
    }

    public static DataIntegrationOutService getInstance() {
        return DataIntegrationOutService.InnerClass.instance;
    }

    private DataIntegrationOutService() {

    }

    /**
     * 拼组数据集
     */
    public SelectCommandInfo getSciInfo(Long datasetid, Set<String> dimsourceSet, Map<String, List<Member>> paramMap, IModelCacheHelper modelCache){
        // 查询数据集维度数据
        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetid);

        // Collectors.toMap throws IllegalStateException if two dimensions share a number. The map
        // supplies the view id used to read each dimension's members from the cache.
        Map<String, Long> viewMap = dimensions.stream().collect(Collectors.toMap(Dimension::getNumber, Dimension::getViewId));

        SelectCommandInfo queryInfo = new SelectCommandInfo();

        String accDimNumber = SysDimensionEnum.Account.getNumber();
        if(paramMap.containsKey(accDimNumber)){
            List<Member> members = paramMap.get(accDimNumber);
            // The filter takes member numbers, so the member list is reduced to them; an empty
            // list yields an empty filter array.
            List<String> memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            queryInfo.addFilter(accDimNumber, memberNumbers.toArray(new String[memberNumbers.size()]));
        }

        for(Dimension dim : dimensions){
            String dimNumber = dim.getNumber();
            queryInfo.addDims(new String[]{dimNumber});
            // 参数传递了成员的维度，使用传递的成员过滤
            if (paramMap.containsKey(dimNumber)){
                List<Member> members = paramMap.get(dimNumber);
                List<String> memberNumbers = members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                queryInfo.addFilter(dimNumber, memberNumbers.toArray(new String[memberNumbers.size()]));
                continue;
            }else {
                List<Member> members = modelCache.getMembers(viewMap.get(dimNumber), dimNumber);
                // 映射中不存在的维度取固定成员或根成员，存在的维度过滤末级成员
                if(!dimsourceSet.contains(dimNumber)){
                    if(SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)){
                        // 变动类型
                        queryInfo.addFilter(dimNumber, new String[]{"CurrentPeriod"});
                        continue;
                    }else if(SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)){
                        // 审计线索
                        queryInfo.addFilter(dimNumber, new String[]{"EntityInput"});
                        continue;
                    }else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)){
                        // 往来维度
                        queryInfo.addFilter(dimNumber, new String[]{"ICTotal"});
                        continue;
                    }else if(SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
                        // 度量维度
                        queryInfo.addFilter(dimNumber, new String[]{"Money"});
                        continue;
                    }else{
                        // 取根节点
                        Member rootMember = members.stream().filter(e -> e.getParentId().equals(0L)).findFirst().get();
                        queryInfo.addFilter(dimNumber, new String[]{rootMember.getNumber()});
                        continue;
                    }
                }else {
                    // Dimensions used by the mapping are filtered to leaf members only; for
                    // example, a parent A with leaves A1 and A2 gives the filter [A1, A2].
                    List<String> memberNumbers = members.stream()
                            .filter(Member::isLeaf)
                            .map(BaseCache::getNumber).collect(Collectors.toList());
                    queryInfo.addFilter(dimNumber, memberNumbers.toArray(new String[memberNumbers.size()]));
                    continue;
                }
            }
        }
        String accountNumber = SysDimensionEnum.Account.getNumber();
        // Leaf accounts are also limited to those whose dataset id equals datasetid, so accounts
        // that belong to other datasets of the model are left out.
        if (!paramMap.containsKey(accountNumber)){
            List<Member> members = modelCache.getMembers(viewMap.get(accountNumber), accountNumber);
            List<String> leafMembers = members.stream()
                    .filter(e -> e.isLeaf() && datasetid.equals(e.getDatasetId()))
                    .map(BaseCache::getNumber)
                    .collect(Collectors.toList());
            queryInfo.addFilter(accountNumber, leafMembers.toArray(new String[leafMembers.size()]));
        }
        return queryInfo;
    }
}
