/*
 * Selects, for each member produced by a nested single-member expression, the ancestor at a given
 * level within one dimension. The parser must set the dimension number before setMemberExpr, which
 * copies it onto the child. doCheck allows the function only inside a range tool, requires its
 * dimension in the current dataset and equal to any enclosing function's dimension, and acts as
 * the parent expression while its child is checked. toMdx emits AncestorExcludeNull, and
 * analyzeRange looks up ancestors in the model cache.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class AncestorFun extends SingleMemberExpr {

    private SingleMemberExpr memberExpr;
    /**
     * Position in the parents list returned by the model cache, counted from 1.
     */
    private Integer level;

    /**
     * Copies this function's dimension onto the child, so setDimNumber must already have been
     * called.
     */
    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(getDimNumber());
        this.memberExpr = memberExpr;
    }

    public SingleMemberExpr getMemberExpr() {
        return this.memberExpr;
    }

    public Integer getLevel() {
        return this.level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    @Override
    public String toMdx(Environment env) {
        // Example: child MDX X and level 2 give AncestorExcludeNull(X,2).
        return "AncestorExcludeNull(" + memberExpr.toMdx(env) + "," + level + ")";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        // Panel text shows the dimension's display name from the model cache, not its number.
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@Ancestor(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        panels.addAll(memberExpr.toPanel(env));

        // seq is 1 here; child panels carry their own keys, so the three literal panels are
        // funKey0, funKey1 and funKey2.
        ExprPanel panel2 = new ExprPanel(getFunKey() + (seq), ExprPanelType.String, false);
        panel2.addShowStringAndValue("," + level, null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);


        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(")", null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel3);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // Rejects use unless the enclosing tool in the environment is a range function, as the
        // AVGRange functions set before checking their set.
        if(!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
            ParseExceptionCatcher.throwRangeException();
        }

        final String currentFunDimNumber = getDimNumber();
        if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
            //维度不在当前的取值范围内
            ParseExceptionCatcher.throwException4();
        }

        // Registers which dimension this function key refers to, for the environment's later
        // cross-checks.
        env.addFunRefDimension(getFunKey(),currentFunDimNumber);

        IExpress parentExpress = env.getParentExpress();
        if(parentExpress!=null){
            // When nested inside another dimension function, both must share a dimension;
            // unsupported parent types are reported by getExpressDimNumber.
            final String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);

            if(!currentFunDimNumber.equals(parentDimNumber)){
                //表达式中出现了不同的维度 X！=Y
                ParseExceptionCatcher.throwException2(parentDimNumber,getDimNumber());
            }
        }

        // Makes this node the parent for the child's check, then resets it to null afterwards.
        env.setParentExpress(this);

        memberExpr.doCheck(env);

        env.setParentExpress(null);

    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange,
                                                 Evaluator evaluator) {
        String dimNumber = getDimNumber();
        // The child's range supplies the starting members for this dimension.
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(leftRange, evaluator);
        Set<String> childMembers = childMap.get(dimNumber);
        Set<String> members = Sets.newLinkedHashSet();
        final IModelCacheHelper modelCache = evaluator.getModelCache();
        Map<String, Long> viewMap = modelCache
                .getViewsByDataSet(evaluator.getDataSet().getId());
        for (String memNum : childMembers) {
            // The view is chosen by this dimension from the dataset's view map, so it is the same
            // for every member.
            final Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            List<Member> parents = modelCache.getParents(viewId, member, false);
            // Members with fewer than level parents are skipped. For example, level 2 with parents
            // [P1,P2,P3] adds P2, while a single parent adds nothing.
            if (CollectionUtils.isNotEmpty(parents) && parents.size() >= level) {
                members.add(parents.get(level - 1).getNumber());
            }
        }
        // Replaces this dimension's entry in the child's map with the ancestors, leaving other
        // dimensions as the child returned them. The LinkedHashSet collapses duplicates and keeps
        // first-seen order.
        childMap.put(dimNumber, members);
        return childMap;
    }

    @Override
    public List<IExpress> getChildren() {
        // Returns a new list wrapping the single child on each call.
        return Lists.newArrayList(memberExpr);
    }
}
