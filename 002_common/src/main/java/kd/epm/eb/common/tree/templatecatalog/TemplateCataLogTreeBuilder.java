/*
 * Builds category trees for a model's templates, dimension sets and reports from catalog rows,
 * then hangs detail records (templates, report queries, shared reports, datasets or
 * caller-supplied maps) under the matching catalog nodes. A get*CataTree method queries a catalog
 * entity, and getCommomTree groups the rows by parent id and links them recursively from a virtual
 * node with id 0, returning the first top-level node. When no rows exist, a create* method saves a
 * default root row, and for reports also a share node and a default category, then returns an
 * in-memory tree for them. The add*Nodes methods need an already built tree: they collect the ids
 * of the root and every descendant, query the detail entity with an in filter on those ids, group
 * the rows by catalog id and attach each row as a leaf carrying selected fields in a data map.
 * Several paths write to the database as a side effect of reading, so later calls find the rows
 * they saved.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.tree.AbstractTreeNode;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.BooleanUtils;

/**
 * 模板分类树
 */
public class TemplateCataLogTreeBuilder {

	/**
	 * 获取模板树分类
	 * 
	 * @param modelid
	 * @return
	 */
	public static TemplateCataLogTree getTemplateCataTree(Long modelid, String algokey) {

		// Catalog rows of this model come back ordered by sequence, so siblings keep that order in
		// the LinkedHashSet buckets built by getCommomTree.
		String selectFields = "id,name,number,parent,sequence,longnumber";
		QFilter fmodelid = new QFilter("model", "=", modelid);
		QFilter[] filters = { fmodelid };
		String orderBys = "sequence";
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_templatecatalog", selectFields, filters, orderBys);

		TemplateCataLogTree tree = getCommomTree(dys);

		// A null tree means the model has no catalog rows yet; a root row is then saved and
		// returned as a one-node tree, so the next call loads it instead of creating another.
		if (tree == null) {
			tree = createRootTemplateCataLogTree(modelid);
		}

		return tree;
	}

	/**
	 * 获取维度集树分类
	 * 
	 * @param modelid
	 * @return
	 */
	public static TemplateCataLogTree getDimSetCataTree(Long modelid, String algokey) {

		// No sequence column is selected and no ordering is applied, so nodes of this tree get no
		// seq value and siblings follow the order the query returns.
		String selectFields = "id,name,number,parent,longname";
		QFilter modleFilter = new QFilter("model", "=", modelid);
		QFilter[] filters = { modleFilter };
		String orderBys = "";
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_datasetcatalog", selectFields, filters, orderBys);

		TemplateCataLogTree tree = getCommomTree(dys);

		// The default root is saved into eb_datasetcatalog, the same entity queried above.
		if (tree == null) {
			// 自动产生根节点
			tree = createRootApplyTemplateLogTree(modelid, "eb_datasetcatalog");
		}

		return tree;
	}

	/**
	 * 获取报表树分类
	 * 
	 * @param modelid
	 * @return
	 */
	public static TemplateCataLogTree getReportCataTree(Long modelid, Long userId, String algokey) {

		// The creator filter makes report catalogs per user: each user builds a separate tree
		// within the model.
		String selectFields = "id,name,number,parent,sequence,longnumber";
		QFilter modleFilter = new QFilter("model", "=", modelid);
		QFilter userFilter = new QFilter("creator", "=", userId);
		QFilter[] filters = { modleFilter, userFilter };
		String orderBys = "sequence";
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_reportcatalog", selectFields, filters, orderBys);

		TemplateCataLogTree tree = getCommomTree(dys);

		// Only the root's direct children are scanned for the number share, compared ignoring
		// case; a share node deeper in the tree does not count.
		if (tree != null) {
			// 是否已有分享节点
			Set<AbstractTreeNode> childs = tree.getChildren();
			Boolean isExistsShare = false;
			for (AbstractTreeNode node : childs) {
				String number = ((TemplateCataLogTree) node).getNumber();
				if (number.equalsIgnoreCase("share")) {
					isExistsShare = true;
					break;
				}
			}
			// A missing share node is saved under the root and added to the in-memory tree, so the
			// next call finds it in the query.
			if (!isExistsShare) {
				setShareNode(tree, modelid, userId);
			}

		} else {
			// 自动产生根节点，分享节点，默认分类
			tree = createRootReportCataLogTree(modelid, userId);
		}

		return tree;
	}

	/**
	 * 查询报表移动分类树
	 * 
	 * @param modelId
	 * @param userId
	 * @param isPublic
	 * @return
	 */
	public static TemplateCataLogTree getRptQueryMoveCatalog(Long modelId, Long userId, Boolean isPublic) {
		// Only one of the two system branches is loaded: root.01_sys with its descendants for the
		// caller's own reports, or root.02_sys with its descendants for public ones.
		String selectFields = "id,name,number,parent,sequence,longnumber";
		QFilter modelFilter = new QFilter("model", "=", modelId);
		QFilter userFilter = new QFilter("creator", "=", userId);
		String selfNum = "root.01_sys";
		String publicNum = "root.02_sys";

		// Example: isPublic false gives longnumber like root.01_sys.% or longnumber = root.01_sys,
		// so the branch head and every row below it match, while a sibling such as root.01_sysx
		// does not, because the pattern requires the dot.
		String longNumber = selfNum + ".%";
		// BooleanUtils.isTrue treats a null flag the same as false, so null selects the private
		// branch here.
		if (BooleanUtils.isTrue(isPublic)) {
			longNumber = publicNum + ".%";
		}
		QFilter longNumberFilter = new QFilter("longnumber", "like", longNumber);
		if (BooleanUtils.isTrue(isPublic)) {
			longNumberFilter.or(new QFilter("longnumber", "=", publicNum));
		} else {
			longNumberFilter.or(new QFilter("longnumber", "=", selfNum));
		}
		// Public rows are not limited by creator, so catalogs from every user in the model appear;
		// the private branch keeps the creator filter.
		QFilter[] filters = isPublic ? new QFilter[] { modelFilter, longNumberFilter }
				: new QFilter[] { modelFilter, userFilter, longNumberFilter };
		String orderBys = "sequence";
		DynamicObjectCollection dys = QueryServiceHelper.query("eb_reportcatalog", selectFields, filters, orderBys);
		// 自定义刷新节点
		for (DynamicObject dy : dys) {
			// The branch head's parent is set to 0 in memory only, whatever its stored parent, so
			// getCommomTree treats it as the top-level node and returns it.
			String longnumber = dy.getString("longnumber");
			if (selfNum.equals(longnumber)) {
				// 我的报表
				dy.set("parent", 0L);

			} else if (publicNum.equals(longnumber)) {
				// 公共报表
				dy.set("parent", 0L);
			}

		}
		// Returns null when no rows match, for example when the user has no root.01_sys row.
		return getCommomTree(dys);
	}

	/**
	 * 通用树构建
	 * 
	 * @param dys
	 * @return
	 */
	public static TemplateCataLogTree getCommomTree(List<DynamicObject> dys) {
		// Null or empty input yields null, which the get*CataTree callers treat as the signal to
		// create a default root.
		if (dys == null || dys.size() == 0) {
			return null;
		}

		// 按父节点id分组的所有节点
		Map<Long, Set<AbstractTreeNode>> allnodes = new HashMap<>(16);

		// 转换
		for (DynamicObject dy : dys) {

			// Rows are bucketed by parent id, where 0 marks a top-level row; each bucket is a
			// LinkedHashSet, so children keep the input row order.
			Long parentid = dy.getLong("parent");
			Set<AbstractTreeNode> childs = allnodes.get(parentid);
			if (childs == null) {
				childs = new LinkedHashSet<>();
				allnodes.put(parentid, childs);
			}
			TemplateCataLogTree child = new TemplateCataLogTree(dy.getLong("id"), dy.getString("name"),
					dy.getString("number"));

			// Optional columns are copied only when the query selected them, which lets callers
			// with different field lists share this method; the dimension-set query has neither
			// longnumber nor sequence.
			DataEntityPropertyCollection dyPropertys = dy.getDynamicObjectType().getProperties();
			if (dyPropertys.containsKey("longnumber")) {
				child.setLongnumber(dy.getString("longnumber"));
			}
			if (dyPropertys.containsKey("sequence")) {
				child.setSeq(dy.getInt("sequence"));
			}

			childs.add(child);

		}

		// 构建
		TemplateCataLogTree result = getTemplateCataLogTree(allnodes);

		return result;
	}

	/**
	 * 获取构建的树
	 * 
	 * @param allnodes
	 * @return
	 */
	private static TemplateCataLogTree getTemplateCataLogTree(Map<Long, Set<AbstractTreeNode>> allnodes) {

		// A temporary node with id 0 acts as the parent of all top-level rows, so one recursive
		// walk from it links the whole forest.
		TemplateCataLogTree root_root = new TemplateCataLogTree(0L, null, null);
		crcyleTransDynaToTreeNode(root_root, allnodes);

		// Only the first top-level node is returned; with sequence ordering that is the
		// lowest-sequence row whose parent is 0, and other top-level rows with their subtrees are
		// left out. Rows whose parent id matches no loaded row are never reached by the walk.
		if (root_root.getChildren() == null || root_root.getChildren().size() == 0) {
			return null;
		} else {
			return (TemplateCataLogTree) root_root.getChildren().iterator().next();
		}
	}

	/**
	 * 构建树
	 * 
	 * @param parent
	 * @param allnodes
	 */
	private static void crcyleTransDynaToTreeNode(AbstractTreeNode parent, Map<Long, Set<AbstractTreeNode>> allnodes) {

		// Children are looked up by this node's id in the parent-keyed map; each is linked both
		// ways, its parent marked opened, and the same walk repeated below it, while a leaf simply
		// finds no bucket.
		Long id = parent.getId();
		Set<AbstractTreeNode> childs = allnodes.get(id);
		if (childs == null || childs.size() <= 0) {
			return;
		}

		for (AbstractTreeNode child : childs) {
			child.setParent(parent);
			parent.addChild(child);
			parent.SetIsOpened(true);
			crcyleTransDynaToTreeNode(child, allnodes);
		}
	}

	/**
	 * 添加模板信息
	 * 
	 * @param templateCataLogTree
	 * @param templateType
	 */
	public static TemplateCataLogTree addTemplateNodes(TemplateCataLogTree templateCataLogTree,
			List<String> templateType) {

		// A null tree is handed back unchanged with no query made.
		TemplateCataLogTree result = templateCataLogTree;
		if (templateCataLogTree == null) {
			return result;
		}

		// 查询树下所有子节点Id
		List<Long> allnodes = new ArrayList<>();
		// The root's id plus every descendant id form the catalog list for the in filter, so
		// templates filed directly under the root are found too.
		allnodes.add(templateCataLogTree.getId());
		getNodeIds(templateCataLogTree, allnodes);

		// 根据分类节点信息，查询所有模板内容
		String selectFields = "number,name,id,templatetype,templatecatalog catalog,sequence,model,dataset";
		List<QFilter> filters = new ArrayList<>();
		QFilter filter = new QFilter("templatecatalog", "in", allnodes);
		filters.add(filter);
		// A null or empty type list means templates of every type are loaded.
		if (templateType != null && templateType.size() > 0) {
			filters.add(new QFilter("templatetype", "in", templateType));
		}
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", selectFields,
				filters.toArray(new QFilter[filters.size()]));
		// Templates are grouped by their catalog id; each group becomes leaf children of the tree
		// node with that id.
		Map<Long, List<DynamicObject>> templatesMap = templates.stream()
				.collect(Collectors.groupingBy(dy -> dy.getLong("catalog")));

		// 递归查询所有子节点信息，key为节点id，value为获取子节点信息
		List<String> dataField = Arrays.asList("catalog", "templatetype", "model", "number", "dataset");
		// The listed fields are copied into each leaf's data map under the same names.
		setTemplateNodes(templateCataLogTree, templatesMap, dataField);

		return result;
	}

	/**
	 * 给分类节点添加报表查询分析明细信息
	 * 
	 * @return
	 */
	public static TemplateCataLogTree addRptNodes(TemplateCataLogTree templateCataLogTree, Long userId, Long modelid) {
		TemplateCataLogTree result = templateCataLogTree;
		if (templateCataLogTree == null) {
			return result;
		}

		// 查询树下所有子节点Id
		List<Long> allnodes = new ArrayList<>();
		allnodes.add(templateCataLogTree.getId());
		getNodeIds(templateCataLogTree, allnodes);

		// 根据分类节点信息，查询所有模板内容
		String selectFields = "number,name,id,templatetype,reportcatalog catalog,sequence,model,template,dataset";
		// Unlike addTemplateNodes there is no type filter; every report query filed under any node
		// of the tree is loaded.
		QFilter filter = new QFilter("reportcatalog", "in", allnodes);
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_reportquery", selectFields,
				new QFilter[] { filter });
		Map<Long, List<DynamicObject>> templatesMap = templates.stream()
				.collect(Collectors.groupingBy(dy -> dy.getLong("catalog")));

		// 递归查询所有子节点信息，key为节点id，value为获取子节点信息
		List<String> dataField = Arrays.asList("catalog", "templatetype", "model", "template", "number", "dataset");
		setTemplateNodes(templateCataLogTree, templatesMap, dataField);

		// 分享给我的
		addRptShartNodes(templateCataLogTree, userId, modelid);

		return result;
	}

	/**
	 * 填充分享节点下的报表查询分析明细
	 * 
	 * @param templateCataLogTree
	 * @param userId
	 * @param modelid
	 * @return
	 */
	private static TemplateCataLogTree addRptShartNodes(TemplateCataLogTree templateCataLogTree, Long userId,
			Long modelid) {
		TemplateCataLogTree result = templateCataLogTree;
		if (templateCataLogTree == null) {
			return result;
		}

		// Only direct children of the given node are checked for the share number, matching how
		// getReportCataTree looks for it.
		Set<TemplateCataLogTree> childs = templateCataLogTree.getChildren();
		if (childs == null || childs.size() == 0) {
			return result;
		}

		// 查找分享节点
		TemplateCataLogTree shareNode = null;
		for (TemplateCataLogTree child : childs) {
			if (child.getNumber().equalsIgnoreCase("share")) {
				shareNode = child;
				break;
			}
		}

		// Without a share node the tree is returned with no share query made.
		Boolean isExists = shareNode != null;
		if (!isExists) {
			return result;
		}

		// The display name is built in the query as name(number), and templatetype is the constant
		// 1 for every shared row, so these leaves carry that value in their data map.
		String selectFields = "number,name||'('||number||')' as name,id,sharers,receiver,messageid,reportcatalog,'1' as templatetype,formid,dataset";
		QFilter qFilter1 = new QFilter("receiver", "=", userId);
		QFilter qFilter2 = new QFilter("sharestatus", "=", "A");
		QFilter qFilter3 = new QFilter("modelid", "=", modelid);
		// Shares are limited to those received by this user in this model with status A, excluding
		// template types M and E.
		QFilter qFilter4 = new QFilter("templatetype", "not in", new String[] { "M", "E" });
		DynamicObjectCollection shareDys = QueryServiceHelper.query("eb_reportshare", selectFields,
				new QFilter[] { qFilter1, qFilter2, qFilter3, qFilter4 });
		List<String> dataField = Arrays.asList("sharers", "receiver", "reportcatalog", "messageid", "templatetype",
				"formid", "number", "dataset");
		// The whole share result is keyed to the share node's id, so all rows land directly under
		// that node whatever their reportcatalog value.
		Map<Long, List<DynamicObject>> templatesMap = new HashMap<>(16);
		templatesMap.put(shareNode.getId(), shareDys);
		setTemplateNodes(shareNode, templatesMap, dataField);

		return result;
	}

	/**
	 * 给分类节点增加维度集信息
	 * 
	 * @param templateCataLogTree
	 * @return
	 */
	public static TemplateCataLogTree addDimSetNodes(TemplateCataLogTree templateCataLogTree) {

		TemplateCataLogTree result = templateCataLogTree;
		if (templateCataLogTree == null) {
			return result;
		}

		// 查询树下所有子节点Id
		List<Long> allnodes = new ArrayList<>();
		// Dimension sets are matched on their catalog field against the root and all descendant
		// ids.
		allnodes.add(templateCataLogTree.getId());
		getNodeIds(templateCataLogTree, allnodes);

		// 根据分类节点信息，查询所有维度集
		String selectFields = "id,number,name,catalog,model";
		QFilter filter = new QFilter("catalog", "in", allnodes);
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_dataset", selectFields,
				new QFilter[] { filter });
		Map<Long, List<DynamicObject>> templatesMap = templates.stream()
				.collect(Collectors.groupingBy(dy -> dy.getLong("catalog")));

		// 递归查询所有子节点信息，key为节点id，value为获取子节点信息
		List<String> dataField = Arrays.asList("catalog", "model", "number");
		setTemplateNodes(templateCataLogTree, templatesMap, dataField);

		return result;

	}

	/**
	 * 给分类节点增加维度集信息（仅限指定的维度集）
	 * 
	 * @param templateCataLogTree
	 * @return
	 */
	public static TemplateCataLogTree addExistDimSetNodes(TemplateCataLogTree templateCataLogTree,
			List<Long> dataSetNumber) {

		TemplateCataLogTree result = templateCataLogTree;
		if (templateCataLogTree == null) {
			return result;
		}

		// 查询树下所有子节点Id
		List<Long> allnodes = new ArrayList<>();
		allnodes.add(templateCataLogTree.getId());
		getNodeIds(templateCataLogTree, allnodes);

		// 根据分类节点信息，查询所有维度集
		String selectFields = "id,number,name,catalog,model";
		QFilter filter = new QFilter("catalog", "in", allnodes);
		DynamicObjectCollection templates = QueryServiceHelper.query("eb_dataset", selectFields,
				new QFilter[] { filter });
		// Rows whose id is not in dataSetNumber are removed after the query, so an empty list adds
		// no dataset leaves; the list is matched against each row's id.
		templates.removeIf(e -> !dataSetNumber.contains(e.getLong("id")));
		Map<Long, List<DynamicObject>> templatesMap = templates.stream()
				.collect(Collectors.groupingBy(dy -> dy.getLong("catalog")));

		// 递归查询所有子节点信息，key为节点id，value为获取子节点信息
		List<String> dataField = Arrays.asList("catalog", "model", "number");
		setTemplateNodes(templateCataLogTree, templatesMap, dataField);

		return result;

	}

	/**
	 * 增加用户报表个人定制信息
	 * 
	 * @param templateCataLogTree
	 * @param reportNodes
	 * @return
	 */
	public static TemplateCataLogTree addMyReportNodes(TemplateCataLogTree templateCataLogTree,
			List<Map<String, Object>> reportNodes) {
		TemplateCataLogTree result = templateCataLogTree;
		if (templateCataLogTree == null) {
			return result;
		}
		// 按分类id分组，值为Map
		Map<Long, List<Map<String, Object>>> catalogMap = reportNodes.stream()
				.collect(Collectors.groupingBy(map -> Long.parseLong(map.get("catalog").toString())));

		// 递归查询所有子节点信息，key为节点id，value为获取子节点信息
		List<String> dataField = Arrays.asList("catalog", "modelid", "number", "templatetype", "dataset",
				"customdimfielter");
		// Each map must hold catalog, id, number and name plus every key in dataField with
		// non-null values, since each is read through toString; catalog must parse as a long,
		// while sequence is optional.
		setNodesByMap(templateCataLogTree, catalogMap, dataField);

		return result;
	}

	/**
	 * 获取树所有节点id
	 * 
	 * @param parent
	 * @param allnodes
	 */
	private static void getNodeIds(AbstractTreeNode parent, List<Long> allnodes) {

		// Ids are appended depth first in pre-order, each child before its own descendants; the
		// starting node's own id is added by the caller.
		Set<AbstractTreeNode> childs = parent.getChildren();
		if (childs == null || childs.size() <= 0) {
			return;
		}

		for (AbstractTreeNode child : childs) {
			allnodes.add(child.getId());
			getNodeIds(child, allnodes);
		}
	}

	/**
	 * 填充模板信息
	 * 
	 * @param curNode
	 * @param templatesMap
	 */
	private static void setTemplateNodes(AbstractTreeNode curNode, Map<Long, List<DynamicObject>> templatesMap,
			List<String> dataField) {

		// 给当前节点添加模板子节点
		Long noteId = curNode.getId();
		// Leaves are added before the child loop, so the loop below also walks the new leaves;
		// each has no children, and it gains entries only if its id also appears as a key in
		// templatesMap.
		if (templatesMap.containsKey(noteId)) {
			setTemplateNode(curNode, templatesMap.get(noteId), dataField);
		}

		// 给子节点填充模板信息
		Set<AbstractTreeNode> childs = curNode.getChildren();
		if (childs == null || childs.size() <= 0) {
			return;
		}
		for (AbstractTreeNode child : childs) {
			setTemplateNodes(child, templatesMap, dataField);
		}

	}

	/**
	 * 设置树节点模板数据
	 * 
	 * @param curNode
	 * @param templates
	 */
	private static void setTemplateNode(AbstractTreeNode curNode, List<DynamicObject> templates,
			List<String> dataFields) {

		// 所有子节点为模板
		Long curId = curNode.getId();
		// Each record becomes a child whose id, name and number come straight from the record.
		for (DynamicObject template : templates) {
			TemplateCataLogTree child = new TemplateCataLogTree(template.getLong("id"), template.getString("name"),
					template.getString("number"));
			child.setLongnumber(template.getString("number")); // 为了前端页面域属性有unique值
			// sequence is read only when the query selected it; the share and dataset queries do
			// not.
			Boolean hasProperty = template.getDynamicObjectType().getProperties().containsKey("sequence");
			if (hasProperty) {
				child.setSeq(template.getInt("sequence"));
			}
			child.setParent(curNode);

			// 附加数据，用于标记
			Map<String, Object> data = new HashMap<>(16);
			// Each listed field is read with getString and stored under its own name, so the data
			// map keys match dataFields exactly.
			for (String field : dataFields) {
				data.put(field, template.getString(field));
			}
			child.setData(data);

			curNode.addChild(child);
			curNode.SetIsOpened(true);
		}

	}

	/**
	 * 设置节点
	 * 
	 * @param curNode
	 * @param templatesMap
	 * @param dataField
	 */
	private static void setNodesByMap(AbstractTreeNode curNode, Map<Long, List<Map<String, Object>>> templatesMap,
			List<String> dataField) {

		// 给当前节点添加可能的子节点
		Long noteId = curNode.getId();
		if (templatesMap.containsKey(noteId)) {
			setNodeByMap(curNode, templatesMap.get(noteId), dataField);
		}

		// 给子节点填充模板信息
		Set<AbstractTreeNode> childs = curNode.getChildren();
		if (childs == null || childs.size() <= 0) {
			return;
		}
		for (AbstractTreeNode child : childs) {
			setNodesByMap(child, templatesMap, dataField);
		}

	}

	/**
	 * 设置树节点模板数据
	 * 
	 * @param curNode
	 * @param templates
	 */
	private static void setNodeByMap(AbstractTreeNode curNode, List<Map<String, Object>> templates,
			List<String> dataFields) {

		// Mirrors setTemplateNode but reads plain maps: id and sequence are parsed from their
		// string forms, so a non-numeric value throws NumberFormatException.
		for (Map<String, Object> template : templates) {

			Long id = Long.parseLong(template.get("id").toString());
			String number = template.get("number").toString();
			String name = template.get("name").toString();

			TemplateCataLogTree child = new TemplateCataLogTree(id, name, number);
			child.setLongnumber(number); // 为了前端页面域属性有unique值
			Boolean hasProperty = template.containsKey("sequence");
			if (hasProperty) {
				child.setSeq(Integer.parseInt(template.get("sequence").toString()));
			}
			child.setParent(curNode);
			// 附加数据，用于标记
			Map<String, Object> data = new HashMap<>(16);
			for (String field : dataFields) {
				// Every dataField value is stored in its toString form.
				data.put(field, template.get(field).toString());
			}
			child.setData(data);
			curNode.addChild(child);
			curNode.SetIsOpened(true);
		}

	}

	// ==========默认根节点
	/**
	 * 自动添加根节点
	 * 
	 * @param modelid
	 * @return
	 */
	public static TemplateCataLogTree createRootTemplateCataLogTree(Long modelid) {

		// 名称
		String rootName = ResManager.loadKDString("全部模板分类", "TemplateCataLogTreeBuilder_0", "epm-eb-common",
				new Object[0]);

		// The root row is saved with parent 0 and longnumber root, which is what getCommomTree
		// needs to find it as the top-level node on the next load.
		Date nowDate = TimeServiceHelper.now();
		DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject("eb_templatecatalog");
		rootDy.set("model", modelid);
		rootDy.set("parent", "0");
		rootDy.set("sequence", "0");
		rootDy.set("status", "C");
		rootDy.set("enable", "1");
		// Creator comes from the current user via UserUtils, not from a parameter.
		rootDy.set("creator", UserUtils.getUserId());
		rootDy.set("createtime", nowDate);
		rootDy.set("number", "root");
		rootDy.set("longnumber", "root");
		rootDy.set("name", rootName);
		rootDy.set("fullname", rootName);
		rootDy.set("level", "1");
		rootDy.set("isleaf", "0");

		DynamicObject[] rootDys = new DynamicObject[] { rootDy };
		SaveServiceHelper.save(rootDys);

		// 构建返回树
		TemplateCataLogTree root = new TemplateCataLogTree(rootDy.getLong("id"), rootName, "root");
		// The returned node uses the saved row's id and has no children.
		root.SetIsOpened(true);

		return root;
	}

	/**
	 * 添加分享节点
	 * 
	 * @param tree
	 */
	private static void setShareNode(TemplateCataLogTree tree, Long modelid, Long userId) {
		// Used when an existing report tree lacks its share node: the row is saved as a level-2
		// child of the tree's root with longnumber root.share and fullname made of the root name,
		// a dot and the share name.
		Date nowDate = TimeServiceHelper.now();
		String shareName = ResManager.loadKDString("分享给我的", "TemplateCataLogTreeBuilder_1", "epm-eb-common",
				new Object[0]);

		DynamicObject shareDy = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
		shareDy.set("model", modelid);
		shareDy.set("parent", tree.getId());
		shareDy.set("sequence", "0");
		shareDy.set("status", "C");
		shareDy.set("enable", "1");
		shareDy.set("creator", userId);
		shareDy.set("createtime", nowDate);
		shareDy.set("number", "share");
		shareDy.set("longnumber", "root.share");
		shareDy.set("name", shareName);
		shareDy.set("fullname", tree.getName() + "." + shareName);
		shareDy.set("level", "2");
		shareDy.set("isleaf", "1");

		DynamicObject[] shareDys = new DynamicObject[] { shareDy };
		SaveServiceHelper.save(shareDys);

		// The in-memory node is added to the root without a longnumber or seq.
		TemplateCataLogTree share = new TemplateCataLogTree(shareDy.getLong("id"), shareName, "share");

		tree.addChild(share);
	}

	/**
	 * 自动添加报表根节点
	 * 
	 * @param modelid
	 * @return
	 */
	public static TemplateCataLogTree createRootReportCataLogTree(Long modelid, Long userId) {

		// 名称
		String rootName = ResManager.loadKDString("全部报表分类", "TemplateCataLogTreeBuilder_2", "epm-eb-common",
				new Object[0]);
		// Three rows are saved one by one, the root first, then the share node and the default
		// category, both of which take the root row's id as their parent.
		String defName = ResManager.loadKDString("默认分类", "TemplateCataLogTreeBuilder_3", "epm-eb-common",
				new Object[0]);
		String shareName = ResManager.loadKDString("分享给我的", "TemplateCataLogTreeBuilder_1", "epm-eb-common",
				new Object[0]);

		Date nowDate = TimeServiceHelper.now();
		DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
		rootDy.set("model", modelid);
		rootDy.set("parent", "0");
		rootDy.set("sequence", "0");
		rootDy.set("status", "C");
		rootDy.set("enable", "1");
		rootDy.set("creator", userId);
		rootDy.set("createtime", nowDate);
		rootDy.set("number", "root");
		rootDy.set("longnumber", "root");
		rootDy.set("name", rootName);
		rootDy.set("fullname", rootName);
		rootDy.set("level", "1");
		rootDy.set("isleaf", "0");

		DynamicObject[] rootDys = new DynamicObject[] { rootDy };
		SaveServiceHelper.save(rootDys);

		// 分享节点
		DynamicObject shareDy = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
		shareDy.set("model", modelid);
		shareDy.set("parent", rootDy.getLong("id"));
		shareDy.set("sequence", "0");
		shareDy.set("status", "C");
		shareDy.set("enable", "1");
		shareDy.set("creator", userId);
		shareDy.set("createtime", nowDate);
		shareDy.set("number", "share");
		shareDy.set("longnumber", "root.share");
		shareDy.set("name", shareName);
		shareDy.set("fullname", rootName + "." + shareName);
		shareDy.set("level", "2");
		shareDy.set("isleaf", "1");

		DynamicObject[] shareDys = new DynamicObject[] { shareDy };
		SaveServiceHelper.save(shareDys);

		// 默认分类
		DynamicObject defDy = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
		defDy.set("model", modelid);
		defDy.set("parent", rootDy.getLong("id"));
		// Default category gets sequence 1 and share gets 0, so under sequence ordering the share
		// node comes first among the root's children.
		defDy.set("sequence", "1");
		defDy.set("status", "C");
		defDy.set("enable", "1");
		defDy.set("creator", userId);
		defDy.set("createtime", nowDate);
		// Its longnumber root.01_sys is the branch that getRptQueryMoveCatalog loads for the
		// caller's own reports.
		defDy.set("number", "01_sys");
		defDy.set("longnumber", "root.01_sys");
		defDy.set("name", defName);
		defDy.set("fullname", rootName + "." + defName);
		defDy.set("level", "2");
		defDy.set("isleaf", "1");

		DynamicObject[] defDys = new DynamicObject[] { defDy };
		SaveServiceHelper.save(defDys);

		// 构建返回树
		TemplateCataLogTree root = new TemplateCataLogTree(rootDy.getLong("id"), rootName, "root");
		TemplateCataLogTree share = new TemplateCataLogTree(shareDy.getLong("id"), shareName, "share");
		TemplateCataLogTree def = new TemplateCataLogTree(defDy.getLong("id"), defName, "01_sys");

		// The root is marked opened, and the share and default nodes are added in that order,
		// matching their sequence values.
		root.SetIsOpened(true);
		root.addChild(share);
		root.addChild(def);

		return root;
	}

	/**
	 * 自动添加应用|发布模板根节点
	 * 
	 * @param modelid
	 * @return
	 */
	public static TemplateCataLogTree createRootApplyTemplateLogTree(Long modelid, String entity) {

		// 名称
		String rootName = ResManager.loadKDString("全部模板分类", "TemplateCataLogTreeBuilder_0", "epm-eb-common",
				new Object[0]);

		Date nowDate = TimeServiceHelper.now();
		// Same steps as createRootTemplateCataLogTree, but the entity name is passed in, so the
		// root is saved into whichever catalog entity the caller queried.
		DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject(entity);
		rootDy.set("model", modelid);
		rootDy.set("parent", "0");
		rootDy.set("sequence", "0");
		rootDy.set("status", "C");
		rootDy.set("enable", "1");
		rootDy.set("creator", UserUtils.getUserId());
		rootDy.set("createtime", nowDate);
		rootDy.set("number", "root");
		rootDy.set("longnumber", "root");
		rootDy.set("name", rootName);
		rootDy.set("fullname", rootName);
		rootDy.set("level", "1");
		rootDy.set("isleaf", "0");

		DynamicObject[] rootDys = new DynamicObject[] { rootDy };
		SaveServiceHelper.save(rootDys);

		// 构建返回树
		TemplateCataLogTree root = new TemplateCataLogTree(rootDy.getLong("id"), rootName, "root");
		root.SetIsOpened(true);

		return root;
	}

}
