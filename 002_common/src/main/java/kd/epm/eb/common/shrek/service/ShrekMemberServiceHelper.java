/*
 * Reads and adds dimension members in the multidimensional database over an OlapConnection.
 * getAllMembers runs the server function getMembers and parses the returned JSON string array into
 * a lower-cased, order-keeping set. addFunctionVirtualMembers sends one metadata create command
 * that adds the given members as stored members under cube.dimension. getAllMembers is an instance
 * method on the shared instance built in this package, while addFunctionVirtualMembers is static.
 */
package kd.epm.eb.common.shrek.service;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;

/**
 * 多维数据库中的维度成员
 */
public class ShrekMemberServiceHelper {

    private static final Log log = LogFactory.getLog(ShrekMemberServiceHelper.class);

    /**
     * Package-private, so the instance comes from ShrekServiceFactory.SHREK_MEMBER.
     */
    ShrekMemberServiceHelper() {
    }

    /**
     * cube 中某维度已有的成员编码（已同步的成员和有数据的成员），小写
     *
     * @param includeSandbox 是否包含当前连接沙箱中的成员
     */
    public Set<String> getAllMembers(OlapConnection conn, String cubeNumber, String dimension, boolean includeSandbox) {
        // LinkedHashSet keeps the server's order and, after lower-casing, merges numbers that
        // differ only in case. For example, "A" and "a" give one entry "a".
        Set<String> members = new LinkedHashSet<>(16);
        if (conn == null || dimension == null) {
            return members;
        }
        PropertyBag params = new PropertyBag();
        params.set("dimension", dimension);
        // The flag is sent as the text "true" or "false".
        params.set("includeSandbox", String.valueOf(includeSandbox));
        try {
            PropertyBag result = new OlapCommand(conn, new FunctionCommandInfo("getMembers", params)).executeFunction();
            // A null result or a missing "members" entry leaves the set empty.
            String json = result == null ? null : result.get("members");
            if (json != null) {
                List<String> list = JSON.parseArray(json, String.class);
                if (list != null) {
                    // 成员编码按小写返回（调用方按小写比较）
                    for (String member : list) {
                        members.add(member.toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            log.error("getAllMembers error. cube = " + cubeNumber + ", dimension = " + dimension, e);
        }
        return members;
    }

    /**
     * 在连接（沙箱）上添加函数计算用的虚拟成员：存储成员，不参与汇总
     */
    public static void addFunctionVirtualMembers(OlapConnection conn, String cubeNumber, Model model, Dataset dataset,
            String dimNumber, List<Member> members, ShrekConfig config) {
        // Nothing is sent for a null connection or an empty member list.
        if (conn == null || members == null || members.isEmpty()) {
            return;
        }
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Member);
        // The owner is the cube and dimension joined by a dot. For example, cube C1 and dimension
        // Entity give C1.Entity.
        meta.setOwnerUniqueName(cubeNumber + '.' + dimNumber);
        for (Member member : members) {
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber());
            item.setStorageType(MemberStorageTypes.Stored);
            meta.getItems().add(item);
        }
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        // Unlike getAllMembers, failures here are not caught and propagate to the caller. The log
        // line is written only after the command succeeds.
        new OlapCommand(conn, meta).executeNonQuery();
        log.info("addFunctionVirtualMembers model = " + (model == null ? null : model.getNumber()) + ", dataset = "
                + (dataset == null ? null : dataset.getNumber()) + ", dimension = " + dimNumber + ", size = " + members.size());
    }
}
