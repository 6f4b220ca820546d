/*
 * Loads a virtual member tree for one dimension from a remote member query service and turns it
 * into flat node maps for the tree builder. queryInitData sends the model, dimension, scheme,
 * permission type and user as JSON. It turns each returned member into a map with id, number,
 * name, parent.id, level, dseq and isleaf. If no returned member has the dimension's own number,
 * it adds a default root taken from the parameter. It then reattaches any member whose parent was
 * not returned under the root. It also records selected virtual members, either as passed in or
 * matched by number against the returned data, and filterData removes a leading node that carries
 * the default root's marker.
 */
package kd.epm.eb.business.tree;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public class VirtualBCMTreeBuilder extends VirtualTreeBuilder {

    /**
     * Turns the service's isleaf flag into "1" or "0". A null flag becomes "0", and any other
     * value is not in the map, so get returns null.
     */
    private static final Map<Object, String> BOOLEANMAP = new HashMap<>();
    static{
        BOOLEANMAP.put(BgConstant.TRUE_STR, "1");
        BOOLEANMAP.put(BgConstant.FALSE_STR, "0");
        BOOLEANMAP.put(null, "0");
    }


    public static VirtualBCMTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new VirtualBCMTreeBuilder(f7Parameter);
    }

    protected VirtualBCMTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }


    /**
     * 功能：数据库查询
     */
    @Override
    @SuppressWarnings("unchecked")
    protected  List<Map<String, Object>> queryInitData() {
        List<Map<String, Object>> treeData = Lists.newLinkedList();

        String schemaNumber = getF7Parameter().getSchemaNumber();
        // With no scheme number given, the request falls back to the scheme named "DefaultScheme".
        if (StringUtils.isEmpty(schemaNumber)) {
            schemaNumber = "DefaultScheme";
        }
        Map<String, Object> params = Maps.newHashMap();
        params.put("modelNum", getF7Parameter().getModelNumber());
        params.put("dimNum", getF7Parameter().getDimensionNumber());
        params.put("schemeNum", schemaNumber);
        params.put("permType", getF7Parameter().getPermissionType());
        // The user id from the parameter is used when set; otherwise the current user's id is
        // sent.
        params.put("userId", IDUtils.isNotNull(getF7Parameter().getUserId()) ? String.valueOf(getF7Parameter().getUserId()) : String.valueOf(UserUtils.getUserId()));

        Set<String> backFillNumber = null;
        List<String[]> backFillMembers = null;
        // In back-fill mode, only the numbers of the selected members are collected here, from
        // index 1 of each array. Their ids and names are filled in later from the service
        // response.
        if (getF7Parameter().isBackFillVirtualMember() && getF7Parameter().getSelectedVirtualMember() != null && !getF7Parameter().getSelectedVirtualMember().isEmpty()) {
            backFillNumber = new HashSet<>(getF7Parameter().getSelectedVirtualMember().size());
            backFillMembers = new ArrayList<>(getF7Parameter().getSelectedVirtualMember().size());
            for (String[] virMember : getF7Parameter().getSelectedVirtualMember()) {
                if (!StringUtils.isEmptyArrays(virMember) && virMember.length > 1 && StringUtils.isNotEmpty(virMember[1])) {
                    backFillNumber.add(virMember[1]);
                }
            }
        } else if (getF7Parameter().getSelectedVirtualMember() != null && !getF7Parameter().getSelectedVirtualMember().isEmpty()) {
            // Without back-fill mode, the selected virtual members are stored as they are, without
            // checking them against the service data.
            setVirtualMembers(getF7Parameter().getSelectedVirtualMember());//临时回填虚拟到内存
        }

        // Keyed by member id in insertion order, so the orphan repair below can check whether a
        // parent was returned.
        Map<String, Map<String, Object>> allNodeMap = Maps.newLinkedHashMap();


        ObjectCache objCache = ObjectCache.get();
        String _rootId = null;
        boolean hasRootMember = false;
        try{
            String _paramsStr = SerializationUtils.toJsonString(params);
//          调用财务云接口
            String _treeData = (String) DispatchServiceHelper.invokeBizService("fi", "bcm", "MemberQueryMsService", "queryMemberTree", new Object[] {_paramsStr});
            if (StringUtils.isNotEmpty(_treeData)) {
                Map<String, Object> members = JSON.parseObject(_treeData);
                if (members != null) {
                    for (Map.Entry<String, Object> entry : members.entrySet()) {
                        Map<String, Object> _member = new HashMap<>();
                        _member.put("id", entry.getKey());
                        // A value that is not a map yields a node with only an id; it is still
                        // added and still takes part in the parent repair.
                        if (entry.getValue() instanceof Map) {
                            Map<String, Object> tmpMap = (Map<String, Object>) entry.getValue();
                            String _memberNumber = (String) tmpMap.get("number");
                            _member.put("number", _memberNumber);
                            // The first member whose number equals the dimension number becomes
                            // the root. Later matches are ignored once hasRootMember is true.
                            if (!hasRootMember) {
                                hasRootMember = StringUtils.equals(getF7Parameter().getDimensionNumber(), _memberNumber);
                                if (hasRootMember) {
                                    _rootId = entry.getKey();
                                }
                            }
                            _member.put("name", tmpMap.get("name"));
                            _member.put("parent.id", objCache.valueOf(tmpMap.get("parentId")));
                            Object _obj = tmpMap.get("data");
                            if (_obj instanceof Map) {
                                tmpMap = (Map<String, Object>) _obj;
                                _member.put("level", objCache.valueOf(tmpMap.get("level")));
                                _member.put("dseq", objCache.valueOf(tmpMap.get("dseq")));
                                // Level, dseq and isleaf come from the nested data map, so a
                                // member without one has none of these keys.
                                _member.put("isleaf", BOOLEANMAP.get(tmpMap.get("isleaf")));
                            }
                        }
                        treeData.add(_member);
                        allNodeMap.put(entry.getKey(), _member);

                        // Each back-fill entry is built as {id, number, name} from the returned
                        // member, so only selected numbers the service actually returned are kept.
                        if (backFillNumber != null && backFillNumber.contains((String) _member.get("number")) && backFillMembers != null) {
                            backFillMembers.add(new String[]{IDUtils.toString(_member.get("id")), (String) _member.get("number"), (String) _member.get("name")});
                        }
                    }
                }

                // The default root is added only when the service returned data. An empty response
                // adds nothing, and the tree data stays empty.
                if (!hasRootMember) {//默认补充一个根节点数据
                    Map<String, Object> _member = getDefaultRootNode();
                    _rootId = IDUtils.toString(_member.get("id"));
                    treeData.add(_member);
                    allNodeMap.put(_rootId, _member);
                }
            } else {
                log.info("MemberQueryMsService-queryMemberTree:data is null. params=" + _paramsStr);
            }
        }catch (Exception ex){
            log.error("queryInitData-error:", ex);
            throw new KDBizException(ResManager.loadResFormat("数据查询失败（%1）。", "VirtualBCMTreeBuilder_0", "epm-eb-business", ex.getMessage()));
        }

        // In back-fill mode with no number matched, the virtual members are not set at all.
        if (backFillMembers != null && !backFillMembers.isEmpty()) {
            setVirtualMembers(backFillMembers);
        }

        //BCM返回节点有可能不完整，修改缺失的父节点
        Long rootId = IDUtils.toLong(_rootId);
        for (Map.Entry<String, Map<String, Object>> entry : allNodeMap.entrySet()) {
            String _id = entry.getKey();
            String _parentId = IDUtils.toString(entry.getValue().get("parent.id"));
            if (!allNodeMap.containsKey(_parentId) && StringUtils.notEquals(_rootId, _id)) {
                entry.getValue().put("parent.id", rootId);
            }
        }

        return treeData;
    }

    /**
     * 获取默认的根节点
     */
    protected Map<String, Object> getDefaultRootNode() {
        Map<String, Object> rootNode = new HashMap<>();
        rootNode.put("id", IDUtils.toString(getF7Parameter().getDimensionId()));
        rootNode.put("number", getF7Parameter().getDimensionNumber());
        rootNode.put("name", getF7Parameter().getDimensionName());
        // An empty parent id marks this node as top level.
        rootNode.put("parent.id", "");
        rootNode.put("level", "1");
        rootNode.put("dseq", "1");
        rootNode.put("isleaf", "0");
        // The "use" key is set only on this default node, and filterData uses it as the marker to
        // recognise and remove it.
        rootNode.put("use", "0");
        return rootNode;
    }

    /**
     * 过滤默认补充的根节点
     */
    @Override
    protected void filterData(List<Map<String, Object>> memberTreeData){
        // Only the first entry is checked. It is removed when it carries the "use" marker, and an
        // empty list is left untouched.
        if(!memberTreeData.isEmpty()){
            Map<String, Object> treeData = memberTreeData.get(0);
            if (treeData.containsKey("use")) {
                memberTreeData.remove(0);
            }
        }
    }
}
