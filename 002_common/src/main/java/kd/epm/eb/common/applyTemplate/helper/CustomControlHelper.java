/*
 * Builds the pieces needed to add columns to a template form at runtime: layout objects
 * (EntryFieldAp, FieldAp, EntryAp, FlexPanelAp), field metadata (text, check box, combo,
 * basedata), and entity properties that the data model uses. createEntryFieldAp and
 * createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp choose a field type per FieldTypeEnum or
 * preset column key and wrap it in an entry layout, relying on the smaller create methods below.
 * The prop factories mark their properties database-ignored, and addMultiBaseDataF7ToMainEntity
 * registers a multi-select basedata property on a main entity type or on one of its entries.
 */
package kd.epm.eb.common.applyTemplate.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.applyTemplate.constants.BussPlanEntryPresetFieldsEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * @Description: 用于构造模板的动态控件
 */
public class CustomControlHelper {
    private CustomControlHelper() {
    }

    /**
     * @Description 构造分录插件属性EntryFieldAp
     */
    public static EntryFieldAp createEntryFieldAp(String fieldKey, String fieldName,
                                                  FieldTypeEnum fieldTypeEnum) {
        // Every column starts with lock "new,view"; createDynamicEntryFieldAp applies it, so a
        // text column stays locked while the Boolean and basedata branches drop it.
        Map<String, String> propMap = new HashMap<>(16);
        propMap.put("lock", "new,view");
        EntryFieldAp entryFieldAp = createDynamicEntryFieldAp(fieldKey, fieldName, propMap);
        switch (fieldTypeEnum) {
            case Boolean:
                // Removing the key only affects later builds, so the Ap is rebuilt from the
                // changed map to come out without a lock.
                propMap.remove("lock");
                entryFieldAp = createDynamicEntryFieldAp(fieldKey, fieldName, propMap);
                entryFieldAp.setLabelDirection("true");
                CheckBoxField dynamicCheckBoxField = createDynamicCheckBoxField(fieldKey, fieldName);
                entryFieldAp.setField((Field) dynamicCheckBoxField);
                break;
            case TextField:
                TextField textField = createDynamicTextField(fieldKey, fieldName);
                entryFieldAp.setField((Field) textField);
                break;
            case BaseDataField:
                // Basedata columns are unlocked and quick-add is turned off, and the single-select
                // field also hides the detail view.
                propMap.remove("lock");
                entryFieldAp = createDynamicEntryFieldAp(fieldKey, fieldName, propMap);
                entryFieldAp.setQuickAddNew(false);
                BasedataField basedataField = createDynamicBasedataField(fieldKey, fieldName);
                basedataField.setViewDetail(false);
                entryFieldAp.setField((Field) basedataField);
                break;
            case MulBaseDataField:
                propMap.remove("lock");
                entryFieldAp = createDynamicEntryFieldAp(fieldKey, fieldName, propMap);
                entryFieldAp.setQuickAddNew(false);
                MulBasedataField mulBasedataField = createDynamicMulBasedataField(fieldKey, fieldName);
                entryFieldAp.setField((Field) mulBasedataField);
                break;
            // Any other type returns the locked Ap with no field attached.
            default:
                break;
        }
        return entryFieldAp;
    }

    /**
     * @Description 构造分录插件的主预算信息，业务计划单属性EntryFieldAp
     */
    public static EntryFieldAp createEntryMainBudgetInfoOrBusinessPlanSheetFieldAp(String fieldKey, String fieldName,
                                                                                   FieldTypeEnum fieldTypeEnum,
                                                                                   List<ComboItem> comboItems) {
        // Same starting lock as createEntryFieldAp; only a TextField type with one of the two
        // preset keys gets a field attached.
        Map<String, String> propMap = new HashMap<>(16);
        propMap.put("lock", "new,view");
        EntryFieldAp entryFieldAp = createDynamicEntryFieldAp(fieldKey, fieldName, propMap);
        switch (fieldTypeEnum) {
            case TextField:
                // The main budget column becomes a mandatory single-select combo; setLock("")
                // overrides the "new,view" lock already put on the Ap, leaving the column
                // editable.
                if (BussPlanEntryPresetFieldsEnum.MAINBUDGETINFO.getColKey().equals(fieldKey)) {
                    ComboField comboField = createDynamicComboField(fieldKey, fieldName);
                    comboField.setMustInput(true);
                    comboField.setItems(comboItems);
                    entryFieldAp.setField((Field) comboField);
                    entryFieldAp.setLock("");
                    entryFieldAp.setFireUpdEvt(true);
                } else if (BussPlanEntryPresetFieldsEnum.BUSINESSPLANSHEET.getColKey().equals(fieldKey)) {
                    //业务计划单
                    propMap.remove("lock");
                    // The business plan sheet column becomes a multi-select combo over the same
                    // items, not mandatory, with its lock cleared on the Ap itself.
                    MulComboField mulComboField = createDynamicMulComboField(fieldKey, fieldName);
                    mulComboField.setItems(comboItems);
                    entryFieldAp.setField((Field) mulComboField);
                    entryFieldAp.setLock("");
                    entryFieldAp.setFireUpdEvt(true);
                }
                // A text column whose key matches neither preset is returned still locked and
                // without a field.
                break;
            default:
                break;
        }
        return entryFieldAp;
    }

    /**
     * @Description 构造动态ComboField
     */
    private static ComboField createDynamicComboField(String fieldKey, String fieldName) {
        // Key and id are both the field key, so the same key identifies the field in either
        // lookup.
        ComboField comboField = new ComboField();
        comboField.setKey(fieldKey);
        comboField.setId(fieldKey);
        comboField.setName(new LocaleString(fieldName));
        return comboField;
    }

    /**
     * @Description 构造动态MulCombo
     */
    private static MulComboField createDynamicMulComboField(String fieldKey, String fieldName) {
        MulComboField mulComboField = new MulComboField();
        mulComboField.setKey(fieldKey);
        mulComboField.setId(fieldKey);
        mulComboField.setName(new LocaleString(fieldName));
        return mulComboField;
    }

    /**
     * @Description 构造动态MulBasedataField
     */
    public static MulBasedataField createDynamicMulBasedataField(String fieldKey, String fieldName) {
        // Multi-select basedata fields are mandatory and, like the single-select ones, use the
        // field key as both key and id.
        MulBasedataField field = new MulBasedataField();
        field.setMustInput(true);
        field.setKey(fieldKey);
        field.setId(fieldKey);
        field.setBasedataEditStyle(1);
        field.setName(new LocaleString(fieldName));
        return field;
    }

    /**
     * @Description 构造动态BasedataField
     */
    public static BasedataField createDynamicBasedataField(String fieldKey, String fieldName) {
        // Mandatory single-select basedata field keyed and identified by the field key.
        BasedataField field = new BasedataField();
        field.setMustInput(true);
        field.setKey(fieldKey);
        field.setId(fieldKey);
        field.setName(new LocaleString(fieldName));
        return field;
    }

    /**
     * @Description 构造动态CheckBoxField
     */
    public static CheckBoxField createDynamicCheckBoxField(String fieldKey, String fieldName) {
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(fieldKey);
        checkBoxField.setName(new LocaleString(fieldName));
        checkBoxField.setShowStyle(2);
        return checkBoxField;
    }

    /**
     * @Description 构造动态EntryAp
     */
    public static EntryAp createDynamicEntryAp(String entryKey) {
        // The entry layout gets fixed paging and ordering/filter settings; only the key varies per
        // call.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        entryAp.setPageRow(50);
        entryAp.setOrderAndFilter(0);
        return entryAp;
    }

    /**
     * @Description 构造动态FlexPanelAp
     */
    public static FlexPanelAp createDynamicFlexPanelAp(String panelKey) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(panelKey);
        return flexPanelAp;
    }

    /**
     * @Description 构造动态FieldAp属性
     */
    public static FieldAp createDynamicFieldAp(String fieldKey, String fieldName, Map<String, String> propMap) {
        // Unlike the entry version, propMap is not read, so no lock is applied here; update events
        // are always fired.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(fieldKey);
        fieldAp.setName(new LocaleString(fieldName));
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * @Description 构造动态EntryFieldAp属性
     */
    public static EntryFieldAp createDynamicEntryFieldAp(String fieldKey, String fieldName, Map<String, String> propMap) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setKey(fieldKey);
        entryFieldAp.setId(fieldKey);
        entryFieldAp.setName(new LocaleString(fieldName));
        entryFieldAp.setFireUpdEvt(true);
        // A lock is set only when the map holds a non-empty value, so removing the key leaves the
        // Ap's own default lock in place.
        String lock = propMap.get("lock");
        if(StringUtils.isNotEmpty(lock))
            entryFieldAp.setLock(lock);
        return entryFieldAp;
    }

    /**
     * @Description 构造TextField字段
     */
    public static TextField createDynamicTextField(String fieldKey, String fieldName) {
        TextField textField = new TextField();
        textField.setKey(fieldKey);
        textField.setName(new LocaleString(fieldName));
        return textField;
    }

    /**
     * @Description 构造动态TextProp属性
     */
    public static TextProp createDynamicTextProp(String propName, String displayName) {
        // Marked database-ignored with an empty alias, so the property exists only in the runtime
        // data model.
        TextProp textProp = new TextProp();
        textProp.setName(propName);
        textProp.setDisplayName(new LocaleString(displayName));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    /**
     * @Description 构造动态BooleanProp属性
     */
    public static BooleanProp createDynamicBooleanProp(String propName, String displayName) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(propName);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(true);
        return booleanProp;
    }

    /**
     * @Description 构造动态FieldProp属性
     */
    public static FieldProp createDynamicFieldProp(String propName, String displayName, FieldTypeEnum fieldTypeEnum) {
        // Starts as a bare FieldProp; only Boolean and TextField are replaced, so every other type
        // returns that plain FieldProp.
        Object fieldProp = new FieldProp();
        switch (fieldTypeEnum) {
            case Boolean:
                fieldProp = createDynamicBooleanProp(propName, displayName);
                break;
            case TextField:
                fieldProp = createDynamicTextProp(propName, displayName);
                break;
            default:
                break;
        }
        return (FieldProp) fieldProp;
    }

    /**
     * @Description 构造动态BaseDataProp属性
     */
    public static BasedataProp createDynamicBaseDataProp(String key, String refBaseDataKey) {
        // A basedata property needs a companion long id property named key plus "_id", e.g. key
        // "dept" gives "dept_id"; both are database-ignored and linked through setRefIdProp and
        // setRefIdPropName.
        BasedataProp basedataProp = new BasedataProp();
        //必要，表示基础资料属性
        LongProp idprop = new LongProp();
        basedataProp.setDbIgnore(true);
        idprop.setDbIgnore(true);
        idprop.setName(key + "_id");
        basedataProp.setName(key);
        // The complex type comes from the metadata cache for the referenced entity, so
        // refBaseDataKey must name an entity known there.
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(refBaseDataKey));
        basedataProp.setBaseEntityId(refBaseDataKey);
        basedataProp.setRefIdProp(idprop);
        basedataProp.setRefIdPropName(idprop.getName());
        return basedataProp;
    }

    /**
     * @Description 为主实体注册多选基础资料列属性
     */
    public static void addMultiBaseDataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key, String baseDataEntity) {
        // Builds a new object type named after f7key that mirrors the basedata entity's alias; it
        // is database-ignored when that alias is blank, and the route key is copied only when the
        // alias is present.
        DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(baseDataEntity);
        DynamicObjectType multiSelcType = new DynamicObjectType(f7key);
        multiSelcType.setAlias(originalType.getAlias());
        multiSelcType.setDbIgnore(kd.bos.dataentity.utils.StringUtils.isBlank(originalType.getAlias()));
        multiSelcType.setDBRouteKey(kd.bos.dataentity.utils.StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey() : "");
        multiSelcType.setExtendName(baseDataEntity);
        // 注册extend多选列字段
        DataEntityUtils.registerProperties(multiSelcType, baseDataEntity);

        // The property shows the referenced entity's "name" field as its display value.
        MulBasedataProp basedataProp = new MulBasedataProp(f7key, multiSelcType);
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(baseDataEntity);
        basedataProp.setDisplayProp("name");
        // Called on the entity and on its parent, when there is one, before any property is added
        // to the entity.
        DataEntityUtils.makeUnmodifiable(targetEntity);
        if (targetEntity.getParent() != null) {
            DataEntityUtils.makeUnmodifiable(targetEntity.getParent());
        }
        targetEntity.addProperty(basedataProp);
        DataEntityUtils.removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
        // For an entry grid, the container key must match an EntryProp of targetEntity; the
        // property then also goes into that entry's item type.
        if ((Object) targContainer instanceof EntryGrid) {
            // 分录实体-将字段填充到分录实体属性集合中
            EntryProp entryProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
            entryProp._collectionItemPropertyType.addProperty(basedataProp);
        } else {
            // 主实体-将字段填充到主实体中
            targetEntity.addProperty(basedataProp);
        }
    }

    /**
     * @Description 构造动态ComboProp属性
     */
    public static ComboProp createDynamicComboFieldProp(String key, String displayName) {
        // Combo property kept only in the runtime model: database-ignored, empty alias, named by
        // the key.
        ComboProp comboProp = new ComboProp();
        comboProp.setDbIgnore(true);
        comboProp.setName(key);
        comboProp.setAlias("");
        comboProp.setDisplayName(new LocaleString(displayName));
        return comboProp;
    }
}
