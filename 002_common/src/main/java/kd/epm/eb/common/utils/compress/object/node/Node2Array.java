/*
 * Public entry point for tree compression. toArray records the property settings, flattens the
 * tree and puts the two header rows in front of the node rows. fromArray reads the headers back,
 * builds one node per remaining row keyed by id, then attaches each node to its parent.
 * detectProperty derives property names from a node's data keys.
 */
package kd.epm.eb.common.utils.compress.object.node;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class Node2Array extends AbstractNode2Array {

    public static Node2Array get() {
        return new Node2Array();
    }

    /**
     * 树序列化处理
     * 把树结构数据 转化为 [][] 格式
     * @param root
     * @param properties
     * @return
     */
    public List<Object[]> toArray(TreeNode root, String[] properties, String[] compressProperties) {
        if (root == null) {
            return Collections.emptyList();
        }
        // These must be set before flattening because toArrayData reads the compressed-property
        // set from the same object.
        getRecordUtils().getProperties().setProperties(properties);
        getRecordUtils().getProperties().setCompressProperties(compressProperties);
        List<Object[]> nodes = Lists.newLinkedList();
        toArray(root, nodes, properties);

        // The headers go first so that parseProperties finds them within the first two entries.
        List<Object[]> result = getRecordUtils().getProperties().toArrays();
        result.addAll(nodes);

        return result;
    }

    /**
     * 树反序列化处理
     * 把[][]格式的数据 转化为 树结构数据
     * @param arrays
     * @return
     */
    public TreeNode fromArray(List<Object []> arrays) {
        if (arrays == null || arrays.isEmpty()) {
            return null;
        }
        TreeNode root = null;
        Map<String, TreeNode> nodeMap = Maps.newLinkedHashMapWithExpectedSize(arrays.size());

        // This changes the caller's list: the two header entries become null.
        getRecordUtils().getProperties().parseProperties(arrays);

        String[] properties = getRecordUtils().getProperties().getProperties();

        for (Object[] array : arrays) {
            TreeNode node = toTreeNodeData(array, properties);
            if (node != null) {
                // A later row with the same id replaces the earlier node.
                nodeMap.put(node.getId(), node);
            }
        }
        // Any node whose parent id is not in the map counts as a root. If several exist, the last
        // in row order is returned and the others stay detached.
        for (TreeNode _node : nodeMap.values()) {
            TreeNode parent = nodeMap.get(_node.getParentid());
            if (parent != null) {
                parent.addChild(_node);
            } else {
                root = _node;
            }
        }
        return root;
    }

    public String[] detectProperty(TreeNode node) {
        String[] properties = null;
        // Null nodes or data that is not a Map give null.
        if (node != null && node.getData() instanceof Map) {
            Map tmpMap = (Map) node.getData();
            List<String> propKeys = new ArrayList<>(tmpMap.size());
            for (Object key : tmpMap.keySet()) {
                propKeys.add(key.toString());
            }
            // Name order follows the data map's own iteration order.
            properties = propKeys.toArray(new String[0]);
        }
        return properties;
    }
}
