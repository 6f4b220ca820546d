/*
 * Builds the tree of dimension-mapping categories for one model. It reads the model's categories
 * oldest first and wraps each one as a TreeNode with string ids. Nodes whose parent id is "0" go
 * under a synthetic root with id "0", and their descendants are attached by recursive parent-id
 * matching.
 */
package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMapCat;
import kd.epm.eb.common.utils.QFBuilder;

public class DataIntegrationMapService {
    /**
     * Holder idiom: the single instance is created when getInstance first touches this class, and
     * JVM class initialization ensures it is created once.
     */
    private static class InnerClass {
        private static DataIntegrationMapService instance = new DataIntegrationMapService();
    }

    public static DataIntegrationMapService getInstance(){
        return DataIntegrationMapService.InnerClass.instance;
    }

    private DataIntegrationMapService() {
    }

    public TreeNode getMapCatTree(Long modelId){
        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter("modelid", "=", modelId));
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_integration_mapcat", "id,number,name,modelid,parentid,createtime",
                qb.toArrays(), "createtime asc");
        List<DataIntegrationMapCat> mapCatList = DataIntegrationMapCat.of(dys);
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("维度映射分类", "DataIntegrationMapService_0", "epm-eb-business", new Object[0]));
        root.setParentid("");
        // With no categories, the root is returned with no children set.
        if(mapCatList.isEmpty()){
            return root;
        }
        List<TreeNode> treeNodes = new ArrayList<>(10);
        mapCatList.forEach(e->{
            TreeNode node = new TreeNode(e.getParentid() + "", e.getId() + "", e.getName());
            treeNodes.add(node);
        });
        // Only categories whose parent id is "0" attach to the root. If there are categories but
        // none has that parent id, null is returned instead of the root, so callers must handle
        // both results.
        List<TreeNode> rootNode = treeNodes.stream().filter(e -> "0".equals(e.getParentid())).collect(Collectors.toList());
        if (rootNode.isEmpty()){
            return null;
        }
        List<TreeNode> rootNodeList = new ArrayList<>(10);
        for (TreeNode rn:rootNode){
            recursiveTree(rn, treeNodes);
            rootNodeList.add(rn);
        }
        root.setChildren(rootNodeList);
        return root;
    }

    public void recursiveTree(TreeNode parent, List<TreeNode> list){
        // Parent ids are built by string concatenation, so they are never null here. Each call
        // scans the whole list, so building the tree is quadratic in the number of categories.
        List<TreeNode> children = list.stream().filter(e->e.getParentid().equals(parent.getId())).collect(Collectors.toList());
        if (children.isEmpty()){
            return;
        }
        parent.setChildren(children);
        for (TreeNode child:children){
            recursiveTree(child, list);
        }
    }

}
