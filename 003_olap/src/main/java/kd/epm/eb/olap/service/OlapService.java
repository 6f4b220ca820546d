/*
 * Adapts IKDOlapRequest calls to OlapManager. query turns each IKDQuery's dimension and member
 * lists into a member-set filter, runs it, and converts every returned BGCell into a KDCell whose
 * member array follows one fixed dimension order. save does the reverse: it pairs each KDCell's
 * member array with the request's dimension array to build BGCell maps, then writes them all in
 * one batch. Both methods run the inherited verify checks before touching OlapManager, so a
 * request they reject makes no OLAP call. The request's cube id is passed on as the model id.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.AbstractOlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.query.IKDOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 预算多维数据服务（微服务 OlapService）：校验请求后经 OlapManager 查询、保存
 */
public class OlapService extends AbstractOlapServiceCaller {

    private static final Log log = LogFactory.getLog(OlapService.class);

    @Override
    public List<IKDCell> query(IKDOlapRequest request) {
        verifyQuery(request);
        verifyDimension(request, false);
        IKDOlapQuery olapQuery = request.getOlapQuery();
        List<Dimension> useDimensions = olapQuery.getUseDimensions();
        List<String> selectDims = useDimensions.stream().map(Dimension::getNumber).collect(Collectors.toList());
        // Cells from every IKDQuery are appended in order with no deduplication, so a cell matched
        // by two queries appears twice.
        List<IKDCell> result = new LinkedList<>();
        for (IKDQuery query : olapQuery.getQueries()) {
            // Insertion order keeps the dimensions in the order the query lists them.
            // computeIfAbsent merges the members when one dimension number appears twice.
            Map<String, Set<String>> memberInfo = new LinkedHashMap<>(16);
            for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                Set<String> members = memberInfo.computeIfAbsent(dimension.getNumber(), k -> new HashSet<>(16));
                for (kd.epm.eb.common.model.Member member : dimension.getMembers()) {
                    members.add(member.getNumber());
                }
            }
            QueryRequest queryRequest = new QueryRequest(request.getCubeId(), olapQuery.getDatasetId(), memberInfo,
                    selectDims.isEmpty() ? null : selectDims);
            // The member array follows the selected dimensions. When none are selected, it falls
            // back to every dimension number the model cache lists for the dataset.
            List<String> dims = selectDims.isEmpty()
                    ? Arrays.asList(olapQuery.getModelCacheHelper().getDimensionNums(olapQuery.getDatasetId()))
                    : selectDims;
            for (BGCell cell : OlapManager.getInstance().queryList(queryRequest)) {
                String[] members = new String[dims.size()];
                for (int i = 0; i < dims.size(); i++) {
                    // Example: dims [Entity, Account] and member map {Entity=Sales,
                    // Account=Travel} give ["Sales", "Travel"]. A dimension missing from the map
                    // leaves null at its position.
                    members[i] = cell.getMemberMap().get(dims.get(i));
                }
                KDCell kdCell = KDCell.of(members);
                kdCell.setValue(KDValue.valueOf(cell.getValue()));
                result.add(kdCell);
            }
        }
        return result;
    }

    @Override
    public void save(IKDOlapRequest request) {
        verifySave(request);
        IOlapData olapData = request.getOlapData();
        String[] dims = olapData.getDimensions();
        List<BGCell> cells = new ArrayList<>(olapData.getCells().size());
        for (IKDCell kdCell : olapData.getCells()) {
            // Sized at twice the dimension count so the map does not resize while it is filled.
            Map<String, String> memberMap = new LinkedHashMap<>(dims.length * 2);
            String[] members = kdCell.getMembers();
            for (int i = 0; i < dims.length; i++) {
                // Dimensions and members are paired by position. With dims [Entity, Account,
                // Period] and members [Sales, Travel], Period maps to null. Members beyond
                // dims.length are dropped.
                memberMap.put(dims[i], i < members.length ? members[i] : null);
            }
            // A null KDValue stays a null cell value; otherwise the wrapped object is stored.
            cells.add(new BGCell(memberMap, kdCell.getValue() == null ? null : kdCell.getValue().getObject()));
        }
        SaveRequest saveRequest = new SaveRequest(request.getCubeId(), olapData.getDatasetId(), cells);
        // Uses a default OlapWriteOption. The returned list is used only for the logged count.
        List<BGCell> saved = OlapManager.getInstance().saveList(saveRequest, new OlapWriteOption());
        log.info("OlapService.save datasetId:{} cells:{} saved:{}", olapData.getDatasetId(), cells.size(), saved.size());
    }
}
