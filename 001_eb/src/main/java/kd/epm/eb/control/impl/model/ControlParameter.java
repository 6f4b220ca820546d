/*
 * Holds one budget-control request and collects its outcome. The request covers the business
 * document, its entity number and operation, and an adjust-check flag. It also owns three helpers
 * created with it: control switches, data information and the result collector. The outer setters
 * return this so a request can be built in one chained expression, while the nested helpers use
 * plain void setters. The three helpers are final fields, so each getter always returns the same
 * instance, and callers change them in place instead of replacing them.
 */
package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IResultCause;

/**
 * 一次预算控制请求（由发起控制的单据操作创建）：单据、操作、控制开关、数据信息，并收集控制结果
 */
public class ControlParameter implements IControlParameter {

    private String bizId;
    private DynamicObject bizObj;
    /**
     * Starts as an empty list, so getBizObjMaps returns an empty list rather than null until
     * setBizObjMaps is called. The setter stores the given list reference itself, so a null
     * argument makes the getter return null.
     */
    private List<Map<String, Object>> bizObjMaps = new ArrayList<>(4);
    private String entityNumber;
    private String operation;
    private boolean hasAdjustCheck;
    /**
     * Created once per request, so every holder of this parameter reads and changes the same
     * switches, data and result objects for the whole request.
     */
    private final ControlManager controlManager = new ControlManager();
    private final DataManager dataManager = new DataManager();
    private final ControlResult result = new ControlResult();

    @Override
    public String getBizId() {
        return bizId;
    }

    /**
     * Returns this so the fields can be set in a chain, for example new
     * ControlParameter().setBizId(id).setOperation(op).
     */
    public ControlParameter setBizId(String bizId) {
        this.bizId = bizId;
        return this;
    }

    @Override
    public DynamicObject getBizObj() {
        return bizObj;
    }

    public ControlParameter setBizObj(DynamicObject bizObj) {
        this.bizObj = bizObj;
        return this;
    }

    @Override
    public List<Map<String, Object>> getBizObjMaps() {
        return bizObjMaps;
    }

    public ControlParameter setBizObjMaps(List<Map<String, Object>> bizObjMaps) {
        this.bizObjMaps = bizObjMaps;
        return this;
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    public ControlParameter setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    @Override
    public String getOperation() {
        return operation;
    }

    public ControlParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    @Override
    public boolean isHasAdjustCheck() {
        return hasAdjustCheck;
    }

    public ControlParameter setHasAdjustCheck(boolean hasAdjustCheck) {
        this.hasAdjustCheck = hasAdjustCheck;
        return this;
    }

    @Override
    public ControlManager getControlManager() {
        return controlManager;
    }

    @Override
    public DataManager getDataManager() {
        return dataManager;
    }

    @Override
    public ControlResult getResult() {
        return result;
    }

    /**
     * 控制开关
     */
    public static class ControlManager implements IControlManager {
        /**
         * calcBalance, validBalance and standard default to true, and the other three flags
         * default to false. A fresh request therefore has balance calculation, balance validation
         * and the standard flag switched on, and the rest off until a caller sets them.
         */
        private boolean calcBalance = true;
        private boolean validBalance = true;
        private boolean standard = true;
        private boolean occupation;
        private boolean returnBudget;
        private boolean delentry;

        @Override
        public boolean isCalcBalance() {
            return calcBalance;
        }

        public void setCalcBalance(boolean calcBalance) {
            this.calcBalance = calcBalance;
        }

        @Override
        public boolean isValidBalance() {
            return validBalance;
        }

        public void setValidBalance(boolean validBalance) {
            this.validBalance = validBalance;
        }

        @Override
        public boolean isStandard() {
            return standard;
        }

        public void setStandard(boolean standard) {
            this.standard = standard;
        }

        @Override
        public boolean isOccupation() {
            return occupation;
        }

        public void setOccupation(boolean occupation) {
            this.occupation = occupation;
        }

        @Override
        public boolean isReturnBudget() {
            return returnBudget;
        }

        public void setReturnBudget(boolean returnBudget) {
            this.returnBudget = returnBudget;
        }

        @Override
        public boolean isDelentry() {
            return delentry;
        }

        public void setDelentry(boolean delentry) {
            this.delentry = delentry;
        }
    }

    /**
     * 数据信息
     */
    public static class DataManager implements IDataManager {
        private BizModel model;
        /**
         * Groups source document ids by entity number; addSourceBizId fills it lazily, and the
         * getter returns the live map.
         */
        private Map<String, HashSet<Long>> sourceBizUnit = new HashMap<>(4);
        private String upstreamId;

        @Override
        public BizModel getModel() {
            return model;
        }

        public void setModel(BizModel model) {
            this.model = model;
        }

        @Override
        public Map<String, HashSet<Long>> getSourceBizUnit() {
            return sourceBizUnit;
        }

        public void addSourceBizId(String entityNumber, Long sourceId) {
            // Creates the set the first time an entity number is seen. Adding the same id twice
            // under one entity keeps a single copy because of the HashSet.
            sourceBizUnit.computeIfAbsent(entityNumber, k -> new HashSet<>(4)).add(sourceId);
        }

        @Override
        public String getUpstreamId() {
            return upstreamId;
        }

        public void setUpstreamId(String upstreamId) {
            this.upstreamId = upstreamId;
        }
    }

    /**
     * 控制结果
     */
    public static class ControlResult implements IControlResult {
        /**
         * Starts as PASS, so a request that never sets another result reports a pass.
         */
        private ControlResultEnum result = ControlResultEnum.PASS;
        private String code;
        private final List<IResultCause> causes = new ArrayList<>(4);
        /**
         * A LinkedHashMap keeps warnings in the order they were put.
         */
        private final Map<String, String> warningResult = new LinkedHashMap<>(4);

        @Override
        public void setResult(ControlResultEnum result) {
            this.result = result;
        }

        @Override
        public ControlResultEnum getResult() {
            return result;
        }

        @Override
        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String getCode() {
            return code;
        }

        @Override
        public void addCause(IResultCause cause) {
            // Null causes are dropped, so entries added through this method are never null.
            if (cause != null) {
                causes.add(cause);
            }
        }

        @Override
        public List<IResultCause> getCauses() {
            // Returns the live list, so anything added to it directly does not go through the null
            // check in addCause.
            return causes;
        }

        @Override
        public Map<String, String> getWarningResult() {
            return warningResult;
        }
    }
}
