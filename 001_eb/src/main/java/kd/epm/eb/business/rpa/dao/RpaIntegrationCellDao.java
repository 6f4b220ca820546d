/*
 * Stores one sheet's reference-data text as ordered rows of at most 2000 characters each in the
 * entity eb_rpa_integration_cell, and rebuilds the text by loading those rows sorted by sequence
 * and joining them. Saving splits the text. It then replaces the sheet's rows and updates the
 * sheet's mapping status and enum config through RpaIntegrationSheetDao, all inside one
 * transaction. Copying duplicates all rows of one integration under another, with sheet ids
 * translated through a caller-supplied map. The single instance is reached through getInstance.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.common.utils.GlobalIdUtil;

public class RpaIntegrationCellDao {

    private static final String ENTITY_NAME = "eb_rpa_integration_cell";
    private static final String ALL_FIELD = "id, rpainteid, sheetid, refdata, sequence, modifier, modifytime";

    /**
     * Holder class: the instance is created once, by class initialization, on the first call to
     * getInstance.
     */
    private static class InnerClass {
        private static final RpaIntegrationCellDao instance = new RpaIntegrationCellDao();
    }

    public static RpaIntegrationCellDao getInstance() {
        return InnerClass.instance;
    }

    private RpaIntegrationCellDao() {
    }

    /**
     * Returns every row of the integration across all its sheets, with no sort order requested;
     * copy uses it to read the source rows.
     */
    public DynamicObject[] load(Long rpaIntegrationId) {
        QFilter q1 = new QFilter("rpainteid", QCP.equals, rpaIntegrationId);
        return BusinessDataServiceHelper.load(ENTITY_NAME, ALL_FIELD, new QFilter[]{q1});
    }

    /**
     * Sorting by sequence restores the original chunk order before concatenation; returns null
     * when the sheet has no rows.
     */
    public RpaIntegrationCell load(Long rpaIntegrationId, Long sheetId) {
        QFilter q1 = new QFilter("rpainteid", QCP.equals, rpaIntegrationId);
        QFilter q2 = new QFilter("sheetid", QCP.equals, sheetId);
        DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(ENTITY_NAME, ALL_FIELD, new QFilter[]{q1, q2}, "sequence");
        if (dynamicObject.length == 0) {
            return null;
        } else {
            return loadDataToRpaIntegrationCell(dynamicObject);
        }

    }

    /**
     * Blank refData returns before the transaction, so the old rows, mapping status and enum
     * config stay as they were. Example: a 4500-character refData becomes three rows with sequence
     * 0, 1 and 2, holding 2000, 2000 and 500 characters.
     */
    public void save(Long rpaIntegrationId, Long sheetId, String refData, boolean hasMapping, String enumFieldConfig) {
        String[] data = stringToStringArray(refData, 2000);
        if (data == null) {
            return;
        }
        DynamicObject[] newDynObj = dataToDynamicObject(rpaIntegrationId, sheetId, data);
        try (TXHandle tx = TX.required();) {
            try {
                // Old rows go first, so shorter new text leaves no stale trailing chunks that load
                // would append.
                deleteBySheetIds(Collections.singletonList(sheetId));
                SaveServiceHelper.save(newDynObj);
                RpaIntegrationSheetDao.getInstance().updateMappingStatus(sheetId, hasMapping ? RpaConstants.MappingStatus.MAPPING : RpaConstants.MappingStatus.NO_MAPPING);
                RpaIntegrationSheetDao.getInstance().updateEnumFiled(sheetId, enumFieldConfig);
            } catch (Throwable throwable) {
                // Any failure rolls back the delete, the insert and both sheet updates together,
                // then rethrows with only the message text.
                tx.markRollback();
                throw new KDBizException(throwable.getMessage());
            }
        }
    }

    public void deleteBySheetIds(List<Long> sheetIds) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("sheetid", QCP.in, sheetIds)});
    }

    public void deleteByRpaIntegration(List<Long> rpaIntegrationIds) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("rpainteid", QCP.in, rpaIntegrationIds)});
    }

    /**
     * Returns early when the source has no rows. Each copy gets a fresh global id and the target
     * integration id, and keeps its refdata chunk and sequence unchanged.
     */
    public void copy(Long oldRpaIntegrationId, Long newRpaIntegrationId, Map<Long, Long> SheetMappingId) {
        DynamicObject[] oldData = load(oldRpaIntegrationId);
        DynamicObject[] newData = new DynamicObject[oldData.length];
        if (oldData.length == 0) {
            return;
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        for (int i = 0; i < oldData.length; i++) {
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            newDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
            newDynamicObject.set("rpainteid", newRpaIntegrationId);
            newDynamicObject.set("sheetid", SheetMappingId.get(oldData[i].getLong("sheetid")));
            newDynamicObject.set("refdata", oldData[i].getString("refdata"));
            newDynamicObject.set("sequence", oldData[i].getInt("sequence"));
            newDynamicObject.set("modifier", currUserId);
            newDynamicObject.set("modifytime", now);
            newData[i] = newDynamicObject;
        }
        // Clears any rows already under the target sheet ids, so copying into the same sheets
        // again does not double the chunks.
        deleteBySheetIds(new ArrayList<>(SheetMappingId.values()));
        SaveServiceHelper.save(newData);
    }

    private RpaIntegrationCell transToModel(DynamicObject dynamicObject, String data) {
        RpaIntegrationCell model = new RpaIntegrationCell();
        model.setId(dynamicObject.getLong("id"));
        // The integration and modifier are read through their references' id, while sheetid is
        // read as a plain long.
        model.setRpaInteId(dynamicObject.getLong("rpainteid.id"));
        model.setSheetId(dynamicObject.getLong("sheetid"));
        model.setRefData(data);
        model.setSequence(dynamicObject.getInt("sequence"));
        model.setModifier(dynamicObject.getLong("modifier.id"));
        model.setModifyTime(dynamicObject.getDate("modifytime"));
        return model;
    }

    /**
     * Ceiling division gives the chunk count. For 4500 characters and length 2000: (4500 + 1999) /
     * 2000 = 3, giving [0,2000), [2000,4000) and [4000,4500). The last chunk takes the remainder.
     * Blank data or a non-positive length yields null.
     */
    private String[] stringToStringArray(String data, int length) {
        if (StringUtils.isBlank(data) || length <= 0) {
            return null;
        }
        int n = (data.length() + length - 1) / length;
        String[] split = new String[n];
        for (int i = 0; i < n; i++) {
            if (i < n - 1) {
                split[i] = data.substring(i * length, (i + 1) * length);
            } else {
                split[i] = data.substring(i * length);
            }
        }
        return split;
    }

    /**
     * No id is set on these rows. Sequence is the array index, which load sorts on.
     */
    private DynamicObject[] dataToDynamicObject(Long rpaIntegrationId, Long SheetId, String[] data) {
        Long currUserId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject[] dynamicObjects = new DynamicObject[data.length];
        for (int i = 0; i < data.length; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("rpainteid", rpaIntegrationId);
            dynamicObject.set("sheetid", SheetId);
            dynamicObject.set("refdata", data[i]);
            dynamicObject.set("sequence", i);
            dynamicObject.set("modifier", currUserId);
            dynamicObject.set("modifytime", now);
            dynamicObjects[i] = dynamicObject;
        }
        return dynamicObjects;
    }

    /**
     * The array must be non-empty. Id, sheet, modifier and time come from the first row, which is
     * sequence 0 when called from load.
     */
    private RpaIntegrationCell loadDataToRpaIntegrationCell(DynamicObject[] dynamicObjects) {
        StringBuilder data = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjects) {
            data.append(dynamicObject.getString("refdata"));
        }
        return transToModel(dynamicObjects[0], data.toString());
    }

}
