/*
 * Leaf value in an attribute filter: it holds a property name and a property value, each stored
 * with enclosing delimiters that the getters strip. It resolves the pair through the model's
 * member property cache, keyed by the dimension number that AttributeFun passes down. toMdx gives
 * the value's global order number, and toPanel gives its display name. It has no children, does no
 * checks and adds no range.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class AttributeValueExpr extends SetFun {
	private String attribute;
	private String attributeValue;

	@Override
	public List<IExpress> getChildren() {
		// Returns null rather than an empty list.
		return null;
	}

	public AttributeValueExpr() {
	}

	/**
	 * Both arguments are expected to include their delimiters, because the getters remove one
	 * character from each end.
	 */
	public AttributeValueExpr(String attribute, String attributeValue) {
		this.attribute = attribute;
		this.attributeValue = attributeValue;
	}

	public String getAttribute() {
		return attribute.substring(1, attribute.length() - 1);
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getAttributeValue() {
		// Strips the delimiters in the same way as getAttribute, for example "'Red'" becomes Red.
		return attributeValue.substring(1, attributeValue.length() - 1);
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.String;
	}

	@Override
	public String toMdx(Environment env) {
		StringBuilder sb = new StringBuilder();
		IModelCacheHelper modelCache = env.getModelCache();
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		// The lookup uses the dimension number, the stripped attribute and the stripped value; the
		// dimension number must have been set beforehand, for example by
		// AttributeFun.setAttributeValue.
		CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(getDimNumber(), getAttribute(), getAttributeValue());
		// The MDX carries the value's numeric global order, not its name, and this is what the
		// property comparison in AttributeFun tests against.
		return sb.append(propertyValue.getGlobalOrder()).toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;
		//添加转换后的属性值
		ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		IModelCacheHelper modelCache = env.getModelCache();
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
		CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(getDimNumber(), getAttribute(), getAttributeValue());
		// The panel shows the value's display name, while the MDX uses its order number.
		panel1.addShowStringAndValue(propertyValue.getName(), null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel1);
		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// A null result makes AttributeFun.analyzeRange skip merging this child.
		return null;
	}

}
