/*
 * Builds the report catalog tree for one model and user from eb_reportcatalog rows, and creates
 * any missing root, private, public and share folders. getCustomTreeNode reads the user's own rows
 * together with the model's public-branch rows. It turns them into nodes through getCommomTree,
 * getTemplateCataLogTree and crcyleTransDynaToTreeNode, and writes back repaired longnumbers or
 * renumbered sequences with batch SQL, then clears the entity cache. addRptNodes then hangs
 * eb_reportquery rows and shares received by the user under their folders through setTemplateNodes
 * and setTemplateNode. The data-set tree methods reuse the same builders, and createPublicNode
 * guards public-folder creation with a per-model distributed lock.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 报表分类目录的树，从报表分类目录表取
 * 从reportcatalog中查询分类目录树，同时在目录下按照类别挂载不同类型的报表节点数据
 */
public class ReportCustomTreeBuilder{

    /**
     * Prefix of the distributed lock name; createPublicNode appends the model id so each model
     * gets its own lock, e.g. model 1001 locks "eb_create_pubcategory1001".
     */
    public static final String EB_CREATE_PUBLICK_CATEGORY = "eb_create_pubcategory";

    /**
     * 查询分类目录树
     *
     * @param model 模型id
     * @param userId 用户id
     * @return 分类目录树
     */

    public static CustomTreeNode getCustomTreeNode(Long model, Long userId) {
        // Without a model id nothing is queried or created and the caller gets null.
        if (IDUtils.isNull(model)) {
            return null;
        }

        //所有的分类目录树的数据
        DynamicObjectCollection dys = getCategory(model, userId);

        // The public-folder check runs only when rows were found; an empty result falls through to
        // the full-creation branch below.
        if(CollectionUtils.isNotEmpty(dys)){
            //判断是否有公共节点，如果没有，则生成一个公共节点(条件：关联树不为空)
            Optional<DynamicObject> publicNode = dys.stream().filter(
                    x -> x.getString("longnumber").equals("root.02_sys")).findFirst();
            // getCategory returns public-branch rows of every creator, so absence here means the
            // model has no public folder at all.
            if(!publicNode.isPresent()){
                // The root row can only be one of this user's own rows, because the public filter
                // in getCategory matches only longnumbers under root.02_sys.
                Optional<DynamicObject> rootNumber = dys.stream().filter(x -> x.getString("longnumber")
                        .equals("root")).findFirst();
                if(rootNumber.isPresent() ){
                    final DynamicObject dynamicObject = rootNumber.get();
                    String publicName = ResManager.loadKDString("共享", "ReportCustomTreeBuilder_2",
                            "epm-eb-common", new Object[0]);
                    // Creates the public folder under this user's root with sequence "1" and
                    // number "02_sys", giving longnumber "root.02_sys"; createPublicNode re-checks
                    // under a lock, so concurrent callers get the same row.
                    createPublicNode(model, userId, dynamicObject.getString("name")
                        ,publicName, TimeServiceHelper.now()
                        ,dynamicObject, "1","02_sys");
                    //公共节点创建完进行重新获取
                    dys = getCategory(model, userId);
                }
            }
        }

        //根据查询出来的数据构造一颗树
        CustomTreeNode tree = getCommomTree(dys, Boolean.FALSE);
        // With no rows at all, the whole initial tree (root, private, public, share) is created
        // and returned directly.
        if (tree == null && CollectionUtils.isEmpty(dys)) {
            // 没有任何分类目录数据，创建完整的初始树
            try (final TXHandle createRootCategory = TX.required("createRootCategory")) {
                try {
                    //构造一个树的根节点。
                    tree = createRootReportCataLogTree(model, userId,Boolean.TRUE);

                } catch (Exception ex) {
                    createRootCategory.markRollback();
                    throw new KDBizException(ResManager.loadResFormat("创建分类目录失败", "ReportCustomTreeBuilder_5",
                            "epm-eb-common", ex.getMessage()));
                }
            }
        }else if (tree == null && CollectionUtils.isNotEmpty(dys) ) {
            // 如果是此用户，没有公共类别，但存在其他用户的共享分类，进行创建
            try (final TXHandle createRootCategory = TX.required("createRootCategory")) {
                try {
                    //构造一个树的节点。
                    createRootReportCataLogTree(model, userId,Boolean.FALSE);
                    // Re-read and rebuild, so the existing public folder is attached under the new
                    // root by crcyleTransDynaToTreeNode.
                    dys = getCategory(model, userId);
                    tree = getCommomTree(dys, Boolean.FALSE);
                } catch (Exception ex) {
                    createRootCategory.markRollback();
                    throw new KDBizException(ResManager.loadResFormat("创建分类目录失败", "ReportCustomTreeBuilder_5",
                            "epm-eb-common", ex.getMessage()));
                }
            }
        }else if(tree != null){
            //如果私有节点下的longnumber不对，则进行修复。
            //判断是否有root.01_sys的节点
            Optional<DynamicObject> privateNode = dys.stream().filter(
                    x -> x.getString("number").equals("01_sys")&&x.getString("longnumber")
                            .equals("root.01_sys")).findFirst();
            if(privateNode.isPresent()){
                final DynamicObject dynamicObject = privateNode.get();
                //获取要修复的节点
                CustomTreeNode initPrivateNode = tree.getTreeNode(dynamicObject.getString("id"), 10);
                // Repair only runs when the private folder is in the tree and has children.
                if (! (initPrivateNode == null || CollectionUtils.isEmpty(initPrivateNode.getChildren()))) {
                    // [{fid, longnumber},]
                    Map<Long,String> map = new HashMap<>(16);
                    // 进行递归修复：需要修复的节点longnumber应该为 ：父节点longnumber + . + 子节点number
                    updatePrivateLoneNumber(initPrivateNode,map);
                    if(map.size() > 0){
                        //存在需要修复的数据
                        String updateSql = "update t_eb_reportcatalog  set flongnumber  = ? where fid  = ? ";
                        List<Object[]> params = new ArrayList<>(16);
                        for (Map.Entry<Long, String> ent : map.entrySet()){
                            Long fid = ent.getKey();
                            String longNumber = ent.getValue();
                            Object[] param = new Object[2];
                            // Parameter order follows the placeholders: new longnumber first, row
                            // id second.
                            param[0] = longNumber;
                            param[1] = fid;
                            params.add(param);
                        }
                        //批量更新
                        DB.executeBatch(DBRoute.of("epm"), updateSql, params);
                        //清除缓存
                        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_reportcatalog");
                        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
                        cacheManager.removeByDt();
                        cacheManager.removeByFilterDt();
                    }

                }
            }
        }
        return tree;
    }

    /**
     * 将lonenumber追加到map中
     * @param initPrivateNode 要更新的节点
     * @param map 修复好的数据。
     */
    private static void updatePrivateLoneNumber(CustomTreeNode initPrivateNode, Map<Long, String> map) {
        // Walks the direct children; children with an empty longnumber are skipped and left
        // unchanged.
        for (CustomTreeNode child : initPrivateNode.getChildren()) {
            if(StringUtils.isEmpty(child.getLongnumber())){
                continue;
            }
            // Expected longnumber is the parent's (already repaired) longnumber plus "." plus the
            // child's number.
            String newLonNumber = initPrivateNode.getLongnumber() + "." + child.getNumber();
            // Recursion only goes below a child whose longnumber was changed; the subtree of a
            // child that already matches is not visited.
            if(!child.getLongnumber().equals(newLonNumber)){
                child.setLongnumber(newLonNumber);
                child.setCategory("floder");
                // Keyed by id, so repeated visits of a node overwrite rather than duplicate its
                // update.
                map.put(IDUtils.toLong(child.getId()),child.getLongnumber());
                if(CollectionUtils.isNotEmpty(child.getChildren())){
                    updatePrivateLoneNumber(child,map);
                }
            }
        }
    }

    /**
     * 获取分类目录中的所有分类目录信息
     * @param model
     * @param userId
     * @return
     */
    private static DynamicObjectCollection getCategory(Long model, Long userId) {
        // The pattern matches the public folder "root.02_sys" and every longnumber below it.
        String value = "root.02_sys%";
        String selectFields = "id,name,number,parent,sequence,longnumber";

        QFilter modleFilter = new QFilter("model", "=", model);

        // The filters combine so the result holds this user's rows outside the public branch plus
        // the model's public-branch rows whatever their creator.
        QFilter userFilter = new QFilter("creator", "=",userId);
        userFilter.and(new QFilter("longnumber", "not like", value));

        QFilter publicFilter = new QFilter("longnumber", "like", value);
        modleFilter.and(userFilter.or(publicFilter));

        // Ordering by sequence fixes the order of siblings in the LinkedHashSets built by
        // getCommomTree.
        String orderBys = "sequence";
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_reportcatalog", selectFields, new QFilter[]{modleFilter}, orderBys);
        return dys;
    }

    /**
     * 根据指定的数据对象构造一颗树
     *
     * @param modelid
     * @return
     */
    public static CustomTreeNode createRootReportCataLogTree(Long modelid, Long userId, boolean needPublic) {

        // Display names come from the resource bundle, so saved names follow the current language.
        String rootName = ResManager.loadKDString("全部分类", "ReportCustomTreeBuilder_0", "epm-eb-common", new Object[0]);
        String defName = ResManager.loadKDString("私有", "ReportCustomTreeBuilder_1", "epm-eb-common", new Object[0]);
        String publicName = ResManager.loadKDString("共享", "ReportCustomTreeBuilder_2", "epm-eb-common", new Object[0]);
        String shareName = ResManager.loadKDString("分享给我的", "ReportCustomTreeBuilder_3", "epm-eb-common", new Object[0]);

        Date nowDate = TimeServiceHelper.now();
        // Root row: parent "0" marks the top level, level 1, not a leaf, longnumber "root".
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

        final DynamicObject[] rootDys = { rootDy };
        // The root is saved before the folders below are built, because they read its id as their
        // parent.
        SaveServiceHelper.save(rootDys);

        final CustomTreeNode root = new CustomTreeNode(rootDy.getString("id"), rootName, "root");
        root.setLongnumber(rootDy.getString("longnumber"));
        root.setCategory("root");

        //模型私有根节点
        DynamicObject defDy = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
        defDy.set("model", modelid);
        defDy.set("parent", rootDy.getLong("id"));
        defDy.set("sequence", "0");
        defDy.set("status", "C");
        defDy.set("enable", "1");
        defDy.set("creator", userId);
        defDy.set("createtime", nowDate);
        defDy.set("number", "01_sys");
        defDy.set("longnumber", "root.01_sys");
        defDy.set("name", defName);
        defDy.set("fullname", rootName + "." + defName);
        defDy.set("level", "2");
        defDy.set("isleaf", "1");

        final DynamicObject[] defDys = { defDy };
        SaveServiceHelper.save(defDys);


        // The public folder is skipped when needPublic is false, as in the branch where the model
        // already has one.
        if(needPublic){
            //模型公有根节点
            DynamicObject pubDy = createPublicNode(modelid, userId, rootName, publicName, nowDate, rootDy,
                    "1", "02_sys");
            CustomTreeNode pub = new CustomTreeNode(pubDy.getString("id"), publicName, "02_sys");
            pub.setLongnumber(pubDy.getString("longnumber"));
            //分类目录增加
            pub.setCategory("init-category");
            root.addChild(pub);
        }


        //分享给我的根节点
        DynamicObject shareDy = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
        shareDy.set("model", modelid);
        shareDy.set("parent", rootDy.getLong("id"));
        shareDy.set("sequence", "2");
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

        final DynamicObject[] shareDys = { shareDy };
        SaveServiceHelper.save(shareDys);

        final CustomTreeNode share = new CustomTreeNode(shareDy.getString("id"), shareName, "share");
        share.setCategory("share-category");
        share.setLongnumber(shareDy.getString("longnumber"));

        // The returned root lists the public folder first when it was created, then private, then
        // share, since this in-memory tree is not sorted by sequence.
        final CustomTreeNode def = new CustomTreeNode(defDy.getString("id"), defName, "01_sys");
        def.setLongnumber(defDy.getString("longnumber"));
        def.setCategory("init-category");
        root.addChild(def);
        root.addChild(share);

        return root;
    }

    /** 初始化插入公共节点
     * @param modelid 模型id
     * @param userId 用户id
     * @param rootName 根节点名称
     * @param publicName 公共节点名称
     * @param nowDate 日期
     * @param rootDy 根节点
     * @param sequence 排序
     * @param keyPublicnum 公共节点编码
     */
    @NotNull
    private static DynamicObject createPublicNode(Long modelid, Long userId, String rootName, String publicName, Date nowDate, DynamicObject rootDy, String sequence, String keyPublicnum) {

        // 查询公共根节点id
        QFilter qFilter = new QFilter("model", "=", modelid);
        // The lookup is model-wide and ignores the creator, so a model holds one folder per key
        // number, e.g. "root.02_sys".
        qFilter.and("longnumber", "=", "root." + keyPublicnum);
        DynamicObject[] ids = BusinessDataServiceHelper.load("eb_reportcatalog",
                "id", new QFilter[]{qFilter});
        // 如果存在，则返回
        // 如果不存在，则创建
        if (ids.length > 0) {
            return ids[0];
        }
        // 防止创建多个公共节点，使用分布式锁
        DLock dLock = DLock.create(EB_CREATE_PUBLICK_CATEGORY + modelid);
        dLock.fastMode();
        boolean lockFlag = dLock.tryLock(5000);
        if (! lockFlag) {
            throw new KDBizException(ResManager.loadKDString("该体系的分类目录正在创建中，请稍后尝试。",
                    "ReportCustomTreeBuilder_4",
                    "epm-eb-common", new Object[0]));
        }
        // 加锁成功了，就要做校验
        try {
            // Checked again under the lock because another caller may have created the folder
            // between the first lookup and acquiring the lock.
            DynamicObject[] lockedIds = BusinessDataServiceHelper.load("eb_reportcatalog",
                    "id", new QFilter[]{qFilter});
            if (lockedIds.length > 0) {
                return lockedIds[0];
            }
            //模型公有根节点
            DynamicObject pubDy = BusinessDataServiceHelper.newDynamicObject("eb_reportcatalog");
            pubDy.set("model", modelid);
            pubDy.set("parent", rootDy.getLong("id"));
            pubDy.set("sequence", sequence);
            pubDy.set("status", "C");
            pubDy.set("enable", "1");
            pubDy.set("creator", userId);
            pubDy.set("createtime", nowDate);
            pubDy.set("number", keyPublicnum);
            pubDy.set("longnumber", "root." + keyPublicnum);
            pubDy.set("name", publicName);
            pubDy.set("fullname", rootName + "." + publicName);
            pubDy.set("level", "2");
            pubDy.set("isleaf", "1");

            final DynamicObject[] pubDys = { pubDy };
            SaveServiceHelper.save(pubDys);
            return pubDy;
        } finally {
            // Unlocking in finally releases the lock on both return paths and when the save
            // throws.
            dLock.unlock();
        }
    }

    /**
     * 构造一个树对象
     *
     * @param dys   原始数据
     * @param isDimSet 是否是维度设置页面调用
     * @return
     */
    public static CustomTreeNode getCommomTree(List<DynamicObject> dys, boolean isDimSet) {
        // Null or empty input yields null, which getCustomTreeNode treats as "create the initial
        // tree".
        if (dys == null || dys.size() == 0) {
            return null;
        }
        // Nodes grouped by parent id; LinkedHashSet keeps the input row order among siblings.
        Map<Long, Set<CustomTreeNode>> allnodes = new HashMap<>(16);
        //根据数据库查询到的数据分离出节点
        CustomTreeNode publicNode = null;
        for (DynamicObject dy : dys) {
            Long parentid = dy.getLong("parent");
            Set<CustomTreeNode> childs = allnodes.get(parentid);
            if (childs == null) {
                childs = new LinkedHashSet<>();
                allnodes.put(parentid, childs);
            }
            CustomTreeNode child = new CustomTreeNode(dy.getString("id"), dy.getString("name"), dy.getString("number"));

            // Field presence is checked because callers select different columns;
            // getDimSetCataTree rows carry neither longnumber nor sequence, so their seq stays at
            // the node's default.
            DataEntityPropertyCollection dyPropertys = dy.getDynamicObjectType().getProperties();

            if(dyPropertys.containsKey("longnumber")){
                child.setLongnumber(dy.getString("longnumber"));
                // Remembers the public folder so it can be re-homed under whichever node has
                // longnumber "root", even if its stored parent is another user's root.
                if ("root.02_sys".equals(dy.getString("longnumber"))) {
                    publicNode = child;
                }
            }

            if(dyPropertys.containsKey("sequence")){
                child.setSeq(dy.getInt("sequence"));
            }

            childs.add(child);
        }
        // 根据新排序重新构造树结构
        CustomTreeNode result = getTemplateCataLogTree(allnodes, isDimSet,publicNode);

        // Only the root's direct children are sorted by seq here; deeper levels keep the order set
        // in crcyleTransDynaToTreeNode.
        if (result != null) {
            List<CustomTreeNode> children = result.getChildren();
            if (children != null && children.size() > 0) {
                children.sort((left, right) -> Integer.compare(left.getSeq(), right.getSeq()));
            }
        }

        return result;
    }

    /**
     * 构造一个模型下的树形结构
     *
     * @param allnodes 转换过的树节点列表
     * @param publicNode
     * @return
     */
    private static CustomTreeNode getTemplateCataLogTree(Map<Long, Set<CustomTreeNode>> allnodes, boolean isDimSet, CustomTreeNode publicNode) {
        // Synthetic node whose id "0" matches the parent value of top-level rows.
        final CustomTreeNode rootNode = new CustomTreeNode("0", null, null);
        Map<Long, Integer> needUpdateSeq = new HashMap<>(16);

        crcyleTransDynaToTreeNode(rootNode, allnodes, isDimSet,publicNode,needUpdateSeq);

        // needUpdateSeq is filled during the recursion with new sibling positions; they are
        // written in one batch, then the eb_reportcatalog cache is cleared.
        if(needUpdateSeq.size() > 0){
            // 排序重复了，更新原始排序
            String updateSql = "update t_eb_reportcatalog  set fsequence  = ? where fid  = ? ";

            List<Object[]> params = new ArrayList<>(16);

            for(Map.Entry<Long,Integer> ent: needUpdateSeq.entrySet()){
                Long fid = ent.getKey();
                Integer seq = ent.getValue();
                Object[] param = new Object[2];
                param[0] = seq;
                param[1] = fid;
                params.add(param);
            }
            //批量更新
            DB.executeBatch(DBRoute.of("epm"), updateSql, params);
            //清除缓存
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_reportcatalog");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
            cacheManager.removeByFilterDt();
        }

        if (rootNode.getChildren() == null || rootNode.getChildren().size() == 0) {
            return null;
        }
        // If several rows have parent "0", only the first in sequence order becomes the returned
        // root.
        return rootNode.getChildren().get(0);
    }

    /**
     * 根据按父节点分组的节点递归的进行层级转换
     *
     * @param parent   根节点
     * @param allnodes 转换过的树节点列表
     */
    private static void crcyleTransDynaToTreeNode(CustomTreeNode parent
            , Map<Long, Set<CustomTreeNode>> allnodes, boolean isDimSet, CustomTreeNode publicNode, Map<Long, Integer> needUpdateSeq) {
        String id = parent.getId();
        // Children are looked up by this node's id converted to Long, matching the parent keys
        // built in getCommomTree.
        Set<CustomTreeNode> childs = allnodes.get(IDUtils.toLong(id));
        if (childs != null && childs.size() > 0) {
            // The public folder is added to the children of the node with longnumber "root", so it
            // appears under the current user's root.
            if(publicNode != null && "root".equals(parent.getLongnumber())){
                childs.add(publicNode);
            }

            // Finds any seq value shared by two or more siblings, e.g. sequences 0, 1, 1 produce a
            // group for 1 with two nodes.
            Optional<List<CustomTreeNode>> first = childs.stream()
                    .collect(Collectors.groupingBy(CustomTreeNode::getSeq, Collectors.toList()))
                    .values().stream().filter(x -> x.size() > 1).findFirst();

            boolean isNeedUpdateSeq = false;
            Integer index = 0;
            if(first.isPresent()){
                // 需要进行修改数据库值了
                isNeedUpdateSeq = true;
                // All siblings are renumbered by set order, not only the duplicates: 0, 1, 1
                // becomes 0, 1, 2, and each id is recorded for the database update.
                for (CustomTreeNode child : childs){
                    needUpdateSeq.put(IDUtils.toLong(child.getId()), index++);

                }
            }

            // Index restarts so the in-memory seq matches the recorded value, as both loops walk
            // the same set in the same order.
            index = 0;
            for (CustomTreeNode child : childs) {

                // Category follows the fixed longnumbers of the built-in folders; any other folder
                // is "floder", or "dim-category-floder" when building the data-set tree.
                if("root".equals(child.getLongnumber())){
                    child.setCategory("root");
                }else if("root.01_sys".equals(child.getLongnumber())){
                    child.setCategory("init-category");
                }else if("root.share".equals(child.getLongnumber())){
                    child.setCategory("share-category");
                }else if("root.02_sys".equals(child.getLongnumber())) {
                    //公共
                    child.setCategory("init-category");
                }else{
                    //普通分类目录
                    child.setCategory(isDimSet ? "dim-category-floder" : "floder");
                }
                child.setParentId(parent.getId());
                parent.addChild(child);
                if(isNeedUpdateSeq){
                    child.setSeq(index++);
                }
                // Depth-first: each child's own subtree is built before its next sibling is
                // handled.
                crcyleTransDynaToTreeNode(child, allnodes, isDimSet, publicNode,needUpdateSeq);
            }
        }
    }


    /** 根据分类目录的longnumber判断是否是分享节点
     * @param longNumer longnumber
     * @return boolean
     */
    public static boolean isShareNode(String longNumer) {
        // Null or empty yields false; any longnumber starting with "root.share", such as the share
        // folder itself or "root.share.x", yields true.
        if (StringUtils.isEmpty(longNumer)) {
            return false;
        }
        return longNumer.startsWith("root.share");
    }


    /**
     * 加载报表节点
     * @param customTreeNode
     * @param userId
     * @param modelid
     * @param startReport
     * @return
     */
    public static CustomTreeNode addRptNodes(CustomTreeNode customTreeNode, Long userId,
                                             Long modelid, Set<String> startReport) {
        CustomTreeNode result = customTreeNode;
        // A null tree is passed straight back.
        if (customTreeNode == null) {
            return result;
        }

        // Collects the ids of the whole subtree, the start node included, to query all its reports
        // at once.
        List<Long> allnodes = new ArrayList<>();
        allnodes.add(IDUtils.toLong(customTreeNode.getId()));
        getNodeIds(customTreeNode,allnodes);

        // reportcatalog is aliased as catalog and its longnumber as catelongnumber, which
        // setTemplateNode reads when filling in missing types.
        String selectFields = "number,name,id,templatetype,reportcatalog catalog,sequence,model,template"
                + ",dataset,sourceid,type,reportcatalog.longnumber catelongnumber";
        QFilter filter = new QFilter("reportcatalog", "in",allnodes);
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_reportquery", selectFields
                , new QFilter[]{filter});
        // Grouped by catalog id as a string so the keys match node ids in setTemplateNodes.
        Map<String,List<DynamicObject>> templatesMap = templates.stream().collect(Collectors.groupingBy(
                dy->dy.getString("catalog")
        ));
        // Fields copied into each report node's data map.
        List<String> dataField = Arrays.asList("catalog","templatetype","model","template","number","dataset");
        Map<String, Set<Long>> needUpdateType = new HashMap<>(2);
        Map<String, Integer> needUpdateSeq = new HashMap<>(16);
        // The "default" flag marks regular report nodes; startReport collects source ids, and the
        // two maps collect type and sequence repairs.
        setTemplateNodes(customTreeNode, templatesMap,dataField,"default",startReport,needUpdateType,needUpdateSeq);

        // needUpdateType maps a type value ("1" for reports under the public branch, "0"
        // otherwise) to the ids of reports whose type was empty.
        if(needUpdateType.size() > 0){
            // 类型为空的报表，补充类型
            String updateSql = "update t_eb_reportquery  set ftype = ? where fid  = ? ";

            List<Object[]> params = new ArrayList<>(16);

            for(Map.Entry<String,Set<Long>> ent: needUpdateType.entrySet()){
                String type = ent.getKey();
                Set<Long> fids = ent.getValue();
                if(CollectionUtils.isNotEmpty(fids)){
                    for(Long fid: fids){
                        Object[] param = new Object[2];
                        param[0] = type;
                        param[1] = fid;
                        params.add(param);
                    }
                }

            }
            //批量更新
            DB.executeBatch(DBRoute.of("epm"), updateSql, params);
            //清除缓存
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_reportquery");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
            cacheManager.removeByFilterDt();
        }

        // needUpdateSeq holds report ids with new positions from sibling groups that had duplicate
        // sequences.
        if(needUpdateSeq.size() > 0){
            // 排序重复了，更新原始排序
            String updateSql = "update t_eb_reportquery  set fsequence = ? where fid  = ? ";

            List<Object[]> params = new ArrayList<>(16);

            for(Map.Entry<String,Integer> ent: needUpdateSeq.entrySet()){
                String id = ent.getKey();
                Integer seq = ent.getValue();
                Object[] param = new Object[2];
                param[0] = seq;
                // The report id arrives as a string key and is converted to Long for the fid
                // placeholder.
                param[1] = IDUtils.toLong(id);
                params.add(param);
            }
            //批量更新
            DB.executeBatch(DBRoute.of("epm"), updateSql, params);
            //清除缓存
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType("eb_reportquery");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
            cacheManager.removeByFilterDt();
        }

        // Shares are attached in place on the same tree; the return value is not needed.
        addRptShartNodes(customTreeNode,userId,modelid);


        return result;
    }

    /**
     * 加载共享节点
     * @param customTreeNode
     *          分类目录
     * @param userId
     * @param modelid
     * @return
     */
    private static CustomTreeNode addRptShartNodes(CustomTreeNode customTreeNode, Long userId,
                                                   Long modelid) {
        CustomTreeNode result = customTreeNode;
        if (customTreeNode == null) {
            return result;
        }
        // Only direct children of the given node are searched for the share folder.
        List<CustomTreeNode> childs = customTreeNode.getChildren();
        if(childs == null || childs.size() == 0){
            return result;
        }

        CustomTreeNode shareNode = null;
        for(CustomTreeNode child: childs){
            // The share folder is matched by number "share", ignoring case.
            if(child.getNumber().equalsIgnoreCase("share")){
                shareNode = child;
                break;
            }
        }
        if(shareNode == null){
            return result;
        }

        // The name column is built as name(number), e.g. "Budget(B01)", and templatetype is the
        // constant '1' for each share row.
        String selectFields = "number,name||'('||number||')' as name,id,sharers,receiver,messageid,reportcatalog,'1' as templatetype,formid,dataset";
        // Only active shares (status "A") received by this user in this model, excluding template
        // types "M" and "E".
        QFilter qFilter1 = new QFilter("receiver", "=", userId);
        QFilter qFilter2 = new QFilter("sharestatus", "=", "A");
        QFilter qFilter3 = new QFilter("modelid", "=", modelid);
        QFilter qFilter4 = new QFilter("templatetype", "not in", new String[]{"M", "E"});
        DynamicObjectCollection shareDys = QueryServiceHelper.query("eb_reportshare", selectFields, new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        List<String> dataField = Arrays.asList("sharers", "receiver", "reportcatalog", "messageid", "templatetype", "formid", "number","dataset");
        Map<String, List<DynamicObject>> templatesMap = new HashMap<>(16);
        // Every share row is filed under the share folder's id, so all of them become direct
        // children of that folder.
        templatesMap.put(shareNode.getId(), shareDys);
        // The null sets and maps turn off source-id collection and type or sequence repair for
        // shares.
        setTemplateNodes(shareNode, templatesMap, dataField, "share", null,null,null);
        return result;
    }

    /** 获取childer的id
     * @param parent 父节点
     * @param allnodes  id列表
     */
    private static void getNodeIds(CustomTreeNode parent,List<Long> allnodes){
        // Preorder walk appending every descendant id to the list.
        List<CustomTreeNode> childs =  parent.getChildren();
        if(childs != null && childs.size()>0){
            for(CustomTreeNode child : childs){
                allnodes.add(IDUtils.toLong(child.getId()));
                getNodeIds(child,allnodes);
            }
        }
    }

    /**
     * 根据查询回来的模板树
     * @param curNode
     * @param templatesMap
     * @param dataField
     * @param flag
     */
    private static void setTemplateNodes(CustomTreeNode curNode
            , Map<String, List<DynamicObject>> templatesMap,List<String> dataField,String flag
            ,Set<String> startReport, Map<String, Set<Long>> needUpdateType,Map<String, Integer> needUpdateSeq ) {
        String noteId = curNode.getId();
        // Only nodes whose id has report rows get children added; traversal continues into all
        // children either way.
        if(templatesMap.containsKey(noteId)){
            setTemplateNode(curNode, templatesMap.get(noteId), dataField, flag,startReport,needUpdateType,needUpdateSeq);
        }

        List<CustomTreeNode> childs = curNode.getChildren();
        if(childs != null && childs.size() > 0){
            // Report nodes appended above are visited too, but only catalog ids are map keys, so
            // nothing is attached under them.
            for(CustomTreeNode child : childs){
                setTemplateNodes(child, templatesMap, dataField,flag,startReport, needUpdateType,needUpdateSeq);
            }
        }

    }

    /**
     * 根据查询回来的模板来设置模板树
     * @param curNode
     * @param templates
     * @param dataFields
     * @param flag
     */
    private static void setTemplateNode(CustomTreeNode curNode,List<DynamicObject> templates
            , List<String> dataFields,String flag,Set<String> startReport, Map<String, Set<Long>> needUpdateType,Map<String, Integer> needUpdateSeq  ) {

       // Duplicate-sequence detection only runs when a repair map is supplied and the rows carry a
       // sequence column.
       Boolean needUpSeq = false;
       if(CollectionUtils.isNotEmpty(templates) && needUpdateSeq != null){
           Boolean hasProperty = templates.get(0).getDynamicObjectType().getProperties().containsKey("sequence");
           if(hasProperty){
               Map<Integer, List<DynamicObject>> sequence = templates.stream().collect(Collectors.groupingBy(t -> t.getInt("sequence")));
               for(List<DynamicObject> value : sequence.values() ){
                   if(CollectionUtils.isNotEmpty(value) && value.size() > 1){
                       needUpSeq = true;
                       break;
                   }
               }
           }
       }

        // seq is the report's position in the list; with duplicates it becomes the new sequence,
        // e.g. sequences 5, 5, 7 become 0, 1, 2 and all three are recorded.
        int seq = 0;
        for (DynamicObject template : templates) {
            CustomTreeNode child = new CustomTreeNode(template.getString("id"),
                    template.getString("name"), template.getString("number"));
            // Under "default", reports in folders whose longnumber starts with "root.02_sys" are
            // "report-public", others "report".
            if("default".equals(flag)){
                String longnumber = curNode.getLongnumber();
                if(StringUtils.isNotEmpty(longnumber) && longnumber.startsWith("root.02_sys")){
                    // 公共节点
                    child.setCategory("report-public");
                }else{
                    child.setCategory("report");
                }
            }else if("share".equals(flag)){
                child.setCategory("report-share");
            }else if("dimSet".equals(flag)){
                child.setCategory("dim-category");
            }

            // startReport is non-null only on the addRptNodes path; each non-empty sourceid is
            // added to it.
            if(startReport != null ){
                //收集来源id
                boolean hasSource = template.getDynamicObjectType().getProperties().containsKey("sourceid");
                if(hasSource){
                    String sourceId = template.getString("sourceid");
                    if(StringUtils.isNotEmpty(sourceId)){
                        startReport.add(sourceId);
                    }
                }

            }
            Boolean hasType = template.getDynamicObjectType().getProperties().containsKey("type");
            if(hasType && needUpdateType != null){
                String type = template.getString("type");
                // An empty type is derived from the folder path: "root.02_sys" or anything under
                // "root.02_sys." gives "1", e.g. "root.02_sys.a"; "root.01_sys" gives "0".
                if(StringUtils.isEmpty(type)){
                    // 为空，需要进行修改
                    String catelongnumber = template.getString("catelongnumber");
                    if(StringUtils.isNotEmpty(catelongnumber) && (catelongnumber.equals("root.02_sys") || catelongnumber.startsWith("root.02_sys."))){
                        //公共节点下
                        Set<Long> set = needUpdateType.computeIfAbsent("1", key -> new HashSet<>(16));
                        set.add(template.getLong("id"));
                    }else{
                        Set<Long> set = needUpdateType.computeIfAbsent("0", key -> new HashSet<>(16));
                        set.add(template.getLong("id"));
                    }

                }
            }
            // A report node's longnumber is its own number, not a dotted path.
            child.setLongnumber(template.getString("number"));
            Boolean hasProperty = template.getDynamicObjectType().getProperties().containsKey("sequence");
            if(hasProperty){
                if(needUpSeq){
                    needUpdateSeq.put(template.getString("id"),seq);
                    child.setSeq(seq);
                }else{
                    child.setSeq(template.getInt("sequence"));
                }
            }
            child.setParentId(curNode.getId());
            Map<String,Object> data = new HashMap<>(16);
            // Each listed field is read as a string into the node's data map.
            for(String field : dataFields){
                data.put(field,template.getString(field));
            }
            child.setData(data);
            curNode.addChild(child);
            seq ++;
        }

    }


    /**
     * 校验分类目录下和其子目录是否有模板
     * @param customTreeNode
     *          当前分类目录
     * @param model
     *         模型id
     * @param userId
     *          人员id
     * @return
     *         Map {hasReport:是否有,categoryId:分类目录和子目录Id列表}
     */
    public static Map<String, Object> categoryHasReport(CustomTreeNode customTreeNode
            , Long model, Long userId) {

        Map<String, Object> result = new HashMap<>(16);
        // hasReport defaults to false; categoryId is only filled when the catalog row is found.
        result.put("hasReport",Boolean.FALSE);

        if(customTreeNode == null){
            return result;
        }
        // Only category "report" returns early; other categories go on to the catalog lookup.
        if("report".equals(customTreeNode.getCategory())){
            // 所选的是报表节点
            return  result;
        }
        String selectFields = "id,longnumber";
        QFilter idFilter = new QFilter("id", "=", IDUtils.toLong(customTreeNode.getId()));
        QFilter[] filters = new QFilter[]{idFilter};
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_reportcatalog", selectFields, filters);
        if(CollectionUtils.isEmpty(dys)){
            return result;
        }

        QFilter modleFilter = new QFilter("model", "=", model);
        QFilter userFilter = new QFilter("creator", "=",userId);
        // Descendants are found by longnumber prefix, limited to this model and creator, e.g.
        // "root.01_sys" matches "root.01_sys.A" and deeper.
        QFilter numberFilter = new QFilter("longnumber", "like",dys.get(0).getString("longnumber")+".%");
        QFilter[] filters2 = new QFilter[]{modleFilter,userFilter,numberFilter};
        DynamicObjectCollection query = QueryServiceHelper.query("eb_reportcatalog", selectFields, filters2);

        Set<Long> categoryId = new HashSet<>(16);
        categoryId.add(dys.get(0).getLong("id"));
        Set<Long> id = query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        categoryId.addAll(id);

        QFilter filter = new QFilter("reportcatalog", "in",categoryId);

        // One exists query over the folder and all its descendants decides hasReport.
        boolean exists = QueryServiceHelper.exists("eb_reportquery", new QFilter[]{filter});
        result.put("hasReport",exists);
        result.put("categoryId",categoryId);
        return result;
    }


    /**
     * 获取查询回来的数据集分类树结构
     *
     * @param modelid
     * @return
     */
    public static CustomTreeNode getDimSetCataTree(Long modelid, String algokey) {
        // No longnumber or sequence is selected, so getCommomTree sets neither on data-set nodes,
        // and the built-in folder categories don't apply.
        String selectFields = "id,name,number,parent,longname";
        QFilter modleFilter = new QFilter("model", "=", modelid);
        QFilter[] filters = new QFilter[]{modleFilter};
        String orderBys = "";
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_datasetcatalog", selectFields, filters, orderBys);
        //根据查询出来的数据构造树，没有数据时创建根节点
        CustomTreeNode tree = getCommomTree(dys, Boolean.TRUE);
        // With no data-set catalogs, a root is created through TemplateCataLogTreeBuilder and only
        // its id and name are used.
        if (tree == null) {
            TemplateCataLogTree root = TemplateCataLogTreeBuilder.createRootApplyTemplateLogTree(modelid, "eb_datasetcatalog");
            tree = new CustomTreeNode(String.valueOf(root.getId()), root.getName(), "root");
            tree.setCategory("root");
        }
        return tree;
    }

    /**
     * 将数据集加载到分类树结构中
     *
     * @param customTreeNode
     * @return
     */
    public static CustomTreeNode addExistDimSetNodes(CustomTreeNode customTreeNode, List<Long> dataSetNumber) {
        CustomTreeNode result = customTreeNode;
        if (customTreeNode == null) {
            return result;
        }

        // Collects the ids of the whole subtree, including the start node, to query its data sets
        // in one call.
        List<Long> allnodes = new ArrayList<>();
        allnodes.add(IDUtils.toLong(customTreeNode.getId()));
        getNodeIds(customTreeNode,allnodes);

        String selectFields = "id,number,name,catalog,model";
        QFilter filter = new QFilter("catalog", "in",allnodes);
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_dataset", selectFields
                , new QFilter[]{filter});
        //只保留指定的数据集
        templates.removeIf(row -> !dataSetNumber.contains(row.getLong("id")));
        Map<String,List<DynamicObject>> templatesMap = templates.stream().collect(Collectors.groupingBy(
                dy->dy.getString("catalog")
        ));
        List<String> dataField = Arrays.asList("catalog","model","number");
        // The "dimSet" flag gives nodes the "dim-category" category, with no source-id collection
        // or repair.
        setTemplateNodes(customTreeNode, templatesMap,dataField,"dimSet",null,null,null);
        return result;
    }

    /**
     * 根据指定的数据对象构造一颗树
     *
     * @param modelid
     * @return
     */
    public static CustomTreeNode createRootTemplateCataLogTree(Long modelid) {

        String rootName = ResManager.loadKDString("全部分类", "ReportCustomTreeBuilder_0", "epm-eb-common", new Object[0]);

        Date nowDate = TimeServiceHelper.now();
        // Same root layout as createRootReportCataLogTree but in eb_templatecatalog, with the
        // creator taken from the current user and no child folders.
        DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject("eb_templatecatalog");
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

        final DynamicObject[] rootDys = { rootDy };
        SaveServiceHelper.save(rootDys);

        // The returned node has no longnumber set, only id, name, number "root" and category
        // "root".
        final CustomTreeNode root = new CustomTreeNode(rootDy.getString("id"), rootName, "root");
        root.setCategory("root");
        return root;
    }

}
