/*
 * Converts between TreeNode trees and flat rows. Each node becomes one row with five fixed cells
 * (id, parent id, text, expanded flag, color), followed by one cell per requested property taken
 * from the node's data map. Writing walks the tree depth-first, parent before children, while
 * reading rebuilds a single node per row. Ids and property values pass through one lazily created
 * RecordingUtils kept for the life of the instance. It also holds the property names and
 * compressed-property set that both directions consult.
 */
package kd.epm.eb.common.utils.compress.object.node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.base.RecordingUtils;
import kd.epm.eb.common.utils.compress.object.CompressConstants;

public abstract class AbstractNode2Array {

    /**
     * Count of fixed cells; the first property value sits at this index.
     */
    private static final int BASE_PROP_SIZE = 5;

    private static final int BASE_PROP_ID = 0;

    private static final int BASE_PROP_PARENT_ID = 1;

    private static final int BASE_PROP_TEXT = 2;

    private static final int BASE_PROP_EXPEND = 3;

    private static final int BASE_PROP_COLOR = 4;

    private RecordingUtils utils = null;

    /**
     * Created on first call and then reused, so every row of a conversion goes through the same
     * RecordingUtils.
     */
    protected RecordingUtils getRecordUtils() {
        if (utils == null) {
            utils = RecordingUtils.get();
        }
        return utils;
    }

    /**
     * 树序列化处理
     * 把树结构数据 转化为 [][] 格式
     * @param parent
     * @param nodes
     * @param properties
     */
    protected void toArray(TreeNode parent, List<Object []> nodes, String... properties) {
        // A null subtree adds no rows.
        if (parent == null) {
            return;
        }
        // The parent's row is added before its children's, so for a root with one child the list
        // is root row then child row.
        nodes.add(toArrayData(parent, properties));
        if (parent.getChildren() != null) {
            for (TreeNode node : parent.getChildren()) {
                toArray(node, nodes, properties);
            }
        }
    }

    private Object[] toArrayData(TreeNode node, String[] properties) {
        // With two properties each row has 7 cells, and indices 5 and 6 hold the property values.
        int size = BASE_PROP_SIZE + (properties != null ? properties.length : 0);
        Object[] arrayData = new Object[size];
        // Leaf ids are written raw. Only ids of nodes with children go through encode, and those
        // are the ids that recur as parent ids in other rows.
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            arrayData[BASE_PROP_ID] = getRecordUtils().encode(node.getId());
        } else {
            arrayData[BASE_PROP_ID] = node.getId();
        }
        // The parent id is always encoded, so siblings after the first carry only the short code.
        arrayData[BASE_PROP_PARENT_ID] = getRecordUtils().encode(node.getParentid());
        arrayData[BASE_PROP_TEXT] = node.getText();
        // Expanded is stored as "1"; collapsed is stored as an empty string.
        arrayData[BASE_PROP_EXPEND] = node.isExpend() ? CompressConstants.TREE_STR : "";

        // Only "red", "green" and "#999999" have codes. Any other color becomes an empty cell and
        // is not restored on reading.
        if (node.getColor() != null) {
            switch (node.getColor()) {
                case "red":
                    arrayData[BASE_PROP_COLOR] = CompressConstants.COLOR_RED;
                    break;
                case "green":
                    arrayData[BASE_PROP_COLOR] = CompressConstants.COLOR_GREEN;
                    break;
                case "#999999":
                    arrayData[BASE_PROP_COLOR] = CompressConstants.COLOR_GRAY;
                    break;
                default:
                    arrayData[BASE_PROP_COLOR] = "";
                    break;
            }
        } else {
            arrayData[BASE_PROP_COLOR] = "";
        }
        if (properties != null && properties.length > 0) {
            // Data that is not a Map yields an empty string in every property cell.
            if (node.getData() instanceof Map) {
                Map nodeData = (Map) node.getData();
                Set<String> compressProperties = getRecordUtils().getProperties().getCompressPropertiesSet();
                for (int i = 0; i <properties.length; i++) {
                    int index = BASE_PROP_SIZE + i;
                    String property = properties[i];
                    // The property name and compressed set are passed so encoding can differ per
                    // property. A null result is stored as an empty string.
                    arrayData[index] = getRecordUtils().encode(property, nodeData.get(property), compressProperties);
                    if (arrayData[index] == null) {
                        arrayData[index] = "";
                    }
                }
            } else {
                for (int i = 0; i <properties.length; i++) {
                    arrayData[BASE_PROP_SIZE + i] = "";
                }
            }
        }
        return arrayData;
    }

    /**
     * 树反序列化处理
     * 把[][]格式的数据 转化为 树结构数据
     * @param array
     * @param properties
     * @return
     */
    protected TreeNode toTreeNodeData(Object[] array, String[] properties) {
        // Returning null here lets fromArray skip the header rows that parsing set to null.
        if (array == null || array.length == 0 ) {
            return null;
        }
        TreeNode node = new TreeNode();

        node.setId((String) getRecordUtils().decode(array[BASE_PROP_ID]));
        node.setParentid((String) getRecordUtils().decode(array[BASE_PROP_PARENT_ID], ""));
        node.setText((String) array[BASE_PROP_TEXT]);
        // Expanded is true only when the cell equals "1". Every fixed cell is cast to String, so a
        // non-String value throws ClassCastException.
        node.setExpend(StringUtils.equals(CompressConstants.TREE_STR, (String) array[BASE_PROP_EXPEND]));

        String _color = (String) array[BASE_PROP_COLOR];
        if (StringUtils.isNotEmpty(_color)) {
            // An unrecognized code leaves the node's color unset.
            switch (_color) {
                case CompressConstants.COLOR_RED:
                    node.setColor("red");
                    break;
                case CompressConstants.COLOR_GREEN:
                    node.setColor("green");
                    break;
                case CompressConstants.COLOR_GRAY:
                    node.setColor("#999999");
                    break;
            }
        }
        if (properties != null && properties.length > 0) {
            Map<String, Object> nodeData = new HashMap<>(properties.length);

            Set<String> compressProperties = getRecordUtils().getProperties().getCompressPropertiesSet();
            for (int i = 0; i <properties.length; i++) {
                Object value = array[BASE_PROP_SIZE + i];

                // Null cells are skipped, but empty strings are still passed to decode.
                if (value != null) {
                    String property = properties[i];
                    value = getRecordUtils().decode(property, value, compressProperties);

                    if (value != null) {
                        nodeData.put(property, value);
                    }
                }
            }
            // Data is set only when at least one property decoded to a non-null value.
            if (!nodeData.isEmpty()) {
                node.setData(nodeData);
            }
        }
        return node;
    }
}
