/*
 * Catalogues the rule functions a rule expression may use, each with a full name, a short name, a
 * category, a multilingual explanation, a flag marking it as a cut function and a mutable enable
 * flag. Static lookups resolve a function by its name and either return null or throw
 * KDBizException when nothing matches. getFunctionsByType lists the enabled functions of one
 * category. getFunctionsByParentFunName, childIsSetFun and childIsMembFun encode which functions
 * may be nested inside which. The enable flag is shared state, because each enum constant exists
 * once per class loader.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RuleFunctionEnum {
    // 关系函数
    Attribute("Attribute", "AB", RuleFunctionTypeEnum.Relation, getAttribute(),true),
    Ancestor("Ancestor", "ACT", RuleFunctionTypeEnum.Relation, getAncestor(),true),
    GetAttribute("GetAttribute", "GAB", RuleFunctionTypeEnum.Relation, getGetAttribute(),true),
    List("List", "List", RuleFunctionTypeEnum.Relation, getList(),true),
    Children("Children", "CHD", RuleFunctionTypeEnum.Relation, getChildren(),true),
    Relative("Relative", "RE", RuleFunctionTypeEnum.Relation, getRelative(),true),
    Sibling("Sibling", "SL", RuleFunctionTypeEnum.Relation, getSibling(),true),
    Parent("Parent", "PAR", RuleFunctionTypeEnum.Relation, getParent(),true),
    CurrMBR("CurrMBR", "CMBR", RuleFunctionTypeEnum.Relation, getCurrMBR(),true),
    // 数学函数
    Count("Count", "CT", RuleFunctionTypeEnum.Meth, getCount(),false),
    // 布尔函数
    IsAttribute("IsAttribute", "IA", RuleFunctionTypeEnum.Bool, getIsAttribute(),false),
    IsChild("IsChild", "IC", RuleFunctionTypeEnum.Bool, getIsChild(),false),
    // 财务函数
    RecognitionP("RecognitionP", "RP", RuleFunctionTypeEnum.Finance, getRecognitionP(),true),
    RecognitionPC("RecognitionPC", "RPC", RuleFunctionTypeEnum.Finance, getRecognitionPC(),true),
    RecognitionSP("RecognitionSP", "RSP", RuleFunctionTypeEnum.Finance, getRecognitionSP(),true),
    // 日期函数
    Date("Date", "DT", RuleFunctionTypeEnum.DateFun, getDate(),true),
    // 年取值函数
    YearValue("YearValue", "YV", RuleFunctionTypeEnum.YearValueFun, getYearValue(),true),
    ;


    /**
     * Full function name, matched exactly by the name lookups and ignoring case by the nesting
     * helpers.
     */
    private String name;
    private RuleFunctionTypeEnum functionType;
    private MultiLangEnumBridge explain;
    /**
     * Short code such as CHD for Children; no lookup in this enum matches on it.
     */
    private String shortName;
    // 是否是剪枝函数
    private boolean isCut;
    // 是否启用
    private boolean enable = true;

    /**
     * Every constant uses this constructor, so enable keeps its default of true and all functions
     * start enabled.
     */
    RuleFunctionEnum(String name, String shortName, RuleFunctionTypeEnum functionType, MultiLangEnumBridge explain,boolean isCut) {
        this.name = name;
        this.functionType = functionType;
        this.explain = explain;
        this.name = name;
        this.shortName = shortName;
        this.isCut = isCut;
    }

    RuleFunctionEnum(String name, String shortName, RuleFunctionTypeEnum functionType, MultiLangEnumBridge explain,boolean isCut,boolean enable) {
        this.name = name;
        this.functionType = functionType;
        this.explain = explain;
        this.name = name;
        this.shortName = shortName;
        this.isCut = isCut;
        this.enable = enable;
    }

    /**
     * Each explanation factory pairs a default text with a resource id under epm-eb-common;
     * getExplain resolves it.
     */
    private static MultiLangEnumBridge getAttribute() {
        return new MultiLangEnumBridge("返回属性为指定属性的维度成员范围"
                , "RuleFunctionEnum_13", "epm-eb-common");
    }
    private static MultiLangEnumBridge getGetAttribute() {
        return new MultiLangEnumBridge("返回指定成员指定属性的属性值"
                , "RuleFunctionEnum_14", "epm-eb-common");
    }
    private static MultiLangEnumBridge getAncestor() {
        return new MultiLangEnumBridge("返回指定维成员指定层级的所有祖先成员"
                , "RuleFunctionEnum_15", "epm-eb-common");
    }
    private static MultiLangEnumBridge getChildren() {
        return new MultiLangEnumBridge("返回指定维成员的所有直接下级成员"
                , "RuleFunctionEnum_16", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRelative() {
        return new MultiLangEnumBridge("返回指定维成员的所有下级明细成员"
                , "RuleFunctionEnum_8", "epm-eb-common");
    }
    private static MultiLangEnumBridge getSibling() {
        return new MultiLangEnumBridge("返回指定维成员的所有兄弟成员不含自己"
                , "RuleFunctionEnum_9", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCurrMBR() {
        return new MultiLangEnumBridge("返回当前成员"
                , "RuleFunctionEnum_10", "epm-eb-common");
    }
    private static MultiLangEnumBridge getParent() {
        return new MultiLangEnumBridge("返回指定维成员的父项成员"
                , "RuleFunctionEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRecognitionPC() {
        return new MultiLangEnumBridge("返回合同签约收款/收入在特定期间内，每个预算期间的确认收入值"
                , "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRecognitionP() {
        return new MultiLangEnumBridge("返回合同签约收款/收入在特定期间内，每个预算期间的确认收入值"
                , "RuleFunctionEnum_0", "epm-eb-common");
    }
    private static MultiLangEnumBridge getRecognitionSP() {
        return new MultiLangEnumBridge("返回合同签约收款/收入在指定预算期间的回款数。"
                , "RuleFunctionEnum_1", "epm-eb-common");
    }
    private static MultiLangEnumBridge getIsAttribute() {
        return new MultiLangEnumBridge("判断当前成员是否属于指定的自定义属性，如果是则返回True，如果否则返回False"
                , "RuleFunctionEnum_2", "epm-eb-common");
    }
    private static MultiLangEnumBridge getDate() {
        return new MultiLangEnumBridge("提供三种类型参数，单选，返回一种选项的标准日期格式"
                , "RuleFunctionEnum_12", "epm-eb-common");
    }
    private static MultiLangEnumBridge getIsChild() {
        return new MultiLangEnumBridge("判断当前成员是否为指定成员的子代，结果为真返回True，结果为假返回False"
                , "RuleFunctionEnum_3", "epm-eb-common");
    }
    private static MultiLangEnumBridge getCount() {
        return new MultiLangEnumBridge("返回指定成员范围的个数。"
                , "RuleFunctionEnum_4", "epm-eb-common");
    }
    private static MultiLangEnumBridge getList() {
        return new MultiLangEnumBridge("返回成员集合", "RuleFunctionEnum_6", "epm-eb-common");
    }
    private static MultiLangEnumBridge getYearValue() {
        return new MultiLangEnumBridge("右等式成员的年度根据成员左等式成员年度取值"
                , "RuleFunctionEnum_7", "epm-eb-common");
    }


    /**
     * 根据函数名获取对应的函数枚举，找不到时返回null
     */
    public static RuleFunctionEnum getFunctionEnumByNameNoError(String name) {
        // Compares with equals, so matching is case-sensitive: "parent" finds nothing and returns
        // null, while childIsMembFun accepts it. A null name also returns null.
        RuleFunctionEnum function = null;
        for (RuleFunctionEnum functionEnum : values()) {
            if (functionEnum.getName().equals(name)) {
                function = functionEnum;
                break;
            }
        }
        return function;
    }

    /**
     * 根据函数名获取对应的函数枚举，找不到时抛出异常
     */
    public static RuleFunctionEnum getFunctionEnumByName(String name) {
        RuleFunctionEnum function = null;
        for (RuleFunctionEnum functionEnum : values()) {
            if (functionEnum.getName().equals(name)) {
                function = functionEnum;
                break;
            }
        }
        // The exception message is built with ResManager.loadResFormat, which puts the requested
        // name in place of %1.
        if (function == null) {
            throw new KDBizException(ResManager.loadResFormat("没有该函数：%1"
                    , "RuleFunctionEnum_5", "epm-eb-common", name));
        }
        return function;
    }

    /**
     * 获得所有指定函数类型的函数列表
     *
     * @param functionType 函数类型
     * @return 所有指定函数类型的函数列表
     */
    public static List<RuleFunctionEnum> getFunctionsByType(RuleFunctionTypeEnum functionType) {
        // A null type returns this empty, mutable list rather than null.
        List<RuleFunctionEnum> list = new ArrayList<>(16);
        if (functionType != null) {
            // No constant has All as its category, so All acts as a wildcard. With Finance the
            // loop yields RecognitionP, RecognitionPC and RecognitionSP. In both cases any
            // constant turned off through setEnable is left out.
            boolean isAllFunction = RuleFunctionTypeEnum.All == functionType;
            for (RuleFunctionEnum functionEnum : values()) {
                if ((isAllFunction || functionEnum.getFunctionType() == functionType) && functionEnum.isEnable()) {
                    list.add(functionEnum);
                }
            }
        }
        return list;
    }

    /**
     * Maps an outer function name, ignoring case, to the functions allowed as its argument; for
     * example "children" gives Attribute, Sibling, Parent, CurrMBR, Ancestor and Children. Each
     * call builds a new mutable list, so callers may change it.
     */
    public static List<RuleFunctionEnum> getFunctionsByParentFunName(String funName) {
        if (Attribute.getName().equalsIgnoreCase(funName)) {
            return Lists.newArrayList(Attribute, Sibling, Relative, Parent, CurrMBR, Ancestor, Children);
        } else if (GetAttribute.getName().equalsIgnoreCase(funName)) {
            return Lists.newArrayList(Parent, CurrMBR, Ancestor);
        } else if (Children.getName().equalsIgnoreCase(funName)) {
            return Lists.newArrayList(Attribute, Sibling, Parent, CurrMBR, Ancestor, Children);
        } else if (Relative.getName().equalsIgnoreCase(funName)) {
            return Lists.newArrayList(Attribute, Sibling, Parent, CurrMBR, Ancestor);
        } else if (Sibling.getName().equalsIgnoreCase(funName)) {
            return Lists.newArrayList(Parent, CurrMBR, Ancestor);
        } else if (Parent.getName().equalsIgnoreCase(funName)) {
            return Lists.newArrayList(Parent, CurrMBR, Ancestor);
        } else if (Ancestor.getName().equalsIgnoreCase(funName)) {
            return Lists.newArrayList(Parent, CurrMBR, Ancestor);
        } else if (List.getName().equalsIgnoreCase(funName)) {
            // In expressions such as List.getName() above, List names the constant, which obscures
            // the imported java.util.List; in type positions List still means java.util.List.
            return Lists.newArrayList(Parent,CurrMBR,Ancestor);
        }else if ("AttributeValFun".equalsIgnoreCase(funName)) {
            // AttributeValFun is not a constant of this enum, so its name is checked as a literal;
            // it allows only GetAttribute inside it.
            return Lists.newArrayList(GetAttribute);
        }

        // Any other name, including Count, IsChild, Date or null, returns null rather than an
        // empty list, so callers must check for it.
        return null;
    }

    /**
     * 子函数是 返回集合类型的函数
     */
    public static boolean childIsSetFun(String funName){
        // Only Attribute counts as returning a set; every other name, in any letter case, gives
        // false.
        if (Attribute.getName().equalsIgnoreCase(funName)) {
            return true;
        }
        return false;
    }
    /**
     * 子函数是 返回成员类型的函数
     */
    public static boolean childIsMembFun(String funName){
        // True for Sibling, Relative, Children, Parent and Ancestor, ignoring case; CurrMBR and
        // List are not included and give false.
        if (Sibling.getName().equalsIgnoreCase(funName)) {
            return true;
        } else if (Relative.getName().equalsIgnoreCase(funName)) {
            return true;
        } else if (Children.getName().equalsIgnoreCase(funName)){
            return true;
        }else if (Parent.getName().equalsIgnoreCase(funName)){
            return true;
        }else if (Ancestor.getName().equalsIgnoreCase(funName)) {
            return true;
        }
        return false;
    }

    /**
     * 判断函数是否是剪枝函数
     */
    public static boolean isCutFunction(String functionName) {
        // Delegates to the non-throwing lookup, so an unknown or null name is treated as not cut;
        // for example "Parent" gives true and "Count" gives false.
        RuleFunctionEnum functionEnum = getFunctionEnumByNameNoError(functionName);
        if (functionEnum == null) {
            return false;
        } else {
            return functionEnum.isCut;
        }
    }


    public String getName() {
        return name;
    }

    public String getExplain() {
        // Loads the explanation text on every call, through the bridge built in the constructor.
        return explain.loadKDString();
    }


    public RuleFunctionTypeEnum getFunctionType() {
        return functionType;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isCut() {
        return this.isCut;
    }

    /**
     * Compares the argument case-sensitively against the names of RecognitionP, RecognitionPC and
     * RecognitionSP, so "RecognitionSP" gives true and "recognitionsp" gives false.
     */
    public static boolean isFIFunction(String functionType) {
        if(RecognitionP.getName().equals(functionType)||RecognitionPC.getName().equals(functionType)
                ||RecognitionSP.getName().equals(functionType)){
            return true;
        }
        return false;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Changes a constant that exists once per class loader, so every later caller of
     * getFunctionsByType and isEnable in that class loader sees the new value until it is set
     * back.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
