/*
 * One cell: its members in dataset dimension order, their joined key and a changeable value.
 */
package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.base.IKDValue;

/**
 * 多维单元格：各维度成员（按数据集维度顺序）和值
 */
public interface IKDCell {

    /** 成员编码按顺序以 | 连接 */
    String getKey();

    String[] getMembers();

    IKDValue getValue();

    void setValue(IKDValue value);
}
