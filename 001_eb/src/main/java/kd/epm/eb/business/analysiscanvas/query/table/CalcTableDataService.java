/*
 * Recalculation keeps the current rows and columns, including expanded rows and function columns,
 * and regenerates them from configuration only when rows or columns are missing or empty.
 * Collecting dimensions and filling values then follow the base service unchanged.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 表格重算（联动查询、修改后计算、刷新）：保留当前的行和列（含展开的行与函数列），重新取数
 */
public class CalcTableDataService extends BaseDataService {

    public CalcTableDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    protected void prepareModel(TableModel tableModel, IModelCacheHelper modelCache, JSONObject calcParam) {
        // The row elements are only checked for emptiness here, so an unparameterised list is
        // enough.
        List<?> rows = tableModel.getRows();
        if (rows == null || rows.isEmpty() || tableModel.getCols() == null || tableModel.getCols().isEmpty()) {
            // 尚未初始化的表格按配置生成行列
            super.prepareModel(tableModel, modelCache, calcParam);
        }
    }
}
