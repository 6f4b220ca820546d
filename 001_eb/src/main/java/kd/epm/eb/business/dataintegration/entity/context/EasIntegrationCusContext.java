/*
 * Extends the copied base integration state with dataRowOffset, which starts at zero.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import lombok.Getter;
import lombok.Setter;

/**
 * eas的自定义上下文
 */
@Getter
public class EasIntegrationCusContext extends IntegrationCusContext {

    public EasIntegrationCusContext(IntegrationCusContext context) {
        super(context);
    }

    /**
     * 数据行偏移量
     */
    @Setter
    private int dataRowOffset = 0;

}
