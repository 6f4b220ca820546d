/*
 * Handles item-class fields, whose referenced entity type is chosen per row by a companion type
 * field on the same bill. Writing reads that type field's value, finds the matching object type
 * among the type property's item types and builds an object of it holding either the id or the
 * code. Showing a value reads code and name properties from the referenced object's own entity
 * type instead of the fixed names configured in BaseDataCol.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.StringUtils;

public class ItemClassCol extends  BaseDataCol {


    @Override
    protected void setVal2Obj(Object val, DynamicObject dyObj) {

        // 获取关联分类字段的名称
        String itemClassTypeName = getItemClassTypeName();
        // 获取对应的分类的值
        String refBaseDataKey = dyObj.getString(itemClassTypeName);
        if(StringUtils.isEmpty(refBaseDataKey)){
            String errorInfo = ResManager.loadKDString("关联的基础资料类型为空", "ItemClassCol_1", "epm-eb-business");
            throw new KDBizException(errorInfo);
        }

        ItemClassTypeProp classTypeProp = (ItemClassTypeProp) dyObj.getDynamicObjectType().getProperty(itemClassTypeName);
        // Item types are keyed by the value stored in the type field.
        DynamicObjectType itemType = (DynamicObjectType) classTypeProp.getItemTypes().get(refBaseDataKey);
        // 给基础字段设置值
        DynamicObject baseDataObj = new DynamicObject(itemType);
        if(val instanceof Long){
            baseDataObj.set("id", val);
        }else {
            // Non-Long values are treated as codes and set on the number property of the chosen
            // type.
            baseDataObj.set(getNumProp(baseDataObj), val);
        }

        dyObj.set(getRealKey(), baseDataObj);


    }

        // 获取用于显示的值
    @Override
    protected Object getVal2Show(Object val) {
        DynamicObject obj = (DynamicObject) val;
        String numProp = getNumProp(obj);
        String nameProp = getNameProp(obj);
        String num  = obj.getString(numProp);
        String name = obj.getString(nameProp);
        Pair<String,String> value = new Pair(num,name);
        return value;
    }

    @Override
    public String getNameProp() {
        return super.getNameProp();
    }

    /**
     * Returns the name of the field holding the type key, or null when no property is configured.
     */
    public String getItemClassTypeName(){
        String typeName = null;
        ItemClassProp prop = (ItemClassProp)getProp();
        if(prop!=null){
            typeName = prop.getTypePropName();
        }
        return typeName;
    }

    @Override
    public boolean isCombineQ() {
        return  super.isCombineQ();
    }

    public String getNameProp(DynamicObject obj){
        // Requires the object's type to be a basedata entity type; the cast fails otherwise.
        BasedataEntityType basedataEntityType = (BasedataEntityType) obj.getDynamicObjectType();
        return basedataEntityType.getNameProperty();
    }

    public String getNumProp(DynamicObject obj){
        BasedataEntityType basedataEntityType = (BasedataEntityType)obj.getDynamicObjectType();
        return basedataEntityType.getNumberProperty();
    }
}
