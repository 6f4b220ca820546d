/*
 * Rejects a save when a row that lacks the checked permission type cuts a gap out of a row that
 * has it. The rows to save are split by whether their first cell's permission value holds the
 * type. Each row without the type is then compared, dimension by dimension, with each row that has
 * it, using the model cache and the virtual members of each dimension's view as a fallback. The
 * first conflict adds a localized message to the save arguments and ends the check with false.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashMap;
import java.util.LinkedList;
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
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 是否维度成员设置的前后包含关系冲突
 *
 */
public class LevelBreakCheck implements IMembPermSaveCheck {

    /**
     * 指定检测的权限类型
     */
    private final DimMembPermType checkPermType;

    public LevelBreakCheck(DimMembPermType checkPermType) {
        this.checkPermType = checkPermType;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel) {
        // With no record to save there is nothing to compare, and the check passes.
        DimMembPermRecord toSavePermRecrod = args.getToSavePermRecrod();
        if (toSavePermRecrod != null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(args.getModelId());
            Long bizCtrlRangeId = args.getBizCtrlRangeId();
            //当前业务模型下所有维度的关联视图
            Map<String, Long> views = modelCacheHelper.getViewsByBusModel(bizCtrlRangeId);
            // The cells of each row follow the order of dimNums, so index i of a row belongs to
            // dimNums.get(i).
            List<String> dimNums = args.getDimNums();
            //需要保存的设置记录
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = toSavePermRecrod.getAllDetailRecords();
            //具有该权限类型的记录
            List<DimMembPermDetailRecord[]> hasPermRecords = new LinkedList<>();
            List<DimMembPermDetailRecord[]> noPermRecords = new LinkedList<>();
            for (DimMembPermDetailRecord[] rowRecord : allDetailRecords.values()) {
                // The first cell's permission value stands for the whole row, so each row needs at
                // least one cell.
                byte permVal = rowRecord[0].getPermVal();
                if (!checkPermType.hasPerm(permVal)) {
                    noPermRecords.add(rowRecord);
                } else {
                    hasPermRecords.add(rowRecord);
                }
            }

            // A conflict needs rows on both sides; if every row has the permission, or none does,
            // the check passes.
            if (!hasPermRecords.isEmpty() && !noPermRecords.isEmpty()) {
                //设置没有权限的缺口是否在之前有权限的范围内，如果完全在其范围内，则认为是从有权限的范围内剥离部分权限出来，进行校验
                //缺一不可
                Map<String, Map<Long, Member>> vrMemberMap = new HashMap<>(16);
                for (DimMembPermDetailRecord[] rowRecord1 : noPermRecords) {
                    hasperm:
                    for (DimMembPermDetailRecord[] rowRecord2 : hasPermRecords) {
                        //取第一个有包含关系的维度的长编码长度差
                        int levelSub = 0;
                        // This loop finishes only when every dimension holds two members in a
                        // containment relation; any other dimension jumps to the next row that has
                        // the permission.
                        for (int i = 0; i < dimNums.size(); i++) {
                            String dimNum = dimNums.get(i);
                            Long viewId = views.get(dimNum);
                            Map<Long, Member> varMembers = vrMemberMap.computeIfAbsent(dimNum, key -> {
                                Long _viewId = views.get(key);
                                View view = modelCacheHelper.getDimension(key).getView(_viewId);
                                if (view != null) {
                                    List<Member> virtualMember = view.getVirtualMember(_viewId);
                                    if (virtualMember == null) {
                                        return new HashMap<>(1);
                                    }
                                    // Keyed by member id; the empty maps above make later fallback
                                    // lookups return null instead of failing.
                                    return virtualMember.stream().collect(Collectors.toMap(BaseCache::getId, m -> m));
                                } else {
                                    return new HashMap<>(1);
                                }
                            });
                            DimMembPermDetailRecord record1 = rowRecord1[i];
                            DimMembPermDetailRecord record2 = rowRecord2[i];
                            if (record1.isMember() && record2.isMember()) {
                                //两者都是成员，则需要刨除范围应该是在有权限的范围内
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
                                if (DimMembPermUtil.checkMembersContains(member1, member2, true, true)) {
                                    // Keeps the first non-zero long-number length difference,
                                    // because a zero result leaves levelSub at 0 for the next
                                    // dimension to set. Example: differences of 0 on the first
                                    // dimension and -4 on the second give -4.
                                    if (levelSub == 0) {
                                        levelSub = member1.getLongNumber().length() - member2.getLongNumber().length();
                                    }
                                } else {
                                    continue hasperm;
                                }
                            } else {
                                //不全是成员，不做比较
                                continue hasperm;
                            }
                        }
                        // A negative value means the long number of the row without the permission
                        // is shorter on the first differing dimension. Zero or positive, including
                        // identical members on every dimension, is reported as a conflict.
                        if (levelSub < 0) {
                            //有权限的范围在无权限的范围内，不处理
                            continue;
                        }else{
                            //保存异常报错，无法保存
                            StringBuilder sb1 = new StringBuilder();
                            StringBuilder sb2 = new StringBuilder();
                            for (int i = 0; i < dimNums.size(); i++) {
                                String dimNum = dimNums.get(i);
                                // Names are read without a view, so they come from the dimension
                                // cache rather than from the view-specific lookup used above.
                                Member member1 = modelCacheHelper.getMember(dimNum, rowRecord1[i].getMemberId());
                                Member member2 = modelCacheHelper.getMember(dimNum, rowRecord2[i].getMemberId());
                                sb1.append(member1.getName()).append(',');
                                sb2.append(member2.getName()).append(',');
                            }
                            // Drops the trailing comma; for example "A,B," becomes "A,B".
                            sb1.setLength(sb1.length() - 1);
                            sb2.setLength(sb2.length() - 1);
                            // The message is formatted with the permission type's name and both
                            // rows' member names, and is collected on the save arguments.
                            args.getCheckErrorMsg().add(ResManager.loadResFormat("%1\u4e0d\u5141\u8bb8\u65ad\u5c42\uff0c\u6210\u5458/\u7ec4\u5408\u3010%2\u3011\u4e0e\u3010%3\u3011\u7684\u8bbe\u7f6e\u6709\u51b2\u7a81\u3002","LevelBreakCheck_1","epm-eb-common", checkPermType.getName(), sb1.toString(), sb2.toString()));
                            // Stops at the first conflict, so a call adds at most one message.
                            return false;
                        }
                    }

                }
            }
        }
        return true;
    }
}
