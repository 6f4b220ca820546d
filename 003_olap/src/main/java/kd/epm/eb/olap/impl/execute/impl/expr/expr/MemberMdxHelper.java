/*
 * Static helpers shared by formula nodes. getViewId and getMember resolve a member through the
 * dimension's active view, falling back to the view-less lookup. memberMdx and currentMemberMdx
 * build the backtick-quoted MDX paths used in tuples. replace and unquote handle range maps and
 * formula text.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;

/**
 * 公式节点共用的成员MDX路径和取数范围运算
 */
final class MemberMdxHelper {

    private MemberMdxHelper() {
    }

    /** 维度在当前计算中使用的视图：分析视图优先，其次规则所在数据集的视图 */
    static Long getViewId(Environment env, String dimNumber) {
        // Reads the environment's analyze-view map first. When it has no entry and there is no biz
        // model id, there is no view, and getMember then looks up without one.
        Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();
        if (analyzeViewMap != null && analyzeViewMap.containsKey(dimNumber)) {
            return analyzeViewMap.get(dimNumber);
        }
        if (env.getBizModelId() == null) {
            return null;
        }
        return env.getModelCache().getViewsByDataSet(env.getBizModelId()).get(dimNumber);
    }

    static Member getMember(IModelCacheHelper modelCache, String dimNumber, Long viewId, String memberNumber) {
        // Tries the view-specific member first, then the view-less lookup, so a member missing
        // from the view still resolves.
        Member member = viewId == null ? null : modelCache.getMember(dimNumber, viewId, memberNumber);
        if (member == null) {
            member = modelCache.getMember(dimNumber, memberNumber);
        }
        return member;
    }

    /** 成员的MDX路径 `短编码`.`上级`.`成员`（不保留树形的维度只写成员编码） */
    static String memberMdx(Environment env, String dimNumber, String memberNumber) {
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(dimNumber);
        Member member = getMember(modelCache, dimNumber, getViewId(env, dimNumber), memberNumber);
        String longNumber = memberNumber;
        // Only tree-keeping dimensions use the member's long number. Otherwise, or when the member
        // or its long number is missing, the plain member number is used.
        if (dimension.isKeepTree() && member != null && member.getLongNumber() != null) {
            longNumber = member.getLongNumber();
        }
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), longNumber);
    }

    /** 维度当前成员 `短编码`.CurrentMember */
    static String currentMemberMdx(Environment env, String dimNumber) {
        return "`" + env.getModelCache().getDimension(dimNumber).getShortNumber() + "`.CurrentMember";
    }

    /** 复制取数范围，并把一个维度替换为给定成员 */
    static Map<String, Set<String>> replace(Map<String, Set<String>> range, String dimNumber, Set<String> members) {
        // Deep-copies the range so the original is untouched. The given dimension is always set,
        // even if it was absent; members must not be null, since the LinkedHashSet constructor
        // rejects null.
        Map<String, Set<String>> result = new HashMap<>(range == null ? 16 : range.size() * 2);
        if (range != null) {
            range.forEach((k, v) -> result.put(k, v == null ? null : new LinkedHashSet<>(v)));
        }
        result.put(dimNumber, new LinkedHashSet<>(members));
        return result;
    }

    /** 去掉公式文本两端的引号（`x`、'x'、"x"） */
    static String unquote(String text) {
        // "'3'" becomes "3". Mismatched ends such as "'3`", or text shorter than two characters,
        // come back unchanged.
        if (text != null && text.length() >= 2) {
            char first = text.charAt(0);
            char last = text.charAt(text.length() - 1);
            if (first == last && (first == '`' || first == '\'' || first == '"')) {
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }
}
