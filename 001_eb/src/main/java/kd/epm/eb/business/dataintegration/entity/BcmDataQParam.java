/*
 * Mutable parameter holder for a data query, with no logic of its own: boolean switches, member
 * range filters, a fixed dimension map and a list of dimensions to show. Boolean fields default to
 * false, and the list and map fields stay null until set, so a reader must treat null as not
 * given.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import java.util.Map;

/**
 * 集成取数的参数封装
 */
public class BcmDataQParam {

    /**
     * Every flag below is false on a new instance, so each option is off unless its setter is
     * called.
     */
    private boolean excludeDynaData;
    private boolean includeNull;
    private boolean includeName;
    private List<MemberRange> filters;
    /**
     * Stored by reference in setFixDim, so later changes to the caller's map show through this
     * field.
     */
    private Map<String, String> fixDim;
    private List<String> showDims;
    private boolean ignorePermission;
    private boolean ignoreNoPermissionMember;

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }

    public List<MemberRange> getFilters() {
        return filters;
    }

    public void setFilters(List<MemberRange> filters) {
        this.filters = filters;
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<String> getShowDims() {
        return showDims;
    }

    public boolean isIgnorePermission() {
        return ignorePermission;
    }

    public void setIgnorePermission(boolean ignorePermission) {
        this.ignorePermission = ignorePermission;
    }

    public boolean isIgnoreNoPermissionMember() {
        return ignoreNoPermissionMember;
    }

    public void setIgnoreNoPermissionMember(boolean ignoreNoPermissionMember) {
        this.ignoreNoPermissionMember = ignoreNoPermissionMember;
    }

    public void setShowDims(List<String> showDims) {
        this.showDims = showDims;
    }

    /**
     * One filter entry holding a dimension, a scope string and a list of values, all set together
     * by the constructor and changeable through setters; nothing is checked, so any of them may be
     * null.
     */
    public static class MemberRange {
        private String dim;
        private String scope;
        private List<String> val;

        public MemberRange(String dim, String scope, List<String> val) {
            this.dim = dim;
            this.scope = scope;
            this.val = val;
        }

        public String getDim() {
            return dim;
        }

        public void setDim(String dim) {
            this.dim = dim;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public List<String> getVal() {
            return val;
        }

        public void setVal(List<String> val) {
            this.val = val;
        }
    }
}
