/*
 * Tests ApplyTemplateDimAreaCfgService. The service turns a template's dimension layout (a
 * DimFlexInfo that puts each dimension on the row, column or hidden panel) into default form
 * columns, fills in default members, and moves dimensions not yet configured to the hidden panel.
 * It also checks for and deletes the template's basic-setting rows in eb_applytemplate_dimcfg
 * together with its business table. flex() builds the layouts from short "Dim:panel" specs. The
 * first two tests resolve dimensions and members through the fixture's model cache; the third
 * reuses the table helpers of ApplyTemplateTableCfgServiceTest.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.*;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J21: dimension-area settings of an apply template. */
class ApplyTemplateDimAreaCfgServiceTest {

    /**
     * One service instance from getInstance serves every test.
     */
    private final ApplyTemplateDimAreaCfgService service = ApplyTemplateDimAreaCfgService.getInstance();

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /** Dimension settings "Dim:panel" (panel = row, col or hid). */
    private static DimFlexInfo flex(String... dims) {
        DimFlexInfo info = new DimFlexInfo();
        for (String d : dims) {
            TempDimConfig c = new TempDimConfig();
            // Any panel other than "row" or "col" maps to HIDEDIM, so "hid" and unknown words both
            // go hidden.
            c.setDimensionNumber(d.split(":")[0]);
            String panel = d.split(":")[1];
            c.setPanel((panel.equals("row") ? TempDimConfigType.ROWDIM : panel.equals("col") ? TempDimConfigType.COLDIM
                    : TempDimConfigType.HIDEDIM).getValue());
            info.addDimConfig(c);
        }
        return info;
    }

    @Test
    void defaultMainFormColumnsUseRowDimsAndDefaultMembers() {
        ModelFixture f = ModelFixture.create();
        DimFlexInfo info = flex("Entity:row", "Account:row", "Currency:col", "Metric:col", "Project:col", "ChangeType:hid");
        // The set is passed in already holding "h_existing"; the service adds the keys it assigns,
        // so the size shows how many were added.
        Set<String> keys = new HashSet<>(Collections.singleton("h_existing"));

        List<BaseColumn> columns = service.getDefaultMainFormColumns(f.cache(), f.datasetId(), info, "h", keys);

        // Two row dimensions give two RowDimensionColumns, and the three column dimensions share
        // one DimensionDataColumn. The hidden ChangeType gives no column, and 1 existing + 3 new =
        // 4 keys.
        assertEquals(3, columns.size());
        assertEquals(4, keys.size());
        Set<String> rowDims = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            RowDimensionColumn row = (RowDimensionColumn) columns.get(i);
            rowDims.add(row.getDimNumber());
            assertEquals(f.cache().getDimension(row.getDimNumber()).getName(), row.getTitle());
            // Each row column is must-input, carries the dimension name as its title, has an "h_"
            // key recorded in the set, and is numbered from 1 in list order.
            assertTrue(row.getIsmustinput() && keys.contains(row.getKey()) && row.getKey().startsWith("h_") && row.getSort() == i + 1);
        }
        assertEquals("[Account, Entity]", rowDims.toString());
        Map<String, String> map = new TreeMap<>();
        for (DataMapDimension d : ((DimensionDataColumn) columns.get(2)).getDataMapDimensions()) {
            map.put(d.getDimNum(), d.getMembNum());
            assertEquals(f.memberId(d.getDimNum(), d.getMembNum()), d.getDimensionRememberId());
        }
        // Each column dimension maps to its default member in the fixture, and the stored id
        // matches that member.
        assertEquals("{Currency=CNY, Metric=Money, Project=PJNone}", map.toString());
    }

    @Test
    void newDimensionsGoHiddenWithTheirNoneMember() {
        ModelFixture f = ModelFixture.create();
        IModelCacheHelper cache = f.cache();
        TempDimConfig version = new TempDimConfig();
        // For the fixture's Version dimension no default member id is set.
        service.setDefaultMember(version, cache.getDimension("Version"));
        assertNull(version.getMemberId());
        DimFlexInfo info = flex("Entity:row", "Currency:hid");
        // Entity is given a preset member id as a string; its name is filled in by the call below.
        info.getDimConfig("Entity").setMemberId(String.valueOf(f.memberId("Entity", "E0101")));

        // Entity is already in the layout, while Project and InternalCompany are not and must be
        // added.
        service.checkAndSetNewDims(Arrays.asList(cache.getDimension("Entity"), cache.getDimension("Project"),
                cache.getDimension("InternalCompany")), info);

        assertEquals("E0101 name", info.getDimConfig("Entity").getName());
        TempDimConfig project = info.getHidDimConfig().get("Project");
        TempDimConfig ic = info.getHidDimConfig().get("InternalCompany");
        // The new dimensions become hidden with their None members, keyed hid2 and hid3 after the
        // one hidden dimension already present (Currency).
        assertEquals("hid2 PJNone hid3 ICNone", project.getKey() + " " + project.getMemberNumber() + " " + ic.getKey()
                + " " + ic.getMemberNumber());
    }

    @Test
    void basicSettingDataExistsAndIsDeletedWithItsTable() {
        // Only the request context is needed here, no model.
        ModelFixture.initContext();
        long t1 = ApplyTemplateTableCfgServiceTest.template();
        long t2 = ApplyTemplateTableCfgServiceTest.template();
        // Only t1 gets a settings row and a business table "t_eb_da" + t1; the empty column text
        // creates a table with just fid.
        ApplyTemplateTableCfgService.getInstance().saveTableCfg(ApplyTemplateTableCfgServiceTest.cfg(t1, "da", ""), t1);
        for (long t : new long[]{t1, t2}) {
            DynamicObject dimCfg = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_dimcfg");
            dimCfg.set("applytemplateid", t);
            SaveServiceHelper.save(new DynamicObject[]{dimCfg});
        }
        assertTrue(service.checkExistBasicSettingData(t1));
        // A null id gives false instead of an error.
        assertFalse(service.checkExistBasicSettingData(null));

        // Deleting is scoped to t1: its dimcfg row and its table go, while t2's row remains.
        service.deleteBasicSettingData(t1);

        assertFalse(service.checkExistBasicSettingData(t1));
        assertTrue(service.checkExistBasicSettingData(t2));
        assertFalse(DB.exitsTable(DBRoute.of("epm"), "t_eb_da" + t1));
    }
}
