/*
 * Builds an attribute filter over a dimension's members: it keeps the members of an inner set
 * whose named custom property equals a value expression. toMdx emits an Intersect of the inner set
 * with a MemberPropertiesFilter over the dimension's members that carry property values in the
 * active view. toPanel renders the same call as display panels, and doCheck validates where the
 * function is used and its dimension, then checks both children. The attribute name is stored with
 * its enclosing delimiters.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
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

public class AttributeFun extends SetFun {
	private SetFun setFun;
	private String attribute;
	private SetFun attributeValue;

	@Override
	public List<IExpress> getChildren() {
		// Returns the inner set first and the value expression second; an entry is null if its
		// setter was never called.
		return Lists.newArrayList(setFun, attributeValue);
	}

	public void setSetExpr(SetFun funExpr) {
		this.setFun = funExpr;
	}

	public SetFun getSetExpr() {
		return setFun;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getAttribute() {
		// Drops the first and last character, so a stored "[Color]" yields Color; the stored text
		// needs at least two characters.
		return attribute.substring(1, attribute.length() - 1);
	}

	public void setAttributeValue(SetFun attributeValue) {
		// The value expression copies this function's dimension number only at this moment, so
		// setDimNumber must already have been called on this object; a later change is not passed
		// on.
		attributeValue.setDimNumber(getDimNumber());
		this.attributeValue = attributeValue;
	}

	public SetFun getAttributeValue() {
		return this.attributeValue;
	}

	@Override
	public String toMdx(Environment env) {
		StringBuilder sb = new StringBuilder();
		sb.append("Intersect(");
		String str = setFun.toMdx(env);
		// A lone member is wrapped in braces so that Intersect receives a set.
		if (setFun instanceof SingleMemberExpr) {
			str = "{" + str + "}";
		}
		sb.append(str).append(',');

		String attribute = getAttribute();
		IModelCacheHelper modelCache = env.getModelCache();
		Long modelId = modelCache.getModelobj().getId();
		String dimNumber = getDimNumber();
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		Dimension dimension = env.getModelCache().getDimension(dimNumber);
		Long dimensionId = dimension.getId();

		Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
		Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();
		// A view mapped for the dimension in the analyze-view map wins over the dataset's view;
		// viewId is null if neither map has the dimension.
		Long viewId = analyzeViewMap.containsKey(dimNumber) ? analyzeViewMap.get(dimNumber) : viewMap.get(dimNumber);
		List<CustomPropertyValue> propertyValuesByDim = memberPropCache.getPropertyValuesByDim(dimensionId);
		List<Member> membersByPropValues = new ArrayList<>(16);
		// With no property values on the dimension the candidate list stays empty, and the filter
		// gets the empty set "{}".
		if (CollectionUtils.isNotEmpty(propertyValuesByDim)) {
			List<Long> propertyValues = propertyValuesByDim.stream().map(CustomPropertyValue::getId)
					.collect(Collectors.toList());
			membersByPropValues = memberPropCache.getMembersByPropValues(dimensionId, viewId, propertyValues);
			// Removes members that were returned more than once, using Member equality.
			membersByPropValues = membersByPropValues.stream().distinct().collect(Collectors.toList());
		}
		String shortNumber = dimension.getShortNumber();
		// Each member becomes a long-number reference under the dimension's short number, and the
		// references are joined as "{m1,m2}".
		String memberSetMdx = membersByPropValues.stream()
				.map(e -> ParseUtils.genLongNumberMdx(dimension.getShortNumber(), e.getLongNumber()))
				.collect(Collectors.joining(",", "{", "}"));
		sb.append("MemberPropertiesFilter(").append(memberSetMdx);

		// The comparison reads CurrentMember.Properties('attr') = value, where the value is the
		// child's MDX; for AttributeValueExpr that is the value's global order number. The two
		// closing brackets end MemberPropertiesFilter and then Intersect.
		sb.append(',').append('`').append(shortNumber).append('`').append(".CurrentMember.Properties('")
				.append(attribute).append("') = ").append(attributeValue.toMdx(env)).append(')');
		sb.append(')');

		// Records the dimension and attribute in the environment as a side effect of generating
		// the MDX.
		env.addDimAttribute(this.getDimNumber(), attribute);
		return sb.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		// seq numbers this function's own three string panels 0, 1 and 2; the child panels fall
		// between them.
		int seq = 0;

		//添加@Attribute函数名
		ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
		panel1.addShowStringAndValue("@Attribute(" + dimension.getName() + ",", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);

		//添加setfun响应的member SetFun
		panels.addAll(setFun.toPanel(env));

		//添加对应的attribute属性名称
		MemberPropCache memberPropCache = env.getMemberPropCache();
		CustomProperty property = memberPropCache.getProperty(dimension.getNumber(), getAttribute());
		ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel2.addShowStringAndValue("," + property.getName() + ",", null);
		panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel2);

		//添加属性值
		panels.addAll(attributeValue.toPanel(env));

		//添加收尾的")";
		ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel3.addShowStringAndValue(")", null);
		panel3.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel3);
		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// Rejects the function when the parent tool context does not allow range functions.
		if (!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
			//公式区域不支持属性函数
			ParseExceptionCatcher.throwRangeException();
		}

		String currentFunDimNumber = getDimNumber();
		if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)) {
			//维度“{0}” 无效或者不在当前模型中！
			ParseExceptionCatcher.throwException4();
		}

		// The dimension is registered under this function's key before the parent consistency
		// check runs.
		env.addFunRefDimension(getFunKey(), currentFunDimNumber);

		//检查前置父级场景，如果前置父级场景的维度与本公式维度不一致，则需要报参数维度不一致错误！！！
		IExpress parentExpress = env.getParentExpress();
		// A parent expression must work on the same dimension; a top-level call skips this check.
		if (parentExpress != null) {
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
			if (!currentFunDimNumber.equals(parentDimNumber)) {
				//父级“{0}” 与“{1}”参数维度不一致
				ParseExceptionCatcher.throwException2(parentDimNumber, getDimNumber());
			}
		}

		if (setFun != null) {
			// Making this node the parent lets the child's own dimension check compare against it;
			// the parent is then set back to null before the next sibling is checked.
			env.setParentExpress(this);
			setFun.doCheck(env);
			env.setParentExpress(null);
		}

		if (attributeValue != null) {
			env.setParentExpress(this);
			attributeValue.doCheck(env);
			env.setParentExpress(null);
		}
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// The value expression's range entries are merged into the inner set's map, changing that
		// map in place; a null result from the inner set is returned as is.
		Map<String, Set<String>> childResultMap = setFun.analyzeRange(leftRange, evaluator);
		Map<String, Set<String>> child2ResultMap = attributeValue.analyzeRange(leftRange, evaluator);
		// AttributeValueExpr returns null here, so with that child no merge happens.
		if (childResultMap != null && child2ResultMap != null && !child2ResultMap.isEmpty()) {
			for (Map.Entry<String, Set<String>> entry : child2ResultMap.entrySet()) {
				Set<String> members = childResultMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
				members.addAll(entry.getValue());
			}
		}
		return childResultMap;
	}
}
