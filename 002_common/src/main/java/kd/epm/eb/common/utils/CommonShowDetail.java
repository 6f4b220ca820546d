/*
 * Serializable holder for detail rows grouped by key, where each group is a CommonShowDetailEntry
 * with columns and data rows, plus an alias per key and an overall alias. getEntry creates groups
 * on demand, getShowMessage turns the first group that yields text into a one-line summary, and
 * isEmpty reports whether any group has rows. The static helpers turn a detail object into
 * gzip-compressed JSON text and back.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

/**
 * 明细信息缓存类，用于展示明细及生成提示信息
 */
public class CommonShowDetail implements Serializable {
    private static final long serialVersionUID = -326667555717296272L;

    public static final String METADATA = "eb_bgcommonshowlist";
    public static final String DETAIL_DATA = "detaildata";
    public static final String DETAIL_TITLE = "detailtitle";
    public static final String DETAIL_TYPE_TITLE = "detailtypetitle";
    public static final String DETAIL_COMPRESS = "detailcompress";

    /**
     * No-argument constructor that leaves showAlias null.
     */
    protected CommonShowDetail() {
    }

    public CommonShowDetail(String showAlias) {
        this.showAlias = showAlias;
    }

    private String showAlias = null;

    public void setShowAlias(String showAlias) {
        this.showAlias = showAlias;
    }

    public String getShowAlias() {
        return showAlias;
    }

    /**
     * Alias per entry key, set only when getEntry first creates that entry.
     */
    private Map<String, String> aliasMap = new HashMap<>(10);

    public Map<String, String> getAliasMap() {
        return aliasMap;
    }

    /**
     * LinkedHashMap keeps insertion order, so getShowMessage checks entries in the order they were
     * first requested.
     */
    private Map<String, CommonShowDetailEntry> entryMap = new LinkedHashMap<>(10);

    public Map<String, CommonShowDetailEntry> getEntryMap() {
        return entryMap;
    }

    /**
     * A later call with the same key returns the existing entry and ignores the new alias.
     */
    public CommonShowDetailEntry getEntry(String key, String alias) {
        CommonShowDetailEntry entry = getEntryMap().get(key);
        if (entry == null) {
            entry = new CommonShowDetailEntry();
            getEntryMap().put(key, entry);
            aliasMap.put(key, alias);
        }
        return entry;
    }

    public String getShowMessage() {
        if (getEntryMap().isEmpty()) {
            return "";
        }
        for (CommonShowDetailEntry entry : getEntryMap().values()) {
            if (entry.getDatas().isEmpty()) {
                continue;
            }
            // Only the first data row is summarized. rowdata is indexed by column position, so
            // each row array must line up with getColumns().
            Object[] rowdata = entry.getDatas().get(0);
            StringBuilder msg = new StringBuilder();
            final String split = ",";
            for (int i = 0; i < entry.getColumns().size(); i++) {
                if (entry.getHideColumnKey().contains(entry.getColumns().get(i).getColumnKey())) {
                    continue;
                }
                if (entry.getNoShowMsgColumnKey().contains(entry.getColumns().get(i).getColumnKey())) {
                    continue;
                }
                // null的不显示提示信息
                if (entry.getNullNoShowMsgColumnKey().contains(entry.getColumns().get(i).getColumnKey())
                        && rowdata[i] == null) {
                    continue;
                }
                if (msg.length() > 0) {
                    msg.append(split);
                }
                // Each column shows as its alias and value through the localized format, joined by
                // commas.
                msg.append(ResManager.loadResFormat("%1：%2", "ControlLog_Show", "epm-eb-business",
                        entry.getColumns().get(i).getColumnAlias(), rowdata[i]));
            }
            // Any rows beyond the first add an ellipsis.
            if (entry.getDatas().size() > 1) {
                msg.append("...");
            }
            // An entry with a single row whose columns are all skipped yields nothing, and the
            // next entry is tried.
            if (msg.length() > 0) {
                return msg.toString();
            }
        }
        return "";
    }

    public boolean isEmpty() {
        if (getEntryMap().isEmpty()) {
            return true;
        }
        for (CommonShowDetailEntry entry : getEntryMap().values()) {
            if (!entry.getDatas().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Serializes to JSON before gzip compression; unCompressDetail reverses it.
     */
    public static String compressDetail(Object detail) {
        return ObjectSerialUtil.compress4GZip(JSONUtils.toString(detail));
    }

    public static String unCompressDetail(String detail) {
        if (StringUtils.isEmpty(detail)) {
            return detail;
        }
        // Skips the first six characters of the stored text before uncompressing. Null or empty
        // input is returned as is.
        return ObjectSerialUtil.uncompress(detail.substring(6));
    }
}
