/*
 * Extends the copied base integration state with GL reading state: the periods to read, the
 * current period index, the current period, a field-key map, and maps of account types and of
 * account id to account number that start empty.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataintegration.entity.GlPeriod;
import lombok.Getter;
import lombok.Setter;

/**
 * 集成/抽取的自定义上下文
 */
@Getter
public class GlIntegrationCusContext extends IntegrationCusContext {

    public GlIntegrationCusContext(IntegrationCusContext cusContext) {
        super(cusContext);
    }

    /**
     * 要读取的期间
     */
    @Setter
    private List<GlPeriod> toReadPeriods;

    @Setter
    private int currPeriodIndex;

    @Setter
    private Map<String, String> fieldKeyMap ;

    @Setter
    private GlPeriod currentPeriod;

    @Setter
    private Map<String, Integer> accountType = new HashMap<>(16);

    /**
     * 科目id 科目编码
     */
    @Setter
    private Map<Long, String> accountIdStrNumMap = new HashMap<>(16);
}
