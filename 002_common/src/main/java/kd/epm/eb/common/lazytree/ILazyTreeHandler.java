package kd.epm.eb.common.lazytree;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 懒加载树（以单据体分录展示）的处理器
 */
public interface ILazyTreeHandler {

    /** 展示树的分录标识 */
    String getEntryKey();

    /** 用节点填充分录行 */
    void doFillEntryRow(DynamicObject row, ITreeNode tree);

    /** 节点是否匹配搜索文本 */
    boolean match(ITreeNode treeNode, String text);

    /** 节点及其所有上级，根在前 */
    List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode);
}
