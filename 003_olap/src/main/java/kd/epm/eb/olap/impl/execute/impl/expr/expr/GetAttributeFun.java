/*
 * Represents @GetAttribute, which reads a named custom property of a member in one dimension and
 * returns it as a string. The member is a single-member expression that takes on this function's
 * dimension number when it is set. The attribute is stored with surrounding delimiters, which
 * getAttribute strips. toMdx appends a Properties lookup and registers the attribute with the
 * environment, and toPanel shows the dimension and property display names around the member's own
 * panels. doCheck requires the function to sit directly inside an attribute function with the same
 * dimension and attribute before it checks the member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.rule.edit.ToolEnum;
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

public class GetAttributeFun extends SetFun{


    /**
     * Assigned through setMemberExpr, which overwrites the member's dimension number with this
     * function's current one, so this function's dimension number must be set first.
     */
    private SingleMemberExpr memberExpr;
    /**
     * Stored as given, including its first and last characters, which getAttribute strips.
     */
    private String attribute;

    @Override
    public List<IExpress> getChildren() {
        return Lists.newArrayList(memberExpr);
    }

    public SingleMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(SingleMemberExpr memberExpr) {
        memberExpr.setDimNumber(this.getDimNumber());
        this.memberExpr = memberExpr;
    }

    public void setAttribute(String attribute){
        this.attribute = attribute;
    }

    public String getAttribute() {
        // Removes exactly one character from each end, so a stored 'abc' yields abc; a value
        // shorter than two characters makes substring throw.
        return attribute.substring(1,attribute.length()-1);
    }


    @Override
    public String toMdx(Environment env){
        StringBuilder sb = new StringBuilder();
        sb.append(memberExpr.toMdx(env));

        String attribute = getAttribute();
        sb.append(".Properties('").append(attribute).append("')");
        // Rendering also records the stripped attribute against this dimension in the environment;
        // the result looks like <member>.Properties('abc').
        env.addDimAttribute(getDimNumber(), attribute);
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(this.getFunKey()  + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
        // The first panel shows the dimension name with sequence 0; seq is then incremented, so
        // the closing panel uses sequence 1 under the same function key.
        panel1.addShowStringAndValue("@GetAttribute(" +  dimension.getName()+",", null);
        panel1.addBackStageKeyAndSeq(this.getFunKey(), seq++);
        panels.add(panel1);

        List<ExprPanel> panels1 = memberExpr.toPanel(env);
        panels.addAll(panels1);

        MemberPropCache memberPropCache = env.getMemberPropCache();
        // Looks up the property by dimension number and stripped attribute, so the panel can show
        // the property's display name rather than its number.
        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), this.getAttribute());

        ExprPanel panel2 = new ExprPanel(this.getFunKey()  + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(","+property.getName()+")",null);
        panel2.addBackStageKeyAndSeq(this.getFunKey(), seq);
        panels.add(panel2);
        return panels;
    }

    @Override
    public void doCheck(CheckEnvironment env){
        if(!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
            ParseExceptionCatcher.throwRangeException();
        }
        String currentFunDimNumber = this.getDimNumber();
        if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
            ParseExceptionCatcher.throwException4();
        }
        env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);
        IExpress parentExpress = env.getParentExpress();
        if(parentExpress != null){
            // The immediate parent must be an AttributeFun; when there is no parent at all, the
            // same error is thrown.
            boolean parentIsAttribute = parentExpress instanceof AttributeFun;
            if(!parentIsAttribute){
                ParseExceptionCatcher.throwGetAttributeNotInAttributeException();
            }
            String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
            if(!currentFunDimNumber.equals(parentDimNumber)) {
                ParseExceptionCatcher.throwException2(parentDimNumber, this.getDimNumber());
            }
            // Both the dimension and the attribute must equal the parent's, with this function's
            // attribute compared after stripping its delimiters.
            String parentAttributeNumber = ParseUtils.getExpressAttributeNumber(parentExpress);
            String currentAttributeNumber = this.getAttribute();
            if(!currentAttributeNumber.equals(parentAttributeNumber)){
                ParseExceptionCatcher.throwGetAttributeNotEqualsAttributeException(parentAttributeNumber, currentAttributeNumber);
            }
        }else {
            ParseExceptionCatcher.throwGetAttributeNotInAttributeException();
        }
        if(memberExpr != null){
            // The parent is set to this function only while the member is checked, and afterwards
            // it is reset to null rather than to the previous parent.
            env.setParentExpress(this);
            memberExpr.doCheck(env);
            env.setParentExpress(null);
        }
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator){
        // The range comes entirely from the member expression; the attribute does not narrow it.
        Map<String, Set<String>> childResultMap = memberExpr.analyzeRange(leftRange, evaluator);
        return childResultMap;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env){
        // Always String, whatever the environment.
        return FunReturnType.String;
    }


}
