/*
 * Decodes task-process ID sets and page-dimension maps from strings, maps card count keys to panel
 * keys, and reads a compressed process-status map from the page cache. A per-thread click type
 * links the card methods. collectTaskProcessIds adds an ID only while TASK_CLICK_TYPE holds the
 * matching card type, and getPanelKey clears that value. Collection therefore has to run before
 * getPanelKey on the same thread. Strings that begin with "r" are handed to ObjectSerialUtil, and
 * any other string is parsed as JSON.
 */
package kd.epm.eb.common.utils.ApproveBill;

import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 审批表单页面业务帮助类
 *
 */
public class ApproveBillUtil {

    /***
     * 任务卡片，点击卡片TAB标识
     */
    public static final ThreadLocal<String> TASK_CLICK_TYPE = new ThreadLocal<>();

    /**
     * 解析任务流程ID集合，以 r 开头的按序列化字节串解析，否则按JSON解析
     * @param jsonString 任务ID列表字符串
     * @return 任务流程ID集合，字符串为空时返回空集合
     */
    public static Set<Long> getTaskProcessIdSet(String jsonString) {
        Set<Long> s;
        if(StringUtils.isNotBlank(jsonString)){
            // The leading "r" selects the byte-string decoder. A blank input skips parsing and
            // yields an empty set.
            if(jsonString.startsWith("r")){
                s = (Set<Long>) ObjectSerialUtil.deSerializedBytes(jsonString);
            }else{
                s = SerializationUtils.fromJsonString(jsonString, Set.class);
            }
            // IDUtils.toLongs brings the elements of the raw parsed Set into a Long set, whichever
            // decoder produced them.
            return IDUtils.toLongs(s);
        }else{
            return new HashSet<>(1);
        }
    }

    /**
     * 页面维度数据 MAP 集合
     *
     * @param jsonString 页面维度数据字符串
     * @return 页面维度数据
     */
    public static Map<String, ArrayList<String>> getPageDimMap(String jsonString) {
        Map<String, ArrayList<String>> pageDimMap;
        // There is no blank check here, so the caller must pass a non-null string before
        // startsWith is reached.
        if(jsonString.startsWith("r")){
            pageDimMap = (Map<String, ArrayList<String>>)ObjectSerialUtil.deSerializedBytes(jsonString);
        }else{
            pageDimMap = SerializationUtils.fromJsonString(jsonString, Map.class);
        }
        return pageDimMap;
    }
    
    /**
     * 获取TAB卡片的KEY
     *
     * @param key 参数KEY
     * @return 卡片面板KEY，无匹配时返回 null
     */
    public static String getPanelKey(String key) {
        String panelKey = null;
        // Switching on a String requires a non-null key. Any key not in the four cases leaves
        // panelKey null.
        switch (key) {
            case "notsubmittednum":
                panelKey = "notsubmittedpanel";
                break;
            case "submittednum":
                panelKey = "submittedpanel";
                break;
            case "allnum":
                panelKey = "allpanel";
                break;
            case "overduenum":
                panelKey = "overduepanel";
                break;
            default:
                break;
        }
        // The click type is cleared on every call, including unmatched keys. After this,
        // collectTaskProcessIds on this thread adds nothing until the type is set again.
        TASK_CLICK_TYPE.remove();
        return panelKey;
    }

    /**
     * 根据点击卡片参数，批量收集
     * @param taskProcessIds 任务ID集合
     * @param type 卡片类型
     * @param taskProcessId 任务流程ID
     */
    public static void collectTaskProcessIds(List<String> taskProcessIds, String type, String taskProcessId) {
        // All three guards must pass for an ID to be added: a click type is set, it equals type,
        // and the ID is non-empty. Duplicates are not filtered.
        String clickType = TASK_CLICK_TYPE.get();
        if(clickType == null){
            return;
        }
        if(!clickType.equals(type)){
            return;
        }
        if(StringUtils.isEmpty(taskProcessId)){
            return;
        }
        taskProcessIds.add(taskProcessId);
    }

    /**
     * 从页面缓存中获取任务流程状态映射
     * @param view 当前视图
     * @return 流程ID与状态的映射
     */
    public static Map<Long, String> loadTaskProcessStatusMap(IFormView view){
        // A missing view, page cache or cached string returns this empty map.
        Map<Long, String> processStatusMap = new HashMap<>(10);
        if(view == null) return processStatusMap;
        if(view.getPageCache() == null) return processStatusMap;
        String processStatusMapStr = view.getPageCache().getBigObject("reportProcessStatusMap");
        if (StringUtils.isNotEmpty(processStatusMapStr)) {
            JavaType javaType = JSONUtils.getMapper().getTypeFactory()
                    .constructMapType(Map.class, Long.class, String.class);
            // The cached value is Base64 over GZIP. It is unpacked first, then parsed as a map
            // with Long keys and String values.
            processStatusMap = JSONUtils.parse(GZIPUtils.unZipAndBase64(processStatusMapStr), javaType);
        }
        return processStatusMap;
    }

}
