/*
 * Holds one dimension member in a tree: its id, a parent link, number, name, leaf flag and
 * children. It can be built directly, or recursively from a platform TreeNode whose text is split
 * into number and name at the first space. Every node built from one TreeNode shares the same
 * property map instance.
 */
package kd.epm.eb.common.lazytree.DimensionMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.utils.IDUtils;

public class MemberTreeNode implements ITreeNode {
    private static final long serialVersionUID = 7492864465757451757L;

    private Long id;

	private MemberTreeNode parent;

	private String number;

	private String name;

	private Boolean isLeaf;

	private List<MemberTreeNode> children = new ArrayList<>(16);

	private Map<String, Tuple<String, String, String>> propParams;
	
	public MemberTreeNode(Long id, MemberTreeNode parent, String number, String name, Boolean isLeaf) {
		this.id = id;
		this.parent = parent;
		this.number = number;
		this.name = name;
		this.isLeaf = isLeaf;
	}
	
	@Override
	public List<MemberTreeNode> getChildren() {
		// If setChildren stored null, a new empty list is returned but not kept, so anything added
		// to it is lost.
		if (children == null) {
			return new ArrayList<>();
		}
		return children;
	}

	public void setChildren(List<MemberTreeNode> children) {
		this.children = children;
	}

	@Override
	public Long getId() {
		return id;
	}

	public MemberTreeNode getParent() {
		return parent;
	}

	@Override
	public long getParentId() {
		// A root node reports 0 as its parent id.
		return (parent == null ? 0L : parent.id.longValue());
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public Map<String, Tuple<String, String, String>> getPropParams() {
		return propParams;
	}

	@Override
	public boolean isLeaf() {
		return isLeaf;
	}

	public MemberTreeNode(TreeNode node, MemberTreeNode parent,
			Map<String, Tuple<String, String, String>> propParams) {
		// A node is a leaf when the source node has no children list or an empty one.
		this(IDUtils.toLong(node.getId()), parent,
				textPart(node.getText(), 0),
				textPart(node.getText(), 1),
				node.getChildren() == null || node.getChildren().isEmpty());
		this.propParams = propParams;
		if (node.getChildren() != null && !node.getChildren().isEmpty()) {
			for (TreeNode child : node.getChildren()) {
				// Builds the whole subtree at once, passing this node as parent and the same
				// property map down.
				children.add(new MemberTreeNode(child, this, propParams));
			}
		}
	}

	private static String textPart(String text, int index) {
		// The limit of 2 keeps later spaces in the name: "1001 Cash at bank" gives number "1001"
		// and name "Cash at bank", while text with no space gives an empty name.
		String[] parts = text.split(" ", 2);
		return parts.length > index ? parts[index] : "";
	}
}
