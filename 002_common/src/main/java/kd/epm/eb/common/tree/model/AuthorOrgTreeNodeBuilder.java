/*
 * Builds an organization tree of AuthorOrgTreeNode objects from bos_org_structure rows and flags
 * the nodes the current user has permission on. getRightOrgMap collects the permitted IDs. Rows
 * come from getAuthorOrgDyna or from the caller. transDynaToTreeNode groups the rows by parent ID
 * and links them recursively under a caller-supplied placeholder, then returns the placeholder's
 * first child as the root. getAuthorOrgTreeNode then prunes leaves without permission and walks
 * upward, dropping ancestors that become leaves and lack permission. getMinDynamicObject
 * separately splits rows into topmost organizations.
 */
package kd.epm.eb.common.tree.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class AuthorOrgTreeNodeBuilder {
	
	private static final String systemSeparator="!";
	/**
	 * Links caller-supplied rows with the user's permission map. Unlike getAuthorOrgTreeNode it
	 * prunes nothing, so nodes without permission stay in the tree.
	 */
	public static AuthorOrgTreeNode getAuthorOrgTreeNodeexcutebrance(AuthorOrgTreeNode root,IFormView view,String entityNum,List<String> permItems,DynamicObjectCollection authorOrg ){
		Map<Long, Long> rightids=getRightOrgMap(view, entityNum, permItems);
		root=transDynaToTreeNode(authorOrg, root,rightids); 
		if(root==null){
			return null;
		}
		return root;
	}
	
	/**
	 * 返回层级结构树
	 */
	public static AuthorOrgTreeNode getAuthorOrgTreeNode(AuthorOrgTreeNode root,Map<Long, Long> rightids,Long orgid){
		DynamicObjectCollection authorOrg=getAuthorOrgDyna(orgid);
		root=transDynaToTreeNode(authorOrg, root,rightids); 
		if(root==null){
			return null;
		}
		Set<AuthorOrgTreeNode> leafnodes=new HashSet<AuthorOrgTreeNode>();
		
		// Collects the leaves first and removes them afterwards, so the tree is not changed while
		// it is being walked.
		getLeafNodes(root, leafnodes);
		
		checkAuthorOrgWithRight(leafnodes);
		
		return root;
	}
	
	/**
	 * Builds the union of organization IDs the user may access for any of the permission items,
	 * scoped to the form's app. Each ID is stored as both key and value and is only checked for
	 * presence. An empty permItems gives an empty map.
	 */
	public static Map<Long, Long> getRightOrgMap(IFormView view,String entityNum,List<String> permItems){
		String appId = AppMetadataCache.getAppInfo(view.getFormShowParameter().getAppId()).getId();
		Map<Long,Long> rightids=new HashMap<>();
		for (String permItemId : permItems) {
			List<Long> ids = PermissionServiceHelper.getAllPermissionOrgs(UserUtils.getUserId(), appId, entityNum,
					permItemId);
			for(Long idd :ids){
				rightids.put(idd, idd);
			}
		}
		return rightids;
		
	}
	/**
	 * A nonzero orgid loads that organization plus its descendants in view 1, with the
	 * organization itself appended last. Zero loads every enabled organization.
	 * Integer.valueOf("01") is 1, so both branches filter the same view.
	 */
	private static DynamicObjectCollection getAuthorOrgDyna(Long orgid){
		String selectFields="org.id as id,org.number as number,org.name as name,parent,longnumber,isleaf";

		if(orgid!=0){
			QFilter orgidqfilter=new QFilter("org.id","=",orgid).and("view", "=",Integer.valueOf("1"));
			
			DynamicObject orgdyn=QueryServiceHelper.queryOne("bos_org_structure", selectFields, new QFilter[] {orgidqfilter});
			if(orgdyn==null){
				throw new KDBizException(ResManager.loadKDString("用户登录组织已经不存在。", "AuthorOrgTreeNodeBuilder_0", "epm-eb-common"));
			}
			// The separator comes before the wildcard. For a longnumber of 01, this matches 01!02
			// and 01!02!03 but not 011.
			QFilter longnumberqfilter=new QFilter("longnumber","like",orgdyn.getString("longnumber")+systemSeparator+"%");
			//选择行政组织视图
			QFilter viewqfilter=new QFilter("view", "=",Integer.valueOf("1"));
			DynamicObjectCollection dynamicObject = QueryServiceHelper.query(
			"bos_org_structure", selectFields, new QFilter[] {longnumberqfilter,viewqfilter});	
			dynamicObject.add(orgdyn);
			return dynamicObject;
		} else{
			QFilter viewqfilter=new QFilter("view", "=",Integer.valueOf("01")).and("org.enable", "=", Integer.valueOf("1"));
			DynamicObjectCollection dynamicObject = QueryServiceHelper.query(
				"bos_org_structure", selectFields, new QFilter[] {viewqfilter});
			return dynamicObject;
		}
		
	}
	
	/**
	 * Sorting by longnumber puts each parent before its descendants, because a parent's code is a
	 * prefix of theirs. Disabled and frozen organizations are excluded.
	 */
	public static DynamicObjectCollection getAuthorOrgDynaexcute(){
		String selectFields="org.id as id,org.number as number,org.name as name,parent,longnumber,isleaf";
		//选择行政组织视图
		QFilter viewqfilter=new QFilter("view", "=",Long.parseLong(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType())).and("org.enable", "=", "1").and("isfreeze","!=","1");
		DynamicObjectCollection dynamicObject = QueryServiceHelper.query(
		"bos_org_structure", selectFields, new QFilter[] {viewqfilter},"longnumber");
		
		return dynamicObject;
		
	}

	/** 将含权限信息的组织数转换为组织树
	 */
	private static AuthorOrgTreeNode transDynaToTreeNode(DynamicObjectCollection authorOrg, AuthorOrgTreeNode parent,
			Map<Long, Long> rightOrgids) {
		// Indexes rows by parent ID. LinkedHashSet keeps sibling order as the rows arrived.
		Map<Long,Set<AuthorOrgTreeNode>> allnodes = new HashMap<Long,Set<AuthorOrgTreeNode>>();
		for (DynamicObject obj : authorOrg) {
			Long parentid = obj.getLong("parent");
			Set<AuthorOrgTreeNode> childs = allnodes.computeIfAbsent(parentid,k->new LinkedHashSet<AuthorOrgTreeNode>());
			AuthorOrgTreeNode child = new AuthorOrgTreeNode(obj.getLong("id"), obj.getString("name"), obj.getString("number"));
			child.setLongNumber(obj.getString("longnumber"));
			child.setIsleaf(obj.getBoolean("isleaf"));

			//过滤掉组织id与他父id相同的情况
			if (child.getId().equals(parentid)) continue;

			// Without the self-parent skip above, a node would be found among its own children and
			// the recursion would not end.
			childs.add(child);

		}
		// Linking starts from the placeholder's ID, so only rows whose parent equals that ID
		// become top nodes. Rows that are not reachable from it are dropped.
		crcyleTransDynaToTreeNode(parent,  rightOrgids, allnodes);
		if(parent.getChildren()==null||parent.getChildren().size()==0){
			return null;
		}
		return (AuthorOrgTreeNode)parent.getChildren().get(0);
	}
	
	/**
	 * Works depth-first. Each child gets its parent link and is flagged when its ID is in
	 * rightOrgids, and then its own children are linked. A parent's flag is set here only when it
	 * has child rows, so a node with no children is flagged only while being linked as a child.
	 */
	private static void crcyleTransDynaToTreeNode(AuthorOrgTreeNode parent, Map<Long, Long> rightOrgids, Map<Long,Set<AuthorOrgTreeNode>> allnodes) {
		//组织id
		Long id = parent.getId();
		//由组织id查找子节点
		Set<AuthorOrgTreeNode> childs = allnodes.get(id);
		if(childs!=null&&childs.size()>0){
			for(AuthorOrgTreeNode child:childs){
				child.setParent(parent);
				//当前子节点是否存在权限
				if(rightOrgids.get(child.getId())!=null){
					child.setHasRight(true);
				}
				//当前节点有无授权
				if(rightOrgids.get(parent.getId())!=null){
					parent.setHasRight(true);
				}
				parent.addChild(child);
				//递归查找所有节点
				crcyleTransDynaToTreeNode(child, rightOrgids, allnodes);
			}
		}
	}

	/**
	 * Takes every row that shares the smallest level and adds it to list1. It then removes those
	 * rows and their descendants from dynamicObjects, which is emptied in place, and recurses on
	 * what is left. Example: rows A level 1, A!B level 2 and C level 2. The first pass takes A and
	 * removes A and A!B. The second pass takes C, giving [A, C].
	 */
	public static List<DynamicObject> getMinDynamicObject(DynamicObjectCollection dynamicObjects,List<DynamicObject> list1){
		List<DynamicObject> list = new ArrayList<>();
		//找出层级最小的组织
		for (DynamicObject dcs:dynamicObjects){
			if (list.size() == 0){
				list.add(dcs);
			}else {
				for (int i=0;i<list.size();i++){
					// A lower level restarts the candidate list and an equal level joins it. A
					// higher level passes through the loop without being added.
					if(list.get(i).getInt("level") > dcs.getInt("level")){
						list.clear();
						list.add(dcs);
						break;
					}else if(list.get(i).getInt("level") == dcs.getInt("level")) {
						list.add(dcs);
						break;
					}
				}
			}

		}
		for (DynamicObject dcs : list){
			String longnumber = dcs.getString("longnumber");
			//移除该组织及其下级数据
			list1.add(dcs);
			// Matching on the code plus the separator removes 01 and 01!05 but keeps 011.
			dynamicObjects.removeIf(n -> n.getString("longnumber").equals(longnumber) || n.getString("longnumber").startsWith(longnumber + systemSeparator));
		}
		// Each pass removes at least the rows it picked, so the recursion ends once the collection
		// is empty.
		if (dynamicObjects.size() != 0){
			getMinDynamicObject(dynamicObjects,list1);
		}


		return list1;

	}
	
	/**
	 * Collects nodes for which isLeaf() holds and that lack permission. Every other node,
	 * including a permitted leaf, has its children walked.
	 */
	private static void getLeafNodes(AuthorOrgTreeNode root, Set<AuthorOrgTreeNode> leafnodes) {
		if(root.isLeaf()&&!root.getHasRight()){
			leafnodes.add(root);
		}else{
			for(final Object node:root.getChildren()){
				getLeafNodes((AuthorOrgTreeNode)node, leafnodes);
			}
		}
	}

	
	private static void checkAuthorOrgWithRight(Set<AuthorOrgTreeNode> leafnodes) {
		for(AuthorOrgTreeNode node :leafnodes){
			
			// Removing a leaf may turn its parent into a leaf, so checkParentRight then
			// re-examines the parent.
			node.getParent().removeChild(node);
			checkParentRight(node.getParent());
			
		}
		
	}
	
	/**
	 * Climbs until it reaches a null parent, an ancestor with permission, or one that is not a
	 * leaf. Each unpermitted leaf ancestor on the way is detached from its own parent.
	 */
	private static void checkParentRight(AuthorOrgTreeNode parent) {
		if(parent==null) return;
		if(parent.getHasRight()){
			return;
		}
		if(parent.isLeaf()){
			AuthorOrgTreeNode parent_parent=parent.getParent();
			if(parent_parent!=null)parent_parent.removeChild(parent);
			checkParentRight(parent_parent);
		}
		
	}

}
