/*
 * Contract for expression-tree nodes. A node evaluates against an Evaluator, reports its result
 * type, and exposes its child nodes for traversal.
 */
package kd.epm.eb.business.expr.face;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * 校验公式的表达式节点
 */
public interface IExpress {

    /**
     * 在求值上下文（当前成员、数据）下计算
     */
    Object calc(Evaluator evaluator);

    /**
     * 返回值类型
     */
    Type getReturnType();

    /**
     * 子节点
     */
    default List<IExpress> getChildren() {
        // Leaf nodes inherit this empty, immutable list.
        return Collections.emptyList();
    }
}
