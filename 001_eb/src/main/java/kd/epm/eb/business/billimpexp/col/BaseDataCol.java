/*
 * Maps a column to a basedata reference field of a bill. initConfig reads the referenced entity's
 * number and name properties and their text forms from the field metadata, and accepts the column
 * only when the number property exists on the referenced type. On import a Long is kept as an id
 * and anything else becomes a string code; setVal2Obj then builds an object of the referenced type
 * carrying only that id or code and stores it on the bill. On export the referenced object is
 * shown as a pair of its code and name.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.StringUtils;

public class BaseDataCol extends ExcelCol {

    private String numberProp;
    private String nameProp;
    private String numberPropText;
    private String namePropText;
    private String entityKey;
    private DynamicObjectType dynamicObjectType;
    /**
     * Become "@", the spreadsheet text cell format, only when the number or display property is
     * string typed (or a locale string for the name); otherwise they stay null.
     */
    private String numberFormat = null;
    private String nameFormat = null;

    // 是否合并名称和编码
    private boolean combineQ = true;

    public boolean isCombineQ() {
        return combineQ;
    }

    public void setCombineQ(boolean combineQ) {
        this.combineQ = combineQ;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public String getNameProp() {
        return nameProp;
    }

    public String getNumberPropText() {
        return numberPropText;
    }

    public String getNamePropText() {
        return namePropText;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public String getNameFormat() {
        return nameFormat;
    }


    @Override
    public Object checkAndConverData(Object val) {

        // A Long is taken as an id and passed through untouched, skipping the required check; any
        // other value goes through checkString, so a cell read as 1001.0 becomes the code "1001".
        if (val instanceof Long) {
            return val;
        }


        val = checkString(val);
        return val;
    }


    // 获取用于显示的值
    @Override
    protected Object getVal2Show(Object val) {

        String numProp = getNumberProp();
        String nameProp = getNameProp();
        // The stored value is expected to be the referenced object; its code and name are read
        // through the configured property names and returned as a pair, code first.
        DynamicObject obj = (DynamicObject) val;
        String num  = obj.getString(numProp);
        String name = obj.getString(nameProp);
        Pair<String,String> value = new Pair(num,name);
        return value;
    }

    @Override
    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        // 按编码或id设置基础资料
        if (val instanceof String) {
            String number = (String) val;
            // An empty string leaves the field untouched rather than clearing it.
            if (StringUtils.isNotEmpty(number)) {
                // The new object carries only the code, set on the number property; no other
                // fields are filled.
                DynamicObject baseDataObj = new DynamicObject(getDynamicObjectType());
                baseDataObj.set(getNumberProp(), val);
                dyObj.set(getRealKey(), baseDataObj);
            }
        } else if (val instanceof Long) {
            DynamicObject baseDataObj = new DynamicObject(getDynamicObjectType());
            baseDataObj.set("id", val);
            dyObj.set(getRealKey(), baseDataObj);
        }
    }


    @Override
    public boolean initConfig(IDataEntityProperty prop) {

        if (super.initConfig(prop)) {

            BasedataProp baseDataProp = BillImpExpUtils.getBaseDataProp(prop);
            if (baseDataProp != null) {
                // The first flag selects the text form over the property name, the second selects
                // the number property over the name property.
                numberProp = BillImpExpUtils.getPropInfo(baseDataProp, false, true);
                nameProp = BillImpExpUtils.getPropInfo(baseDataProp, false, false);
                numberPropText = BillImpExpUtils.getPropInfo(baseDataProp, true, true);
                namePropText = BillImpExpUtils.getPropInfo(baseDataProp, true, false);
                if(baseDataProp.getNumbProp()!=null && String.class.equals(baseDataProp.getNumbProp().getPropertyType())){
                    numberFormat = "@";
                }
                if(baseDataProp.getDispProp()!=null && (String.class.equals(baseDataProp.getDispProp().getPropertyType())
                        ||ILocaleString.class.equals(baseDataProp.getDispProp().getPropertyType()))){
                    nameFormat = "@";
                }
                entityKey = baseDataProp.getBaseEntityId();
                dynamicObjectType = baseDataProp.getDynamicComplexPropertyType();
                // Required status comes from the basedata property itself, replacing any value the
                // base class set.
                this.setMustInput(baseDataProp.isMustInput());

                // The column is rejected when the number property is absent on the referenced
                // type, since codes could not be written to it.
                if (numberProp != null && dynamicObjectType.getProperty(numberProp)!=null) {
                    return true;
                }
            }
        }


        // False also results when the base setup fails or the property is not a basedata field;
        // fields assigned before a failing check stay set.
        return false;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public void setDynamicObjectType(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

}
