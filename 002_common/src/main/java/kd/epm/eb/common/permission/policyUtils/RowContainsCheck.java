/*
 * Rejects a save when two rows grant the same permission value and one row contains the other on
 * every dimension. Rows are compared pairwise, each pair once. The data-permission-extends flag is
 * first read as a contain-children switch, which is always on for the manager group, and is then
 * cleared so that only the remaining bits must match. Member cells are compared through the model
 * cache, with the view's virtual members as a fallback, while non-member cells must carry the same
 * id. Every conflicting pair adds its own message, and the result is false if any pair conflicted.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 相同权限的设置记录之间不能出现包含关系
 */
public class RowContainsCheck implements IMembPermSaveCheck {
    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel) {
        // Starts true and only ever changes to false, so a call with no conflicts, or with no
        // record at all, passes.
        boolean noError = true;
        DimMembPermRecord toSavePermRecrod = args.getToSavePermRecrod();
        if (toSavePermRecrod != null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(args.getModelId());
            // The property cache is needed only to name non-member cells in error messages.
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(args.getModelId());
            Long bizCtrlRangeId = args.getBizCtrlRangeId();
            //当前业务模型下所有维度的关联视图
            Map<String, Long> views = modelCacheHelper.getViewsByBusModel(bizCtrlRangeId);
            List<String> dimNums = args.getDimNums();
            //需要保存的设置记录
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = toSavePermRecrod.getAllDetailRecords();
            List<DimMembPermDetailRecord[]> detailRecordList = new ArrayList<>(allDetailRecords.values());
            if (!detailRecordList.isEmpty()) {
                //管理权限一律按包含下级处理
                PermGroupEnum permGrop = toSavePermRecrod.getPermGrop();
                boolean managerPerm = permGrop == PermGroupEnum.MANAGER;

                //两两比较设置记录是否相互包含
                Map<String, Map<Long, Member>> vrMemberMap = new HashMap<>(16);
                // Rows are fetched by Integer keys 0 to size-1, so the map is expected to hold
                // consecutive keys starting at 0. Starting j at i+1 compares each unordered pair
                // once; with 4 rows that is 6 pairs.
                for (int i = 0; i < allDetailRecords.size(); i++) {
                    DimMembPermDetailRecord[] rowRecord1 = allDetailRecords.get(i);
                    byte permVal1 = rowRecord1[0].getPermVal();
                    // Example: with the extends bit set, containChild1 is true, and permVal1 is
                    // then compared without that bit, so rows that differ only in this flag count
                    // as the same permission.
                    boolean containChild1 = managerPerm || DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal1);
                    //清空扩展标识，开始比较其他内容
                    permVal1 = DimMembPermType.DATAPERMEXTENDS.setPermValue(permVal1, false);
                    nextRow:
                    for (int j = i + 1; j < allDetailRecords.size(); j++) {
                        DimMembPermDetailRecord[] rowRecord2 = allDetailRecords.get(j);
                        byte permVal2 = rowRecord2[0].getPermVal();
                        boolean containChild2 = managerPerm || DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal2);
                        permVal2 = DimMembPermType.DATAPERMEXTENDS.setPermValue(permVal2, false);
                        if (permVal1 != permVal2) {
                            //权限类型不相同，不比较
                            continue;
                        }
                        // Each pass must find containment on its dimension; the first dimension
                        // that fails moves on to the next candidate row through nextRow.
                        for (int z = 0; z < dimNums.size(); z++) {
                            String dimNum = dimNums.get(z);
                            Long viewId = views.get(dimNum);
                            // Virtual member maps are cached per dimension for the whole call. A
                            // dimension whose view is missing or has no virtual members gets an
                            // empty map, so later fallbacks just return null.
                            Map<Long, Member> varMembers = vrMemberMap.computeIfAbsent(dimNum, key -> {
                                Long _viewId = views.get(key);
                                View view = modelCacheHelper.getDimension(key).getView(_viewId);
                                if (view != null) {
                                    List<Member> virtualMember = view.getVirtualMember(_viewId);
                                    if (virtualMember == null) {
                                        return new HashMap<>(1);
                                    }
                                    return virtualMember.stream().collect(Collectors.toMap(BaseCache::getId, m -> m));
                                } else {
                                    return new HashMap<>(1);
                                }
                            });
                            DimMembPermDetailRecord record1 = rowRecord1[z];
                            DimMembPermDetailRecord record2 = rowRecord2[z];
                            // For member pairs, each row's contain-children flag is passed along
                            // with its member, and the util decides whether the two members
                            // contain each other.
                            if (record1.isMember() && record2.isMember()) {
                                //两者都是成员，则需要判断是否包含关系
                                Member member1 = modelCacheHelper.getMember(dimNum, viewId, record1.getMemberId());
                                Member member2 = modelCacheHelper.getMember(dimNum, viewId, record2.getMemberId());
                                //有个虚拟维度扩展用的，不限制视图，先判断一次不过从视图取一次
                                if (member1 == null) {
                                    member1 = varMembers.get(record1.getMemberId());
                                }
                                if (member2 == null) {
                                    member2 = varMembers.get(record2.getMemberId());
                                }
                                //是否有包含关系
                                if (!DimMembPermUtil.checkMembersContains(member1, member2, containChild1, containChild2)) {
                                    //都是成员，且结果为不包含
                                    continue nextRow;
                                }
                            } else {
                                //不全是成员，只有两者都不是成员且ID一致才算包含
                                if (record1.isMember() || record2.isMember() || !record1.getMemberId().equals(record2.getMemberId())) {
                                    continue nextRow;
                                }
                            }
                        }
                        //走到这说明包含，报错
                        StringBuilder sb1 = new StringBuilder();
                        StringBuilder sb2 = new StringBuilder();
                        for (int z = 0; z < dimNums.size(); z++) {
                            String dimNum = dimNums.get(z);
                            Long viewId = views.get(dimNum);
                            // Each cell is named through selMemberName, so member and non-member
                            // cells both get a label.
                            sb1.append(selMemberName(rowRecord1[z], dimNum, viewId, modelCacheHelper, memberPropCache)).append(',');
                            sb2.append(selMemberName(rowRecord2[z], dimNum, viewId, modelCacheHelper, memberPropCache)).append(',');
                        }
                        // Drops the trailing comma, for example "A,B," becomes "A,B".
                        sb1.setLength(sb1.length() - 1);
                        sb2.setLength(sb2.length() - 1);
                        // The message takes both rows' names and is added to the save arguments'
                        // error list.
                        args.getCheckErrorMsg().add(ResManager.loadResFormat("\u6210\u5458/\u7ec4\u5408\u3010%1\u3011\u4e0e\u3010%2\u3011\u5b58\u5728\u5305\u542b\u5173\u7cfb\uff0c\u4e0d\u53ef\u914d\u7f6e\u76f8\u540c\u6743\u9650\u3002", "LevelBreakCheck_2","epm-eb-common", sb1.toString(), sb2.toString()));
                        // The loop keeps going, so several pairs can each add a message in one
                        // call.
                        noError = false;
                    }
                }
            }
        }
        return noError;
    }

    /**
     * Member cells are named from the dimension cache without a view, and other cells from the
     * custom property value with that id. Returns null when the lookup finds nothing.
     */
    private String selMemberName(DimMembPermDetailRecord record, String dimNum, Long viewId, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache) {
        String name = null;
        if (record.isMember()) {
            Member member = modelCacheHelper.getMember(dimNum, record.getMemberId());
            if (member != null) {
                name = member.getName();
            }
        } else {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(record.getMemberId());
            if (propertyValue != null) {
                name = propertyValue.getName();
            }
        }
        return name;
    }
}
