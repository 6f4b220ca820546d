/*
 * Extends ConditionContext with what a condition formula is evaluated against: the current row's
 * values by key, the GL integration context, a field-key map and glOrgIdNumMap.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.Map;

import kd.epm.eb.business.analyzeReport.context.ConditionContext;
import lombok.Getter;
import lombok.Setter;

/**
 * 使用条件公式的上下文
 */
@Getter
public class ConditionExecContext extends ConditionContext {

    @Setter
    private Map<String, Object> rowData;

    @Setter
    private GlIntegrationCusContext glCusContext;

    @Setter
    private Map<String, String> fieldKeyMap;

    @Setter
    private Map<Long, String> glOrgIdNumMap;
}
