/*
 * Holds the switches a query request carries, as boxed Boolean flags plus an analysis context,
 * defaulted by the constructor and exposed through plain getters and setters. Only the analysis
 * context starts null; every flag gets a value at construction. The Boolean setters accept null,
 * so a caller passing null leaves that flag null.
 */
package kd.epm.eb.olap.service.request;

import java.io.Serializable;

import kd.epm.eb.common.olapdao.AnalysisContext;

/**
 * 查询请求中的一些开关信息
 */
public class Options implements Serializable {

	/**
	 * Fixed so that serialized Options stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -7158281699536715516L;

	/**是否使用算法聚合，false:系统聚合，true:算法聚合*/
    private Boolean useAlgoAgg;
    /**是否走股权分析聚合，true:走，false：不走*/
    private Boolean useAnalysis;
    /**股权分析上下文*/
    private AnalysisContext analysisContext;
    /**是否跳过查询权限控制，true:会跳过，false：不会跳过*/
    private Boolean skipTrust;
    /**是否是股权分析视图*/
    private Boolean isAnalysisView;
    /**是否走过滤规则*/
    private Boolean isNeedFilterRule;
    /**是否聚层汇总*/
    private Boolean onlyCalc;
    /**是否走聚合*/
    private Boolean isAgg;
    /**是否是报表导出*/
    private Boolean isReportExport = false;

    /**
     * Filter rules and aggregation start on, while algorithm aggregation, analysis, analysis view,
     * only-calc and trust skipping start off; report export is off from its field initializer.
     */
    public Options() {
        this.useAlgoAgg = false;
        this.useAnalysis = false;
        this.isAnalysisView = false;
        this.isNeedFilterRule = true;
        this.isAgg = true;
        this.onlyCalc = false;
        this.skipTrust = false;
    }

    public Boolean getUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(Boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public Boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(Boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public Boolean getSkipTrust() {
        return skipTrust;
    }

    public void setSkipTrust(Boolean skipTrust) {
        this.skipTrust = skipTrust;
    }

    /**
     * Accessors drop the is prefix of isAnalysisView, isNeedFilterRule and isAgg, so for example
     * getAnalysisView reads isAnalysisView.
     */
    public Boolean getAnalysisView() {
        return isAnalysisView;
    }

    public void setAnalysisView(Boolean analysisView) {
        isAnalysisView = analysisView;
    }

    public Boolean getNeedFilterRule() {
        return isNeedFilterRule;
    }

    public void setNeedFilterRule(Boolean needFilterRule) {
        isNeedFilterRule = needFilterRule;
    }

    public Boolean getAgg() {
        return isAgg;
    }

    public void setAgg(Boolean agg) {
        isAgg = agg;
    }

    @Override
    public String toString() {
        // Leaves out skipTrust, analysisContext and isReportExport.
        return "Options{" +
        		"useAlgoAgg=" + useAlgoAgg +
        		", useAnalysis=" + useAnalysis +
        		", isAnalysisView=" + isAnalysisView +
        		", isNeedFilterRule=" + isNeedFilterRule +
        		", isAgg=" + isAgg +
        		", onlyCalc=" + onlyCalc +
        		'}';
    }

	/**
	 * Takes a primitive and the field starts false, so onlyCalc is never null and getOnlyCalc can
	 * unbox it without failing.
	 */
	public void setOnlyCalc(boolean onlyCalc) {
		this.onlyCalc = onlyCalc;
	}

	public boolean getOnlyCalc() {
		return onlyCalc;
	}

	public Boolean getReportExport() {
		return this.isReportExport;
	}

	public void setReportExport(Boolean isReportExport) {
		this.isReportExport = isReportExport;
	}
}
