/*
 * Static helpers for the budget-form adjustment screens. They pick the schema or task service for
 * a code and build template trees from the catalog and template tables for a model. Those tables
 * are the budget set when AdjustHelper.isEb says so and the daily set otherwise. The helpers also
 * expand or collapse a tree view recursively and replace a model's schema-task records with a new
 * list. The rest are small helpers: a composite key builder, a budget-form flag read from the
 * view's custom parameters, and a check for an entity page dimension on a template.
 */
package kd.epm.eb.business.adjust.budgetform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

public class BudgetFormHelper {


    /**
     * Each call returns the shared singleton of the matching service. Any other code, null
     * included, yields null because the enum code is the receiver of equals, so callers must
     * handle a null result.
     */
    public static BudgetFormService getBudgetFormService(String code) {
        if (SchemaTaskEnum.SCHEMA.getCode().equals(code)) {
            return SchemaBudgetFormService.getInstance();
        }
        if (SchemaTaskEnum.TASK.getCode().equals(code)) {
            return TaskBudgetFormService.getInstance();
        }
        return null;
    }


    /**
     * Builds a tree that holds only the given templates plus every catalog on their ancestor
     * paths. Templates are grouped by catalog, and the catalogs' long numbers expand to all
     * ancestor numbers. Those catalogs are reloaded and linked parent to child. The returned root
     * is the catalog numbered "root" whose parent is "0"; if none is loaded, an empty placeholder
     * node with id "" comes back.
     */
    public static TreeNode buildTemplateRootNode(Long modelId, Set<Long> templateIds) {

        String templateCatalogEntityKey;
        String templateEntityKey;
        // The catalog key and the template key must come from the same branch so that
        // templatecatalog ids resolve against the right catalog table.
        if (AdjustHelper.isEb(modelId)) {
            templateCatalogEntityKey = "eb_templatecatalog_bg";//预算
            templateEntityKey = "eb_templateentity_bg";
        } else {
            templateCatalogEntityKey = "eb_templatecatalog";//日常
            templateEntityKey = "eb_templateentity";
        }

        Map<Long, List<TreeNode>> catalogTempMap = new HashMap<>(16);

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("id", "in", templateIds));
        // Only templates whose status is one of the two listed values are placed in the tree.
        qFilter.and("templatestatus", "in", Arrays.asList("B", ""));
        DynamicObjectCollection templateEntity = QueryServiceHelper.query(templateEntityKey, "id,name,number,templatecatalog",
                qFilter.toArray(), "number");
        for (DynamicObject templateObj : templateEntity) {
            String templateId = templateObj.getString("id");
            String catalogId = templateObj.getString("templatecatalog");
            TreeNode node = new TreeNode();
            node.setId(templateId);
            node.setText(templateObj.getString("name"));
            node.setParentid(catalogId);
            node.setLongNumber(templateObj.getString("number"));
            Map<String, String> dataMap = new HashMap<>(1);
            dataMap.put("hasTemplate", "1");
            dataMap.put("number", templateObj.getString("number"));
            dataMap.put("name", templateObj.getString("name"));
            node.setData(dataMap);
            // Keyed by the catalog id as Long so that the later lookup with IDUtils.toLong on the
            // catalog's string id finds the same list.
            List<TreeNode> treeNodes = catalogTempMap.computeIfAbsent(IDUtils.toLong(catalogId), v -> new ArrayList<>(16));
            treeNodes.add(node);
        }


        Set<String> catalogNumbers = new HashSet<>(16);
        QFilter catalogFilter = new QFilter("model", "=", modelId);
        catalogFilter.and(new QFilter("id", "in", catalogTempMap.keySet()));
        DynamicObjectCollection templateCatalogColl = QueryServiceHelper.query(templateCatalogEntityKey,
                "id,name,number,longnumber", catalogFilter.toArray());
        for (DynamicObject templateCatalog : templateCatalogColl) {
            String longNumber = templateCatalog.getString("longnumber");
            // For example, long number "root.A.A1" adds "root", "A" and "A1", so the next query
            // also fetches every ancestor, not only the catalogs that directly hold templates.
            String[] parentNumbers = longNumber.split("\\.");
            catalogNumbers.addAll(Arrays.asList(parentNumbers));
        }


        QFilter catalogFilterV = new QFilter("model", "=", modelId);
        catalogFilterV.and(new QFilter("number", "in", catalogNumbers));
        DynamicObjectCollection templateCatalogCollV = QueryServiceHelper.query(templateCatalogEntityKey,
                "id,name,number,parent", catalogFilterV.toArray(), "level,sequence");

        // Every catalog node is created in a first pass, so the linking pass can find a parent
        // wherever it appears in the result.
        Map<String, TreeNode> catalogMap = new HashMap<>(templateCatalogCollV.size());
        for (DynamicObject templateCatalog : templateCatalogCollV) {
            String id = templateCatalog.getString("id");
            String name = templateCatalog.getString("name");
            String parentId = templateCatalog.getString("parent");
            TreeNode node = new TreeNode();
            node.setId(id);
            node.setText(name);
            node.setParentid(parentId);
            catalogMap.put(id, node);
        }
        // The placeholder's empty id makes the first catalog matching the root rule replace it.
        // After that the id is non-empty, so any later match is linked under its parent like an
        // ordinary catalog.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("");
        rootNode.setParentid("");
        for (DynamicObject templateCatalog : templateCatalogCollV) {
            // 根据catalog 构成节点， 并构造层级关系
            String id = templateCatalog.getString("id");
            String number = templateCatalog.getString("number");
            String parentId = templateCatalog.getString("parent");
            TreeNode node = catalogMap.get(id);
            Map<String, String> dataMap = new HashMap<>(1);
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);

            List<TreeNode> treeNodes = catalogTempMap.get(IDUtils.toLong(id));
            if (CollectionUtils.isNotEmpty(treeNodes)) {
                node.addChildren(treeNodes);
            }
            TreeNode parentNode = catalogMap.get(parentId);
            if ("root".equals(number) && "0".equals(parentId) && StringUtils.isEmpty(rootNode.getId())) {
                rootNode = node;
                rootNode.setText(templateCatalog.getString("name"));
                rootNode.setParentid("");
            } else if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return rootNode;
    }

    /**
     * Builds the full template tree of a model under a fixed root with id "0" and the localized
     * text "all". Catalogs that have no template anywhere beneath them are pruned. The root's data
     * carries leafCounts, the number of templates placed in the tree.
     */
    public static TreeNode buildTemplateRootNode(Long modelId) {

        String templateCatalogEntityKey;
        String templateEntityKey;
        if (AdjustHelper.isEb(modelId)) {
            templateCatalogEntityKey = "eb_templatecatalog_bg";//预算
            templateEntityKey = "eb_templateentity_bg";
        } else {
            templateCatalogEntityKey = "eb_templatecatalog";//日常
            templateEntityKey = "eb_templateentity";
        }
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateCatalogColl = QueryServiceHelper.query(templateCatalogEntityKey,
                "id,name,number,parent", filter.toArray(), "level,sequence");
        // One map serves both kinds of child. A parent catalog id maps to the ids of its
        // sub-catalogs and of its templates alike, and buildTreeNodes tells them apart by looking
        // in catalogMap first and templateMap second.
        Map<Long, Set<Long>> subIdMap = new HashMap<>(templateCatalogColl.size());//id, 子树分组ID
        Map<Long, BasedataPojo> catalogMap = new HashMap<>(16);
        Long rootCatalog = 0L;
        for (DynamicObject templateCatalog : templateCatalogColl) {
            Long id = templateCatalog.getLong("id");
            String number = templateCatalog.getString("number");
            Long parentId = templateCatalog.getLong("parent");
            // The root catalog is recognised by an empty parent and the number "root". It is left
            // out of catalogMap, so it never becomes a node itself, while its children are still
            // recorded under its id.
            if (IDUtils.isNull(parentId) && "root".equals(number)) {
                rootCatalog = id;
                continue;
            }
            String name = templateCatalog.getString("name");
            Set<Long> subIds = subIdMap.computeIfAbsent(parentId, v -> new HashSet<>(16));
            subIds.add(id);
            catalogMap.put(id, new BasedataPojo(id, name, number));
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("templatestatus", "in", Arrays.asList("B", ""));
        DynamicObjectCollection templateEntity = QueryServiceHelper.query(templateEntityKey, "id,name,number,templatecatalog",
                qFilter.toArray(), "number");
        Map<Long, BasedataPojo> templateMap = new HashMap<>(templateEntity.size());
        for (DynamicObject templateObj : templateEntity) {
            Long id = templateObj.getLong("id");
            String number = templateObj.getString("number");
            String name = templateObj.getString("name");
            Long catalogId = templateObj.getLong("templatecatalog");
            Set<Long> tempIds = subIdMap.computeIfAbsent(catalogId, v -> new HashSet<>(16));
            tempIds.add(id);
            templateMap.put(id, new BasedataPojo(id, name, number));
        }
        List<Long> topCatalogs = new ArrayList<>(16);
        // When no root catalog was found, rootCatalog stays 0. The tree then has no children and
        // leafCounts is "0".
        if (rootCatalog != 0L) {
            Set<Long> rootRelates = subIdMap.get(rootCatalog);
            if (CollectionUtils.isNotEmpty(rootRelates)) {
                topCatalogs.addAll(rootRelates);
            }
        }

        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setParentid("");
        rootNode.setText(ResManager.loadKDString("全部", "CentralRelationSettingPlugin_32", "epm-eb-formplugin", new Object[0]));
        List<TreeNode> children = new ArrayList<>(16);
        int count = 0;
        // Top-level catalogs get parent id "0" to match the fixed root's id. The counts they
        // return add up to the total number of template leaves.
        for (Long catalog : topCatalogs) {
            count += buildTreeNodes(children, subIdMap, catalogMap, templateMap, "0", catalog);
        }
        // Children are set only when at least one branch survived pruning.
        if (children.size() != 0) {
            rootNode.setChildren(children);
        }
        Map<String, String> dataMap = new HashMap<>(1);
        dataMap.put("leafCounts", String.valueOf(count));
        rootNode.setData(dataMap);

        return rootNode;
    }


    /**
     * Recursive step that returns the number of templates at or below curNodeId and appends a node
     * to children only when that number is above zero. Example: catalog A holds an empty
     * sub-catalog B and template T. B returns 0 and is dropped, T returns 1, and A returns 1 and
     * is added with T as its only child. An id found in neither map returns 0.
     */
    private static int buildTreeNodes(List<TreeNode> children, Map<Long, Set<Long>> subIdMap, Map<Long, BasedataPojo> catalogMap,
                                      Map<Long, BasedataPojo> templateMap, String parentId, Long curNodeId) {
        TreeNode treeNode = new TreeNode();
        BasedataPojo basedataPojo = catalogMap.get(curNodeId);
        if (basedataPojo != null) {
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(false);
            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            treeNode.setData(data); // 将名称, 编码放在数据包内
            int count = 0;
            // Children are collected in a local list and attached only if the count is non-zero.
            // Their order follows HashSet iteration, so it is not fixed.
            List<TreeNode> children_new = new ArrayList<>(16);
            Set<Long> subIds = subIdMap.get(curNodeId);
            if (subIds != null) {
                for (Long subId : subIds) {
                    count += buildTreeNodes(children_new, subIdMap, catalogMap, templateMap, String.valueOf(curNodeId), subId);
                }
            }
            if (count != 0) {
                treeNode.setChildren(children_new);
                children.add(treeNode);
            }
            return count;
        } else {
            basedataPojo = templateMap.get(curNodeId);
            if (basedataPojo != null) {
                treeNode.setId(String.valueOf(curNodeId));
                treeNode.setParentid(parentId);
                treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
                treeNode.setLeaf(true);
                Map<String, String> data = new HashMap<>(16);
                data.put("name", basedataPojo.getName());
                data.put("number", basedataPojo.getNumber());
                treeNode.setData(data); // 将名称, 编码放在数据包内
                children.add(treeNode);
                return 1;
            }
            return 0;
        }

    }

    /**
     * Any non-empty value of the custom parameter counts as true, whatever its text. A missing
     * parameter or a null view gives false.
     */
    public static boolean isBudgetForm(IFormView formView) {
        boolean result = false;
        if (formView != null) {
            String isBudgetForm = (String) formView.getFormShowParameter().getCustomParam("isBudgetForm");
            if (StringUtils.isNotEmpty(isBudgetForm)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Depth-first: the node's own state is changed before its descendants. A null node is a no-op,
     * so the recursion ends at leaves and on empty input.
     */
    public static void expandOrShrinkNodes(TreeView treeView, TreeNode treeNode, boolean isExpand) {
        if (treeNode == null) {
            return;
        }
        if (isExpand) {
            treeView.expand(treeNode.getId());
        } else {
            treeView.collapse(treeNode.getId());
        }
        List<TreeNode> children = treeNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                expandOrShrinkNodes(treeView, child, isExpand);
            }
        }
    }

    /**
     * Replaces the model's whole record set: every schema-task row of the model is deleted, then
     * one row per DTO is saved. An empty list therefore just clears the model's rows.
     */
    public static void saveSchemaTask(Long modelId, List<AssignSchemaTaskDto> assignSchemaTaskList) {
        // 先删除后保存
        QFilter qFilter = new QFilter("model", "=", modelId);
        DeleteServiceHelper.delete("bgm_adjust_schematask", qFilter.toArray());

        List<DynamicObject> schemaTaskList = new ArrayList<>(assignSchemaTaskList.size());
        for (AssignSchemaTaskDto schemaTaskDto : assignSchemaTaskList) {
            DynamicObject schemaTask = BusinessDataServiceHelper.newDynamicObject("bgm_adjust_schematask");
            schemaTask.set("model", modelId);
            schemaTask.set("orgviewid", schemaTaskDto.getOrgViewId());
            schemaTask.set("bizmodel", schemaTaskDto.getBizModelId());
            schemaTask.set("datatype", schemaTaskDto.getDataTypeId());
            schemaTask.set("version", schemaTaskDto.getVersionId());
            schemaTask.set("sourceid", schemaTaskDto.getId());
            schemaTask.set("sourcetype", schemaTaskDto.getType());
            schemaTask.set("sourcenumber", schemaTaskDto.getNumber());
            schemaTask.set("sourcename", schemaTaskDto.getName());
            schemaTask.set("assignname", schemaTaskDto.getAssignName());
            schemaTask.set("budgetperiod", schemaTaskDto.getPeriodId());
            schemaTask.set("status", schemaTaskDto.getStatus());
            schemaTask.set("assigntime", schemaTaskDto.getAssignTime());
            // Each row is stamped with the server's current time at save, separate from the assign
            // time the DTO carries.
            schemaTask.set("createtime", TimeServiceHelper.now());

            schemaTaskList.add(schemaTask);
        }
        SaveServiceHelper.save(schemaTaskList.toArray(new DynamicObject[0]));
    }

    /**
     * Joins the four ids with "#", for example 5, 7, 9, 11 gives "5#7#9#11". A null part appears
     * as the text "null".
     */
    public static String getUniqueId(Long sourceId, Long periodId, Long dataTypeId, Long versionId) {
        return sourceId + "#" + periodId + "#" + dataTypeId + "#" + versionId;
    }

    /**
     * 判断模板的页面维度中是否包含实体维度
     * @param templateModel 模板
     * @return 是否包含实体页面维度
     */
    public static boolean isEntityPageDim(ITemplateModel templateModel) {
        boolean isEntityPageDim = false;
        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();
        // Stops at the first entry whose dimension number equals the entity system dimension. An
        // empty entry list leaves the result false.
        for (IPageDimensionEntry entry : pageDimensionEntryList) {
            String dimNumber = entry.getDimension().getNumber();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                isEntityPageDim = true;
                break;
            }
        }
        return isEntityPageDim;
    }

}
