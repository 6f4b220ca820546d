/*
 * A card model that adds no fields to BaseModel; ModelHelper stores it under the key predictModel.
 */
package kd.epm.eb.business.analysiscanvas.model;

/**
 * 预测卡片模型：预测写入沙盘的修改单元格在 changeMembers 中
 */
public class PredictModel extends BaseModel {

    private static final long serialVersionUID = 1L;
}
