/*
 * Adds one function column directly after a chosen base column instead of regenerating the table.
 * Its number encodes the base and compared members, so the base service's collectQueryDim and
 * fillValues fetch both and compute the value. A missing base column or comparable period fails
 * the card through AnalysisCanvasException, and requesting a function column that already exists
 * changes nothing.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.TableColModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 表格追加函数列（同比、环比及其增长率、实际数对比）：calcParam.type 为 FuncColEnum 名称，calcParam.col 为基准列成员，
 * 比较成员为列维度同层级上向前偏移 12 期（同比）或 1 期（环比）的成员
 */
public class ColAppendDataService extends BaseDataService {

    public ColAppendDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    protected void prepareModel(TableModel tableModel, IModelCacheHelper modelCache, JSONObject calcParam) {
        FuncColEnum funcCol = FuncColEnum.find(calcParam.getString("type"));
        String colNumber = calcParam.getString("col");
        // The work is done on a copy that is set back only at the end, so the early return and the
        // exceptions leave the model's columns untouched.
        List<TableColModel> cols = new ArrayList<>(nullSafe(tableModel.getCols()));
        int index = -1;
        for (int i = 0; i < cols.size(); i++) {
            if (cols.get(i).getNum().equals(colNumber)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("追加函数列的列成员[%1]不存在。",
                    "AnalysisService_31", "epm-eb-business", colNumber));
        }
        Long viewId = getViewId(tableModel.getColDim(), tableModel.getDimensionViews());
        // The compared member is the base member shifted back by the function's offset among the
        // same-level members of the column dimension (see getOffsetMember).
        Member compare = getOffsetMember(modelCache, tableModel.getColDim(), viewId, colNumber, funcCol.getOffset());
        if (compare == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("列成员[%1]没有可比较的期间。",
                    "AnalysisService_32", "epm-eb-business", colNumber));
        }
        String funcNumber = funcCol.getFuncColNumber(colNumber, compare.getNumber());
        for (TableColModel col : cols) {
            // The encoded column already exists, so the model is left as it is; the fill that
            // follows still refreshes every cell.
            if (col.getNum().equals(funcNumber)) {
                return;
            }
        }
        TableColModel newCol = new TableColModel();
        newCol.setNum(funcNumber);
        // The label is appended to the base column's name, and the function name is stored so
        // later fills split the number.
        newCol.setName(cols.get(index).getName() + funcCol.getLabel());
        newCol.setFunc(funcCol.name());
        // Inserting at index + 1 keeps the function column next to its base. A base at position 3
        // puts the new column at 4, and later columns shift right.
        cols.add(index + 1, newCol);
        tableModel.setCols(cols);
    }
}
