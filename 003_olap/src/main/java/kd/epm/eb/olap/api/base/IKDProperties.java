/*
 * Keyed property set used by requests and parameters, with values wrapped as IKDValue.
 */
package kd.epm.eb.olap.api.base;

/**
 * 请求/参数的属性集合
 */
public interface IKDProperties {

    IKDValue getPropertyValue(String key);

    void setPropertyValue(String key, Object value);
}
