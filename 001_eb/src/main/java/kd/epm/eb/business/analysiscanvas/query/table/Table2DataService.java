/*
 * Chooses which data service handles each step of a table-type analysis canvas and forwards the
 * call to it. buildQueryDim and processQueryResult each build a fresh delegate from the operation
 * type and calc parameters. The delegate therefore keeps no state between the two calls, and
 * anything it needs later must travel in dtoList or calcParam. Member-change handling and
 * cover-data lookup are always handed to BaseDataService, whatever the operation type.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.IDataService;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.common.olapdao.BGCell;

import org.apache.commons.lang3.tuple.Pair;

public class Table2DataService extends AbstractDataService implements IVarService {

    public Table2DataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }


    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // The same optType and calcParam must be passed to processQueryResult so that it picks the
        // same delegate class that built these query dimensions.
        IDataService dataService = getDataService(optType, calcParam);
        if(dataService == null){
            return;
        }
        dataService.buildQueryDim(itemList, filterItemList, dtoList, optType, calcParam);
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        IDataService dataService = getDataService(optType, calcParam);
        if(dataService == null){
            return;
        }
        dataService.processQueryResult(itemList, filterItemList, dtoList, optType, calcParam);
    }

    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers) {
        // 和普通 表 非切片情况 一致
        IVarService varService = new BaseDataService(this.canvasBox, this.formView);
        varService.processChangeMember(itemList, filterItemList, calcChangeMembers);
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        IVarService varService = new BaseDataService(this.canvasBox, this.formView);
        return varService.getCoverData(itemList, filterItemList);
    }



    private IDataService getDataService(AnalysisCanvasConstants.OptType optType, JSONObject calcParam){
        IDataService dataService;
        switch (optType){
            case INIT:
                dataService = new BaseDataService(this.canvasBox, this.formView);
                break;
            case EXPAND:
                // EXPAND needs a non-null calcParam. A type naming a FuncColEnum constant, such as
                // {"type":"Y2Y_RATE"}, appends a comparison column through ColAppendDataService.
                // Any other value, or a missing key, expands rows instead: fastjson returns null
                // for the missing key and find maps null to null.
                String expandType = calcParam.getString("type");
                FuncColEnum funcColEnum = FuncColEnum.find(expandType);
                if(funcColEnum != null){
                    dataService = new ColAppendDataService(this.canvasBox, this.formView);
                }else{
                    dataService = new RowExpandDataService(this.canvasBox, this.formView);
                }
                break;
            // Every operation type other than INIT and EXPAND is handled as a calculation.
            default:
                dataService = new CalcTableDataService(this.canvasBox, this.formView);
                break;
        }
        return dataService;
    }
}
