/*
 * Plain bean for one influencing factor of a forecast. It holds the factor id, dimension hash,
 * model, dataset and name, plus the dimension view and dimension configuration as raw JSON text.
 * Every value, ids included, is a String, so callers parse numbers and JSON themselves.
 */
package kd.epm.eb.business.forecast.model;

/**
 * 预测的影响因素：所在体系、数据集、维度配置与维度视图
 */
public class PredFactor {

    private String factorId;

    /**
     * 维度hash
     */
    private String hashId;

    private String model;

    private String dataset;

    private String name;

    /**
     * 维度视图 JSON
     */
    private String dimView;

    /**
     * 维度配置 JSON：{维度编码: [MemberDto...]}
     */
    private String dimConf;

    public String getFactorId() {
        return factorId;
    }

    public void setFactorId(String factorId) {
        this.factorId = factorId;
    }

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getDimConf() {
        return dimConf;
    }

    /**
     * Stored exactly as given; null and malformed JSON are not rejected here.
     */
    public void setDimConf(String dimConf) {
        this.dimConf = dimConf;
    }

}
