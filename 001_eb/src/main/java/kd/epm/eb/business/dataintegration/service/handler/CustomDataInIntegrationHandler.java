/*
 * Reads the scheme's data table in pages of BATCH_SIZE rows and turns each row into a map from
 * lowercase column name to string. Each page is then mapped to budget cells through
 * DataIntegrationDataService.metricMapper. When the scheme's source setting is an EasSysSetting
 * with a non-zero obj, init loads id-to-number maps once, and every later page is converted
 * through them before mapping. With more than one metric map, the Metric dimension mapping is
 * dropped and the count of target cells is divided per source row.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.context.EasIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 自定义（集成平台/EAS）输入方案：集成平台把来源数据写入方案的数据表（tablename，列名为 f+来源字段），
 * 回调后按批读取该表，映射为预算数据写入多维库。EAS 来源时先把 EAS 内码换为编码。
 */
public class CustomDataInIntegrationHandler extends DataInIntegrationHandler {

    /**
     * Page size for offset paging. Reading stops on the first page shorter than this, so a table
     * of exactly 10000 rows takes a second, empty read.
     */
    protected static final int BATCH_SIZE = 10000;

    /**
     * Set only when the id-to-number conversion applies, together with easIdNumberMap. Otherwise
     * both stay null and readData skips the conversion.
     */
    private List<String> easDimSources;

    private Map<String, Map<String, String>> easIdNumberMap;

    @Override
    public IntegrationCusContext init(IntegrationContext globalContext) {
        IntegrationCusContext base = super.init(globalContext);
        DataIntegration di = getCustomIntegration();
        // A scheme without a table name fails at init, before any read, and the message names the
        // scheme number.
        if (di.getTableName() == null || di.getTableName().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("集成方案%1没有配置数据表。", "CustomDataInIntegrationHandler_1",
                    "epm-eb-business", di.getNumber()));
        }
        SysSettingInfo setting = null;
        // sourcesysinfo is read only when the scheme's entity type declares that property and the
        // stored JSON is not empty.
        if (di.getObject() != null && di.getObject().getDataEntityType().getProperties().containsKey("sourcesysinfo")) {
            String json = di.getObject().getString("sourcesysinfo");
            if (json != null && !json.isEmpty()) {
                setting = EASDataIntegrationUtil.desSysSetting(json, IntegrationSchemeType.CUSTOM);
            }
        }
        // Conversion is set up only for an EasSysSetting whose obj is neither null nor 0L.
        if (setting instanceof EasSysSetting && ((EasSysSetting) setting).getObj() != null && ((EasSysSetting) setting).getObj() != 0L) {
            List<String> sources = new ArrayList<>(16);
            // Each non-empty dimsource of the first dim map list is passed whole, without
            // splitting on commas, as a source to convert.
            for (DataIntegrationDimMap map : di.getFirstDimMap()) {
                if (map.getDimsource() != null && !map.getDimsource().isEmpty()) {
                    sources.add(map.getDimsource());
                }
            }
            easDimSources = sources;
            easIdNumberMap = EASDataIntegrationUtil.getIdNumberMapFromEas(sources, ((EasSysSetting) setting).getObj());
        }
        EasIntegrationCusContext cus = new EasIntegrationCusContext(base);
        cus.setDataRowOffset(0);
        if (!DataIntegrationDataService.isEBModel(getModelCacheHelper())) {
            log.info("integration into non eb model {}", getModelId());
        }
        // With N metric maps, selDataCountInfo divides the target cell count by N. For example,
        // 100 source rows producing 300 cells under 3 metric maps count as 100 successes.
        if (di.getMetMapList().size() > 1) {
            cus.setSourceDataCountDiv(di.getMetMapList().size());
        }
        return cus;
    }

    protected DataIntegration getCustomIntegration() {
        return (DataIntegration) getDataIntegration();
    }

    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        EasIntegrationCusContext cus = (EasIntegrationCusContext) cusContext;
        String table = getCustomIntegration().getTableName();
        int offset = cus.getDataRowOffset();
        // The query orders by the first column so that consecutive offsets page through the same
        // row order. Each call starts where the last one stopped.
        String sql = "select * from " + table + " order by 1 offset " + offset + " rows fetch next " + BATCH_SIZE + " rows only";
        List<Map<String, String>> rows = new ArrayList<>(BATCH_SIZE);
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of("epm"), sql)) {
            String[] cols = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Map<String, String> map = new HashMap<>(cols.length * 2);
                for (int i = 0; i < cols.length; i++) {
                    Object v = row.get(i);
                    // Column names are lowercased and SQL nulls stay null. Mixed-case field names
                    // still match because the base getFieldValue also tries lower and upper case.
                    map.put(cols[i].toLowerCase(), v == null ? null : v.toString());
                }
                rows.add(map);
            }
        }
        // Ids in this page are replaced in place by numbers before the offset advances and before
        // the rows are handed on.
        if (easIdNumberMap != null && !rows.isEmpty()) {
            EASDataIntegrationUtil.convertEasData(rows, easDimSources, easIdNumberMap);
        }
        // The offset advances by the rows actually read, so the next call continues right after
        // this page.
        cus.setDataRowOffset(offset + rows.size());
        cus.setSourceRowData(rows);
        boolean end = rows.size() < BATCH_SIZE;
        cus.setEndRead(end);
        return end;
    }

    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        coverToEbData(globalContext, cusContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    void selToKdCell(List<IKDCell> cells, String[] dimMemberNums, Object rowData, int metricIndex, Dimension metricDim,
                     IntegrationCusContext cusContext) {
        // Each source row may add several cells, one list per call from metricMapper, using the
        // scheme's metric maps and the metric column index.
        cells.addAll(DataIntegrationDataService.getInstance().metricMapper(getCustomIntegration(), metricIndex,
                (Map<String, String>) rowData, dimMemberNums, metricDim));
    }

    /**
     * 多度量时度量维度不需要维度映射
     */
    @Override
    protected Map<String, DataIntegrationDimMap> getDimMaps(Object rowData, IntegrationCusContext cusContext) {
        // The Metric mapping is removed whenever any metric map exists, not only when there are
        // several. The change is made on a copy, so the map returned by the base method is left
        // unchanged.
        Map<String, DataIntegrationDimMap> maps = super.getDimMaps(rowData, cusContext);
        List<DataIntegrationMetricMap> metricMaps = getCustomIntegration().getMetMapList();
        if (!metricMaps.isEmpty() && maps != null) {
            Map<String, DataIntegrationDimMap> copy = new HashMap<>(maps);
            copy.remove(kd.epm.eb.common.enums.SysDimensionEnum.Metric.getNumber());
            return copy;
        }
        return maps;
    }
}
