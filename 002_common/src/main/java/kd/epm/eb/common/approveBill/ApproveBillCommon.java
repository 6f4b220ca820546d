package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Parent and subordinate orgs of the org an approval bill is submitted for, in the org view of the bill.
 */
public class ApproveBillCommon {

    /**
     * All ancestors of the submit org (nearest first as the tree gives them), optionally with the org itself.
     */
    public static List<Member> getOrgParents(ApproveBillSubMitDim subMitDim, boolean includeSelf) {
        return getOrgRange(subMitDim, includeSelf ? RangeEnum.ANCESTOR : RangeEnum.ANCESTOR_EXCLUDE);
    }

    /**
     * All descendants of the submit org, optionally with the org itself.
     */
    public static List<Member> getOrgSubs(ApproveBillSubMitDim subMitDim, boolean includeSelf) {
        return getOrgRange(subMitDim, includeSelf ? RangeEnum.ALL : RangeEnum.ALL_EXCLUDE);
    }

    private static List<Member> getOrgRange(ApproveBillSubMitDim subMitDim, RangeEnum range) {
        if (subMitDim == null || IDUtils.isEmptyLong(subMitDim.getModelId()) || IDUtils.isEmptyLong(subMitDim.getOrgId())) {
            return Collections.emptyList();
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(subMitDim.getModelId());
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        Long viewId = subMitDim.getViewId();
        if (IDUtils.isEmptyLong(viewId)) {
            viewId = 0L;
        }
        // 按成员id取视图下的组织
        Member org = modelCache.getMember(dimNumber, viewId, subMitDim.getOrgId());
        if (org == null) {
            return Collections.emptyList();
        }
        List<Member> members = modelCache.getMember(dimNumber, viewId, org.getNumber(), range.getIndex());
        return members == null ? Collections.emptyList() : new ArrayList<>(members);
    }
}
