package kd.epm.eb.common.constant;

/**
 * 任务执行页面常量的标记接口（实现类通过接口继承取用常量）
 */
public interface BgTaskExecuteConstant {
}
