/*
 * Expands one row of a canvas table into its direct children. prepareModel rebuilds the row list,
 * and getRowsToFill then picks only the expanded row and its children for data filling. Both read
 * the row's member number from the "row" key of calcParam, so both calls must get the same
 * parameter. prepareModel must run first so that the children exist in the table model.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.TableRowModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * 表格行展开：calcParam.row 为要展开的行成员，展开其直接下级并只对新行取数
 */
public class RowExpandDataService extends BaseDataService {

    private static final String KEY_ROW = "row";

    public RowExpandDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    protected void prepareModel(TableModel tableModel, IModelCacheHelper modelCache, JSONObject calcParam) {
        // A null calcParam leaves rowNumber null, which matches no row and so ends in the
        // not-found exception below.
        String rowNumber = calcParam == null ? null : calcParam.getString(KEY_ROW);
        List<TableRowModel> rows = new ArrayList<>(nullSafe(tableModel.getRows()));
        int index = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getNum().equals(rowNumber)) {
                index = i;
                break;
            }
        }
        // Reaching the code past this check means rowNumber matched a row's number and so is not
        // null, which is why rowNumber.equals below is called directly.
        if (index < 0) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("展开的行成员[%1]不存在。",
                    "AnalysisService_30", "epm-eb-business", rowNumber));
        }
        // 已展开的下级先移除
        List<TableRowModel> children = new ArrayList<>(16);
        for (TableRowModel row : rows) {
            if (rowNumber.equals(row.getParent())) {
                children.add(row);
            }
        }
        // Only rows whose parent is exactly this row are dropped; grandchildren left by a deeper
        // expansion keep their rows.
        rows.removeAll(children);

        long viewId = getViewId(tableModel.getRowDim(), tableModel.getDimensionViews());
        // Fetches the direct subordinates without the member itself, using the dimension view
        // chosen for the row dimension.
        List<Member> subMembers = modelCache.getMember(tableModel.getRowDim(), viewId, rowNumber,
                RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
        List<TableRowModel> newRows = new ArrayList<>(subMembers.size());
        for (Member member : subMembers) {
            newRows.add(newRow(member, rowNumber));
        }
        // New rows go right after the expanded row: for rows [A, B], expanding A into A1 and A2
        // gives [A, A1, A2, B].
        rows.addAll(index + 1, newRows);
        // The table receives a new list; the list read from the model is not changed in place.
        tableModel.setRows(rows);
    }

    @Override
    protected List<TableRowModel> getRowsToFill(TableModel tableModel, JSONObject calcParam) {
        String rowNumber = calcParam == null ? null : calcParam.getString(KEY_ROW);
        List<TableRowModel> rows = new ArrayList<>(16);
        for (TableRowModel row : nullSafe(tableModel.getRows())) {
            // Picks the expanded row itself plus rows whose parent is that row; the null checks
            // keep a null rowNumber from matching through a parent.
            if (row.getNum().equals(rowNumber) || row.getNum() != null && rowNumber != null
                    && rowNumber.equals(row.getParent())) {
                rows.add(row);
            }
        }
        return rows;
    }
}
