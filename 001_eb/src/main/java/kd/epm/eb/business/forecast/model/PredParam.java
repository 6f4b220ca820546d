/*
 * Gathers the inputs for one forecast run: target and environment-factor lists, start and end bp
 * members, and options for algorithm, missing-value filling, seasonality, holidays, confidence
 * intervals, guide output, write-back and background running. Field initializers set defaults, so
 * a new instance already asks for 36 periods with prophet, linear filling, seasonality, holidays,
 * guide, write-back and background running on, and confidence and auto-write off.
 */
package kd.epm.eb.business.forecast.model;

import java.util.List;

public class PredParam {

    // 预测指标
    private List<PredTarget> targets;

    // 环境因素
    private List<PredFactor> factors;

    // 周期-开始期间
    private MemberDto bpStart;

    // 周期-结束期间
    private MemberDto bpEnd;

    // 预测期数
    private Integer bpNum = 36;

    // 季节性
    private Boolean seasonal = true;

    // 节假日
    private Boolean holiday = true;

    // 置信区间
    private Boolean calcConfident = false;

    // 自动填报
    private Boolean autoWrite = false;

    // 缺失值处理
    private String unFill = "linear";

    // 预测算法
    private String useModel = "prophet";

    // 请求类型
    private String reqType = "web";

    // 是否需要返回规则引导
    private Boolean needGuide = true;

    private Boolean writable = true; // 写回数据集，目标指标+环境指标

    private Boolean backRunnable = true; // 是否后台作业

    public List<PredTarget> getTargets() {
        return targets;
    }

    public void setTargets(List<PredTarget> targets) {
        this.targets = targets;
    }

    public List<PredFactor> getFactors() {
        return factors;
    }

    public void setFactors(List<PredFactor> factors) {
        this.factors = factors;
    }

    public MemberDto getBpStart() {
        return bpStart;
    }

    public void setBpStart(MemberDto bpStart) {
        this.bpStart = bpStart;
    }

    public MemberDto getBpEnd() {
        return bpEnd;
    }

    public void setBpEnd(MemberDto bpEnd) {
        this.bpEnd = bpEnd;
    }

    /**
     * Defaults to 36 and is not range-checked; a null, zero or negative count passed to the setter
     * is stored unchanged.
     */
    public Integer getBpNum() {
        return bpNum;
    }

    public void setBpNum(Integer bpNum) {
        this.bpNum = bpNum;
    }

    public Boolean getSeasonal() {
        return seasonal;
    }

    public void setSeasonal(Boolean seasonal) {
        this.seasonal = seasonal;
    }

    public Boolean getHoliday() {
        return holiday;
    }

    public void setHoliday(Boolean holiday) {
        this.holiday = holiday;
    }

    public Boolean getCalcConfident() {
        return calcConfident;
    }

    public void setCalcConfident(Boolean calcConfident) {
        this.calcConfident = calcConfident;
    }

    public Boolean getAutoWrite() {
        return autoWrite;
    }

    public void setAutoWrite(Boolean autoWrite) {
        this.autoWrite = autoWrite;
    }

    /**
     * Overload for a primitive argument, so a boolean literal binds here and is boxed.
     * setAutoWrite(null) can bind only to the Boolean version, which leaves the field null, and a
     * later unboxing of getAutoWrite would then throw.
     */
    public void setAutoWrite(boolean autoWrite) {
        this.autoWrite = autoWrite;
    }

    /**
     * unFill and useModel are plain strings defaulting to linear and prophet; this class checks
     * them against no list of allowed values.
     */
    public String getUnFill() {
        return unFill;
    }

    public void setUnFill(String unFill) {
        this.unFill = unFill;
    }

    public String getUseModel() {
        return useModel;
    }

    public void setUseModel(String useModel) {
        this.useModel = useModel;
    }

    public String getReqType() {
        return reqType;
    }

    public void setReqType(String reqType) {
        this.reqType = reqType;
    }

    public Boolean getNeedGuide() {
        return needGuide;
    }

    public void setNeedGuide(Boolean needGuide) {
        this.needGuide = needGuide;
    }

    public Boolean getWritable() {
        return writable;
    }

    public void setWritable(Boolean writable) {
        this.writable = writable;
    }

    public Boolean getBackRunnable() {
        return backRunnable;
    }

    public void setBackRunnable(Boolean backRunnable) {
        this.backRunnable = backRunnable;
    }
}
