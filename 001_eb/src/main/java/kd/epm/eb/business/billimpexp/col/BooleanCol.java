/*
 * Converts spreadsheet cells to booleans on import and writes them back as text on export, with
 * "1" and "0" as the default texts. Numbers 0 and 1, the two configured texts and Boolean values
 * are accepted; anything else raises an error that setVal turns into a returned message.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.resource.ResManager;

/**
 * 布尔列
 */
public class BooleanCol extends ExcelCol{

    // 显示为 True的文本值
    private String trueShowStr = "1";
    // 显示为 False的文本值
    private String falseShowStr = "0";

    @Override
    public Object checkAndConverData(Object val) {

        val = super.checkAndConverData(val);
        if(val!=null){
            if(val instanceof Number){
                // intValue truncates, so 1.5 becomes 1 and maps to true, and 0.9 becomes 0 and
                // maps to false.
                int intVal = ((Number)val).intValue();
                if(intVal==0){
                    val = false;
                }else if(intVal==1){
                    val = true;
                }else {
                    String errorInfo = ResManager.loadKDString("值不在枚举项范围内", "ComboCol_1", "epm-eb-business");
                    throwError(errorInfo);
                }
            }else if(val instanceof String){
                // Matching is exact and case-sensitive; with the default texts, "true" or " 1" are
                // rejected.
                if(val.equals(falseShowStr)){
                    val = false;
                }else  if(val.equals(trueShowStr)){
                    val = true;
                }else {
                    String errorInfo = ResManager.loadKDString("值不在枚举项范围内", "ComboCol_1", "epm-eb-business");
                    throwError(errorInfo);
                }
            }else if (!(val instanceof Boolean)){
                String errorInfo = ResManager.loadKDString("格式错误", "ExcelCol_2", "epm-eb-business");
                throwError(errorInfo);
            }

        }else if(isMustInput()){
            String errorInfo = ResManager.loadKDString("值不在枚举项范围内", "ComboCol_1", "epm-eb-business");
            throwError(errorInfo);
        }

        return val;
    }

    @Override
    protected Object getVal2Show(Object val) {

        // Any value other than Boolean true, including a non-Boolean object, is shown as the false
        // text.
        return (val instanceof Boolean && (Boolean)val) ? trueShowStr:falseShowStr;
    }

    public void setTrueShowStr(String trueShowStr) {
        this.trueShowStr = trueShowStr;
    }

    public void setFalseShowStr(String falseShowStr) {
        this.falseShowStr = falseShowStr;
    }
}
