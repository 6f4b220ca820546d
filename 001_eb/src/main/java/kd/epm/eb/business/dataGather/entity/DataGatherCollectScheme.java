/*
 * Serializable collect scheme for data gathering, holding an identity and a general-ledger
 * settings block. The nested GlGather maps general-ledger period ids to budget period numbers and
 * balance-table fields to measure member numbers, and it also holds the account table and book
 * type ids. getGlGather creates the block on first read, so callers can fill its maps without a
 * null check.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据采集的采集方案：来源为总账时，含总账取数设置（期间对应关系、取数字段等）
 */
public class DataGatherCollectScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private GlGather glGather;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GlGather getGlGather() {
        // Lazy creation means a scheme built or deserialized without the block still returns one.
        // A setGlGather(null) is undone by the next read.
        if (glGather == null) {
            glGather = new GlGather();
        }
        return glGather;
    }

    public void setGlGather(GlGather glGather) {
        this.glGather = glGather;
    }

    /**
     * 总账取数设置
     */
    public static class GlGather implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * 总账期间id -> 预算期间编码（FY2024.M01）
         */
        private Map<Long, String> ebGLYearPeriodMap = new HashMap<>(16);

        /**
         * 余额表取数字段（endlocal、debitlocal...）-> 预算度量成员编码
         */
        private Map<String, String> fieldMetricMap = new HashMap<>(8);

        /**
         * Id of the account table used for the general-ledger balances; null until set.
         */
        private Long accountTableId;

        /**
         * Book type id for the general-ledger balances; null until set.
         */
        private Long bookTypeId;

        public Map<Long, String> getEbGLYearPeriodMap() {
            // Returns the live map, so callers add period pairs in place. Unlike glGather, this
            // map becomes null if it is set to null.
            return ebGLYearPeriodMap;
        }

        public void setEbGLYearPeriodMap(Map<Long, String> ebGLYearPeriodMap) {
            this.ebGLYearPeriodMap = ebGLYearPeriodMap;
        }

        public Map<String, String> getFieldMetricMap() {
            return fieldMetricMap;
        }

        public void setFieldMetricMap(Map<String, String> fieldMetricMap) {
            this.fieldMetricMap = fieldMetricMap;
        }

        public Long getAccountTableId() {
            return accountTableId;
        }

        public void setAccountTableId(Long accountTableId) {
            this.accountTableId = accountTableId;
        }

        public Long getBookTypeId() {
            return bookTypeId;
        }

        public void setBookTypeId(Long bookTypeId) {
            this.bookTypeId = bookTypeId;
        }
    }
}
