/*
 * Reads, writes, deletes and recalculates budget cells in the Shrek multidimensional store, and
 * reads back its transaction history. Each public operation gets the model's data source from
 * ConnectionManager and opens its own connection for one cube. Select, save, delete and compute
 * commands all name the single measure FMONEY. Reads and saves pass their open connection to the
 * returned reader or writer, so the caller must close that object; the other operations close the
 * connection in a finally block. Sandbox handling and the dynamic-calculation version are reached
 * by reflection and fail with an upgrade message when the client library lacks them. The nested
 * ShrekDB looks up trace history cell by cell, then fetches each transaction's command text in one
 * batch.
 */
package kd.epm.eb.common.olapdao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.OlapServerRuntimeException;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public final class BgmdShrekDao {
    /**
     * Every select, save and compute command built here reads or writes only this one measure, so
     * a cube is treated as having a single value per cell.
     */
    private static final String SHREK_CUBE_MEASURE = "FMONEY";
    private static final Log log = LogFactory.getLog(BgmdShrekDao.class);

    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class,
     * so no locking is needed.
     */
    private static class InnerClass {
        private final static BgmdShrekDao instance = new BgmdShrekDao();
    }

    public static BgmdShrekDao getInstance() {
        return InnerClass.instance;
    }

    private BgmdShrekDao() {

    }

    /**
     * Builds a PersistentSandboxBuilder for the named sandbox and calls createSandbox on it for
     * the FMONEY measure. KDBizException is rethrown unchanged so the upgrade message from
     * getSandboxBuilder reaches the caller unwrapped. Any other reflective failure is logged and
     * rethrown with its message. The connection is closed in every case.
     */
    public void createSandbox(Model model, String cubeNumber, String sandboxName) {
        ShrekDataSource ds = (ShrekDataSource) ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);

        try {
            Object builder = getSandboxBuilder(sandboxName,conn);
            Method method = builder.getClass().getMethod("createSandbox", String[].class);
            ReflectionUtils.makeAccessible(method);
            // The String[] is wrapped in an Object[] because invoke takes varargs; passed bare,
            // the array would be spread into separate String arguments and not match the single
            // String[] parameter.
            method.invoke(builder, new Object[]{new String[]{SHREK_CUBE_MEASURE}});
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error("invoke createSandbox error", e);
            throw new KDBizException("invoke createSandbox error:" + e.getMessage());
        } finally {
            ShrekOlapUtils.close(conn);
        }

    }

    /**
     * Same reflective pattern as createSandbox, but calls the no-argument dropSandbox on a builder
     * for this sandbox name. The connection is closed whether the call succeeds or fails.
     */
    public void dropSandbox(Model model, String cubeNumber, String sandboxName) {
        ShrekDataSource ds = (ShrekDataSource)ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);

        try {
            Object builder = getSandboxBuilder(sandboxName,conn);
            Method method = builder.getClass().getMethod("dropSandbox");
            ReflectionUtils.makeAccessible(method);
            method.invoke(builder);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            log.error("invoke dropSandbox error", e);
            throw new KDBizException("invoke dropSandbox error:" + e.getMessage());
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
    /**
     * 判断多维库中是否存在指标名称前缀为sandbox的指标
     */
    public boolean existSandbox(Model model, String cubeNumber, String sandboxName) {
        // Calls the server function getCubeMeasures with the sandbox name as prefixName. The
        // result is true only when the returned measures JSON parses to a non-empty array; a blank
        // string counts as false.
        ShrekDataSource ds = (ShrekDataSource) ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
        try {
            PropertyBag property = new PropertyBag();
            property.set("prefixName",sandboxName);
            FunctionCommandInfo fc = new FunctionCommandInfo("getCubeMeasures",property);
            OlapCommand cmd = new OlapCommand(conn,fc);
            PropertyBag propertyBag = cmd.executeFunction();
            String measures = propertyBag.get("measures");
            if (StringUtils.isBlank(measures)){
                return false;
            }
            JSONArray array = JSON.parseArray(measures);
            return array.size() > 0;
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }

    /**
     * The builder class is loaded by name at runtime. Any Throwable, such as a missing class or
     * constructor, is turned into the message asking for client and server version 9.6.0 or later.
     */
    private Object getSandboxBuilder(String sandboxName,OlapConnection conn) {
        try {
            Class<?> builder = Class.forName("kd.bos.olap.dataSources.PersistentSandboxBuilder");
            Constructor<?> c = builder.getConstructor(String.class,OlapConnection.class);
            return c.newInstance(sandboxName,conn);
        } catch (Throwable ex) {
            log.error("get PersistentSandboxBuilder class error", ex);
            throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.6.0及以上。", "BgmdShrekDao_4", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * Passes a null read option, which getSelectCommandInfo replaces with a default
     * OlapReadOption.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims,
                               Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList) {
        return read(model, cubeNumber, queryMemberMap, selectDims, null, dataset, functionVirtualMap, closeableList);
    }

    /**
     * Builds the query and runs it with no sandbox or virtual members; the returned reader holds
     * the connection.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption) {
        SelectCommandInfo query = getSelectCommandInfo(queryMemberMap, selectDims, readOption);
        return read(model, cubeNumber, query);
    }

    /**
     * A null option becomes a default OlapReadOption. The distinct flag decides between the
     * distinct and plain command, which share the filter, dimension and measure setup. The three
     * exclusion flags are copied onto the query either way.
     */
    private SelectCommandInfo getSelectCommandInfo(Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption) {
        if (readOption == null) {
            readOption = new OlapReadOption();
        }
        SelectCommandInfo query;

        if (readOption.isUseDistinct()) {
            query = toDistinctSelectCommandInfo(queryMemberMap, selectDims);
        } else {
            query = toSelectCommandInfo(queryMemberMap, selectDims);
        }

        query.setExcludeNull(readOption.isExcludeNull());
        query.setExcludeDynamicCalcResult(readOption.isExcludeDynamicCalcResult());
        query.setExcludeNullOrDefault(readOption.isExcludeNullOrDefault());

        // 通过反射将动态计算版本设置为V2
        Enum v2 = getV2();
        if (v2 != null) {
            // The version lives in a private field with no setter used here. If the field cannot
            // be found or set, the error is only logged and the query runs with whatever version
            // it already had.
            try {
                Class cls = query.getClass();
                Field field = cls.getDeclaredField("_dynamicCalcVersion");
                ReflectionUtils.makeAccessible(field);
                field.set(query, v2);
            } catch (KDBizException ex) {
                throw ex;
            } catch (Exception ex) {
                log.error("dynamicCalcVersion-error", ex);
                // 设置失败时仅记录日志，继续查询
            }
        }
        return query;
    }

    /**
     * Static cache for the resolved V2 constant. Concurrent first calls may each do the lookup,
     * and each stores the same enum constant.
     */
    private static Enum cachedV2 = null;

    /**
     * These strings are matched against the server's currentStorage value in ShrekDB. Only the
     * first two are mapped there, so DynamicCalcAndStored or any other value leaves an entry's
     * storage null.
     */
    public static final String STORAGE_Stored = "Stored";
    public static final String STORAGE_DynamicCalc = "DynamicCalc";
    public static final String STORAGE_DynamicCalcAndStored = "DynamicCalcAndStored";

    /**
     * Resolves DynamicCalcVersion.V2 through the enum's static valueOf. Any failure throws the
     * message asking for version 9.3.0 or later; success is cached.
     */
    private Enum getV2(){
        if (cachedV2 == null){
            try {
                final Class<?> dynamicCalcVersion = Class.forName("kd.bos.olap.dataSources.DynamicCalcVersion");
                Method method = dynamicCalcVersion.getMethod("valueOf", String.class);
                // valueOf is static, so the target object passed to invoke is ignored.
                cachedV2 = (Enum)method.invoke(dynamicCalcVersion, "V2");
            } catch (Throwable ex) {
                log.error("getV2-error", ex);
                throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.3.0及以上。", "BgmdShrekDao_3", "epm-eb-common", new Object[0]));
            }
        }
        return cachedV2;
    }

    /**
     * Same query building as the plain read, but virtual members may be registered in a sandbox
     * before the query runs.
     */
    public BgmdOlapReader read(Model model, String cubeNumber, Map<String, Set<String>> queryMemberMap, List<String> selectDims, OlapReadOption readOption, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList) {
        SelectCommandInfo query = getSelectCommandInfo(queryMemberMap, selectDims, readOption);
        return read(model, cubeNumber, query, dataset, functionVirtualMap, closeableList);
    }

    /**
     * Each map entry becomes a filter on that dimension, listing its member numbers; an empty set
     * still adds a filter with an empty array. The result columns are selectDims plus FMONEY.
     */
    private SelectCommandInfo toSelectCommandInfo(Map<String, Set<String>> queryMemberMap,
                                                  List<String> selectDims) {
        SelectCommandInfo sci = new SelectCommandInfo();
        queryMemberMap.forEach((k, v) -> {
            sci.addFilter(k, v.toArray(new String[0]));
        });        sci.addMeasures(new String[]{SHREK_CUBE_MEASURE});
        sci.setDimensions(selectDims);
        return sci;
    }

    /**
     * Same as toSelectCommandInfo, built on the distinct command type chosen when the read option
     * asks for distinct rows.
     */
    private DistinctSelectCommandInfo toDistinctSelectCommandInfo(Map<String, Set<String>> queryMemberMap,
                                                                 List<String> selectDims) {
        DistinctSelectCommandInfo sci = new DistinctSelectCommandInfo();
        queryMemberMap.forEach((k, v) -> {
            sci.addFilter(k, v.toArray(new String[0]));
        });
        sci.addMeasures(new String[]{SHREK_CUBE_MEASURE});
        sci.setDimensions(selectDims);
        return sci;
    }


    /**
     * The connection is not closed here; it is handed to BgmdOlapReader together with the
     * executing reader.
     */
    private BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query) {
        ShrekDataSource ds = (ShrekDataSource) ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);

        return new BgmdOlapReader(conn, new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE));
    }

    /**
     * When functionVirtualMap has entries, a sandbox is created on the connection and its
     * Closeable goes into closeableList, which the caller must provide and close. For each
     * dimension, only the inner map's values are used. Each value becomes a virtual member whose
     * name and number are that value, with SKIP aggregation, bound to the dimension and dataset.
     * These members are registered through ShrekMemberServiceHelper before the query executes, so
     * dataset must be non-null on this path.
     */
    private BgmdOlapReader read(Model model, String cubeNumber, SelectCommandInfo query, Dataset dataset, Map<String, Map<String, String>> functionVirtualMap, List<Closeable> closeableList) {
        ShrekDataSource ds = (ShrekDataSource) ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);

        if (functionVirtualMap != null && !functionVirtualMap.isEmpty()) {
            Closeable closeable = conn.createSandbox();
            closeableList.add(closeable);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model.getId());
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
            for (Map.Entry<String, Map<String, String>> entry : functionVirtualMap.entrySet()) {
                String dimNumber = entry.getKey();
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                Map<String, String> memberRelation = entry.getValue();

                List<Member> members = Lists.newArrayListWithExpectedSize(16);
                for (Map.Entry<String, String> memberEntry : memberRelation.entrySet()) {
                    String virMemNum = memberEntry.getValue();
                    Member virMember = new Member();
                    virMember.setName(virMemNum);
                    virMember.setNumber(virMemNum);
                    virMember.setAggType(AggOprtEnum.SKIP.getSign());
                    virMember.setDimension(dimension);
                    virMember.setDatasetId(dataset.getId());
                    members.add(virMember);
                }

                ShrekMemberServiceHelper.addFunctionVirtualMembers(conn, cubeNumber, model, dataset, dimNumber, members, config);
            }
        }

        return new BgmdOlapReader(conn, new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE));
    }


    /**
     * Saves with a null write option, which becomes a default OlapWriteOption.
     */
    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, IBgmdDataLockCache dataLockCache, List<FixMember> fixMembers) {
        return save(modelCache, cubeNumber, writeDims, dataLockCache, fixMembers, null);
    }


    /**
     * Opens a connection, builds the save command and creates a writer on it. Connection and
     * writer both go to BgmdOlapWriter along with the lock cache, so the caller closes the writer,
     * not this method.
     */
    public BgmdOlapWriter save(IModelCacheHelper modelCache, String cubeNumber, List<String> writeDims, IBgmdDataLockCache dataLockCache, List<FixMember> fixMembers, OlapWriteOption writeOption) {
        if (writeOption == null) {
            writeOption = new OlapWriteOption();
        }
        ShrekDataSource ds = (ShrekDataSource) ConnectionManager.getInstance().getDataSource(modelCache.getModelobj());
        OlapConnection conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);

        SaveCommandInfo command = getSaveCommandInfo(modelCache.getModelobj().getNumber(), cubeNumber, writeDims, genFixedDimension(fixMembers));

        command.setIncrement(writeOption.isIncrement());

        OlapDataWriter writer = new OlapCommand(conn, command).CreateWriter();

        return new BgmdOlapWriter(conn, writer, writeDims, modelCache, dataLockCache);
    }


    /**
     * Fills in dimensions, the measure and fixed dimensions, then attaches the default trace id
     * codes and audit data. Both are applied to the finished command so the server receives them
     * with the write.
     */
    private SaveCommandInfo getSaveCommandInfo(String modelNumber, String cubeNumber, List<String> writeDims, List<FixedDimension> fixedDimensionList) {
        SaveCommandInfo command = new SaveCommandInfo();
        command.addDimensions(writeDims.toArray(new String[0]));
        command.setMeasures(new String[]{SHREK_CUBE_MEASURE});
        command.setFixedDimensions(fixedDimensionList);

        Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);

        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelNumber, cubeNumber, command);

        return command;
    }

    private List<FixedDimension> genFixedDimension(List<FixMember> fixMembers) {
        if (CollectionUtils.isEmpty(fixMembers)) {
            return Collections.emptyList();
        }
        return fixMembers.stream().map(m -> new FixedDimension(m.getDimNumber(), m.getMemberNumber())).collect(Collectors.toList());
    }

    /**
     * Returns silently when any argument is null or the range is empty. The main dimension is the
     * one with the fewest members; ties keep the first found in map order. Example:
     * {Entity:{E1,E2}, Account:{A1}, Period:{P1,P2,P3}} picks Account, then sends one compute
     * command "Account@A1 = null", filtered by Entity and Period. If the smallest set is empty,
     * the loop runs zero times and nothing is deleted. All commands share one connection, which is
     * closed at the end.
     */
    public void delete(Model model, String cubeNumber, Map<String, Set<String>> deleteRange) {
        if (model == null || cubeNumber == null || deleteRange == null || deleteRange.isEmpty()) {
            return;
        }
        String mainDimNumber = null;
        int size = Integer.MAX_VALUE;
        for (Map.Entry<String, Set<String>> entry : deleteRange.entrySet()) {
            if (entry.getValue().size() < size) {
                mainDimNumber = entry.getKey();
                size = entry.getValue().size();
            }
        }

        OlapConnection conn = null;
        OlapDataAuditService auditService = OlapDataAuditService.getInstance();
        try {
            ShrekDataSource ds = (ShrekDataSource) ConnectionManager.getInstance().getDataSource(model);
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);
            Set<String> members = deleteRange.get(mainDimNumber);
            // 按主维度成员逐个执行删除
            for (String memberNumber : members) {
                String left = mainDimNumber + "@" + memberNumber;
                if (StringUtils.isBlank(left)) {
                    log.error("删除条件不正确,无成员范围为1的维度");
                    throw new KDBizException(ResManager.loadKDString("删除条件不正确。", "BgmdShrekDao_1", "epm-eb-common", new Object[0]));
                }
                // 删除的写入值null即可
                FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
                exp.setExpressLeft(left);
                exp.setExpression("null");

                ComputingCommandInfo command = new ComputingCommandInfo();
                // The filter list is rebuilt for each member and holds every dimension except the
                // main one. The main dimension is scoped only through the expression's left side.
                List<DimensionFilterItem> filters = new ArrayList<DimensionFilterItem>(16);
                if (MapUtils.isNotEmpty(deleteRange)) {
                    String finalDimNumber = mainDimNumber;
                    deleteRange.forEach((k, v) -> {
                        if (!finalDimNumber.equals(k)) {
                            filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
                        }
                    });
                }
                command.setFilter(filters);
                command.getExpressionItems().add(exp);
                command.setMainMeaName(SHREK_CUBE_MEASURE);
                command.setMainDimName(mainDimNumber);

                // shrek-info
                ShrekIdCodeUtils.setTraceInfo(command, null);

                auditService.enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);

                OlapCommand cmd = new OlapCommand(conn, command);
                // Each member is computed separately. If one command fails, earlier members stay
                // deleted, later ones are not attempted, and the connection is still closed.
                cmd.executeCompute();
            }

        } finally {
            ShrekOlapUtils.close(conn);
        }

    }

    /**
     * All rules go into one compute command as expressions, in list order: p1 is the target and p2
     * the formula. The filters cover every dimension in calcRange except mainDimNumber, and audit
     * data is added only when addLog is true. A server error containing "out of range" becomes
     * error code EB060001, the overflow message. Other server errors are rethrown with only their
     * message, and other exceptions pass through unchanged.
     */
    public void calcRule (Model model, String cubeNumber, String mainDimNumber, Map<String, Set<String>> calcRange,
                          List<Pair<String, String>> rules,
                          boolean addLog){
        ComputingCommandInfo command = new ComputingCommandInfo();
        List<DimensionFilterItem> filters = new ArrayList<DimensionFilterItem>(16);
        if (MapUtils.isNotEmpty(calcRange)) {
            calcRange.forEach((k, v) -> {
                if (!k.equals(mainDimNumber)) {
                    filters.add(new DimensionFilterItem(k, new ArrayList<>(v)));
                }
            });
        }
        command.setFilter(filters);
        command.setMainDimName(mainDimNumber);


        for (Pair<String, String> rule : rules) {
            FelLambdaExpressionItem exp = new FelLambdaExpressionItem();
            exp.setExpressLeft(rule.p1);
            exp.setExpression(rule.p2);
            command.getExpressionItems().add(exp);
        }

        command.setMainMeaName(SHREK_CUBE_MEASURE);
        Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);
        ShrekIdCodeUtils.setTraceInfo(command, shrekProperties);

        if (addLog) {
            OlapDataAuditService.getInstance().enhanceCommandWithAudit(model.getNumber(), cubeNumber, command);
        }

        // The data source is fetched outside the try, so a failure there propagates without any
        // connection to close.
        ShrekDataSource ds = (ShrekDataSource) ConnectionManager.getInstance().getDataSource(model);
        OlapConnection conn = null;

        try {
            conn = ConnectionManager.getInstance().openConnection(ds, cubeNumber);

            OlapCommand cmd = new OlapCommand(conn, command);
            cmd.executeCompute();
        } catch (OlapServerRuntimeException e) {
            log.error(e);
            if (StringUtils.contains(e.getMessage(), "out of range")) {
                throw new KDBizException(new ErrorCode("EB060001", ResManager.loadKDString("计算结果值已超最大值，本次计算无效。", "BgmdShrekDao_2", "epm-eb-common", new Object[0])), new Object[0]);
            }
            throw new KDBizException(e.getMessage());
        } finally {
            // conn stays null if openConnection threw, so the null check avoids closing a
            // connection that was never opened.
            if(conn != null){
                conn.Close();
            }
        }
    }

    /**
     * Stateless helper for trace history; it is used through the shared ShrekDB field at the end
     * of the outer class.
     */
    public static class ShrekDB {
        /**
         * 最多查询的成员组合数
         */
        private static final int MAX_LOG_COUNT = 10000;
        /**
         * Upper bound for the per-cell history limit sent to the server.
         */
        private static final int MAX_LOG_SIZE = 50;

        /**
         * Returns null when modelId is null or membersMap is empty; otherwise returns a list,
         * possibly empty. Dimensions listed in membersMap are expanded to leaf members, through
         * the bus model's view when one is bound. Dimensions not listed contribute all their
         * leaves. Each member combination, up to 10000, is queried for its transaction history.
         * The entries are then sorted newest first and given their command text.
         */
        public List<TransactionTraceInfo> queryCommandInfo(@NotNull Long modelId,
                                                           Long busModelId,
                                                           Long datasetId,
                                                           Map<String, Set<String>> membersMap,
                                                           Date filterTime,
                                                           Long traceId,
                                                           int logSize,
                                                           IModelCacheHelper modelCacheHelper) {
            if (IDUtils.isNull(modelId) || kd.epm.eb.common.utils.CollectionUtils.isEmpty(membersMap)) {
                return null;
            }

            LogStats stats = new LogStats("budget-olap-log : ");
            stats.addInfo("begin-query-command.");

            OlapConnection conn = null;
            List<TransactionTraceInfo> trans = new LinkedList<>();
            // Reused for every combination. Each pass overwrites the same dimension keys, so no
            // member from an earlier combination is left behind.
            Map<String, String> memberMap = new HashMap<>();

            // Clamps the limit to 1..50; for example 80 becomes 50, while 0 or -5 becomes 3.
            if (logSize > MAX_LOG_SIZE){
                logSize = MAX_LOG_SIZE;
            }
            if (logSize <= 0){
                logSize = 3;
            }

            if (modelCacheHelper == null) {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }

            // 储存类型映射
            Map<String, StorageTypeEnum> storageMap = Maps.newHashMap();
            storageMap.put(STORAGE_Stored, StorageTypeEnum.STORAGE);
            storageMap.put(STORAGE_DynamicCalc, StorageTypeEnum.DYNAMIC);

            try {
                Model model = modelCacheHelper.getModelobj();
                Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(busModelId);
                List<Dimension> dimensions;

                // EB-built models connect at model level and use all model dimensions. Other
                // models need a dataset to get a connection and use only that dataset's
                // dimensions.
                if (model.isModelByEB()) {
                    conn = EbShrekOlapServiceHelper.getConnection(model);
                    dimensions = modelCacheHelper.getDimensionList();
                } else {
                    if (IDUtils.isNull(datasetId)){
                        // Thrown inside the try but not caught there, so it reaches the caller
                        // after the finally block closes any connection and logs the stats.
                        throw new KDBizException(ResManager.loadKDString("数据集id不能为空。", "", "epm-eb-common", new Object[0]));
                    }
                    Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                    conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                    dimensions = modelCacheHelper.getDimensionList(datasetId);
                }
                DimMembers members = new DimMembers();
                for (Dimension dimension:dimensions){
                    Long viewId = viewIds.get(dimension.getNumber());
                    View view = dimension.getView(viewId);
                    Set<String> memberNumSet = membersMap.get(dimension.getNumber());

                    if (memberNumSet != null){
                        // 处理视图后的叶子明细
                        Set<String> leafNums = new LinkedHashSet<>(memberNumSet.size());
                        if (view == null) {
                            leafNums.addAll(dimension.getLeaf(memberNumSet));
                        } else {
                            leafNums.addAll(view.getLeaf(memberNumSet));
                        }
                        members.addMembers(dimension.getNumber(), new ArrayList<>(leafNums));
                    }else{
                        // Unlisted Account leaves are limited to members of datasetId. A null
                        // datasetId (possible only for EB models) matches no member, so no account
                        // leaves are added.
                        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                            // 科目维度按数据集过滤叶子成员
                            members.addMembers(dimension.getNumber(),
                                    dimension.getLeafMembers().stream().filter(member -> member.getDatasetId() != null
                                            && member.getDatasetId().equals(datasetId)).map(m -> m.getNumber()).collect(Collectors.toList()));
                        } else if (view == null) {
                            members.addMembers(dimension.getNumber(),
                                    dimension.getLeafMembers().stream().map(m -> m.getNumber()).collect(Collectors.toList()));
                        }else{
                            members.addMembers(dimension.getNumber(),
                                    view.getLeafMembers().stream().map(m -> m.getNumber()).collect(Collectors.toList()));
                        }
                    }
                }
                List<String> dimNumbers = members.getDimensions();

                // Stops after MAX_LOG_COUNT combinations even if more remain. Combinations with no
                // history still count toward the cap.
                for (int index = 0; members.hasNext() && index < MAX_LOG_COUNT; index++) {
                    // Positions in memberNums follow the order of dimNumbers, which is why index i
                    // is used for both.
                    String[] memberNums = members.next();

                    // 组装作为cellKey的维度成员信息
                    int dimCount = dimNumbers.size();
                    for (int i = 0; i < dimCount; i++) {
                        memberMap.put(dimNumbers.get(i), memberNums[i]);
                    }

                    PropertyBag propertyBag = new PropertyBag();
                    // The cell is identified by a JSON object of dimension number to member
                    // number. deadlineTime and limit bound the history by time and by entry count.
                    propertyBag.set("cellKey", JSON.toJSONString(memberMap));
                    propertyBag.set("measureName", FacTabFieldDefEnum.FIELD_MONEY.getField());
                    propertyBag.set("deadlineTime", ConvertUtils.toString(filterTime));
                    propertyBag.set("limit", String.valueOf(logSize));
                    FunctionCommandInfo command = new FunctionCommandInfo("queryTransactionTraceInfo", propertyBag);

                    try {
                        OlapCommand olapCommand = new OlapCommand(conn, command);
                        propertyBag = olapCommand.executeFunction();
                        if (propertyBag != null) {
                            String history = propertyBag.get("history");
                            String currentStorage = propertyBag.get("currentStorage");
                            // An absent, empty or literal "[]" history moves straight to the next
                            // combination without parsing.
                            if (!kd.epm.eb.common.utils.StringUtils.isNotEmpty(history) || "[]".equals(history)) {
                                continue;
                            }
                            final TypeFactory typeFactory = JSONUtils.getMapper().getTypeFactory();
                            JavaType javaType = typeFactory.constructParametricType(ArrayList.class, TransactionTraceInfo.class);
                            List<TransactionTraceInfo> transList = (List<TransactionTraceInfo>) JSONUtils.parse(history, javaType);
                            if (transList != null && !transList.isEmpty()){
                                // 过滤明细行
                                if (IDUtils.isNotNull(traceId)){
                                    // With a traceId given, only entries whose traceId equals it
                                    // are kept.
                                    transList = transList.stream().filter(t -> traceId.compareTo(t.traceId) == 0).collect(Collectors.toList());
                                }
                                transList.forEach(t -> {
                                    if (t.traceId != null){
                                        // Hex form of the trace id for display; left null when the
                                        // entry has no trace id.
                                        t.traceStr = TraceIdUtil.idToHex(t.traceId);
                                    }
                                    // Every entry from this cell shares the same memberNums array,
                                    // which identifies the cell it came from.
                                    t.members = memberNums;
                                    t.storage = storageMap.get(currentStorage);
                                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(t.time)){
                                        try {
                                            // A time that cannot be parsed leaves tranTime null,
                                            // and such entries do not take part in the date
                                            // ordering below.
                                            t.tranTime = ConvertUtils.toDate(t.time);
                                        }catch(Throwable e){
                                            // 转换失败则不设置时间
                                        }
                                    }
                                });
                                // 累加查询日志
                                trans.addAll(transList);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure for a single cell, including a parse error, is logged and
                        // only that combination's history is lost.
                        log.error("queryShrekLog-error:", ex.getMessage());
                        // try-next
                    }
                }
                // 按事务时间倒序排序
                if (!trans.isEmpty()) {
                    // Newest first by tranTime. A pair where either time is missing compares as
                    // equal.
                    trans.sort((t1, t2) -> {
                        Date time1 = t1.tranTime;
                        Date time2 = t2.tranTime;
                        if (time1 == null || time2 == null) {
                            return 0;
                        }
                        return time2.compareTo(time1);
                    });
                }
                // 查询详细命令
                queryCommand(conn, trans);
            } catch (JsonProcessingException ex) {
                log.error("json-parse-error", ex);
            } finally {
                ShrekOlapUtils.close(conn);
                stats.addInfo("end-query-command.");
                log.info(stats.toString());
            }
            return trans;
        }


        /**
         * Sends all transaction ids as a JSON array and expects a commands array aligned by
         * position. Ids past the end of that array get no command. Duplicate ids keep the command
         * at their last position: for ids [7,9,7] and commands [a,b,c], both entries for 7 get c
         * and the entry for 9 gets b.
         */
        private void queryCommand(@NotNull OlapConnection conn,
                                  List<TransactionTraceInfo> trans)
                throws JsonProcessingException {
            if (trans == null || trans.isEmpty()) {
                return;
            }

            List<Long> transIds = trans.stream().map(t -> t.transactionId).collect(Collectors.toList());

            PropertyBag bag = new PropertyBag();
            bag.set("transactionIds", JSON.toJSONString(transIds));
            OlapCommand olapCommand = new OlapCommand(conn, new FunctionCommandInfo("queryTransactionCommandInfo", bag));
            PropertyBag result = olapCommand.executeFunction();
            String commandStr = result.get("commands");

            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(commandStr)) {
                final TypeFactory typeFactory = JSONUtils.getMapper().getTypeFactory();
                JavaType javaType = typeFactory.constructParametricType(ArrayList.class, String.class);
                List<String> commands = (List<String>) JSONUtils.parse(commandStr, javaType);
                if (commands != null) {
                    Map<Long, String> commandMap = new HashMap<>(transIds.size());
                    int idCount = transIds.size();
                    for (int i = 0; i < idCount; i++) {
                        if (i < commands.size()) {
                            commandMap.put(transIds.get(i), commands.get(i));
                        }
                    }
                    for (TransactionTraceInfo tran : trans) {
                        tran.command = commandMap.get(tran.transactionId);
                    }
                }
            }
        }
    }

    /**
     * 多维库返回的事务跟踪信息，由JSON反序列化填充
     */
    public static class TransactionTraceInfo {
        // 事务ID
        public Long transactionId = 0L;
        // 关联traceId
        public Long traceId = 0L;
        /**
         * Raw time string from the server; queryCommandInfo parses it into tranTime.
         */
        public String time = null;
        /**
         * Cell value exactly as the history JSON returned it.
         */
        public Object value = null;
        /**
         * Command text filled in by queryCommand, or null when the server returned none for this
         * transaction.
         */
        public String command = null;
        /**
         * Hex form of traceId, set only when traceId is non-null.
         */
        public String traceStr = null;
        /**
         * Parsed from time and used for the newest-first ordering; null when time is empty or
         * cannot be parsed.
         */
        public Date tranTime = null;

        // 储存类型
        public StorageTypeEnum storage = null;
        // 成员组合
        public String[] members = null;
    }

    /**
     * The field has the same name as the nested class. In an expression such as
     * BgmdShrekDao.ShrekDB.queryCommandInfo(...), Java resolves the name to this field, so callers
     * share this one instance.
     */
    public final static ShrekDB ShrekDB = new ShrekDB();
}
