/*
 * Defines the contract for nodes of a parsed rule expression. Each node reports its return type
 * and renders itself as MDX, as panel items or through toShrekString. It also validates itself
 * against a CheckEnvironment and analyzes member ranges. Default methods supply shared behaviour:
 * an "ignore" range marker, merging of rule-enlarge dimension sets, and two ways of rendering the
 * main dimension's member. The MDX route records an original-to-virtual member number pair in the
 * Environment's functionVirtualMap and sets its hasVirMember flag, which the string route does not
 * touch.
 */
package kd.epm.eb.olap.impl.execute.face;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public interface IExpress {
    FunReturnType getReturnType();

    String toMdx(Environment env);

    List<ExprPanel> toPanel(PanelEnvironment env);

    String toShrekString(Environment env);

    void doCheck(CheckEnvironment env);

    /**
     * The default ignores the check context; implementations whose type depends on it override
     * this.
     */
    default FunReturnType getReturnType(CheckEnvironment env){
        return getReturnType();
    }

    Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftMembers, Evaluator evaluator);

    /**
     * The result holds the single key "ignore" mapped to null. HashMap allows the null value, but
     * readers must expect it.
     */
    default Map<String, Set<String>> createIgnoreRange(){
        Map<String, Set<String>> ignoreMap = Maps.newHashMapWithExpectedSize(1);
        ignoreMap.put("ignore", null);
        return ignoreMap;
    }

    /**
     * The default reports no enlarged dimensions and returns a new mutable set each call.
     */
    default Set<String>  checkRuleEnlarge(RuleEnlargeEvaluator evaluator){
        return Sets.newLinkedHashSet();
    }

    /**
     * When both sets are present, rightDim is added into leftDim and leftDim itself is returned,
     * so the caller's left set changes: {A} and {B} leave left as {A, B}. When only one is
     * present, that same instance is returned, not a copy.
     */
    default Set<String> getRuleEnlarge(Set<String> leftDim,Set<String> rightDim){
        if(leftDim == null && rightDim == null) {
            return Sets.newLinkedHashSet();
        }
        if(leftDim == null){
            return rightDim;
        }
        if(rightDim == null){
            return leftDim;
        }
        leftDim.addAll(rightDim);
        return leftDim;
    }

    default boolean checkRightHasNumber(){
        return false;
    }

    default String handleMainMemMdxByFunVirtualMem(Environment env){
        // Marks the environment as having used a function virtual member, before the lookups that
        // follow.
        env.setHasVirMember(true);
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String mainDimNumber = env.getMainDimNumber();
        Set<String> leftMemberSet = leftMembers.get(mainDimNumber);
        // Only the first member in the set's iteration order is used. The main dimension must be
        // present in leftMembers with at least one member.
        String memberNumber = leftMemberSet.iterator().next();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
        Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();
        // A view from the analysis view map takes precedence over the dataset's view for the main
        // dimension. getAnalyzeViewMap never returns null.
        Long viewId = analyzeViewMap.containsKey(mainDimNumber) ? analyzeViewMap.get(mainDimNumber) : viewMap.get(mainDimNumber);
        Dimension dimension = modelCache.getDimension(mainDimNumber);
        Member member = modelCache.getMember(mainDimNumber, viewId, memberNumber);


        Map<String, Map<String, String>> functionVirtualMap = env.getFunctionVirtualMap();
        // The per-dimension map is created on first use. A repeated member replaces its earlier
        // virtual number, and for long numbers the new one carries fresh random digits.
        Map<String, String> memberMap = functionVirtualMap.computeIfAbsent(mainDimNumber, f -> new HashMap<>(16));
        String funVirMemNumber = getFunVirMemNumber(memberNumber);
        memberMap.put(memberNumber, funVirMemNumber);
        // 用虚拟成员编码替换长编码中的成员编码
        String funVirMemLongNumber = member.getLongNumber().replace(memberNumber, funVirMemNumber);

        // The MDX uses the dimension's short number together with the rewritten long number.
        return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), funVirMemLongNumber);
    }

    /**
     * Appends "._fvm" and caps the result at 50 characters. "ABC" gives "ABC._fvm". For a
     * 60-character member, 65-50=15 random digits are used, the member is cut to 45-15=30
     * characters, and the result is 30+15+5=50 characters. Past 90 characters the member part
     * becomes empty and the result is 45 digits plus "._fvm". Empty input returns "".
     */
    default String getFunVirMemNumber(String member){
        String funVirMemNum = "";
        if (StringUtils.isEmpty(member)) {
            return funVirMemNum;
        }
        funVirMemNum = member + "._fvm";
        if(funVirMemNum.length() > 50){
            int digital = Math.min(funVirMemNum.length() - 50, 45);
            String randomNum = getRandomNum(digital);
            member = member.substring(0, Math.max(0, 45 - digital));
            funVirMemNum = member + randomNum + "._fvm";
        }
        return funVirMemNum;
    }

    default String getRandomNum(int digital){
        // Each character is one digit from 0 to 9. A count of zero or less yields "".
        SecureRandom random = new SecureRandom();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < digital; i++) {
            int randomNum = random.nextInt(10);
            stringBuilder.append(randomNum);
        }
        return stringBuilder.toString();
    }

    default void handleMainMemShrekStringByFunVirtualMem(Environment env, StringBuilder mdx){
        // With a null environment or builder, nothing is appended.
        if (env == null || mdx == null) {
            return;
        }
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String mainDimNumber = env.getMainDimNumber();
        Set<String> leftMemberSet = leftMembers.get(mainDimNumber);
        String memberNumber = leftMemberSet.iterator().next();
        // Writes v('dim@member') with the real member number. Unlike the MDX route, this does not
        // register a virtual member or set hasVirMember.
        mdx.append("v('").append(mainDimNumber).append("@").append(memberNumber).append("')");
    }
}
