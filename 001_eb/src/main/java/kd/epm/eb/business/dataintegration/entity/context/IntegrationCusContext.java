/*
 * Holds the state one integration pass carries from source to target: the source and target row
 * lists, whether reading has ended, success and fail counts, and task-count values. Subclasses
 * take it through the copy constructor and add their own state.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 集成处理的自定义上下文
 */
@Getter
public class IntegrationCusContext {
    /**
     * 是否读取结束
     */
    @Setter
    private boolean endRead;
    /**
     * 这个对象不管是集成还是抽取，都是数据从源 -> 目标
     * 源的数据
     */
    @Setter
    private List sourceRowData;

    /**
     * 要回写到目标的数据
     */
    @Setter
    private List targetRowData;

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
     * 源数据量的占比
     */
    @Setter
    private int sourceDataCountDiv = 1;

    /**
     * 总任务数(集合除数)
     */
    @Setter
    private int synCount = 0;
    /**
     * 是否重新计算集成任务
     */
    @Setter
    private boolean calculateSynCount = true;

    public IntegrationCusContext(){

    }

    /**
     * Copies every field. The row lists are shared by reference, not duplicated, so both contexts
     * see the same lists.
     */
    public IntegrationCusContext(IntegrationCusContext context){
        this.sourceRowData = context.sourceRowData;
        this.targetRowData = context.targetRowData;
        this.endRead = context.endRead;
        this.sourceDataCountDiv = context.sourceDataCountDiv;
        this.successCnt = context.successCnt;
        this.failCnt = context.failCnt;
        this.synCount = context.synCount;
        this.calculateSynCount = context.calculateSynCount;
    }
}
