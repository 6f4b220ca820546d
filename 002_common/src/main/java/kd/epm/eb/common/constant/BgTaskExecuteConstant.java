package kd.epm.eb.common.constant;

/**
 * 任务执行页面的常量（实现类通过接口继承使用）
 */
public interface BgTaskExecuteConstant {

    /** 页面缓存：当前组织 */
    String CURRENT_ORG = "current_org";
}
