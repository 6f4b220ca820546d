/*
 * Supplies the data value for an Evaluator's current member combination; Evaluator.getValue
 * delegates to it.
 */
package kd.epm.eb.business.expr;

/**
 * 按求值上下文的当前成员读数
 */
public interface IDataReader {

    Object getByEvaluator(Evaluator evaluator);
}
