package kd.epm.eb.common.constant;

/**
 * 申报模板相关常量（实现类通过接口继承使用）
 */
public interface ApplyTemplateConstant {

    /** 申报模板实体 */
    String ENTITY_APPLY_TEMPLATE = "eb_applytemplate";
}
