package kd.epm.eb.common.analysereport.pojo.condition;

import java.io.Serializable;

/**
 * Data of a judge condition: a plain condition list (JudgeCondition) or several result groups
 * (MultiResultCondition).
 */
public interface IConditionData extends Serializable {
}
