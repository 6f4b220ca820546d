/*
 * Catalogues resource kinds. Each constant pairs a localized display name, a string code, an
 * integer type and the entity form key its records live under. Callers that store only the integer
 * type turn it back into a constant through getEnumByIndex, which throws on an unknown value, or
 * through getEnum, which returns null instead. A static check runs when the class first loads and
 * rejects any two constants that share an integer type, so a clash stops class initialisation
 * instead of making lookups ambiguous. Display names are produced on each getName call and are not
 * stored.
 */
package kd.epm.eb.common.enums.memberQuote;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;

public enum MemberQuoteResourceEnum {
	/**
	 * The arguments are, in order, the localized name bridge, the string code, the integer type
	 * (unique across all constants) and the entity form key. Integer types are neither contiguous
	 * nor in declaration order, so ordinal() never stands in for getType().
	 */
	Template(new MultiLangEnumBridge("模板","MemberQuoteResourceEnum_1","epm-eb-common"),"Template",1,"eb_templateentity"),
	BizRule(new MultiLangEnumBridge("业务规则","MemberQuoteResourceEnum_2","epm-eb-common"),"BizRule",2,"eb_bizruleset"),
	RuleCase(new MultiLangEnumBridge("规则方案","MemberQuoteResourceEnum_68","epm-eb-common"),"RuleCase",71,"eb_ruleexeccase"),
	/**
	 * Shares both its localization key and its entity form key with BizRule. Only the code and the
	 * type (46 against 2) tell the two apart, so the entity number alone cannot identify the
	 * constant.
	 */
	BizRuleList(new MultiLangEnumBridge("业务规则","MemberQuoteResourceEnum_2","epm-eb-common"),"BizRuleList",46,"eb_bizruleset"),
	Examine(new MultiLangEnumBridge("勾稽关系","MemberQuoteResourceEnum_3","epm-eb-common"),"Examine",3,"eb_examine"),
	ExamineGroup(new MultiLangEnumBridge("勾稽关系分组","MemberQuoteResourceEnum_59","epm-eb-common"),"ExamineGroup",47,"eb_examinecategory"),
	DataLock(new MultiLangEnumBridge("数据锁定","MemberQuoteResourceEnum_60","epm-eb-common"),"DataLock",48,"bgmd_datalockcase"),
	OffsetRule(new MultiLangEnumBridge("抵销规则","MemberQuoteResourceEnum_4","epm-eb-common"),"OffsetRule",4,"eb_offsetrule"),
	TaskRelease(new MultiLangEnumBridge("任务下达","MemberQuoteResourceEnum_5","epm-eb-common"),"TaskRelease",5,"eb_taskdispatchsave"),
	TaskList(new MultiLangEnumBridge("任务列表","MemberQuoteResourceEnum_16","epm-eb-common"),"TaskList",16,"eb_tasklist"),
	Task(new MultiLangEnumBridge("任务","MemberQuoteResourceEnum_6","epm-eb-common"),"Task",6,"eb_task"),
	RollBudget(new MultiLangEnumBridge("滚动预算","MemberQuoteResourceEnum_7","epm-eb-common"),"RollBudget",7,"eb_rollinitrecord"), 
	RollInit(new MultiLangEnumBridge("滚动预算初始化","MemberQuoteResourceEnum_8","epm-eb-common"),"RollInit",8,"eb_rollconfig"),
	Var(new MultiLangEnumBridge("变量","MemberQuoteResourceEnum_9","epm-eb-common"),"Var",9,"eb_periodvariable"),
	VarDimension(new MultiLangEnumBridge("变量维度","MemberQuoteResourceEnum_50","epm-eb-common"),"VarDimension",50,"eb_dimensionvariable"),
	Convert(new MultiLangEnumBridge("币别折算","MemberQuoteResourceEnum_10","epm-eb-common"),"Convert",10,"eb_currencyconvertschem"),
	/**
	 * Scheme (type 11) and RptScheme (type 30) point at the same entity and share the same default
	 * name, but they use different localization keys.
	 */
	Scheme(new MultiLangEnumBridge("编制方案","MemberQuoteResourceEnum_11","epm-eb-common"),"Scheme",11,"eb_rptscheme"),
	ControlVersion(new MultiLangEnumBridge("预算控制版本","MemberQuoteResourceEnum_12","epm-eb-common"),"ControlVersion",12,"eb_controlversion"),
	ControlRule(new MultiLangEnumBridge("预算控制维度匹配规则","MemberQuoteResourceEnum_13","epm-eb-common"),"ControlRule",13,"eb_dimmaterule"),
	ControlSet(new MultiLangEnumBridge("预算控制方式","MemberQuoteResourceEnum_14","epm-eb-common"),"ControlSet",14,"eb_bgcontrolrulemain"),
	ControlMapping(new MultiLangEnumBridge("预算控制维度成员映射","MemberQuoteResourceEnum_15","epm-eb-common"),"ControlMapping",15,"eb_dimmembermapping"),
	Report(new MultiLangEnumBridge("报表","MemberQuoteResourceEnum_17","epm-eb-common"),"Report",17,"eb_reportprocess"),
	BusinessModel(new MultiLangEnumBridge("业务模型","MemberQuoteResourceEnum_18","epm-eb-common"),"BusinessModel",18,"eb_businessmodel"),
	DimView(new MultiLangEnumBridge("维度视图","MemberQuoteResourceEnum_19","epm-eb-common"),"DimView",19,"eb_dimensionview"),
	ApplySchemeList(new MultiLangEnumBridge("申报方案列表","MemberQuoteResourceEnum_20","epm-eb-common"),"ApplySchemeList",20,"eb_bgapplyscheme"),
	ApplyBill(new MultiLangEnumBridge("单据","MemberQuoteResourceEnum_21","epm-eb-common"),"ApplyBill",21,"eb_bgapplybill"),
	/**
	 * The form key is read from SysDimensionEnum.Account while this enum initialises, so it holds
	 * whatever that enum reports at that moment.
	 */
	Account(new MultiLangEnumBridge("科目","MemberQuoteResourceEnum_22","epm-eb-common"),"Account",22,SysDimensionEnum.Account.getMemberTreemodel()),
	RptScheme(new MultiLangEnumBridge("编制方案","MemberQuoteResourceEnum_30","epm-eb-common"),"RptScheme",30,"eb_rptscheme"),
	SchemeAssign(new MultiLangEnumBridge("方案下达","MemberQuoteResourceEnum_31","epm-eb-common"),"SchemeAssign",31,"eb_schemeassign"),
	TemplateAssignOrg(new MultiLangEnumBridge("编制方案分配组织","MemberQuoteResourceEnum_32","epm-eb-common"),"TemplateAssignOrg",32,"eb_templateorg"),
	Integration_Mapping(new MultiLangEnumBridge("数据集成成员映射","MemberQuoteResourceEnum_33","epm-eb-common"),"Integration_Mapping",33,"eb_integration_map"),
	TargetScheme(new MultiLangEnumBridge("目标下达方案","MemberQuoteResourceEnum_34","epm-eb-common"),"TargetScheme",34,"bgm_targetscheme"),
	AdjustBill(new MultiLangEnumBridge("调整，调剂单","MemberQuoteResourceEnum_35","epm-eb-common"),"AdjustBill",35,"bgm_adjustbill"),
	ExecAnalyseScheme(new MultiLangEnumBridge("执行分析方案","MemberQuoteResourceEnum_36","epm-eb-common"),"ExecAnalyseScheme",36,"eb_execschemeentity"),
	DiffAnalyseScheme(new MultiLangEnumBridge("多维分析方案","MemberQuoteResourceEnum_37","epm-eb-common"),"DiffAnalyseScheme",37,"eb_diffanalyzescheme"),
	VersionCopy(new MultiLangEnumBridge("版本复制方案","MemberQuoteResourceEnum_38","epm-eb-common"),"VersionCopy",38,"eb_versioncopyscheme"),
	ApplyTemplate(new MultiLangEnumBridge("申报模板","MemberQuoteResourceEnum_39","epm-eb-common"),"ApplyTemplate",39,"eb_applytemplate"),
	ReceiveParam(new MultiLangEnumBridge("接收参数","MemberQuoteResourceEnum_40","epm-eb-common"),"ReceiveParam",40,"eb_receiveparameter"),
	DecomposeScheme(new MultiLangEnumBridge("分解方案","MemberQuoteResourceEnum_41","epm-eb-common"),"DecomposeScheme",41,"eb_decompose_scheme"),
	IntegrationScheme(new MultiLangEnumBridge("数据集成采集","MemberQuoteResourceEnum_42","epm-eb-common"),"IntegrationScheme",42,"eb_integration"),
	IntegrationOut(new MultiLangEnumBridge("数据集成输出","MemberQuoteResourceEnum_43","epm-eb-common"),"IntegrationOut",43,"eb_integration_out"),
	AnalysisCanvas(new MultiLangEnumBridge("沙盘模拟","MemberQuoteResourceEnum_44","epm-eb-common"),"AnalysisCanvas",44,"eb_analysiscanvas"),
	ViewMember(new MultiLangEnumBridge("视图成员","MemberQuoteResourceEnum_99","epm-eb-common"),"ViewMember",99,"eb_viewmember"),
	CentralScheme(new MultiLangEnumBridge("归口方案","MemberQuoteResourceEnum_23","epm-eb-common"),"CentralScheme",23,"eb_centralscheme"),
	ExecuteRuleCase(new MultiLangEnumBridge("规则执行方案","MemberQuoteResourceEnum_24","epm-eb-common"),"ExecuteRuleCase",24,"eb_bizruledimfilter"),
	PermControlDim(new MultiLangEnumBridge("权限控制维度","MemberQuoteResourceEnum_25","epm-eb-common"),"PermControlDim",25,"eb_permcontroldim"),
	CustomProperty(new MultiLangEnumBridge("自定义属性","MemberQuoteResourceEnum_45","epm-eb-common"),"CustomProperty",45,"eb_customproperty"),
	MobReportConfig(new MultiLangEnumBridge("移动报表设置","MemberQuoteResourceEnum_26","epm-eb-common"),"MobReportConfig",26,"eb_mobreportconfig"),

	/**
	 * The four analysis-report variable kinds take their form keys from VariableTypeEnum metadata
	 * instead of literals, so they follow that enum.
	 */
	RptFunction(new MultiLangEnumBridge("分析报告函数","MemberQuoteResourceEnum_51","epm-eb-common"),"RptFunction",51,VariableTypeEnum.Function.getMetadata()),
	DimGroup(new MultiLangEnumBridge("指标","MemberQuoteResourceEnum_52","epm-eb-common"),"DimGroup",52,VariableTypeEnum.Combination.getMetadata()),
	JudgeCondition(new MultiLangEnumBridge("条件判断","MemberQuoteResourceEnum_53","epm-eb-common"),"JudgeCondition",53,VariableTypeEnum.Condition.getMetadata()),
	DIMENSIONPARAM(new MultiLangEnumBridge("维度参数","MemberQuoteResourceEnum_54","epm-eb-common"),"DIMENSIONPARAM",54,VariableTypeEnum.Parameter.getMetadata()),
	RPTTEMPLATE(new MultiLangEnumBridge("分析报告模板","MemberQuoteResourceEnum_55","epm-eb-common"),"RPTTEMPLATE",55,"eb_analysereporttemplate"),
	ANALYREPORT(new MultiLangEnumBridge("分析报告","MemberQuoteResourceEnum_56","epm-eb-common"),"ANALYREPORT",56,"eb_analysereport"),
	/**
	 * The string code is "BgControlRecord" while the constant is BGCONTROLRECORD, so name() and
	 * getNumber() differ here. The same holds for WARNNINGTARGT, WARNNINGSCHEMA and
	 * QING_ANALYSIS_DS.
	 */
	BGCONTROLRECORD(new MultiLangEnumBridge("预算控制记录","MemberQuoteResourceEnum_57","epm-eb-common"),"BgControlRecord",57,"eb_bgcontrolrecord"),
	RULE_BATCH(new MultiLangEnumBridge("批量规则方案","MemberQuoteResourceEnum_58","epm-eb-common"),"RULE_BATCH",58,"eb_rulebatch"),
	/**
	 * The integer type (59) is not taken from the localization key suffix (_61). Lookups go by
	 * type only.
	 */
	APPROVE_TYPE(new MultiLangEnumBridge("审批类型","MemberQuoteResourceEnum_61","epm-eb-common"),"APPROVE_TYPE",59,"eb_approvaltypeentity"),
	RECIPIENT_MAPPING(new MultiLangEnumBridge("接收人映射方案","MemberQuoteResourceEnum_64","epm-eb-common"),"RECIPIENT_MAPPING",62,"bgc_recipientmapping"),
	/**
	 * Shares its entity form key with WARNNINGSCHEMA. Only the type (60 against 61) and the code
	 * distinguish them.
	 */
	WARNNINGTARGT(new MultiLangEnumBridge("预警指标","MemberQuoteResourceEnum_62","epm-eb-common"),"WarnningTarget",60,"bgc_controlwarnningscheme"),
	WARNNINGSCHEMA(new MultiLangEnumBridge("预警方案","MemberQuoteResourceEnum_63","epm-eb-common"),"WarnningScheme",61,"bgc_controlwarnningscheme"),
	CentralRelScheme(new MultiLangEnumBridge("归口关系方案","MemberQuoteResourceEnum_65","epm-eb-common"),"CentralRelScheme",63,"eb_centralrelscheme"),
	CentralRelRange(new MultiLangEnumBridge("归口管控范围","MemberQuoteResourceEnum_66","epm-eb-common"),"CentralRelRange",64,"eb_centralrelrange"),
	QING_ANALYSIS_DS(new MultiLangEnumBridge("轻分析数据源","MemberQuoteResourceEnum_67","epm-eb-common"),"QingAnalysisDS",67,"eb_qinganalysisds"),
	MAINSUBMODEL_BASE(new MultiLangEnumBridge("主子体系同步方案","MemberQuoteResourceEnum_69","epm-eb-common"),"MAINSUBMODEL_BASE",65,"eb_mainsubmodel_base"),
	TemplateUserPerm(new MultiLangEnumBridge("预算模板权限","MemberQuoteResourceEnum_72","epm-eb-common"),"TemplateUserPerm",72,"eb_templateuser_entity");

	/**
	 * Localization source for getName. No display string is kept on the constant itself.
	 */
	private MultiLangEnumBridge bridge;
	private final String number;
    private final int type;
    private final String entityNumber;
    
    /**
     * Calls the bridge's loadKDString on every invocation, so the name is produced at call time
     * rather than fixed at class load.
     */
    public String getName() {
	    return bridge.loadKDString();
    }
    public String getNumber() {
        return this.number;
    }

    public int getType() {
        return this.type;
    }
    
    public String getEntityNumber() {
        return this.entityNumber;
    }

    /**
     * Enum constructors are implicitly private. All four values are set here once, while the class
     * initialises.
     */
    private MemberQuoteResourceEnum(MultiLangEnumBridge bridge, String number, int type, String entityNumber) {
    	this.bridge=bridge;
        this.number = number;
        this.type = type;
        this.entityNumber = entityNumber;
    }

    /**
     * Scans values() in declaration order and returns the constant whose type equals index.
     * Because the static check forbids duplicate types, at most one constant can match. An
     * unmatched index, such as 0, which no constant uses, throws a RuntimeException carrying that
     * index.
     */
    public static MemberQuoteResourceEnum getEnumByIndex(int index) {
        for (MemberQuoteResourceEnum e : MemberQuoteResourceEnum.values()) {
            if (e.getType()==index) {
                return e;
            }
        }
        throw new RuntimeException("MemberQuoteResourceEnum error index:" + index);
    }

    /**
     * Runs the same scan as getEnumByIndex but returns null when no type matches, so callers must
     * handle null. Use it where an unknown stored value is an expected case rather than an error.
     */
    public static MemberQuoteResourceEnum getEnum(int index) {
        for (MemberQuoteResourceEnum e : MemberQuoteResourceEnum.values()) {
            if (e.getType()==index) {
                return e;
            }
        }
        return null; 
    }
    
    static{
		// Runs only after every constant has been constructed, because enum constants are
		// initialised before the rest of the static code. The capacity of 100 is only a sizing
		// hint.
		Set<Integer> numbers = new HashSet<>(100);
		for(MemberQuoteResourceEnum resource : values()){
			// Set.add returns false for a type already seen, so the message names the later of two
			// clashing constants. For example, if a constant declared after TemplateUserPerm also
			// used 72, the message would carry that constant's code. Thrown during static
			// initialisation, the exception surfaces as ExceptionInInitializerError on first use
			// of the enum.
			if(!numbers.add(resource.getType())){
				throw new IllegalArgumentException(resource.getNumber()+" is already used!");
			}
		}
	}
}
