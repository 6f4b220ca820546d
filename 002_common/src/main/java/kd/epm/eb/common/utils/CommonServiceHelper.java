/*
 * Static helpers shared by form plugins and services: they resolve the application from a view's
 * app id, flatten DataSet rows into maps or lists keyed by lower-case names, open modal error and
 * confirm forms, and query or update entity records through the platform query and save helpers.
 * The tree search methods work as a pair over an IPageCache. searchTreeNode reads a JSON tree root
 * stored under a key the caller chooses, collects the matching node ids, and stores them with the
 * current index and the search text under suffixed keys. nextOrBeforeMatchNode later moves that
 * index. Other helpers split long log text into parts, step through Cartesian products by
 * mixed-radix counting, and build display text.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;

public class CommonServiceHelper {
    
    /**
     * 查询应用
     * @param view
     * @return
     */
    public static ApplicationTypeEnum queryApp(IFormView view){
        // Defaults to EB and is kept only when the show parameter carries no app id.
        ApplicationTypeEnum app=ApplicationTypeEnum.EB;
        
        String appNumber=view.getFormShowParameter().getAppId();
        if(StringUtils.isEmpty(appNumber)) {
            return app;
            
        }else {
            app = ApplicationTypeEnum.getEnumByNumber(appNumber, view);
            return app;
        }
    }
    

    /**
     * 查询EB应用, 应用编码为空时返回EB
     * @param view
     * @return
     */
    public static ApplicationTypeEnum queryEBApp(IFormView view) {
        // Resolves the same way as queryApp: a null or empty app id yields EB, and any other id is
        // looked up together with the view.
        String appNumber = view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appNumber)) {
            return ApplicationTypeEnum.EB;
        } else {
            return ApplicationTypeEnum.getEnumByNumber(appNumber, view);
        }
    }
    
    /**
     * DataSet转List<Map<String,Object>>
     * 
     * @param ds
     * @return
     */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        // Returns an empty list, not null, for a null or empty DataSet, so callers can iterate the
        // result directly.
        List<Map<String, Object>> rst = new LinkedList<Map<String, Object>>();
        if (null == ds || ds.isEmpty()) {
            return rst;
        }
        RowMeta rowMeta = ds.getRowMeta();
        Row row;
        // Reads forward with hasNext/next, which advances the DataSet's cursor to its end.
        while (ds.hasNext()) {
            row = ds.next();
            rst.add(transDataSetRow(rowMeta, row));
        }

        return rst;
    }

    /**
     * Builds one map for the row, keyed by each lower-cased column name, so a column named
     * BudgetId is read as budgetid. The LinkedHashMap keeps the select order for callers that
     * iterate entries.
     */
    public static Map<String, Object> transDataSetRow(RowMeta rowMeta, Row row){
        int fieldCount = rowMeta.getFieldCount();
        Map<String, Object> rowObjs = new LinkedHashMap<>(fieldCount);
        for (int index = 0; index < fieldCount; index++) {
            rowObjs.put(rowMeta.getFieldName(index).toLowerCase(), row.get(index));
        }
        return rowObjs;
    }
    
    /**
     * 单字段DataSet转List
     * @param ds
     * @param field
     * @return
     */
    public static List<Object> transDataSetByField(DataSet ds, String field) {
        // Collects the named field's value from each row in row order, keeping duplicates and
        // nulls as they come.
        List<Object> rst = new LinkedList<>();
        if (null == ds || ds.isEmpty()) {
            return rst;
        }
        for(Row row:ds) {
            rst.add(row.get(field));
        }
        return rst;
    }

    /**
     * DataSet 为一行，转Map
     * 
     * @param ds
     * @return
     */
    public static Map<String, Object> transDataMap(DataSet ds) {
        // Unlike transDataSet, a null DataSet gives null rather than an empty result.
        if (null == ds) {
            return null;
        }
        Map<String, Object> rst = null;
        int count = ds.getRowMeta().getFieldCount();
        Row row;
        // Only the first row is read and later rows are left unread. A DataSet with no rows also
        // yields null.
        if (ds.hasNext()) {
            row = ds.next();
            rst = new HashMap<String, Object>(count);
            for (int index = 0; index < count; index++) {
                rst.put(ds.getRowMeta().getFieldName(index).toLowerCase(),
                        row.get(index));
            }
        }
        return rst;
    }
    
	/**
	 * Converts a row the caller already took from ds and uses ds only for its column names. Keys
	 * are lower-cased as in transDataSetRow, but the HashMap does not keep column order.
	 */
	public static Map<String, Object> transDataMap(DataSet ds, Row row){
		if( ds == null || row == null ) {
			return null;
		}
		
		int count = ds.getRowMeta().getFieldCount();
		Map<String, Object> rst = new HashMap<String, Object>(count);
		for (int index = 0; index < count; index++) {
		    rst.put(ds.getRowMeta().getFieldName(index).toLowerCase(),
		            row.get(index));
		}
		return rst;
	}

    // 弹出错误信息列表 表单
    public static void showErrorInfoForm(IFormView view, List<String> errorInfo, String caption) {
        // Opens the eb_errorinfo form modally and passes the message list as its errorInfo custom
        // parameter.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_errorinfo");
        showParam.setCustomParam("errorInfo", errorInfo);
        // A null or empty caption falls back to the localized default caption for an error list.
        if (caption == null || caption.equals("")) {
            caption = ResManager.loadKDString("错误列表", "CommonServiceHelper_0", "epm-eb-common");
        }
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);

        view.showForm(showParam);
    }

    // 弹出提示信息 表单
    public static void showConfirmForm(String text, AbstractFormPlugin plugin, String caption, String callBackId) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_confirmform");
        showParam.setCustomParam("text", text);
        // The close callback sends the form's result back to the given plugin under callBackId, so
        // the plugin's close handler can tell this dialog apart from others.
        showParam.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        // Without a non-empty caption, the form keeps the caption from its own definition.
        if (caption != null && !caption.equals("")) {
            showParam.setCaption(caption);
        }
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParam);
    }

    /**
     * Works like showErrorInfoForm but also passes a title custom parameter to the form.
     */
    public static void showErrorInfoFormWithTitle(IFormView view, List<String> errorInfo, String caption, String title) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_errorinfo");
        showParam.setCustomParam("errorInfo", errorInfo);
        showParam.setCustomParam("title", title);
        if (caption == null || caption.equals("")) {
            caption = ResManager.loadKDString("错误列表", "CommonServiceHelper_0", "epm-eb-common");
        }
        showParam.setCaption(caption);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParam);
    }
    
    /**
     * 树节点查找
     * @return 1:searchInfo为空, 2:无匹配结果, 3:有匹配结果
     */
    public static int searchTreeNode(IPageCache pageCache,TreeView treeView, String treeNodeRootCacheKey, String searchInfo){
        //先清理旧的缓存
        cleanSearchCache(treeNodeRootCacheKey, pageCache);

        // Old navigation state is already removed before this check. A blank search therefore also
        // ends any earlier next/previous stepping, and nextOrBeforeMatchNode then returns 1.
        if(searchInfo==null || searchInfo.toLowerCase().trim().equals("")){
            return 1;
        }
        //统一转小写来匹配
        searchInfo = searchInfo.toLowerCase().trim();
        // The caller must already have put the serialized tree root under treeNodeRootCacheKey.
        // The search runs on this copy, and the whole tree is redrawn from it.
        TreeNode treeRoot = SerializationUtils.fromJsonString(pageCache.get(treeNodeRootCacheKey), TreeNode.class);

        //获取所有匹配的文本的id
        List<String> matchedNodeIds = new ArrayList<>();
        // Match ids come in depth-first pre-order, so index 0 is the first match from the top of
        // the tree.
        searchTreeNodeIds(treeRoot, searchInfo, matchedNodeIds);
        
        if(!matchedNodeIds.isEmpty()){
            //显示第一个为匹配的结果
            int currentMatchedNodeIndex = 0;
            TreeNode node = treeRoot.getTreeNode(matchedNodeIds.get(currentMatchedNodeIndex), 20);
            node.setColor("blue");//设置节点颜色
            
            // The view is cleared and rebuilt from the root so that the blue color set on the node
            // of the copy shows, then scrolled to that node.
            treeView.deleteAllNodes();
            treeView.addNode(treeRoot);
            treeView.showNode(node.getId());
            
            // nextOrBeforeMatchNode reads the three suffixed keys written here. The id list goes
            // through ObjectSerialUtil and is read back with deSerializedBytes.
            pageCache.put(treeNodeRootCacheKey + "_currentMatchedIndex", String.valueOf(currentMatchedNodeIndex));

            //缓存存入这次匹配的所有节点
            pageCache.put(treeNodeRootCacheKey + "_matchedNodeIds", ObjectSerialUtil.toByteSerialized(matchedNodeIds));
            
            //缓存存入过滤信息
            pageCache.put(treeNodeRootCacheKey + "_info", searchInfo);
            return 3;
        }
        
        // With no match, the tree view is left unchanged and no search state is cached for this
        // key.
        return 2;
        
    }

    /**
     * 清理相关缓存
     * @param treeNodeRootCacheKey
     * @param pageCache
     */
    public static void cleanSearchCache(String treeNodeRootCacheKey, IPageCache pageCache) {
        //先清理旧的缓存
        pageCache.remove(treeNodeRootCacheKey + "_currentMatchedIndex");
        pageCache.remove(treeNodeRootCacheKey + "_matchedNodeIds");
        pageCache.remove(treeNodeRootCacheKey + "_info");
    }
    
    /**
     * 找到 上 或 下 一个匹配节点
     * @param pageCache
     * @param treeView
     * @param treeNodeRootCacheKey
     * @param beforeOrNext
     * @return 1:当前没有查询过, 2:没有前后的了, 3:找到了
     */
    public static int nextOrBeforeMatchNode(IPageCache pageCache, TreeView treeView, String treeNodeRootCacheKey, boolean beforeOrNext){
        //判断缓存里是否有查询值
        Object info = pageCache.get(treeNodeRootCacheKey + "_info");
        // No stored search text means no successful search has happened since the last clean, so
        // there is nothing to step through.
        if(info==null){
            return 1;
        }

        String idsStr = pageCache.get(treeNodeRootCacheKey + "_matchedNodeIds");
        
        if(idsStr!=null){
            TreeNode treeRoot = SerializationUtils.fromJsonString(pageCache.get(treeNodeRootCacheKey), TreeNode.class);
            List<String> matchedNodeIds = (List<String>) ObjectSerialUtil.deSerializedBytes(idsStr);
            int currentMatchedNodeIndex = 0;
            // true steps to the previous match and false to the next; both start from the stored
            // current index.
            if(beforeOrNext){//找上一个
                currentMatchedNodeIndex = Integer.parseInt(pageCache.get(treeNodeRootCacheKey + "_currentMatchedIndex")) - 1;
            }else {//找下一个
                currentMatchedNodeIndex = Integer.parseInt(pageCache.get(treeNodeRootCacheKey + "_currentMatchedIndex")) + 1;
            }
            
            // Stepping past either end returns 2 and leaves the stored index as it was. With three
            // matches at index 2, a further next call keeps returning 2, while a previous call
            // goes back to 1.
            if(currentMatchedNodeIndex>=matchedNodeIds.size() || currentMatchedNodeIndex<0){
                return 2;
            }else {
                String nextNodeId = matchedNodeIds.get(currentMatchedNodeIndex);
                TreeNode node = treeRoot.getTreeNode(nextNodeId, 20);
                node.setColor("blue");//设置节点颜色
                
                treeView.deleteAllNodes();
                treeView.addNode(treeRoot);
                treeView.showNode(node.getId());

                // Storing the new index makes the following call step on from this match.
                pageCache.put(treeNodeRootCacheKey + "_currentMatchedIndex", String.valueOf(currentMatchedNodeIndex));
            }
        }
        
        
        return 3;
    }
    
    //树搜索算法，找到所有匹配的文本的id
    public static void searchTreeNodeIds(TreeNode node, String searchInfo, List<String> matchedNodeIds){
        // The node passed in is not tested itself, only its descendants. Matching is a substring
        // test on lower-cased text, so searchInfo must already be lower-case, as searchTreeNode
        // makes it.
        List<TreeNode> childs = node.getChildren();
        if(childs!=null){
            childs.forEach(childNode -> {
                String text = childNode.getText().toLowerCase();
                if(text.contains(searchInfo)){
                    matchedNodeIds.add(childNode.getId());
                }
                searchTreeNodeIds(childNode, searchInfo, matchedNodeIds);
            });
        }
    }

    // 根据参数获取DynamicObject
    public static DynamicObject getDynamicObject(String entityKey, String prop,
                                                 Object propVal, String selectFields) {
        // Filters on a single property equal to propVal.
        QFBuilder qb = new QFBuilder();
        qb.add(prop, "=", propVal);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityKey, selectFields, qb.toArrays());
        ORM orm = ORM.create();
        // The result is a freshly created object of the entity type and is never null. When
        // nothing matches, it comes back without copied values. Otherwise only the fields listed
        // in selectFields are copied from the loaded record.
        DynamicObject modelDy = orm.newDynamicObject(entityKey);
        // selectFields is split on commas without trimming, so each part must match a property
        // name exactly.
        String[] props = selectFields.split(",");
        if (obj == null) {
            return modelDy;
        }
        for (String propKey : props) {
            modelDy.set(propKey, obj.get(propKey));
        }
        return modelDy;
    }
    

    public static DynamicObject getDynamicObject(String entityKey, String selectFields, String propStr, Object...propVals){
        // propStr holds comma-separated property names paired by position with propVals. For
        // example, number,model with A01 and 10 filters number = A01 and model = 10. A count
        // mismatch returns null without querying.
        String[] props = propStr.trim().split(",");
        if(props.length!=propVals.length){
            return null;
        }
        QFBuilder qfBuilder = new QFBuilder();
        for (int index = 0; index < props.length; index++) {
            qfBuilder.add(props[index],"=",propVals[index]);
        }
        DynamicObject obj = QueryServiceHelper.queryOne(entityKey, selectFields, qfBuilder.toArrays());
        return obj;

    }


    /**
     * selectField is also the key read from the row, so it should name one field. The result is
     * null when no row matches or the counts differ, and the cast to T is unchecked.
     */
    public static <T> T getValueFromDB(String entityKey,String selectField, String propStr, Object...propVals){
        Object val = null;
        DynamicObject obj =getDynamicObject(entityKey,selectField,propStr,propVals);
        if(obj!=null){
            val = obj.get(selectField);
        }

        return (T)val;
    }

    /**
     * 查询父级下节点的dseq最大值
     *
     * @param entityKey
     * @param parentId
     * @param qfBuilder
     * @return
     */
    public static int getMaxDseqOfSameLevel(String entityKey, Long parentId, QFBuilder qfBuilder){
        // Filters on parent = parentId plus any extra conditions from qfBuilder, then scans every
        // matching dseq value. With no children the result is 0.
        QFBuilder qb = new QFBuilder();
        qb.add("parent", "=", parentId);
        if (qfBuilder != null) {
            qb.add(qfBuilder.toList());
        }
        int maxDseq = 0;
        // try-with-resources closes the DataSet even if reading fails.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("getMaxDseqOfSameLevel",entityKey, "dseq", qb.toArrays(), null)) {
            int dseq;
            for (Row row : dataSet) {
                dseq = row.getInteger("dseq");
                if (dseq > maxDseq) {
                    maxDseq = dseq;
                }
            }
        }

        return maxDseq;
    }

    /**
     * 数据库中父级字段isleaf值刷新
     * @param entityKey
     * @param parentId
     */
    public static void updateParentIsLeaf(String entityKey, Long parentId){
        // isleaf comes from a fresh existence check for children, so it reflects the children
        // saved at call time.
        boolean hasChild = QueryServiceHelper.exists(entityKey, new QFilter[]{new QFilter("parent", "=", parentId)});

        // Only isleaf is loaded and saved, and a missing parent record is skipped.
        DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentId, entityKey, "isleaf");
        if(parentObj != null){
            parentObj.set("isleaf", !hasChild);
            SaveServiceHelper.update(parentObj);
        }
    }


    // 弹出确定信息表单 表单
    public static void showConfirmForm(List<String> errorInfo, AbstractFormPlugin plugin, String caption, String title, String callBackId) {
        // Confirm-form variant that passes a message list and a title instead of a single text.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_confirmform");
        showParam.setCustomParam("errorInfo", errorInfo);
        showParam.setCustomParam("title", title);
        showParam.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        if (caption != null && !caption.equals("")) {
            showParam.setCaption(caption);
        }
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParam);
    }

    /**
     * 静态方法，把Integer集合转为Int数组
     * @param collection
     * @return
     */
    public static int[] changeIntArrays(Collection<Integer> collection){
        // A null collection gives null. A null element throws NullPointerException when unboxed to
        // int.
        if(collection!=null){
            int[] newArrays = new int[collection.size()];
            int c = 0;
            for (int i : collection) {
                newArrays[c++] = i;
            }
            return newArrays;
        }
        return null;
    }

    /**
     * 静态方法，把行数转成行号集合
     * @param rowCount
     * @return
     */
    public static List<Integer> buildIntArrays(int rowCount){
        // Returns the indexes 0 to rowCount-1, so 3 gives [0, 1, 2] and zero gives an empty list.
        // A negative count makes the ArrayList constructor throw IllegalArgumentException.
        List<Integer> rowIndexs = new ArrayList<>(rowCount);
        for(int i=0; i< rowCount; i++){
            rowIndexs.add(i);
        }
        return rowIndexs;
    }

    /**
     * 对某类做了筛选，以确定是否需要打印日志。
     * 如果做了标签判断，且不需要打印日志，则不再构造该日志字符串，而延迟到最前方
     * @param log
     * @param key
     * @param logStrSupplier
     * @param groupNum
     * @param logSign
     */
    public static void handleLogBySign(Log log, String key, Supplier<String> logStrSupplier, String groupNum,String logSign){
        // The supplier is called only when LogSignHelper allows logging, so a costly message is
        // not built for a suppressed group and sign.
        if(LogSignHelper.needLog(groupNum, logSign)) {
            handleLog(log,key, logStrSupplier.get());
        }
    }

    public static void handleLogBySign(Log log, String key, String logStr, String groupNum,String logSign){
        if(LogSignHelper.needLog(groupNum, logSign)) {
            handleLog(log,key, logStr);
        }
    }
    /**
     * 针对大日志字符串，进行组包打印
     * @param log
     * @param logStr
     */
    public static void handleLog(Log log, String key, String logStr){
        handleLog(log,key, logStr, -1);
    }
    /**
     * Splits logStr into chunks of cutLength characters and logs each at info level as
     * key:partN:text; a negative cutLength means 8000. For 20000 characters and 8000, the loop
     * logs part0 (0-8000) and part1 (8000-16000), and the last line logs part2 (16000-20000).
     */
    public static void handleLog(Log log, String key, String logStr, int cutLength){
        // A null string logs nothing.
        if(logStr==null){
            return;
        }
        if(cutLength<0){
            cutLength = 8000;
        }
        String substring;
        int i = 0;
        int beginIndex = 0;
        int endIndex = cutLength;
        int allLength = logStr.length();
        while(endIndex<=allLength) {
            substring = logStr.substring(beginIndex, endIndex);
            log.info(key + ":part" + i + ":" + substring);
            beginIndex = endIndex;
            endIndex += cutLength;
            i++;
        }
        // The tail after the last full chunk is logged as one more part. Text shorter than
        // cutLength gives a single part0.
        endIndex = allLength;
        log.info(key + ":part" + i + ":" + logStr.substring(beginIndex, endIndex));
    }

    /**
     * 获取异常的stackTrace字符串
     * @param e
     * @return
     */
    public static String getStackTraceStr(Throwable e){
        // Puts the message first, then each stack frame on its own CRLF-terminated line. Causes
        // are not appended.
        StackTraceElement[] arr = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(e.getMessage()).append("\r\n");
        for(StackTraceElement ele : arr){
            sb.append(ele.toString()).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * 静态方法，把String集合转为Stringb数组
     * @param collection
     * @return
     */
    public static String[] changeStringArrays(Collection<String> collection){
        // A null collection gives null. Otherwise the elements keep the collection's iteration
        // order.
        if(collection!=null){
            String[] newStringArrays = new String[collection.size()];
            int c = 0;
            for (String value : collection) {
                newStringArrays[c++] = value;
            }
            return newStringArrays;
        }
        return null;
    }
    
    /**
     * 转化 形式为a!b!c的长编码为Set<String>
     * @param longNumber a!b!c
     * @return
     */
    public static Set<String> changeLongNumToSet(String longNumber){
    	// The set drops repeated segments, so a!b!a gives {a, b}.
    	Set<String> result = new HashSet<>(16);
        changeLongNumToList(longNumber, result, true);
    	return result;
    }

    /**
     * 转化 形式为a!b!c的长编码为List<String>
     * @param longNumber a!b!c
     * @return
     */
    public static List<String> changeLongNumToList(String longNumber){
    	List<String> result = new ArrayList<>(16);
        changeLongNumToList(longNumber, result, true);
    	return result;
    }

    /**
     * 转化 形式为a!b!c的长编码为集合
     * @param longNumber a!b!c
     */
    public static void changeLongNumToList(String longNumber, Collection<String> collection, boolean containsSel){
        // Null or empty input adds nothing. With containsSel true, every !-separated segment is
        // added. With false the last segment is left out, so a!b!c adds a and b, and a one-segment
        // value adds nothing.
        if(StringUtils.isNotEmpty(longNumber)){
            String[] numbers = longNumber.split("!");
            if(containsSel){
                for(String num : numbers){
                    collection.add(num);
                }
            }else {
                for(int i=0; i<numbers.length - 1; i++){
                    collection.add(numbers[i]);
                }
            }
        }
    }

    /**
     * 根据IFormView获取当前页面的formPlugin
     *
     * @param formView
     * @param pluginClass 插件类
     * @return 类名一致的插件实例
     */
    public static <T extends IFormPlugin> T getFormPlugin(IFormView formView, Class pluginClass){
        // Returns null for a null view or when no plugin's class name equals pluginClass's name
        // exactly. A subclass instance does not match, the first match wins, and the cast to T is
        // unchecked.
        IFormPlugin target = null;
        if (formView != null) {
            FormViewPluginProxy curproxy = formView.getService(FormViewPluginProxy.class);
            String className = pluginClass.getName();
            for (IFormPlugin plugin : curproxy.getPlugIns()) {
                if (className.equals(plugin.getClass().getName())) {
                    target = plugin;
                    break;
                }
            }
        }

        return (T)target;
    }

    /**
     * 笛卡尔乘积
     * @param stepCount 递增量
     * @param dimMembNums 维的成员
     * @return
     */
    public static List<String> getDescartes(int stepCount, List<List<String>> dimMembNums){
        // Decodes stepCount as a mixed-radix number with one digit per dimension, whose base is
        // that dimension's size, first dimension lowest. For sizes 2 and 3 and stepCount 4: the
        // first index is 4/1%2=0 and count becomes 2; the second index is 4/2%3=2 and count
        // becomes 6. The result is the first member of dimension one and the third of dimension
        // two.
        List<String> result = new ArrayList<>(dimMembNums.size());
        int count = 1;
        // 实际上是对几进制的处理
        for(List<String> membNums : dimMembNums){
            int index = stepCount / count;
            index %= membNums.size();
            result.add(membNums.get(index));
            count *= membNums.size();
        }
        // count now equals the total number of combinations. A stepCount at or past it (6 in the
        // example) returns null to mark the end.
        if(stepCount >= count){
            return null;
        }else {
            return result;
        }

    }

    /**
     * 通用笛卡尔乘积
     * @param items 维的成员集合
     * @param descartesConsumer 返回true停止
     * @param <T>
     */
    public static <T> void buildDescartes(List<List<T>> items, Function<List<T>, Boolean> descartesConsumer){
        // The same list is handed to the consumer at every step and cleared after it returns
        // false, so a consumer that keeps combinations must copy them.
        List<T> result = new ArrayList<>(items.size());
        int stepCount = 0;
        int count;
        do{
            // Each pass rebuilds the combination for stepCount with the same mixed-radix decoding
            // as getDescartes. count ends as the product of all list sizes and bounds the loop. An
            // empty inner list makes the modulo divide by zero, while an empty items list calls
            // the consumer once with an empty list.
            count = 1;
            // 实际上是对几进制的处理
            for (List<T> itemList : items) {
                int index = stepCount / count;
                index %= itemList.size();
                result.add(itemList.get(index));
                count *= itemList.size();
            }
            // fuction返回true停止
            if(descartesConsumer.apply(result)){
                return;
            }else {
                result.clear();
            }
        }while(++stepCount < count);
    }

    /**
     * 构建显示文字
     * @param number 编码，可能为空
     * @param name 名称，可能为空
     * @param showType 显示类型
     * @return
     */
    public static String buildShowText(String number, String name, ShowTypeEnum showType){
        // Null parts become empty text. NUMBER and NAME return just that part, and any other type
        // returns name(number), so Cash and 1001 give Cash(1001).
        if(number== null){
            number = "";
        }
        if(name==null){
            name="";
        }
        if(showType==ShowTypeEnum.NUMBER){
            return number;
        }else if(showType==ShowTypeEnum.NAME){
            return name;
        }else {
            return name + "("  + number + ")";
        }
    }

    /**
     * 数据中心查询
     * @param algoKey
     * @param entryKey
     * @param selFields
     * @param qFilter
     * @param rowConsumer
     */
    public static void queryDataSet(String algoKey, String entryKey, String selFields, QFilter qFilter, Consumer<Row> rowConsumer){
        // Wraps the single filter in a list, and the consumer runs once per result row.
        queryDataSet(algoKey, entryKey, selFields, Collections.singletonList(qFilter), rowConsumer);
    }

    /**
     * 数据中心查询
     * @param algoKey
     * @param entryKey
     * @param selFields
     * @param qFilters
     * @param rowConsumer
     */
    public static void queryDataSet(String algoKey, String entryKey, String selFields, List<QFilter> qFilters, Consumer<Row> rowConsumer){
        // A null algoKey falls back to a fixed key.
        if(algoKey==null){
            algoKey = "queryDataSet";
        }
        // Rows are handed over while the DataSet is open, and it is closed afterwards. A consumer
        // that needs values later must copy them out of the Row.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,entryKey,selFields, qFilters.toArray(new QFilter[1]), null)) {
            for (Row row : dataSet) {
                rowConsumer.accept(row);
            }
        }
    }
}
