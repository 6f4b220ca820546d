/*
 * Static helpers that hand dynamic-object filtering and map conversion to a new helper instance on
 * each call, plus an equality test that compares values by their kind.
 */
package kd.epm.eb.common.utils.obj;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 
 * 对象工具类
 *
 */
public class ObjectUtils {

    /**
     * 过滤对象
     * @param model
     * @param filters
     * @param createNew
     * @return
     */
    public static DynamicObject filterObject(DynamicObject model,QFilter[] filters,boolean createNew){

        ObjectFilter filter=new ObjectFilter();

        return filter.filterObject(model, filters, createNew);
    }

    /**
     * 将动态对象转换成map
     * @param model
     * @param props
     * @return
     */
    public static List<Map<String, Object>> toMap(DynamicObject model,String[] props){

        ObjectValueToMap obj2Map=new ObjectValueToMap();

        return obj2Map.execute(model, props);
    }

    /**
     * value1's runtime type alone picks the branch, and value2 is cast to that same kind.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> boolean equals(T value1,T value2){
        // This reference check covers two nulls and the same instance before any type dispatch.
        if(value1==value2)
            return true;
        if(value1==null||value2==null){
            return false;
        }
        boolean re=false;
        // Localized strings are equal when their current-locale values match.
        if(value1 instanceof ILocaleString){
            re=StringUtils.equals(((ILocaleString) value1).getLocaleValue(), ((ILocaleString) value2).getLocaleValue());
        }else if(value1 instanceof DynamicObject){

            // Dynamic objects count as equal when their "id" fields match, whatever their other
            // properties hold.
            re=IDUtils.equals(Long.valueOf(((DynamicObject) value1).getLong("id")),
                              Long.valueOf(((DynamicObject) value2).getLong("id")));

        }else if(value1 instanceof Collection){
            // Collections go through CollectionUtils.equals. Maps and all other values fall back
            // to their own equals.
            re=CollectionUtils.equals((Collection)value1, (Collection)value2);
        }else if(value1 instanceof Map){
            re=((Map)value1).equals(value2);
        }else{
            re=value1.equals(value2);
        }
        return re;
    }
}
