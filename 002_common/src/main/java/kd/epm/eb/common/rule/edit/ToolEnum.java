/*
 * Defines the tree of tools a rule editor offers: each constant has a code, a localized label, an
 * optional parent, an optional insert template (showStr) and a visibility flag. Top-level groups
 * (COMPUTE, LOGIC, ALL) have no parent; operators and functions point at a group or sub-group,
 * forming a tree at most three levels deep. Callers resolve a code with getToolEnumByKey, list one
 * level of the tree with getToolsByParentKey, and query fixed subsets through rangeFunctionBoolean
 * and isShowInPage.
 */
package kd.epm.eb.common.rule.edit;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.EnumUtils;

/**
 * 工具类型
 */
public enum ToolEnum {

    COMPUTE("comppute",new MultiLangEnumBridge("计算符号","ToolEnum_0","epm-eb-formplugin")),
    ADD("add",new MultiLangEnumBridge("+","",""),COMPUTE,"+"),
    SUB("sub",new MultiLangEnumBridge("-","",""),COMPUTE,"-"),
    MUL("mul",new MultiLangEnumBridge("*","",""),COMPUTE,"*"),
    DIV("div",new MultiLangEnumBridge("/","",""),COMPUTE,"/"),
    LBRA("lbra",new MultiLangEnumBridge("(","",""),COMPUTE,"("),
    RBRA("rbra",new MultiLangEnumBridge(")","",""),COMPUTE,")"),

    /**
     * LOGIC children are the only group whose membership alone makes isShowInPage return true; the
     * operators under COMPUTE are not covered by that method.
     */
    LOGIC("logic",new MultiLangEnumBridge("逻辑符号","ToolEnum_1","epm-eb-formplugin")),
    IF("if",new MultiLangEnumBridge("IF","",""),LOGIC,"IF( , , )"),
    AND("and",new MultiLangEnumBridge("AND","",""),LOGIC,"AND( , )"),
    OR("or",new MultiLangEnumBridge("OR","",""),LOGIC,"OR( , )"),
    BIG("big",new MultiLangEnumBridge(">","",""),LOGIC,">"),
    SMALL("small",new MultiLangEnumBridge("<","",""),LOGIC,"<"),
    EQUAL("equal",new MultiLangEnumBridge("=","",""),LOGIC,"="),
    BEQUAL("bequal",new MultiLangEnumBridge(">=","",""),LOGIC,">="),
    SEQUAL("sequal",new MultiLangEnumBridge("<=","",""),LOGIC,"<="),
    NEQUAL("nequal",new MultiLangEnumBridge("<>","",""),LOGIC,"<>"),

    /**
     * Codes for ALL and its sub-groups come from RuleFunctionTypeEnum keys, so getToolsByParentKey
     * matches children against those keys rather than against literals written here.
     */
    ALL(RuleFunctionTypeEnum.All.getKey(),new MultiLangEnumBridge("函数","ToolEnum_2","epm-eb-formplugin")),
    Relation(RuleFunctionTypeEnum.Relation.getKey(),new MultiLangEnumBridge("关系函数","RuleFunctionTypeEnum_7","epm-eb-common"),ALL),
    BOOL(RuleFunctionTypeEnum.Bool.getKey(),new MultiLangEnumBridge("布尔函数","RuleFunctionTypeEnum_2","epm-eb-common"),ALL),
    MATH(RuleFunctionTypeEnum.Meth.getKey(),new MultiLangEnumBridge("数学函数","RuleFunctionTypeEnum_3","epm-eb-common"),ALL),
    FINANCE(RuleFunctionTypeEnum.Finance.getKey(),new MultiLangEnumBridge("财务函数","RuleFunctionTypeEnum_1","epm-eb-common"),ALL),
    /**
     * DateFun and YearValueFun pass false, so listing ALL's children omits them, yet asking for
     * "DateFun" or "YearValueFun" still returns their own visible children.
     */
    DateFun("DateFun",new MultiLangEnumBridge("日期函数","RuleFunctionTypeEnum_5","epm-eb-common"),ALL,true),
    YearValueFun("YearValueFun", new MultiLangEnumBridge("年取值函数", "RuleFunctionTypeEnum_6", "epm-eb-common"),ALL,true),

    /**
     * Entries built from RuleFunctionEnum names use the three-argument constructor, so their
     * showStr stays null and their label is the raw name with no resource key.
     */
    Attribute(RuleFunctionEnum.Attribute.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Attribute.getName(),"",""),Relation),
    GetAttribute(RuleFunctionEnum.GetAttribute.getName(), new MultiLangEnumBridge(RuleFunctionEnum.GetAttribute.getName(),"",""),Relation),
    List(RuleFunctionEnum.List.getName(), new MultiLangEnumBridge(RuleFunctionEnum.List.getName(),"",""),Relation),
    Ancestor(RuleFunctionEnum.Ancestor.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Ancestor.getName(),"",""),Relation),
    Children(RuleFunctionEnum.Children.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Children.getName(),"",""),Relation),
    Relative(RuleFunctionEnum.Relative.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Relative.getName(),"",""),Relation),
    Sibling(RuleFunctionEnum.Sibling.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Sibling.getName(),"",""),Relation),
    Parent(RuleFunctionEnum.Parent.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Parent.getName(),"",""),Relation),
    CurrMBR(RuleFunctionEnum.CurrMBR.getName(), new MultiLangEnumBridge(RuleFunctionEnum.CurrMBR.getName(),"",""),Relation),

    IsChild(RuleFunctionEnum.IsChild.getName(), new MultiLangEnumBridge(RuleFunctionEnum.IsChild.getName(),"",""),BOOL),
    IsAttribute(RuleFunctionEnum.IsAttribute.getName(), new MultiLangEnumBridge(RuleFunctionEnum.IsAttribute.getName(),"",""),BOOL),

    Count(RuleFunctionEnum.Count.getName(), new MultiLangEnumBridge(RuleFunctionEnum.Count.getName(),"",""),MATH),
    ROUND("round",new MultiLangEnumBridge("Round","",""),MATH,"@Round( , )"),
    SumRange("SumRange",new MultiLangEnumBridge("SumRange","",""),MATH,"@SumRange( , )"),
    ABS("ABS",new MultiLangEnumBridge("ABS","",""),MATH,"@ABS( )"),
    AVGRange("AVGRange",new MultiLangEnumBridge("AVGRange","",""),MATH,"@AVGRange( , )"),
    AVGRangeS("AVGRangeS",new MultiLangEnumBridge("AVGRangeS","",""),MATH,"@AVGRangeS( , )"),
    Max("Max",new MultiLangEnumBridge("Max","",""),MATH,"@Max( , )"),
    MaxRange("MaxRange",new MultiLangEnumBridge("MaxRange","",""),MATH,"@MaxRange( , )"),
    Min("Min",new MultiLangEnumBridge("Min","",""),MATH,"@Min( , )"),
    MinRange("MinRange",new MultiLangEnumBridge("MinRange","",""),MATH,"@MinRange( , )"),
    PeriodShift("PeriodShift",new MultiLangEnumBridge("PeriodShift","",""),MATH,"@PeriodShift( , )",true),


    /**
     * Unlike the other templates, IRR's inserts a default third argument of 10%.
     */
    IRR("IRR",new MultiLangEnumBridge("IRR","",""),FINANCE,"@IRR( , ,10%)"),
    NPV("NPV",new MultiLangEnumBridge("NPV","",""),FINANCE,"@NPV( , , )"),

    YearValue("YearValue",new MultiLangEnumBridge("YearValue","",""),YearValueFun),

    RecognitionP("RecognitionP",new MultiLangEnumBridge("RecognitionP","",""),FINANCE),
    RecognitionPC("RecognitionPC",new MultiLangEnumBridge("RecognitionPC","",""),FINANCE),
    RecognitionSP("RecognitionSP",new MultiLangEnumBridge("RecognitionSP","",""),FINANCE),

    Date("Date",new MultiLangEnumBridge("Date","",""),DateFun),
    DateDif("DateDif",new MultiLangEnumBridge("DateDif","",""),DateFun,"@DateDif( , , 'D')",true),
    Year("Year",new MultiLangEnumBridge("Year","",""),DateFun,"@Year( )",true),
    Month("Month",new MultiLangEnumBridge("Month","",""),DateFun,"@Month( )",true)
    ;

    /**
     * Code matched by getToolEnumByKey and, for a parent, by getToolsByParentKey.
     */
    private String code;
    private MultiLangEnumBridge name;
    /**
     * Null marks a top-level group; only groups with a null parent are returned for an empty
     * parent key.
     */
    private ToolEnum parent;
    /**
     * Text to insert into the formula; null for every constant built without it.
     */
    private String showStr;
    /**
     * Defaults to true; only the two constructors taking a boolean can clear it, and
     * getToolsByParentKey skips entries where it is false.
     */
    private boolean visable = true;

    ToolEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    ToolEnum(String code, MultiLangEnumBridge name,ToolEnum parent) {
        this.code = code;
        this.name = name;
        this.parent = parent;
    }

    ToolEnum(String code, MultiLangEnumBridge name,ToolEnum parent, boolean visable) {
        this.code = code;
        this.name = name;
        this.parent = parent;
        this.visable = visable;
    }

    ToolEnum(String code, MultiLangEnumBridge name, ToolEnum parent, String showStr) {
        this.code = code;
        this.name = name;
        this.parent = parent;
        this.showStr = showStr;
    }

    //visable：是否在工具列表中展示
    ToolEnum(String code, MultiLangEnumBridge name, ToolEnum parent, String showStr, boolean visable) {
        this.code = code;
        this.name = name;
        this.parent = parent;
        this.showStr = showStr;
        this.visable = visable;
    }


    public String getCode() {
        return code;
    }

    /**
     * Resolves the localized text on each call instead of caching it.
     */
    public String getName() {
        return name.loadKDString();
    }

    public ToolEnum getParent() {
        return parent;
    }

    public String getShowStr() {
        return showStr;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * key, or null if none matches; a null key matches nothing, so the result is null.
     */
    public static ToolEnum getToolEnumByKey(String key) {
        ToolEnum toolEnum = null;
        for (ToolEnum tool : values()) {
            if (tool.getCode().equals(key)) {
                toolEnum = tool;
                break;
            }
        }
        return toolEnum;
    }

    /**
     * Returns only direct children, never grandchildren. An empty parent key yields the visible
     * top-level groups, which are COMPUTE, LOGIC and ALL; "logic" yields the nine entries from IF
     * to NEQUAL; "DateFun" yields Date, DateDif, Year and Month.
     */
    public static List<ToolEnum> getToolsByParentKey(String parentKey) {
        // Filled fresh on each call, so callers may change the returned list.
        List<ToolEnum> tools = new ArrayList<>(16);
        for (ToolEnum tool : values()) {
            if(StringUtils.isEmpty(parentKey)){
                if(tool.getParent() == null && tool.visable){
                    tools.add(tool);
                }
            } else{
                if(tool.getParent() != null && tool.getParent().getCode().equals(parentKey) && tool.visable){
                    tools.add(tool);
                }
            }
        }
        return tools;
    }

    /**
     * Checks membership in a fixed set of range-style functions; any constant may be passed
     * despite the parameter name, and null returns false.
     */
    public static boolean rangeFunctionBoolean(ToolEnum parentToolEnum) {
        if(parentToolEnum == null){
            return false;
        }
        // In this expression List is the enum constant declared above, not java.util.List, which
        // is only the type in the return declarations.
        return Lists.newArrayList(SumRange,List,AVGRange,AVGRangeS,MaxRange,MinRange,IRR,NPV,Date).contains(parentToolEnum);
    }


    /**
     * True for any child of LOGIC or for one of the listed functions; the COMPUTE operators, the
     * function groups, and functions such as Count or YearValue give false.
     */
    public boolean isShowInPage() {
        return getParent() == LOGIC || EnumUtils.equalsAny(this, ROUND, SumRange, ABS, AVGRange, AVGRangeS, Max, MaxRange, Min, MinRange, IRR, NPV, Date, Month, Year, DateDif, PeriodShift);

    }
}
