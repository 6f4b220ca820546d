/*
 * Models the @CurrMBR(DIM) function as a single-member expression for the current member of one
 * dimension. toMdx and toPanel both look up the dimension in the model cache by the inherited
 * dimension number, then emit either the MDX CurrentMember form or one display panel. doCheck
 * validates where the function sits and which dimension it uses. Range analysis passes the left
 * range through unchanged, and rule-enlarge checking adds no members.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * @CurrMBR(DIM)
 */
public class CurrentMemberFun extends SingleMemberExpr {

    @Override
    public String toMdx(Environment env) {
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(this.getDimNumber());
        // The short number is wrapped in backticks, so a dimension with short number X renders as
        // `X`.CurrentMember.
        return "`"+dimension.getShortNumber()+"`.CurrentMember";
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        // The panel key is the function key with sequence 0 appended, and the same key and
        // sequence are recorded as the back-stage mapping.
        ExprPanel panel1 = new ExprPanel(this.getFunKey()  + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
        // Shows the dimension's display name rather than its number; the panel value is left null.
        panel1.addShowStringAndValue("@CurrMBR(" +  dimension.getName() + ")",null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel1);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator){
        // The current member adds no restriction, so the caller's range map is returned as the
        // same object.
        return leftRange;
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Always an empty, insertion-ordered set, so this function contributes nothing to rule
        // enlargement.
        Set<String> resultSet = Sets.newLinkedHashSet();
        return resultSet;
    }

    @Override
    public void doCheck(CheckEnvironment env){
        // The function is allowed only where the enclosing tool accepts range functions.
        if(!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
            ParseExceptionCatcher.throwRangeException();
        }
        String currentFunDimNumber = this.getDimNumber();
        // The referenced dimension must be one of the current data set's dimensions.
        if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
            ParseExceptionCatcher.throwException4();
        }
        // Records which dimension this function key references, so later checks on the environment
        // can see it.
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        // At top level there is no parent to compare against; when nested, the parent must be on
        // the same dimension, otherwise throwException2 reports both numbers.
        if(parentExpress != null){
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if(!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, this.getDimNumber());
            }
        }
    }

    @Override
    public FunReturnType getReturnType(){
        return FunReturnType.Member;
    }
}
