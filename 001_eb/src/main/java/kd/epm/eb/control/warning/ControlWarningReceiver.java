/*
 * Groups warning recipients by receiver type and by organisation id, then resolves the recipients
 * for one budget org unit. The constructor may register the default type, and buildReciever fills
 * the budget and admin types from enabled entry rows. receiver() later reads this map, together
 * with caller-supplied org mappings, and appends user ids into the caller's output map under the
 * requested type.
 */
package kd.epm.eb.control.warning;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.jetbrains.annotations.NotNull;

public class ControlWarningReceiver {

    private static final Log log = LogFactory.getLog(ControlWarningReceiver.class);

    /**
     * 默认
     */
    public static final String RECEIVER_DEFAULT = "default";
    /**
     * 管理口径
     */
    public static final String RECEIVER_ADMIN = "admin";
    /**
     * 预算口径
     */
    public static final String RECEIVER_BUDGET = "budget";

    /**
     * 类型定义
     */
    public static final String[] RECEIVERS ={
            RECEIVER_BUDGET,RECEIVER_ADMIN,RECEIVER_DEFAULT
    };

    /**
     * 接收人
     */
    private Map<String, Map<Long, Set<Long>>> receiverMap=Maps.newHashMap();

    /**
     * A null settings map counts as default. Registering an empty map here only makes "default"
     * appear in getTypes; its people come later from orgPesonMap, not from this map.
     */
    public ControlWarningReceiver(Map<String, Object> recObject) {
        if(recObject==null|| Boolean.TRUE.equals(Convert.toBool(recObject.get("fisdefault")))) {
            receiverMap.put(RECEIVER_DEFAULT, Maps.newHashMap());
        }
    }



    /**
     * Entries whose fstatus is missing or converts to false are skipped. Each kept entry adds its
     * fbasedataid to the set for its forg under the type chosen by getType, so duplicate ids
     * collapse.
     */
    protected void buildReciever(Map<String, Object> entry) {
        if(entry==null|| entry.get("fstatus")==null|| !Convert.toBool(entry.get("fstatus"))){
            return;
        }
        String type=getType(entry);
        Set<Long> userIds= receiverMap.computeIfAbsent(type,f->Maps.newHashMap())
                .computeIfAbsent(IDUtils.toLong(entry.get("forg")),f->Sets.newHashSet());

        userIds.add(IDUtils.toLong(entry.get("fbasedataid")));

    }

    /**
     * 数据接收者，
     * @param bgorgunitid 预算主体
     * @param receivers 传出参数，接收者
     * @param type 接收者类型
     * @param bailOrgMap 预算主体与管理主体关系
     * @param orgPesonMap 组织与接收者id映射
     */
    public void receiver(Long bgorgunitid,Map<String, List<Long>> receivers,
                          String type,@NotNull  Map<Long, Set<Long>> bailOrgMap,@NotNull   Map<Long, Set<Long>> orgPesonMap){

        // Each early return leaves the caller's receivers map untouched and only logs why.
        if (IDUtils.isNull(bgorgunitid)){
            log.info("budget-control-warning-log : orgunit-id-is-null = "+bgorgunitid);
            return;
        }

        if (receiverMap.get(type) == null){
            log.info("budget-control-warning-log : receiverMap.get(type)-is-null = "+type);
            return;
        }

        // Budget recipients are keyed directly by the budget org unit. Admin and default
        // recipients are reached through the org ids that bailOrgMap links to that unit.
        if (RECEIVER_BUDGET.equals(type)){
            if (receiverMap.get(type).get(bgorgunitid) == null){
                log.info("budget-control-warning-log : receiverMap.get(type).get(bgorgunitid)-is-null = "+bgorgunitid);
                return;
            }
            receivers.computeIfAbsent(type, f -> Lists.newArrayList())
                    .addAll(receiverMap.get(type).get(bgorgunitid));
        }else {
            Set<Long> orgIds=bailOrgMap.get(bgorgunitid);
            if (orgIds == null || orgIds.isEmpty()){
                log.info("budget-control-warning-log : bailOrgMap-is-null = "+bgorgunitid);
                return;
            }
            // Results are appended per linked org, so one user can appear more than once. Example:
            // bailOrgMap {10 -> {20, 21}} and admin map {20 -> {5}, 21 -> {5, 6}} give admin [5,
            // 5, 6] in set iteration order. A type other than admin or default adds nothing.
            for (Long orgId :orgIds){
                if (RECEIVER_ADMIN.equals(type)){
                    if (receiverMap.get(type).get(orgId) != null){
                        receivers.computeIfAbsent(type, f -> Lists.newArrayList())
                                .addAll(receiverMap.get(type).get(orgId));
                    }
                }else if (RECEIVER_DEFAULT.equals(type)){
                    if (orgPesonMap.get(orgId) != null && !orgPesonMap.get(orgId).isEmpty()){
                        receivers.computeIfAbsent(type, f -> Lists.newArrayList())
                                .addAll(orgPesonMap.get(orgId));
                    }
                }
            }
        }

    }



    /**
     * Returns the key-set view of the internal map, so types added afterwards by buildReciever
     * also show up in it.
     */
    public Set<String> getTypes(){
        return receiverMap.keySet();
    }

    /**
     * Only the org type "bos_adminorg" selects admin; any other value, or a missing one, falls
     * back to budget.
     */
    private String getType(Map<String, Object> recEntry) {
        if (recEntry != null && "bos_adminorg".equals(recEntry.get("forgtypeitem"))) {
            return RECEIVER_ADMIN;
        }
        return RECEIVER_BUDGET;
    }




}
