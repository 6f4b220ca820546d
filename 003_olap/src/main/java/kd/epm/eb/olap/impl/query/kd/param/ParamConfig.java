/*
 * Supplies the algorithm engine with everything it needs for one report query. getSchema writes an
 * XML schema with one member-table parameter and one dimension for each dataset dimension, plus a
 * cube over a fact parameter named cubeInput. getSchemaParam fills those parameters: member tables
 * come from the model cache, and one fact input per query block is read from the OLAP store; the
 * map is kept for getSchemaParams. getSchemaConfig gives the engine settings and getCheck a
 * precondition on the request. The optimize-dimension helpers read a comma-separated property from
 * the ParamManager.
 */
package kd.epm.eb.olap.impl.query.kd.param;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.calc.CubeInput;
import kd.epm.eb.olap.impl.calc.DimensionInput;
import kd.epm.eb.olap.impl.calc.EmptyCubeInput;
import kd.epm.eb.olap.impl.query.param.DatasetParameter;
import kd.epm.eb.olap.impl.query.param.QueryParameter;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 多维报表查询的算法引擎参数：schema（数据集维度和成员树）、成员表、事实表（按查询读取的多维数据）和连接设置
 */
public class ParamConfig implements IParamConfig {

    /** 属性：需要优化（只取查询成员）的维度编码，逗号分隔 */
    public static final String OPTIMIZE_DIMENSION = "OPTIMIZE_DIMENSION";

    /**
     * Source of query properties; it is never null because the constructor substitutes a fresh
     * manager.
     */
    private final ParamManager paramManager;

    /**
     * Last map built by getSchemaParam; it stays empty until that method runs, so getSchemaParams
     * only has content after it.
     */
    private Map<String, Object> schemaParams = new HashMap<>(8);

    private ParamConfig(ParamManager paramManager) {
        this.paramManager = paramManager == null ? new ParamManager() : paramManager;
    }

    public static ParamConfig get(ParamManager paramManager) {
        return new ParamConfig(paramManager);
    }

    @Override
    public InputStream getSchema(QueryParameter para, DatasetParameter dp) {
        // Parameter names here must match the keys that getSchemaParam fills: cubeInput for the
        // facts and each dimension number for its member table.
        Document doc = DocumentHelper.createDocument();
        Element schema = doc.addElement("Schema").addAttribute("name", "KDOLAP");
        schema.addElement("Parameter").addAttribute("name", "cubeInput").addAttribute("type", "Table");
        for (Dimension dimension : dp.getDimensions()) {
            schema.addElement("Parameter").addAttribute("name", dimension.getNumber()).addAttribute("type", "Table");
            // Each dimension is named by its short number and keyed by the fid column of the
            // member table named by the dimension number.
            Element level = schema.addElement("Dimension").addAttribute("name", dimension.getShortNumber())
                    .addAttribute("primaryKey", "fid").addAttribute("table", dimension.getNumber())
                    .addElement("Hierarchy").addAttribute("name", dimension.getShortNumber() + " hierarchy")
                    .addElement("Level").addAttribute("name", dimension.getShortNumber() + " Level")
                    .addAttribute("column", "fid");
            // Only tree-kept dimensions get a parent column; memberTable adds fparent under the
            // same condition, so the table columns and the schema agree.
            if (dimension.isKeepTree()) {
                level.addAttribute("parentColumn", "fparent");
            }
            level.addElement("Property").addAttribute("name", "name").addAttribute("column", "fnumber");
        }
        // Without a loaded dataset, the cube is named after the dataset id.
        String cubeName = dp.getDataset() == null ? String.valueOf(dp.getDatasetId()) : dp.getDataset().getNumber();
        Element cube = schema.addElement("Cube").addAttribute("name", cubeName).addAttribute("table", "cubeInput");
        // Foreign keys are fact-table column names, which equal the dimension-number fields added
        // in getSchemaParam.
        for (Dimension dimension : dp.getDimensions()) {
            cube.addElement("DimensionUsage").addAttribute("name", dimension.getShortNumber())
                    .addAttribute("foreignKey", dimension.getNumber());
        }
        // A single measure, va, sums the fvalue column.
        cube.addElement("Measure").addAttribute("name", "va").addAttribute("column", "fvalue")
                .addAttribute("aggregator", "sum");
        return new ByteArrayInputStream(doc.asXML().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Map getSchemaParam(QueryParameter para, DatasetParameter dp, IKDOlapRequest request) {
        Map<String, Object> params = new HashMap<>(16);
        IModelCacheHelper modelCache = dp.getModelCache();
        // With no dataset id no view applies, so every dimension lists its members without a view.
        Map<String, Long> viewMap = dp.getDatasetId() == null ? new HashMap<>(1)
                : modelCache.getViewsByDataSet(dp.getDatasetId());
        for (Dimension dimension : dp.getDimensions()) {
            params.put(dimension.getNumber(), memberTable(modelCache, dimension, viewMap.get(dimension.getNumber())));
        }
        List<Input> inputs = new ArrayList<>(2);
        List<String> selectDims = new ArrayList<>(dp.getDimensions().size());
        List<Field> fields = new ArrayList<>(dp.getDimensions().size() + 1);
        // Fact row layout: fvalue first, then one string column per dataset dimension in dp order;
        // every CubeInput shares this RowMeta.
        fields.add(new Field("fvalue", DataType.BigDecimalType));
        for (Dimension dimension : dp.getDimensions()) {
            selectDims.add(dimension.getNumber());
            fields.add(new Field(dimension.getNumber(), dimension.getNumber(), DataType.StringType, false));
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        // One fact input per query block; each block's members are gathered per dimension number
        // in insertion order, and duplicates merge in the set.
        for (IKDQuery query : request.getOlapQuery().getQueries()) {
            Map<String, Set<String>> memberInfo = new HashMap<>(16);
            for (kd.epm.eb.common.model.Dimension dimension : query.getDimension()) {
                Set<String> members = memberInfo.computeIfAbsent(dimension.getNumber(), k -> new LinkedHashSet<>());
                for (kd.epm.eb.common.model.Member member : dimension.getMembers()) {
                    members.add(member.getNumber());
                }
            }
            // Every block selects all dataset dimensions, so each input has the full column set
            // even when the block filters only some of them.
            QueryRequest queryRequest = new QueryRequest(request.getOlapQuery().getModelId(), dp.getDatasetId(),
                    memberInfo, selectDims);
            BgmdOlapReader reader = OlapManager.getInstance().queryReader(queryRequest);
            inputs.add(new CubeInput(rowMeta, reader));
        }
        // With no query block an empty input is added, so cubeInput always holds at least one
        // element.
        if (inputs.isEmpty()) {
            inputs.add(new EmptyCubeInput());
        }
        params.put("cubeInput", inputs.toArray(new Input[0]));
        // Stored so that getSchemaParams returns the same map.
        schemaParams = params;
        return params;
    }

    private static DimensionInput memberTable(IModelCacheHelper modelCache, Dimension dimension, Long viewId) {
        List<Field> fields = new ArrayList<>(3);
        fields.add(new Field("fid", DataType.StringType));
        fields.add(new Field("fnumber", DataType.StringType));
        if (dimension.isKeepTree()) {
            fields.add(new Field("fparent", DataType.StringType));
        }
        List<Object[]> rows = new ArrayList<>(16);
        // A view id limits the members to that view; otherwise all members of the dimension are
        // listed.
        List<Member> members = viewId == null ? modelCache.getMembers(dimension.getNumber())
                : modelCache.getMembers(viewId, dimension.getNumber());
        for (Member member : members) {
            Object[] row = new Object[fields.size()];
            // fid and fnumber both hold the member number, so the schema's key column and its name
            // property agree.
            row[0] = member.getNumber();
            row[1] = member.getNumber();
            if (dimension.isKeepTree()) {
                row[2] = member.getParentNumber();
            }
            rows.add(row);
        }
        DimensionInput input = new DimensionInput();
        input.setRowMeta(new RowMeta(fields.toArray(new Field[0])));
        input.setMembers(rows);
        return input;
    }

    @Override
    public Map getSchemaParams() {
        return schemaParams;
    }

    /** 多维数据库中已有汇总值，非末级单元格取自身的数据 */
    @Override
    public OlapConfig getSchemaConfig(IKDOlapRequest request) {
        OlapConfig config = new OlapConfig();
        config.BUILD_AUTOJOINFACTSQL = false;
        config.useSelfData = true;
        config.FOREAS = true;
        return config;
    }

    @Override
    public IParamCheck getCheck() {
        // A request passes only when its query holds at least one block; e.g. an empty block list
        // fails here instead of reaching getSchemaParam.
        return request -> request != null && request.getOlapQuery() != null
                && request.getOlapQuery().getQueries() != null && !request.getOlapQuery().getQueries().isEmpty();
    }

    @Override
    public IKDProperties getProperties() {
        return paramManager.getProperties();
    }

    @Override
    public String getParamValue(String key) {
        // A missing property gives null.
        IKDValue value = getProperties().getPropertyValue(key);
        return value == null ? null : value.getString();
    }

    private Set<String> getOptimizeDimensions() {
        String value = getParamValue(OPTIMIZE_DIMENSION);
        // A blank or missing setting means that no dimension is optimized.
        if (value == null || value.trim().isEmpty()) {
            return new HashSet<>(1);
        }
        Set<String> dims = new HashSet<>();
        // Entries are trimmed, so "A, B" yields {A, B}; an empty entry between two commas adds an
        // empty string.
        for (String dim : Arrays.asList(value.split(","))) {
            dims.add(dim.trim());
        }
        return dims;
    }

    @Override
    public boolean hasOptimizeDimension(String key) {
        // The setting is parsed again on every call.
        return getOptimizeDimensions().contains(key);
    }

    /** 按维度短编码判断（优化维度设置中写的是维度编码或短编码） */
    @Override
    public boolean hasOptimizeDimensionBySN(String key) {
        Set<String> dims = getOptimizeDimensions();
        // A key listed directly matches first; otherwise a system-dimension short number is mapped
        // to its full number, so listing a system dimension's number also matches its short
        // number.
        if (dims.contains(key)) {
            return true;
        }
        SysDimensionEnum sysDim = SysDimensionEnum.getEnumByShortNumber(key);
        return sysDim != null && dims.contains(sysDim.getNumber());
    }

    @Override
    public boolean hasOptimizeEntity() {
        return hasOptimizeDimension(SysDimensionEnum.Entity.getNumber());
    }
}
