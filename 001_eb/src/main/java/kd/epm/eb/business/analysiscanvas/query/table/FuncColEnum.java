/*
 * Defines the comparison columns an analysis-canvas table can append. Each constant pairs a period
 * offset with a localized label. getFuncColNumber joins two member numbers and the constant name
 * with "@". splitFuncColNumber reverses that join and resolves the name through find. isActual
 * marks the four actual-value variants.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import java.util.Arrays;
import java.util.Optional;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.tuple.Triple;

public enum FuncColEnum {

    // 当期相对于当期-1年：同比增长
    Y2Y(12, getLabelY2Y()),
    // 当期相对于当期-1期：环比增长
    M2M(1, getLabelM2M()),
    // 当期相对于当期-1年的增长率：同比增长率
    Y2Y_RATE(12, getLabelY2Y_RATE()),
    // 当期相对于当期-1期的增长率：环比增长率
    M2M_RATE(1, getLabelM2M_RATE()),
    // 当期相对于当期-1年：同比增长（实际）
    Y2Y_ACTUAL(12, getLabelY2Y_ACTUAL()),
    // 当期相对于当期-1期：环比增长（实际）
    M2M_ACTUAL(1, getLabelM2M_ACTUAL()),
    // 当期相对于当期-1年的增长率：同比增长率（实际）
    Y2Y_ACTUAL_RATE(12, getLabelY2Y_ACTUAL_RATE()),
    // 当期相对于当期-1期的增长率：环比增长率（实际）
    M2M_ACTUAL_RATE(1, getLabelM2M_ACTUAL_RATE()),
    ;

    FuncColEnum(int offset, MultiLangEnumBridge label) {
        this.offset = offset;
        this.label = label;
    }

    private static MultiLangEnumBridge getLabelY2Y(){
        return new MultiLangEnumBridge("同比增长", "AnalysisCanvasFuncCol_1", "epm-eb-business");
    };

    private static MultiLangEnumBridge getLabelM2M(){
        return new MultiLangEnumBridge("环比增长", "AnalysisCanvasFuncCol_2", "epm-eb-business");
    };

    private static MultiLangEnumBridge getLabelY2Y_RATE(){
        return new MultiLangEnumBridge("同比增长率", "AnalysisCanvasFuncCol_3", "epm-eb-business");
    };

    private static MultiLangEnumBridge getLabelM2M_RATE(){
        return new MultiLangEnumBridge("环比增长率", "AnalysisCanvasFuncCol_4", "epm-eb-business");
    };

    private static MultiLangEnumBridge getLabelY2Y_ACTUAL(){
        return new MultiLangEnumBridge("同比实际增长", "AnalysisCanvasFuncCol_5", "epm-eb-business");
    };

    private static MultiLangEnumBridge getLabelM2M_ACTUAL(){
        return new MultiLangEnumBridge("环比实际增长", "AnalysisCanvasFuncCol_6", "epm-eb-business");
    };

    private static MultiLangEnumBridge getLabelY2Y_ACTUAL_RATE(){
        return new MultiLangEnumBridge("同比实际增长率", "AnalysisCanvasFuncCol_7", "epm-eb-business");
    };

    private static MultiLangEnumBridge getLabelM2M_ACTUAL_RATE(){
        return new MultiLangEnumBridge("环比实际增长率", "AnalysisCanvasFuncCol_8", "epm-eb-business");
    };

    /**
     * Number of periods to look back: 12 for the year-on-year constants and 1 for the
     * period-on-period ones, matching the comments on the constants.
     */
    int offset;
    MultiLangEnumBridge label;

    public int getOffset() {
        return offset;
    }

    public String getLabel() {
        return label.loadKDString();
    }

    /**
     * For example M2M.getFuncColNumber("1001", "2002") gives "1001@2002@M2M", which
     * splitFuncColNumber turns back into the triple (1001, 2002, M2M).
     */
    public String getFuncColNumber(String memNumber1, String memNumber2){
        return memNumber1 + "@" + memNumber2 + "@" + this.name();
    }

    public static Triple<String, String, FuncColEnum> splitFuncColNumber(String number){
        String[] arr = number.split("@");
        // Any count other than three parts gives null, so a member number containing "@" cannot be
        // decoded. String.split also drops trailing empty parts, so "a@b@" yields only two parts.
        // An unknown third part still gives a triple, with a null enum.
        if(arr.length != 3){
            return null;
        }
        return Triple.of(arr[0], arr[1], find(arr[2]));
    }

    public static FuncColEnum find(String type){
        // The match on the constant name is case-sensitive, and no match, including a null type,
        // gives null.
        Optional<FuncColEnum> optional = Arrays.stream(values()).filter(k -> k.name().equals(type)).findFirst();
        return optional.orElse(null);
    }

    public boolean isActual(){
        return this == Y2Y_ACTUAL || this == M2M_ACTUAL || this == Y2Y_ACTUAL_RATE || this == M2M_ACTUAL_RATE;
    }
}
