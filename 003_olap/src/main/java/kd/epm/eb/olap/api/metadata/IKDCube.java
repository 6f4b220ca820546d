/*
 * Gives the id and number of a cube model.
 */
package kd.epm.eb.olap.api.metadata;

/**
 * 多维体系（模型）
 */
public interface IKDCube {

    Long getId();

    String getNumber();
}
