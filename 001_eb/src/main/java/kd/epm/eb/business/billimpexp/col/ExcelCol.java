/*
 * Base column type for bill import and export: each instance binds a spreadsheet column index and
 * key to a property of the bill object. Import runs setVal, which calls the overridable
 * checkAndConverData to validate and convert the cell, then setVal2Obj to write it; validation
 * raises KDBizException through throwError, and setVal catches it and returns the message instead
 * of throwing. Export runs getVal, which reads the property and passes non-null values to
 * getVal2Show. initConfig fills the real key, title, required flag and property from field
 * metadata.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;

public class ExcelCol {

    // key（导出模板用）
    private String key;
    // 单据类型的字段索引，用于导入根据索引取数据
    private int colIndex;
    // 真实属性key，对应插入时或者获取数据库时的key
    private String realKey;
    // 当前属性的标题
    private String title;

    // 是否不是数据库字段（用于动态控制前端的显示）
    private boolean noDB = false;

    private boolean mustInput;

    // 当前列对应的属性类型
    private IDataEntityProperty prop;
    //列组key
    private String colGroupKey;

    public ExcelCol() {
    }

    /**
     * With one key, the template key and the property key are the same.
     */
    public ExcelCol(String key, int colIndex) {
        this.key = key;
        this.realKey = key;
        this.colIndex = colIndex;
    }

    public ExcelCol(String key, String realKey, int colIndex) {
        this.key = key;
        this.realKey = realKey;
        this.colIndex = colIndex;
    }

    public boolean isNoDB() {
        return noDB;
    }

    public void setNoDB(boolean noDB) {
        this.noDB = noDB;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getRealKey() {
        return realKey;
    }

    public void setRealKey(String realKey) {
        this.realKey = realKey;
    }

    public Object checkAndConverData(Object val){

        // Only null counts as missing here; empty strings are handled by checkString.
        if(val==null){
            if(mustInput){
                String errorInfo = ResManager.loadKDString("必录项未填", "ExcelCol_1", "epm-eb-business");
                throwError(errorInfo);
            }
        }

        return val;
    }

    public Object checkString(Object val){
        String result = null;

        // Numbers go through BigDecimal of their text form, so a Double 1000.0 becomes "1000" and
        // 12.50 becomes "12.5" rather than scientific or padded text; other non-string objects use
        // toString.
        if(val != null && !(val instanceof String)){
            if(val instanceof Number){
                BigDecimal bigDecimal = new BigDecimal(val.toString());
                val = bigDecimal.stripTrailingZeros().toPlainString();
            }else {
                val = val.toString();
            }
        }else {
            // Only null or string input reaches the required check; converted non-string values
            // skip it.
            if(isMustInput() && (val == null || StringUtils.isEmpty((String)val))){
                result = ResManager.loadKDString("必录项未填", "ExcelCol_1", "epm-eb-business");
            }
        }
        if(result!=null){
            throwError(result);
        }
        return val;
    }


    /**
     *
     * @param val 值
     * @param dyObj 单据对象
     * @return  校验结果
     */
    public String setVal(Object val, DynamicObject dyObj) {
        String checkResult = null;
        // Catches Throwable, so any failure, not only validation errors, becomes the returned
        // message; null means success. A value converted to null is not written, leaving the
        // existing field value.
        try {
            // 检查类型是否匹配
            val = checkAndConverData(val);
            // 设置到对象上
            if(val!=null){
                setVal2Obj(val, dyObj);
            }

        }catch (Throwable throwable) {
            checkResult = throwable.getMessage();
        }
        return checkResult;
    }


    protected void setVal2Obj(Object val,DynamicObject dyObj) {
        dyObj.set(realKey, val);
    }

    /**
     * 从单据对象中取出对应的值
     *
     * @param dyObj 单据对象
     * @return 实际值或者显示值
     */
    public Object getVal(DynamicObject dyObj) {
        // Null values are returned as null without calling getVal2Show, so subclasses never
        // receive null there.
        Object val = dyObj.get(realKey);
        if(val!=null){
            val = getVal2Show(val);
        }
        return val;
    }

    // 获取用于显示的值
    protected Object getVal2Show(Object val) {
        return val.toString();
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean initConfig(IDataEntityProperty prop){

        if(prop!=null){
            this.prop = prop;
            // The property name replaces any real key given to the constructor.
            realKey = prop.getName();

            LocaleString displayName = prop.getDisplayName();

            // A property without a display name is rejected, but prop and realKey have already
            // been set by then.
            if(displayName == null){
                return false;
            }
            this.title = displayName.getLocaleValue();
            if(prop instanceof FieldProp){
                FieldProp fieldProp = (FieldProp)prop;
                // Only field properties carry a required flag; for others mustInput keeps its
                // earlier value.
                mustInput = fieldProp.isMustInput();
            }

            return true;
        }
        return false;
    }

    public void throwError(String errorInfo) {
        throw new KDBizException(errorInfo);
    }

    public String getColGroupKey() {
        return colGroupKey;
    }

    public void setColGroupKey(String colGroupKey) {
        this.colGroupKey = colGroupKey;
    }
}
