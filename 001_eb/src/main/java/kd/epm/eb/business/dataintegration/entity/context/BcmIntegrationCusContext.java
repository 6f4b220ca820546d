/*
 * Adds BCM state to the copied base integration state: each dimension's field index, the current
 * period index and the current BcmPYParam.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.Map;

import kd.epm.eb.business.dataintegration.entity.BcmPYParam;
import lombok.Getter;
import lombok.Setter;

/**
 * BCM 集成的自定义上下文
 */
@Getter
public class BcmIntegrationCusContext extends IntegrationCusContext {
    /**
     * 各维度在字段的索引 key是维度编码
     */
    @Setter
    private Map<String, Integer> dimIndex;

    @Setter
    private int currentPeriodIndex;

    @Setter
    private BcmPYParam currentPY;

    /**
     * Copies the base row lists and counters from cusContext; the BCM fields start unset.
     */
    public BcmIntegrationCusContext(IntegrationCusContext cusContext) {
        super(cusContext);
    }
}
