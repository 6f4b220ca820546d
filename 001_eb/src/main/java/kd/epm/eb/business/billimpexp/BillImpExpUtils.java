/*
 * Builds Excel column layouts for bill import and export from entity metadata, and opens the
 * import form. getColConfig creates the root group, and fillGroup walks the properties. It
 * recurses into entry properties as child groups and turns each eligible field into a typed
 * column. One counter shared across all levels numbers the columns of the whole tree, and each
 * group records the begin and end index it covers. getPropInfo gives a base-data property's number
 * or name field, either as a field name or as a column title.
 */
package kd.epm.eb.business.billimpexp;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.BooleanCol;
import kd.epm.eb.business.billimpexp.col.ComboCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.business.billimpexp.col.ItemClassCol;

/**
 * 单据导入导出：按实体元数据生成列配置（基础字段、分录）
 */
public class BillImpExpUtils {

    /** 默认的导入界面 */
    public static final String IMPORT_FORM = "eb_billimporttemp";

    private BillImpExpUtils() {
    }

    /**
     * 生成实体的列配置
     *
     * @param formKey           实体编码
     * @param entityType        实体元数据
     * @param includeEntry      是否包含分录
     * @param selectFields      只取这些字段，为空时取全部
     * @param onlyMustInput     是否只取必录字段
     * @param showEntryColGroup 是否显示分录的列组
     * @param ignoreFields      忽略的字段
     * @return 列配置，基础资料列的 key 为 "字段.编码字段"
     */
    public static BillColGroup getColConfig(String formKey, MainEntityType entityType, boolean includeEntry,
                                            Set<String> selectFields, boolean onlyMustInput, boolean showEntryColGroup,
                                            Set<String> ignoreFields) {
        BillColGroup group = new BillColGroup();
        group.setGroupKey(formKey);
        group.setTitle(entityType.getDisplayName() == null ? formKey : entityType.getDisplayName().getLocaleValue());
        group.setShowEntryColGroup(showEntryColGroup);
        // A one-element array lets recursive calls advance one shared counter; a plain int would
        // be copied per call.
        int[] index = {0};
        fillGroup(group, entityType, includeEntry, selectFields, onlyMustInput, showEntryColGroup, ignoreFields, index);
        return group;
    }

    private static void fillGroup(BillColGroup group, IDataEntityType type, boolean includeEntry,
                                  Set<String> selectFields, boolean onlyMustInput, boolean showEntryColGroup,
                                  Set<String> ignoreFields, int[] index) {
        // The begin index is the counter before this group's fields, and columns of nested entries
        // numbered inside the loop fall within the range too.
        group.setBeginIndex(index[0]);
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            // Properties that are unnamed, called id or listed in ignoreFields become neither
            // columns nor groups.
            if (name == null || "id".equals(name) || ignoreFields != null && ignoreFields.contains(name)) {
                continue;
            }
            if (prop instanceof EntryProp) {
                if (!includeEntry) {
                    continue;
                }
                BillColGroup child = new BillColGroup();
                child.setGroupKey(name);
                child.setTitle(prop.getDisplayName() == null ? name : prop.getDisplayName().getLocaleValue());
                child.setShowEntryColGroup(showEntryColGroup);
                // The child gets true, so entries nested under an included entry are always
                // included.
                fillGroup(child, ((EntryProp) prop).getItemType(), true, selectFields, onlyMustInput,
                        showEntryColGroup, ignoreFields, index);
                group.getChildEntrys().put(name, child);
                group.getColGroupInfo().put(name, child.getTitle());
                continue;
            }
            // Only field and base-data properties qualify, and multi-select base data is skipped.
            // A non-empty selectFields limits columns by plain name on every level, while null or
            // empty keeps all.
            if (!(prop instanceof FieldProp) && !(prop instanceof BasedataProp)
                    || prop instanceof MulBasedataProp
                    || selectFields != null && !selectFields.isEmpty() && !selectFields.contains(name)) {
                continue;
            }
            ExcelCol col = createCol(prop);
            // The index is set before initConfig. If the column is rejected here or below, the
            // counter does not advance and the next column reuses the index.
            col.setColIndex(index[0]);
            if (!col.initConfig(prop)) {
                continue;
            }
            if (onlyMustInput && !col.isMustInput()) {
                continue;
            }
            // The key is set after initConfig. A base-data column with a number prop gets
            // realKey.numberProp, for example org.number, and other columns use the real key.
            col.setKey(getColKey(col));
            col.setColGroupKey(group.getGroupKey());
            group.getBaseCols().put(col.getKey(), col);
            // One must-input column marks the whole group as must-input.
            if (col.isMustInput()) {
                group.setMustInput(true);
            }
            index[0]++;
        }
        // With no columns, index - 1 falls below begin, so max keeps end equal to begin. Example:
        // begin 3 and columns 3, 4 leave the counter at 5, so end is 4; begin 3 and no columns
        // give max(3, 2) = 3.
        group.setEndIndex(Math.max(group.getBeginIndex(), index[0] - 1));
    }

    private static ExcelCol createCol(IDataEntityProperty prop) {
        // The first matching type wins, so ItemClassProp is tested before BasedataProp; unmatched
        // properties get a plain ExcelCol.
        if (prop instanceof ItemClassProp) {
            return new ItemClassCol();
        }
        if (prop instanceof BasedataProp) {
            return new BaseDataCol();
        }
        if (prop instanceof ComboProp) {
            return new ComboCol();
        }
        if (prop instanceof BooleanProp) {
            return new BooleanCol();
        }
        return new ExcelCol();
    }

    private static String getColKey(ExcelCol col) {
        if (col instanceof BaseDataCol && ((BaseDataCol) col).getNumberProp() != null) {
            return col.getRealKey() + "." + ((BaseDataCol) col).getNumberProp();
        }
        return col.getRealKey();
    }

    public static BasedataProp getBaseDataProp(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp) {
            return (BasedataProp) prop;
        }
        return null;
    }

    /**
     * 基础资料的编码或名称字段
     *
     * @param prop   基础资料属性
     * @param text   true 取列标题文本，false 取字段名
     * @param number true 编码字段，false 名称字段
     */
    public static String getPropInfo(BasedataProp prop, boolean text, boolean number) {
        // An empty number or display prop falls back to "number" or "name".
        String field = number ? prop.getNumberProp() : prop.getDisplayProp();
        if (field == null || field.isEmpty()) {
            field = number ? "number" : "name";
        }
        if (!text) {
            return field;
        }
        // The title is the property's display name or else its name. It is followed by the field's
        // display name on the base-data type, or by a localized default for number or name when
        // that is missing.
        String title = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
        DynamicObjectType type = prop.getDynamicComplexPropertyType();
        IDataEntityProperty fieldProp = type == null ? null : type.getProperty(field);
        String fieldTitle = fieldProp != null && fieldProp.getDisplayName() != null
                ? fieldProp.getDisplayName().getLocaleValue()
                : (number ? ResManager.loadKDString("编码", "BillImpExpUtils_0", "epm-eb-business")
                : ResManager.loadKDString("名称", "BillImpExpUtils_1", "epm-eb-business"));
        return title + "." + fieldTitle;
    }

    /**
     * 打开导入界面
     *
     * @param formId 导入界面，为空时使用默认导入界面
     */
    public static void openImportTempPage(IFormView view, Map<String, Object> customParam, String formId, String title,
                                          String pluginName, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        // A null formId opens IMPORT_FORM.
        showParameter.setFormId(formId == null ? IMPORT_FORM : formId);
        showParameter.setCaption(ResManager.loadResFormat("引入%1", "BillImpExpUtils_2", "epm-eb-business", title));
        // The params are copied, so the caller's map is not changed. The handler class name is
        // always put, even when null.
        Map<String, Object> params = customParam == null ? new HashMap<>(4) : new HashMap<>(customParam);
        params.put(ImpExpConstants.IMPORTHANDLERCLASSNAME, pluginName);
        showParameter.setCustomParams(params);
        if (pluginName != null) {
            showParameter.addCustPlugin(pluginName);
        }
        // Modal, and the close callback lets the caller react when the import form closes.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
