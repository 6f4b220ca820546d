/*
 * Boolean test of whether the current member of a dimension carries a given custom property value,
 * used as an IF condition. The property name and value are stored with surrounding quotes that the
 * getters strip. toMdx turns the value into its global order through the model's member property
 * cache, while toPanel shows display names of dimension, property and value. The Shrek form is
 * rejected, analyzeRange passes the range through, and doCheck does nothing.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class IsAttributeFun extends AbstractFun {


    /**
     * 维度标识
     */
    private String dimNumber;
    /**
     * 被判断属性，带着双引号，需要剥离
     */
    private String attribute;
    /**
     * 属性值，带着双引号，需要剥离
     */
    private String attributeValue;


    @Override
    public List<IExpress> getChildren() {
        return null;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }


    /**
     * Drops the first and last characters, so "A" with its quotes becomes A; text shorter than two
     * characters makes substring throw.
     */
    public String getAttributeValue() {
        return attributeValue.substring(1, attributeValue.length() - 1);
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }


    public String getAttribute() {
        return attribute.substring(1, attribute.length() - 1);
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Boolean;
    }

    /**
     * Compares the property of the dimension's current member with the global order of the
     * requested value; for example short number E, property p and global order 3 give
     * IsAttribute(`E`.CurrentMember.Properties('p') = 3). The dimension and value must be present
     * in the caches, and the dimension and property are then registered through
     * env.addDimAttribute.
     */
    @Override
    public String toMdx(Environment env) {
        StringBuilder sb = new StringBuilder();
        IModelCacheHelper modelCache = env.getModelCache();
        Dimension dimension = modelCache.getDimension(getDimNumber());
        String attribute = getAttribute();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(getDimNumber(), getAttribute(), getAttributeValue());
        sb.append("IsAttribute(");
        sb.append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember.Properties('").append(attribute).append("') = ").append(propertyValue.getGlobalOrder()).append(')');
        env.addDimAttribute(getDimNumber(), attribute);
        return sb.toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        int seq = 0;
        ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        Dimension dimension = env.getModelCache().getDimension(getDimNumber());
        panel1.addShowStringAndValue("@IsAttribute(" + dimension.getName() + ",", null);
        panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel1);
        //@IsAttribute(维度,属性名,属性值)
        MemberPropCache memberPropCache = env.getMemberPropCache();
        CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), getAttribute());
        ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel2.addShowStringAndValue(property.getName() + ",", null);
        panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel2);

        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(getDimNumber(), getAttribute(), getAttributeValue());
        ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel3.addShowStringAndValue(propertyValue.getName(), null);
        panel3.addBackStageKeyAndSeq(getFunKey(), seq++);
        panels.add(panel3);

        ExprPanel panel4 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
        panel4.addShowStringAndValue(")", null);
        panel4.addBackStageKeyAndSeq(getFunKey(), seq);
        panels.add(panel4);
        return panels;
    }

    @Override
    public String toShrekString(Environment env) {
        throw new ParseException(ResManager.loadKDString("多维计算不支持@IsAttribute函数！", "IsAttributeFun_0", "epm-eb-olap", new Object[0]));
    }

    /**
     * The attribute test does not narrow the data range, so the caller's range is returned
     * unchanged.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        return leftRange;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // 不需解析

    }


}
