/*
 * Read access to one dimension reference in a template: the dimension and the member conditions
 * chosen on it.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.model.Dimension;

/**
 * 模板上一个维度的引用：维度及其成员（编码、范围、视图，成员可为变量或属性）
 */
public interface IPageDimensionEntry {

    Dimension getDimension();

    List<MemberCondition> getMembers();
}
