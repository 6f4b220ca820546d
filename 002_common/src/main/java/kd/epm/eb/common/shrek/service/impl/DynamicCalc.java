/*
 * Builds one OLAP alter-member command that sets the storage type and aggregation factors of the
 * given members in one cube dimension. The collection overload prepares the command, reads the
 * dimension's existing OLAP members and, for the entity dimension only, the cached cube
 * parameters. It then calls the per-member overload for each member, and that overload calls the
 * item overload to fill a parent's factors from its children, with getOperator choosing each
 * child's sign. Every item goes into the command's own item list, and the command is executed only
 * if that list is non-empty.
 */
package kd.epm.eb.common.shrek.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.service.interfaces.IDynamicCalc;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

public class DynamicCalc implements IDynamicCalc {
    private static final Log log= LogFactory.getLog(DynamicCalc.class);

    /**
     * 设置动态计算
     * @param model
     * @param conn
     * @param cubeNumber
     * @param dimension
     * @param members
     */
    @Override
    public void syncDynamicCalc(Model model, OlapConnection conn, String cubeNumber, String dimension, Collection<Member> members) {
        verifyElement(conn);
        verifyDimensions(dimension);
        verifyMembers(members);

        // An empty collection returns before the OLAP member list is read, so no command is built
        // or sent.
        if (members.size() == 0) {
            // 无成员数据, 直接跳过
            return;
        }

        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        // The owner is addressed as cube and dimension joined by a dot, e.g. cube "C1" with
        // dimension "Entity" gives "C1.Entity".
        meta.setOwnerUniqueName(cubeNumber + '.' + dimension);

        // 是否使用动态存储
        ShrekParamUtils.CubeParams cubeParams = null;
        // For every other dimension cubeParams stays null, so the per-member overload marks every
        // non-leaf member DynamicCalc.
        if (SysDimensionEnum.Entity.getNumber().equals(dimension)) {
            cubeParams =  ShrekParamUtils.getCubeParamsByCache(model.getId());

            // enabledDS is set only when at least one storage level is configured; hasDynamicStore
            // returns false for a null or empty level set.
            if (cubeParams != null && cubeParams.hasDynamicStore()) {
                meta.getProperties().set("enabledDS", "true");
            }
        }

        // The item overload looks children up in this set by their lower-cased number.
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);

        List<MetadataItem> items = meta.getItems();

        // 非EB模型的科目维度需要校验数据集
        boolean isAccount =  !model.isModelByEB() && SysDimensionEnum.Account.getNumber().equals(dimension) ;

        // Each non-null member adds exactly one item to the command's list, in the order the
        // collection iterates.
        for (Member member : members) {
            syncDynamicCalc(dimension, member, isAccount, existMember, items, cubeParams);
        }

        if (!items.isEmpty()) {
            // A null property map makes the trace id come from the current request context.
            ShrekIdCodeUtils.setTraceInfo(meta, null);

            // All members go out in a single command; any failure is logged and rethrown
            // unchecked, so the caller sees the whole batch fail.
            try {
                OlapCommand command = new OlapCommand(conn, meta);
                command.executeNonQuery();
            } catch (Exception e) {
                log.error(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 设置动态计算
     * @param dimension
     * @param member
     * @param existMember
     * @param items
     */
    @Override
    public void syncDynamicCalc(String dimension, Member member, boolean needCheckDataset, Set<String> existMember, List<MetadataItem> items, ShrekParamUtils.CubeParams cubeParams) {
        // A null member or list adds nothing and does not fail.
        if (member == null || items == null) {
            // 无元数据, 直接跳过
            return;
        }

        MemberMetadataItem item = new MemberMetadataItem(member.getNumber());
        // Leaves are always stored and get an empty factor list.
        if (member.isLeaf()) {
            item.setStorageType(MemberStorageTypes.Stored);

            // 叶子节点不需要公式/聚合类型
            item.setFactors(Collections.emptyList());
        } else {
            // Example with configured levels {2, 3}: a parent at level 2 becomes
            // DynamicCalcAndStored, while a parent at level 1, or any parent when cubeParams or
            // its levels are null, becomes DynamicCalc. Both branches build the factors the same
            // way.
            if (cubeParams == null || cubeParams.getLevels() == null || !cubeParams.getLevels().contains(member.getLevel())) {
                // 动态计算
                item.setStorageType(MemberStorageTypes.DynamicCalc);
                item = syncDynamicCalc(dimension, member, item, existMember, needCheckDataset);
            } else {
                // 动态存储 + 计算
                item.setStorageType(MemberStorageTypes.DynamicCalcAndStored);
                item = syncDynamicCalc(dimension, member, item, existMember, needCheckDataset);
            }
        }


        items.add(item);
    }

    /**
     * 设置成员的聚合因子
     * @param dimension
     * @param member
     * @return
     */
    @Override
    public MemberMetadataItem syncDynamicCalc(String dimension, Member member, MemberMetadataItem item, Set<String> existMembers, boolean needCheckDataset) {
        if (member != null && item != null) {
            // 成员的公式
            boolean isRoot = dimension.equals(member.getNumber());
            List<AggFactorMetadataItem> aggItems = Lists.newArrayListWithCapacity(member.getChildren().size());


            Set<String> existChild = Sets.newHashSetWithExpectedSize(member.getChildren().size());
            // 加载子成员
            for (Member child : member.getChildren()) {
                // When existMembers is null, no existence filter is applied.
                if (existMembers != null && !existMembers.contains(child.getNumber().toLowerCase())) {
                    // OLAP中不存在的成员跳过
                    continue;
                }

                // needCheckDataset comes from the caller, which sets it only for the account
                // dimension of a non-EB model.
                if (!isRoot && needCheckDataset && !child.getDatasetId().equals(member.getDatasetId())) {
                    // 跨数据集的子成员跳过
                    continue;
                }

                // Duplicates are detected by the exact, case-sensitive number, and the first
                // occurrence wins. A skipped "~" child still occupies its number here.
                if (!existChild.add(child.getNumber())) {
                    // 不重复添加相同成员
                    continue;
                }

                AggOperators operator = getOperator(child);

                if (operator.equals(AggOperators.NoConsolidationInCurrentDimension)) {
                    // "~"不参与当前维度聚合, 跳过
                } else {
                    aggItems.add(new AggFactorMetadataItem(child.getNumber(), operator));
                }
            }

            // When no child qualifies, the factor list is set to empty, so the parent ends up with
            // no factors.
            if (!aggItems.isEmpty()) {
                item.repairFactors(aggItems);
            } else {
                item.setFactors(aggItems);
            }

            return item;
        }

        return item;
    }

    /**
     * 获取聚合类型
     * @param member
     * @return
     */
    private AggOperators getOperator(Member member) {
        // Both a null member and an unrecognised or missing aggregation sign fall through to PLUS.
        if (member == null) {
            return AggOperators.PLUS;
        }

        String aggType = member.getAggType();

        if (AggOprtEnum.ADD.getSign().equals(aggType)) {
            return AggOperators.PLUS;
        } else if (AggOprtEnum.SUBSTRACT.getSign().equals(aggType)) {
            return AggOperators.SUBTRACT;
        } else if (AggOprtEnum.SKIP.getSign().equals(aggType)) {
            // 不参与当前维度聚合
            return AggOperators.NoConsolidationInCurrentDimension;
        }

        // 默认聚合类型：+
        return AggOperators.PLUS;
    }
}
