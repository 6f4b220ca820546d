/*
 * Provides the lazy-tree behaviour for a tree of MemberTreeNode objects, bound to an entry whose
 * key defaults to "treeentryentity". Each node fills one entry row with its id, number and name.
 * It then adds up to three optional values, looked up by node id in the property map the node
 * carries. Search matches text against the number or the name. The cascade lookup returns the path
 * from the root down to a given node.
 */
package kd.epm.eb.common.lazytree.DimensionMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.lazytree.ILazyTreeHandler;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeUtils;

public class DimensionMemberTreeHandle implements ILazyTreeHandler {

	private String treeKey;

	public DimensionMemberTreeHandle() {
		this("treeentryentity");
	}

	public DimensionMemberTreeHandle(String treeKey) {
		this.treeKey = treeKey;
	}

	@Override
	public String getEntryKey() {
		return treeKey;
	}

	@Override
	public void doFillEntryRow(DynamicObject row, ITreeNode tree) {
		MemberTreeNode treeNode = (MemberTreeNode) tree;
		row.set("id", treeNode.getId());
		// Number and name go to property indexes 4 and 5, and the three tuple values go to 6, 7
		// and 8, so the row type must have fields in those positions.
		row.set(4, treeNode.getNumber());
		row.set(5, treeNode.getName());
		Map<String, Tuple<String, String, String>> propParams = treeNode.getPropParams();
		if (!propParams.isEmpty()) {
			// The map is keyed by the node id as a string; a missing tuple or a null part leaves
			// that column as it was.
			Tuple<String, String, String> tuple = propParams.get(treeNode.getId().toString());
			if (tuple != null && tuple.p1 != null) {
				row.set(6, tuple.p1);
			}
			if (tuple != null && tuple.p2 != null) {
				row.set(7, tuple.p2);
			}
			if (tuple != null && tuple.p3 != null) {
				row.set(8, tuple.p3);
			}
		}
	}


	@Override
	public boolean match(ITreeNode treeNode, String text) {
		MemberTreeNode memtreeNode = (MemberTreeNode) treeNode;
		// This is a case-sensitive substring match, so an empty text matches every node.
		return memtreeNode.getNumber().contains(text)
				|| memtreeNode.getName().contains(text);
	}


	@Override
	public List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode) {
		ITreeNode currNode = LazyTreeUtils.getChildNodeByNodeId(currNodeId, rootNode);
		MemberTreeNode entityTree = (MemberTreeNode) currNode;
		List<ITreeNode> treeNodes = new ArrayList<ITreeNode>(16);

		//获取当前节点及所有祖先节点
		while (entityTree != null) {
			treeNodes.add(entityTree);
			entityTree = entityTree.getParent();
		}
		// Nodes are collected from the start node upward, so reversing puts the root first; for
		// node A1 under A under root, the result is root, A, A1.
		Collections.reverse(treeNodes);
		return treeNodes;
	}

}
