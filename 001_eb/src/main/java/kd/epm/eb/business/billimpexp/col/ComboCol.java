/*
 * Handles enumerated fields: import converts the cell to a string and checks it against the
 * field's combo item values, and export can replace a stored value with the item's display name.
 * The value-to-item map is built once from the property and cached; setComboItem swaps in a cloned
 * property with a new item list and clears the cache so the next lookup rebuilds it.
 */
package kd.epm.eb.business.billimpexp.col;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;

/**
 * 枚举列
 */
public class ComboCol extends ExcelCol {

    // 导出枚举项显示文本
    private boolean showTitle;
    // 枚举项列表
    private Map<String,ValueMapItem> comboItemMap;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public Object checkAndConverData(Object val) {

        // Numbers become plain strings first, so a cell read as 2.0 is checked as "2". Only null
        // skips the membership check; an empty string is looked up like any other value.
        val = checkString(val);
        String value = (String)val;
        Map<String,ValueMapItem> itemMap = getComboItemMap();
        if(itemMap!=null && value!=null){
            ValueMapItem  valueMapItem = itemMap.get(value);
            // 校验是否属于枚举项
            if(valueMapItem==null){
                String errorInfo = ResManager.loadKDString("值不在枚举项范围内", "ComboCol_1", "epm-eb-business");
                throwError(errorInfo);
            }
        }
        return val;
    }

    @Override
    protected Object getVal2Show(Object val) {
        if(showTitle){
            Map<String,ValueMapItem> itemMap = getComboItemMap();
            if(itemMap!=null){
                // Values with no matching item are shown unchanged.
                ValueMapItem  valueMapItem = itemMap.get((String)val);
                if(valueMapItem!=null){
                    val = valueMapItem.getName();
                }
            }
        }
        return val;
    }

    public Map<String, ValueMapItem> getComboItemMap() {
        if(comboItemMap==null){
            ComboProp comboProp = (ComboProp) getProp();
            if(comboProp!=null){
                // Collectors.toMap throws IllegalStateException if two items share the same value.
                comboItemMap = (Map) comboProp.getComboItems().stream()
                        .collect(Collectors.toMap(ValueMapItem::getValue,e->e));
            }
        }
        return comboItemMap;
    }

    // 针对动态枚举属性重新设置枚举项
    public void setComboItem(List<ComboItem> itemList){
        // The cache is cleared first so getComboItemMap rebuilds from the new items; if cloning
        // fails the exception is swallowed, the old property stays, and the cache is rebuilt from
        // it on next use.
        comboItemMap = null;
        ComboProp comboProp = (ComboProp) getProp();
        if(comboProp!=null){
            try {
                // setComboItems is applied to the clone, not to the original property object.
                ComboProp newProp = (ComboProp) comboProp.clone();
                newProp.setComboItems(itemList.stream()
                        .map(item->new ValueMapItem(null,item.getValue(),item.getCaption())).collect(Collectors.toList()));
                setProp(newProp);
            }catch (Exception e){

            }
        }
    }

}
