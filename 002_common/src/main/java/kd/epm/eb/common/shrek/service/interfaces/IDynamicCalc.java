/*
 * Defines how member storage type and aggregation are synced to the multidimensional database, in
 * three forms. The first takes a member collection with a connection and cube, the second adds
 * items for one member to a metadata item list, and the third applies one member to a given member
 * item. The default verify methods throw a localized KDBizException on bad input, for
 * implementations to call before they work.
 */
package kd.epm.eb.common.shrek.service.interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;

/**
 * 同步成员的存储方式（存储/动态计算）和汇总因子到多维数据库
 */
public interface IDynamicCalc {

    void syncDynamicCalc(Model model, OlapConnection conn, String cubeNumber, String dimension, Collection<Member> members);

    void syncDynamicCalc(String dimension, Member member, boolean needCheckDataset, Set<String> existMember,
            List<MetadataItem> items, ShrekParamUtils.CubeParams cubeParams);

    MemberMetadataItem syncDynamicCalc(String dimension, Member member, MemberMetadataItem item, Set<String> existMembers,
            boolean needCheckDataset);

    /** 连接必须已打开 */
    default void verifyElement(OlapConnection conn) {
        // A null connection and a closed one are both rejected.
        if (conn == null || conn.isClosed()) {
            throw new KDBizException(ResManager.loadKDString("多维数据库连接不可用。", "IDynamicCalc_0", "epm-eb-common"));
        }
    }

    /** 维度编码不能为空 */
    default void verifyDimensions(String dimension) {
        // A blank dimension is rejected too. For example, "  " trims to empty and throws.
        if (dimension == null || dimension.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("维度不能为空。", "IDynamicCalc_1", "epm-eb-common"));
        }
    }

    /** 成员集合不能为null */
    default void verifyMembers(Collection<Member> members) {
        // Only null is rejected, and an empty collection passes.
        if (members == null) {
            throw new KDBizException(ResManager.loadKDString("成员不能为空。", "IDynamicCalc_2", "epm-eb-common"));
        }
    }
}
