/*
 * Builds the member selection tree and, for the account dimension, groups account members under
 * data set nodes. transTreeNodes first lets the parent builder produce the roots. Only when the
 * dimension is the account dimension, the model is neither an EB nor a new EB model and there is
 * exactly one root does it go further. In that case queryDatasetNode loads data sets as nodes
 * under that root, and updateAccountByDataset moves the root's former direct children beneath the
 * data set they reference. Deeper descendants stay attached to their own parents.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class MemberTreeBuilder extends DynamicTreeBuilder {


    /**
     * Factory that returns a new builder with no stats set; the second overload also attaches the
     * given LogStats.
     */
    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new MemberTreeBuilder(f7Parameter);
    }

    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
        MemberTreeBuilder builder = get(f7Parameter);
        builder.setStats(stats);
        return builder;
    }

    protected MemberTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }


    /**
     * 是否有科目维度
     */
    protected boolean hasAccountDim() {
        return SysDimensionEnum.Account.getNumber().equals(getF7Parameter().getDimensionNumber());
    }

    @Override
    protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> treeData, Set<String> parentData, IPageCache pageCache) {
        // The regrouping below changes the nodes produced by the parent builder in place, so the
        // returned roots list holds the reshaped tree.
        List<TreeNode> roots = super.transTreeNodes(treeData, parentData, pageCache);
        // Regrouping needs a single root, because the data set nodes are parented to that one
        // root's id.
        if (hasAccountDim() && !BizModel.isEBByModel(getF7Parameter().getModel()) && !BizModel.isNewEBByModel(getF7Parameter().getModel())
                && roots.size() == 1) {
            TreeNode _root = roots.get(0);
            // When no data sets are found, the tree is returned unchanged and accounts stay
            // directly under the root.
            Map<String, TreeNode> datasets = queryDatasetNode(_root);
            if (!datasets.isEmpty()) {
                // The original children must be saved before setChildren replaces them with the
                // data set nodes, or they would be lost.
                List<TreeNode> _children = _root.getChildren();
                _root.setChildren(new ArrayList<>(datasets.values()));
                // After this call the root's children are the data set nodes first, then any
                // accounts without a matching data set.
                updateAccountByDataset(_root, _children, datasets);
            }
        }
        return roots;
    }

    /**
     * 功能：查询数据集
     */
    protected Map<String, TreeNode> queryDatasetNode(TreeNode root) {
        // A linked map keeps the data sets in the order the query returns them, sorted by number,
        // and keys each node by its id string.
        Map<String, TreeNode> datasets = Maps.newLinkedHashMap();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getF7Parameter().getModelId());
        if (IDUtils.isNotNull(getF7Parameter().getBusModelId())) {
            builder.add("businessmodel", "=", getF7Parameter().getBusModelId());
        }
        // A null id list means no id filter. An empty list instead adds an equality filter on id
        // 0, so empty and null are handled differently.
        if (getF7Parameter().getDatasetIds() != null) {
            if (getF7Parameter().getDatasetIds().isEmpty()) {
                builder.add("id", "=", Long.valueOf(0L));
            } else {
                builder.add("id", "in", getF7Parameter().getDatasetIds());
            }
        }
        Map<Object, DynamicObject> _datasets = BusinessDataServiceHelper.loadFromCache("eb_dataset",
                "id, name, number", builder.toArray(), "number");
        if (_datasets != null) {
            // In range mode, function type 1, data set nodes are marked disabled, while the
            // accounts under them are left as they are.
            boolean isRange = getF7Parameter().getFunctionType() == 1;//范围
            for (DynamicObject _dataset : _datasets.values()) {
                TreeNode _node = transNode(_dataset);
                _node.setParentid(root.getId());
                if (isRange) {
                    _node.setDisabled(true);
                }
                datasets.put(_node.getId(), _node);
            }
        }
        return datasets;
    }

    /**
     * 功能：数据库查询实体转换成树形实体
     */
    protected TreeNode transNode(DynamicObject dataset) {
        TreeNode node = new EbTreeNode();
        node.setId(dataset.getString("id"));
        // The display text is built from a localized pattern filled with the data set's name and
        // number.
        node.setText(ResManager.loadResFormat("数据集:%1 %2", "MemberTreeBuilder_0", "epm-eb-business",
                new Object[]{dataset.getString("name"), dataset.getString("number")}));//name number
        Map<String, Object> dataMap = new HashMap<>();
        // The data map keeps the raw id object, while the node id is its string form.
        dataMap.put("id", dataset.get("id"));
        dataMap.put("name", dataset.getString("name"));
        dataMap.put("number", dataset.getString("number"));
        node.setData(dataMap);
        return node;
    }


    /**
     * 功能：将科目节点挂到所属数据集节点下，无所属数据集的挂回根节点
     */
    protected void updateAccountByDataset(TreeNode root, List<TreeNode> children, Map<String, TreeNode> datasetMap) {
        // A null argument leaves the tree as it is, with no nodes moved.
        if (root == null || children == null || datasetMap == null) {
            return;
        }

        for (TreeNode _child : children) {
            // Each child's data set id is read from its dataset.id property and turned into a
            // string, so it can match the string keys of datasetMap.
            String datasetId = IDUtils.toString(getTreeNodeProperty(_child, "dataset.id"));
            TreeNode datasetNode = datasetMap.get(datasetId);
            if (datasetNode != null) {
                // A matched account is reparented to its data set. An unmatched one is added back
                // to the root and keeps its existing parent id.
                _child.setParentid(datasetNode.getId());
                datasetNode.addChild(_child);
            } else {
                root.addChild(_child);
            }
        }
    }

}
