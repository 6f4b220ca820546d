/*
 * Marks a model object that exposes a Long id; BizModel, Dimension and Member implement it.
 */
package kd.epm.eb.common.model;

/**
 * 带主键的基础数据
 */
public interface IBaseData {

    Long getId();
}
