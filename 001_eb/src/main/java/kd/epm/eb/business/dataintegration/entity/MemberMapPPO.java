/*
 * Holds one integration scheme's member mapping, built by of from a scheme record, and looks up
 * the target values that source values map to. Mappings are grouped by source field. When
 * checkSourceField is false, target lookups use the empty-string group instead. getTargetVal
 * caches each group's set of mapped values in targetValSet.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.dataintegration.entity.syssetting.EasSysSetting;
import kd.epm.eb.business.dataintegration.entity.syssetting.SysSettingInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.StringUtils;

public class MemberMapPPO {
    /**
     * True only when of finds an EAS source setting that uses multiple business fields or has a
     * non-empty business field; it makes getTargetVal key by the given source field rather than by
     * the empty string.
     */
    private boolean checkSourceField;

    private String refField;

    /**
     * key1 映射的源字段 key2和value是映射值
     */
    private Map<String, Map<String, Pair<String, String>>> alMemberMap;

    /**
     * Filled by getTargetVal with the same keys as the outer map of alMemberMap; once an entry is
     * put here, later calls return it as is.
     */
    private Map<String, Set<String>> targetValSet = new HashMap<>();

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    /**
     * Creates the outer map lazily, so readers get an empty map instead of null.
     */
    public Map<String, Map<String, Pair<String, String>>> getAlMemberMap() {
        if (alMemberMap == null) {
            alMemberMap = new HashMap<>(16);
        }
        return alMemberMap;
    }

    public void setAlMemberMap(Map<String, Map<String, Pair<String, String>>> alMemberMap) {
        this.alMemberMap = alMemberMap;
    }

    /**
     * Looks only in the empty-string group. useName picks the pair's second value, otherwise the
     * first; an unmapped value gives null.
     */
    public String getMemberMapVal(String sourceVal, boolean useName) {
        Pair<String, String> targetInfo = this.getMemberMap().get(sourceVal);
        if (targetInfo == null) {
            return null;
        }
        return useName ? targetInfo.p2 : targetInfo.p1;
    }

    public Map<String, Pair<String, String>> getMemberMap() {
        return getMemberMapBySField("");
    }

    /**
     * A missing field yields a new empty map that is not added to alMemberMap.
     */
    public Map<String, Pair<String, String>> getMemberMapBySField(String field) {
        Map<String, Pair<String, String>> row = this.getAlMemberMap().get(field);
        if (row == null) {
            row = new HashMap<>(16);
        }
        return row;
    }

    public boolean isCheckSourceField() {
        return checkSourceField;
    }

    public void setCheckSourceField(boolean checkSourceField) {
        this.checkSourceField = checkSourceField;
    }

    /**
     * For example, a group holding A→(X, Xn) and B→(Y, Yn) gives {X, Y}. An absent group caches an
     * empty set.
     */
    public Set<String> getTargetVal(String sourceField) {
        if (!this.isCheckSourceField()) {
            sourceField = "";
        }
        Set<String> targetVals = this.targetValSet.get(sourceField);
        if (targetVals == null) {
            targetVals = new HashSet<>(16);

            Map<String, Pair<String, String>> memberMap = this.getAlMemberMap().get(sourceField);
            if (memberMap != null) {
                for (Map.Entry<String, Pair<String, String>> entry : memberMap.entrySet()) {
                    targetVals.add(entry.getValue().p1);
                }
            }
            this.targetValSet.put(sourceField, targetVals);
        }
        return targetVals;
    }

    public static MemberMapPPO of(DynamicObject obj) {
        MemberMapPPO po = new MemberMapPPO();
        // A null record gives a mapper with no mappings, no ref field and checkSourceField false.
        if (obj != null) {
            IntegrationSchemeType scheme = IntegrationSchemeType.getTypeByVal(obj.getString("schemetype"));
            DataIntegrationType type = DataIntegrationType.getTypeByVal(obj.getString("type"));
            // The setting is parsed with the scheme type for INPUT integrations and with EB for
            // any other type.
            SysSettingInfo sourceSetting = EASDataIntegrationUtil.desSysSetting(obj.getString("sourcesysinfo"), DataIntegrationType.INPUT == type ? scheme : IntegrationSchemeType.EB);

            if (sourceSetting instanceof EasSysSetting) {
                EasSysSetting easSysSetting = (EasSysSetting) sourceSetting;
                if (easSysSetting.isUseMulBizField() || StringUtils.isNotEmpty(((EasSysSetting) sourceSetting).getBizField())) {
                    po.setCheckSourceField(true);
                }
            }
            po.setRefField(sourceSetting.findRefFieldVal());

            po.setAlMemberMap(EASDataIntegrationUtil.parserMemberMap(obj, type, scheme, sourceSetting));
        }

        return po;
    }
}
