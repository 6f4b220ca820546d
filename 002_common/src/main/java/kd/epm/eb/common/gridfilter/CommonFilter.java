/*
 * Default methods that build filter-grid columns for an entity and turn grid input into a
 * condition. getFilterFields reads the registered keys through getRegistField. It keeps each
 * entity field with a non-blank alias whose qualified name is registered, adds fields addressed by
 * model.-prefixed keys, and converts every FilterField into a column map with some compare types
 * removed. createFilterFields and isAliaEmpty serve that path, while filterConditionValue works
 * separately on a FilterGrid's current state.
 */
package kd.epm.eb.common.gridfilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.control.ConditionUtils;

/**
 * 用于过滤不需要的字段
 */
public interface CommonFilter {

    Log logger = LogFactory.getLog(CommonFilter.class);

    /**
     * Compare type ids removed from every column's compareTypes list in getFilterFields.
     */
    List<String> comparator = Arrays.asList("-1", "-2", "-3", "-4", "-5", "-6", "106", "109", "112","113");

    /**
     * Works in two passes. The first walks every entity's fields and matches their qualified names
     * against the registered set. The second resolves model.-prefixed keys directly.
     */
    default List<Map<String, Object>> getFilterFields(MainEntityType entityType) {
        List<FilterField> filterFields = new ArrayList<>();
        Set<String> registField = getRegistField(entityType.getName());
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Iterator<Map.Entry<String, EntityType>> iterator = allEntities.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EntityType> prop = iterator.next();
            Map<String, IDataEntityProperty> fields = prop.getValue().getFields();
            Iterator<Map.Entry<String, IDataEntityProperty>> subprop = fields.entrySet().iterator();
            while (subprop.hasNext()) {
                Map.Entry<String, IDataEntityProperty> next = subprop.next();
                IDataEntityProperty fieldProp = next.getValue();
                if (isAliaEmpty(fieldProp)) {
                    continue;
                }
                // Qualified name: the field alone on the main entity or under an unnamed parent,
                // parent.field for an entry, and grandparent.subentry.field for a subentry whose
                // parent is named.
                String longNuber = fieldProp.getName();

                if (!(StringUtils.isEmpty(fieldProp.getParent().getName()) || entityType.getName().equals(fieldProp.getParent().getName()))) {
                    if ((fieldProp.getParent()) instanceof SubEntryType && (fieldProp.getParent().getParent()) != null && StringUtils.isNotEmpty(fieldProp.getParent().getParent().getName())) {
                        longNuber = fieldProp.getParent().getParent().getName() + "." + fieldProp.getParent().getName() + "." + longNuber;
                    } else
                        longNuber = fieldProp.getParent().getName() + "." + longNuber;
                }

                if (!registField.contains(longNuber)) continue;

                filterFields.addAll(createFilterFields(entityType, fieldProp));
            }
        }

        for (String field : registField) {
            IDataEntityProperty dataEntityProperty = null;
            // Segments after the prefix: one names a main-entity property; two name a field of
            // entity keys[0], or property keys[0] itself when keys[0] is not an entity; three name
            // property keys[1] of entity keys[0]. For example, model.a.b.c resolves property b of
            // entity a.
            if (field != null && field.startsWith("model.")) {
                String realKey = field.replaceFirst("model.", "");
                if (realKey == null) continue;
                String[] keys = realKey.split("\\.");
                    if ((keys.length == 1)) {
                        dataEntityProperty = entityType.getProperty(keys[0]);
                    } else if ((keys.length == 2)) {
                        if (entityType.getAllEntities().containsKey(keys[0])){
                            if (entityType.getAllEntities().get(keys[0]) != null && !entityType.getAllEntities().get(keys[0]).getFields().isEmpty()) {
                                Map<String, IDataEntityProperty> fields = entityType.getAllEntities().get(keys[0]).getFields();
                                dataEntityProperty = fields.get(keys[1]);
                            }
                        }
                        else if (entityType.getProperty(keys[0]) != null) {
                            dataEntityProperty = entityType.getProperty(keys[0]);
                        }
                    }
                    else if ((keys.length == 3)) {
                        if (entityType.getAllEntities().containsKey(keys[0])){
                            dataEntityProperty = entityType.getAllEntities().get(keys[0]).getProperty(keys[1]);
                        }
                    }


                    //按完整字段名去重后加入
                List<FilterField> allFields = createFilterFields(entityType, dataEntityProperty);
                // allFields is empty when no property was resolved, because createFilterFields
                // returns nothing for a value that is not an IFieldHandle.
                for (FilterField ff : allFields) {
                    if (filterFields.stream().noneMatch(k -> k.getFullFieldName()!=null && k.getFullFieldName().equals(ff.getFullFieldName())))
                        filterFields.add(ff);
                }
            }
        }

        List<Map<String, Object>> filterColumns = new ArrayList<>(filterFields.size());
        for (FilterField filterField : filterFields) {
            Map<String, Object> filterColumn = filterField.createFilterColumn();
            filterColumn.put("fieldName", filterField.getFullFieldName());
            try {
                // Filtered ids are removed from the column's own list, and compareTypeList then
                // keeps the field's CompareType objects whose ids survived. Any failure is logged,
                // and the column is still added, possibly without compareTypeList.
                ArrayList arrayList = (ArrayList) filterColumn.get("compareTypes");
                arrayList.removeIf(k -> comparator.contains(((CompareTypeDto) k).getId()));
                List<CompareType> compareTypeList = filterField.getCompareTypes().stream().filter(k -> ((List<CompareTypeDto>) filterColumn.get("compareTypes")).stream().anyMatch(l -> l.getId().equals(k.getId()))).collect(Collectors.toList());
                filterColumn.put("compareTypeList",compareTypeList);
            } catch (Exception e) {
                logger.error("getCompareType error,%s", e.getMessage());
            }
            filterColumns.add(filterColumn);
        }
        return filterColumns;
    }

    /**
     * Returns an empty list for a property that is not an IFieldHandle, null included. For
     * org-type controls, four further compare type ids are removed from each field.
     */
    default List<FilterField> createFilterFields(MainEntityType entityType,IDataEntityProperty fieldProp) {
        List<FilterField> list = new ArrayList<>();
        if (fieldProp instanceof IFieldHandle) {
            IFieldHandle iFieldHandle = (IFieldHandle) fieldProp;
            list.addAll(iFieldHandle.createFilterFields(entityType));
            if ("org".equals(iFieldHandle.getFilterControlType())) {
                for (FilterField filterField : list) {
                    filterField.getCompareTypes().removeIf(k -> Arrays.asList("106", "109", "112","113").contains(k.getId()));
                }
            }
        }
        return list;
    }

    /**
     * 获取过滤的条件
     */
    default FlexBDValueCondition filterConditionValue(FilterGrid filterGrid,String entityNumber){
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // More than 10 rows is rejected before any filter is built.
        if(filterCondition.getFilterRow().size() > 10){
            throw new  KDBizException(ResManager.loadKDString("控制条件最多只能设置10个", "SuitCondPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        FilterBuilder filterBuilder = ConditionUtils.get().getFilterBuilder(entityNumber, filterCondition);
        FilterResult filterResult = filterBuilder.getFilterObject().getFilterResult();
        // Only the first filter group string becomes the description; the condition is stored
        // unchanged, with an empty expression.
        String filter = filterResult.getFilterGroup()[0];
        FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
        flexPropertyCon.setDescription(new LocaleString(filter));
        flexPropertyCon.setFilterCondition(filterCondition);
        flexPropertyCon.setExpression("");
        return flexPropertyCon;
    }

    /**
     * 获取别名,为空的字段不需要
     */
    default Boolean isAliaEmpty(IDataEntityProperty fieldProp) {
        // Entry and multi-basedata properties are judged by the alias of their item type, and
        // other properties by their own alias. A blank alias returns true, so the caller skips the
        // field.
        if(fieldProp instanceof EntryProp){
            EntryProp entryProp = (EntryProp)fieldProp;
            String alias = entryProp.getDynamicCollectionItemPropertyType().getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        }
        else if( fieldProp instanceof MulBasedataProp){
            MulBasedataProp mulBasedataProp = (MulBasedataProp)fieldProp;
            String alias = mulBasedataProp.getDynamicCollectionItemPropertyType().getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        }
        else{
            String alias = fieldProp.getAlias();
            if (StringUtils.isBlank(alias)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 只添加注册的key
     */
    default Set<String> getRegistField(String entityNumber) {
        String selectFields = "name,id,number";
        // Registered-field rows of eb_bgcontrolbizreg for this entity; only number is read below.
        QFilter qcf = new QFilter("type", "=", BillFieldTypeEmum.REGSITFIELD.getNumber()).and("fieldtable", "=", entityNumber);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_bgcontrolbizreg", selectFields, new QFilter[]{qcf});
        // 带model.前缀的字段去掉前缀,多于两段时去掉首尾两段；带前缀的原字段另外加入
        Set<String> colSets = query.stream().map(k -> {
            if (k.getString("number").startsWith("model.")) {
                String[] splits = k.getString("number").split("\\.");
                // For example, model.x.y.z maps to x.y, and model.x.y maps to x.
                if (splits.length > 2) {
                    List<String> list = new ArrayList<>(16);
                    for (int i = 0; i < splits.length; i++) {
                        if ((i == 0) || (i == splits.length - 1)) continue;
                        list.add(splits[i]);
                    }
                    return String.join(".", list);
                } else
                    return k.getString("number").replaceFirst("model.", "");
            } else return k.getString("number");
        }).collect(Collectors.toSet());

        // Adds the unmapped model. keys back so that getFilterFields can resolve them in its
        // second pass; model.a.b.c thus contributes both a.b and itself.
        Set<String> regs = query.stream().filter(k-> k.getString("number")!=null && k.getString("number").startsWith("model.")).map(k-> k.getString("number")).collect(Collectors.toSet());
        if(!regs.isEmpty()){
            colSets.addAll(regs);
        }
        return colSets;
    }
}
