/*
 * Loads the enabled lock cases of a model into a checker that answers whether a cell is locked. A
 * case row is kept only if its business model matches the one asked for, with 0 on either side
 * matching all. Kept rows are grouped by version, data type and audit trail into a DetailCase. The
 * row's entity and period are widened to those members plus all their descendants, and every
 * entity-period pair of that cross product becomes a lock key. A cell is locked when the case for
 * its version, data type and audit trail holds its exact entity and period pair. Checkers are
 * built anew on each call, with a fresh query.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 数据锁定：读取启用的锁定方案（bgmd_datalockcase：model、bizmodel（0=全部业务模型）、version、datatype、
 * audittrail 为成员编码，status='1' 启用；分录 entryentity：entity、period 为成员编码），
 * 锁定该组织、期间及其所有下级成员。
 */
public class DataLockService {

    private static final Log log = LogFactory.getLog(DataLockService.class);

    public static final String ENTITY_CASE = "bgmd_datalockcase";

    private static final DataLockService INSTANCE = new DataLockService();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    private DataLockService() {
    }

    /**
     * 取数据集所属业务模型的锁定检查器
     */
    public IDataLockChecker getChecker(Long modelId, Long datasetId) {
        // Without a model the checker is empty and never reports a lock.
        if (IDUtils.isNull(modelId)) {
            return new Checker(Collections.emptyMap());
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // A null dataset becomes business model 0, which keeps the cases of every business model.
        Long bizModelId = IDUtils.isNull(datasetId) ? 0L : modelCache.getBusModelByDataSet(datasetId);
        return loadChecker(modelCache, bizModelId);
    }

    /**
     * 取业务模型的锁定检查器
     */
    public IDataLockChecker loadChecker(IModelCacheHelper modelCache, Long bizModelId) {
        Map<String, DetailCase> cases = new HashMap<>(8);
        Long modelId = modelCache.getModelobj().getId();
        // Only enabled cases (status '1') of this model are read.
        QFilter[] filters = new QFilter[]{new QFilter("model", "=", modelId), new QFilter("status", "=", "1")};
        // Each returned row carries one entity and one period from the entry rows, alongside the
        // case's version, data type and audit trail.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_CASE,
                "id, bizmodel, version, datatype, audittrail, entryentity.entity as entity, entryentity.period as period",
                filters);
        for (DynamicObject row : rows) {
            Long caseBizModel = row.getLong("bizmodel");
            // A row whose business model is 0, or a request for business model 0 or null, accepts
            // the row. E.g. a request for 100 keeps rows with 0 and 100 and skips a row with 200.
            if (IDUtils.isNotNull(caseBizModel) && IDUtils.isNotNull(bizModelId) && !caseBizModel.equals(bizModelId)) {
                continue;
            }
            String version = row.getString("version");
            String dataType = row.getString("datatype");
            String auditTrail = row.getString("audittrail");
            // Rows from different cases that share version, data type and audit trail merge into
            // one DetailCase. The case is registered before expansion, so a row with a blank
            // entity or period still makes the checker non-empty while adding no lock key.
            DetailCase detailCase = cases.computeIfAbsent(DetailCase.key(version, dataType, auditTrail),
                    k -> new DetailCase(version, dataType, auditTrail));
            List<String> entities = expand(modelCache, SysDimensionEnum.Entity.getNumber(), row.getString("entity"));
            List<String> periods = expand(modelCache, SysDimensionEnum.BudgetPeriod.getNumber(), row.getString("period"));
            // Cross product of the expanded members. E.g. entity E1 with descendants E11 and E12,
            // and period P1 with none, adds E1!P1, E11!P1 and E12!P1.
            for (String entity : entities) {
                for (String period : periods) {
                    detailCase.addLock(entity, period);
                }
            }
        }
        // Logs only when at least one case was found.
        if (!cases.isEmpty()) {
            log.info("budget-datalock-log : model = " + modelId + ", bizModel = " + bizModelId + ", cases = " + cases.size());
        }
        return new Checker(cases);
    }

    /** 成员及其所有下级 */
    private static List<String> expand(IModelCacheHelper modelCache, String dimNumber, String memberNumber) {
        // A null or empty number gives an empty list, so that row contributes no pairs.
        List<String> list = new ArrayList<>();
        if (memberNumber == null || memberNumber.isEmpty()) {
            return list;
        }
        // The stored number always comes first and stays even when the range lookup returns
        // nothing. The LinkedHashSet drops the member if the range lookup returns it again.
        Set<String> numbers = new LinkedHashSet<>();
        numbers.add(memberNumber);
        // Range ALL in the default view gives the member's whole subtree.
        for (Member member : modelCache.getMember(dimNumber, null, memberNumber, RangeEnum.ALL.getIndex())) {
            numbers.add(member.getNumber());
        }
        list.addAll(numbers);
        return list;
    }

    private static class Checker implements IDataLockChecker {

        /**
         * Keyed by DetailCase.key of version, data type and audit trail.
         */
        private final Map<String, DetailCase> cases;

        Checker(Map<String, DetailCase> cases) {
            this.cases = cases;
        }

        @Override
        public boolean isEmpty() {
            // True only when no case was loaded, even if the loaded cases hold no lock keys.
            return cases.isEmpty();
        }

        @Override
        public DetailCase getCase(String version, String dataType, String auditTrail) {
            return cases.get(DetailCase.key(version, dataType, auditTrail));
        }

        @Override
        public boolean checkLock(DetailCase detailCase, String entity, String period) {
            // No case for the combination means not locked.
            return detailCase != null && detailCase.isLock(entity, period);
        }

        @Override
        public boolean isDataLock(Map<String, String> memberMap) {
            if (cases.isEmpty() || memberMap == null) {
                return false;
            }
            // The map must use the SysDimensionEnum numbers as keys; the version, data type and
            // audit trail values select the case, and the entity and budget period values are
            // checked against it.
            DetailCase detailCase = getCase(memberMap.get(SysDimensionEnum.Version.getNumber()),
                    memberMap.get(SysDimensionEnum.DataType.getNumber()),
                    memberMap.get(SysDimensionEnum.AuditTrail.getNumber()));
            return checkLock(detailCase, memberMap.get(SysDimensionEnum.Entity.getNumber()),
                    memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        }
    }
}
