/*
 * Extends the copied base integration state with a row offset, the current command index, target
 * name fields and the indexes of numeric cells, for pushing data to EAS.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * 推送到eas的自定义上下文
 */
@Getter
public class EasOutIntegrationCusContext extends IntegrationCusContext {

    /**
     * The copied success and fail counts go into the parent's fields. The same-named fields here
     * start at zero, and their getters hide the parent's.
     */
    public EasOutIntegrationCusContext(IntegrationCusContext context) {
        super(context);
    }

    /**
     * 数据行偏移量
     */
    @Setter
    private int dataRowOffset = 0;
    /**
     * 成功数
     */
    @Setter
    private int successCnt = 0;
    /**
     * 失败数
     */
    @Setter
    private int failCnt = 0;

    /**
     * 当前命令索引
     */
    @Setter
    private int currentCmdIndex;

    /**
     * 目标字段名
     */
    @Setter
    private Set<String> tarNameFieldSet;

    /**
     * 数值类型单元格的索引
     */
    @Setter
    private Set<Integer> numberCellsIndex;

}
