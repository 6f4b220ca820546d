/*
 * Holds one rule function's name, key, owning rule id, display string and a free-form key-value
 * map of settings parsed from JSON; the base class serves any function name that has no dedicated
 * subclass. RuleFunctionFactory reads these fields through the getters and copies them into the
 * matching subclass, and analyzeRealMember relies on that copy to hand work to the subclass.
 * genRefMemberFirst wraps the overridable genRefMember and widens an "all members" result to every
 * member of the dimension. toDynamicObj writes the fields into an entity row for saving, turning
 * the settings map back into JSON.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 基础函数，如果遇到没有匹配的函数，那么就用默认函数
 */
public  class RuleFunction implements IRuleFunction {
    /**
     * 业务规则引用id
     */
    protected long bizRuleId;
    /**
     * 规则函数唯一key
     */
    protected String functionKey;
    /**
     * 唯一的执行str，用于展示和执行
     */
    protected String functionShowStr;

    /**
     * 名字
     */
    protected  String functionName;
    /**
     * 所有函数信息，因为不同函数差异太大 所以采用 key - val的模式
     */
    protected  Map<String,Object> allVals;

    /**
     * Marked transient, so Java serialization skips it; here it is only read and written through
     * its getter and setter.
     */
    transient private  Map<String,Set<String>> refMembs = null;

    public RuleFunction()
    {

    }

    /**
     * allVals stays null with this constructor, so getValue and setValue fail until setAllVals is
     * called, as the factory's toChildFun does.
     */
    public RuleFunction(String functionName )
    {
        this.functionName=functionName;
    }

    public RuleFunction(String functionKey, String functionInfoStr, String functionName)
    {
        this.functionKey=functionKey;
        this.functionName=functionName;
        // A null info string still yields an empty mutable map, so setValue works at once;
        // otherwise the JSON object is read into a raw Map whose values keep whatever types the
        // parser gives.
        if(functionInfoStr == null)
        {
            allVals = new HashMap<>(9);
        }
        else
        {
            allVals = SerializationUtils.fromJsonString(functionInfoStr,Map.class);
        }

    }

    public String getFunctionKey() {
        return functionKey;
    }
    public void setFunctionKey(String key)
    {
        this.functionKey=key;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName)
    {
        this.functionName=functionName;
    }

    @Override
    public long getBizRuleId() {
        return bizRuleId;
    }

    @Override
    public void setBizRuleId(long bizRuleId) {
        this.bizRuleId=bizRuleId;
    }

    public String getFunctionShowStr() {
        // Null stays null rather than becoming a lone "@"; otherwise exactly one leading "@" is
        // ensured, e.g. "Parent(x)" becomes "@Parent(x)" and "@Parent(x)" is returned unchanged.
        if (functionShowStr == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if(functionShowStr != null  && !functionShowStr.startsWith("@")){
            sb.append('@');
        }
        sb.append(functionShowStr);
        return sb.toString();
    }

    public void setFunctionShowStr(String showStr)
    {
        this.functionShowStr = showStr;
    }
    /**
     * 获得执行前存储的所有的值 json字符串
     */
    public String getFunctionInfoStr() {
        // The map is serialized afresh on each call, so changes made through setValue or the
        // shared map show up here.
        return SerializationUtils.toJsonString(allVals);
    }

    public String genNewFunParseStr() {
        // On a base RuleFunction this always throws, with the function name in the message.
        throw new IllegalStateException("Unexpected value: " + functionName);
    }
    /**
     * 根据成员表达式，获得所有的成员
     */
    public FunctionRefMember  genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap){
        // genRefMember may be overridden, so this runs the subclass's version first and only then
        // expands an all-member result; the view id comes from viewMap by dimension number and is
        // passed on as found, even when absent.
        FunctionRefMember functionRefMember =this.genRefMember(leftMemberScope, modelCache,viewMap);
        if(functionRefMember.isAllMember()){
            //维度的成员为all表示全包
            Long viewId = viewMap.get(functionRefMember.getDimNumber());
            List<Member> members1 = modelCache.getMembers(viewId, functionRefMember.getDimNumber());
            Set<String> collect = members1.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            functionRefMember.setMembers(collect);
        }
        return functionRefMember;
    }
    /**
     * 根据成员表达式，获得所有的成员
     */
    public FunctionRefMember  genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap){
        FunctionRefMember functionRefMember = new FunctionRefMember();
        // The base version handles only "IsChild": one dimension from "dimensionlist" and a
        // one-member set from "dimmember"; any other name gets an empty FunctionRefMember with no
        // dimension set.
        if("IsChild".equals(functionName)){
            String dimNumber=(String)this.allVals.get("dimensionlist");
            String memNumber=(String)this.allVals.get("dimmember");
            functionRefMember.setDimNumber(dimNumber);
            functionRefMember.setMembers(Sets.newHashSet(memNumber));
        }
        return functionRefMember;
    }




    /**
     * 分析出实际的成员集合，给多个维度的成员
     */
    public    Set<String> analyzeRealMember(IModelCacheHelper modelCache,Map<String, Long> viewMap,String dimNumber,Set<String> memNumber){
        // getRealFunction hands back this same object only when the name has no subclass, so the
        // input set is returned unchanged; otherwise the work goes to the subclass copy, which
        // shares this object's settings map.
        RuleFunction realFunction = RuleFunctionFactory.getRealFunction(this);
        if (realFunction == this) {
            return memNumber;
        }
        return realFunction.analyzeRealMember(modelCache,viewMap,dimNumber,memNumber);
    }

    /**
     * 转换为用于保存至数据库的动态对象
     */
    public DynamicObject toDynamicObj() {
        // Each call draws a new global id, so two calls give two distinct rows; the show string is
        // stored raw, without the "@" that the getter adds.
        DynamicObject ruleStrObj = BusinessDataServiceHelper.newDynamicObject("eb_rulefunctionsentity");
        ruleStrObj.set("id", DB.genGlobalLongId());
        ruleStrObj.set("functiontype", getFunctionName());
        ruleStrObj.set("functionkey", getFunctionKey());
        ruleStrObj.set("functioninfostr", getFunctionInfoStr());
        ruleStrObj.set("ruleid", getBizRuleId());
        ruleStrObj.set("functionshowstr",functionShowStr);
        return ruleStrObj;
    }

    /**
     * 获得所有存储的值
     */
    public  Map<String,Object> getAllValues() {
        return allVals;
    }

    public void setAllVals(Map<String, Object> allVals) {
        this.allVals = allVals;
    }

    /**
     * 获得某个key存储的值
     */
    public  <T> T getValue(String key) {
        // The cast is unchecked, so a wrong type only fails with ClassCastException where the
        // caller assigns the result.
        return (T) allVals.get(key);
    }

    public void setValue(String key,Object value) {
         allVals.put(key,value);
    }

    public Map<String, Set<String>> getRefMembs() {
        return refMembs;
    }

    public void setRefMembs(Map<String, Set<String>> refMembs) {
        this.refMembs = refMembs;
    }

    public Map<String, Object> getAllVals() {
        return allVals;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {
        // The base class yields null here and in the three attribute hooks below, so callers must
        // allow for null.
        return null;
    }

    public CustomPropertyValue handleAttributeValueGenRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        return null;
    }

    public CustomPropertyValue handleAttributeValueByAnalyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> refMembers) {
        return null;
    }

    public CustomPropertyValue handleAttributeValueGenFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId) {

        return null;
    }
}
