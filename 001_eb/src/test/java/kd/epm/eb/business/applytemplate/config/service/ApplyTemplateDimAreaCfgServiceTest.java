package kd.epm.eb.business.applytemplate.config.service;

import static kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgServiceTest.cfg;
import static kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgServiceTest.template;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.testkit.ModelFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J21: dimension-area settings of an apply template. */
class ApplyTemplateDimAreaCfgServiceTest {

    private final ApplyTemplateDimAreaCfgService service = ApplyTemplateDimAreaCfgService.getInstance();

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private static TempDimConfig dim(String number, TempDimConfigType panel, String memberId) {
        TempDimConfig c = new TempDimConfig();
        c.setDimensionNumber(number);
        c.setPanel(panel.getValue());
        c.setMemberId(memberId);
        return c;
    }

    private static DimFlexInfo flex(TempDimConfig... configs) {
        DimFlexInfo info = new DimFlexInfo();
        Arrays.stream(configs).forEach(info::addDimConfig);
        return info;
    }

    @Test
    void defaultMainFormColumnsUseRowDimsAndDefaultMembers() {
        ModelFixture f = ModelFixture.create();
        DimFlexInfo info = flex(dim("Entity", TempDimConfigType.ROWDIM, null), dim("Account", TempDimConfigType.ROWDIM, null),
                dim("Currency", TempDimConfigType.COLDIM, null), dim("Metric", TempDimConfigType.COLDIM, null),
                dim("Project", TempDimConfigType.COLDIM, null), dim("ChangeType", TempDimConfigType.HIDEDIM, null));
        Set<String> keys = new HashSet<>(Collections.singleton("h_existing"));

        List<BaseColumn> columns = service.getDefaultMainFormColumns(f.cache(), f.datasetId(), info, "h", keys);

        assertEquals(3, columns.size());
        assertEquals(4, keys.size());
        List<String> rowDims = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            RowDimensionColumn row = (RowDimensionColumn) columns.get(i);
            rowDims.add(row.getDimNumber());
            assertEquals(f.cache().getDimension(row.getDimNumber()).getName(), row.getTitle());
            assertTrue(row.getIsmustinput() && keys.contains(row.getKey()) && row.getKey().startsWith("h_"));
            assertEquals(i + 1, row.getSort());
        }
        assertEquals(new HashSet<>(Arrays.asList("Entity", "Account")), new HashSet<>(rowDims));
        DimensionDataColumn data = (DimensionDataColumn) columns.get(2);
        assertEquals(3, data.getSort());
        Map<String, String> map = new TreeMap<>();
        for (DataMapDimension d : data.getDataMapDimensions()) {
            map.put(d.getDimNum(), d.getMembNum());
            assertEquals(f.memberId(d.getDimNum(), d.getMembNum()), d.getDimensionRememberId());
        }
        assertEquals("{Currency=CNY, Metric=Money, Project=PJNone}", map.toString());
    }

    @Test
    void defaultMembersAndNewDimensionsGoHidden() {
        ModelFixture f = ModelFixture.create();
        IModelCacheHelper cache = f.cache();
        TempDimConfig change = new TempDimConfig();
        service.setDefaultMember(change, cache.getDimension("ChangeType"));
        assertEquals(String.valueOf(f.memberId("ChangeType", "CurrentPeriod")), change.getMemberId());
        TempDimConfig version = new TempDimConfig();
        service.setDefaultMember(version, cache.getDimension("Version"));
        assertNull(version.getMemberId());

        DimFlexInfo info = flex(dim("Entity", TempDimConfigType.ROWDIM, String.valueOf(f.memberId("Entity", "E0101"))),
                dim("Currency", TempDimConfigType.HIDEDIM, null));
        service.checkAndSetNewDims(Arrays.asList(cache.getDimension("Entity"), cache.getDimension("Project"),
                cache.getDimension("InternalCompany")), info);

        assertEquals("E0101 name", info.getDimConfig("Entity").getName());
        assertEquals(cache.getDimension("Entity").getName(), info.getDimConfig("Entity").getFlag());
        TempDimConfig project = info.getHidDimConfig().get("Project");
        assertEquals("hid2", project.getKey());
        assertEquals("PJNone", project.getMemberNumber());
        assertEquals("hid3", info.getHidDimConfig().get("InternalCompany").getKey());
        assertEquals("ICNone", info.getHidDimConfig().get("InternalCompany").getMemberNumber());
    }

    @Test
    void basicSettingDataExistsAndIsDeletedWithItsTable() {
        ModelFixture.initContext();
        long t1 = template("DA1");
        long t2 = template("DA2");
        String table = "t_eb_dimarea_" + t1;
        ApplyTemplateTableCfgService.getInstance().saveTableCfg(cfg(t1, table), t1);
        DB.execute(DBRoute.of("epm"), "create table " + table + " (fid bigint)");
        for (long t : new long[]{t1, t2}) {
            DynamicObject dimCfg = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_dimcfg");
            dimCfg.set("applytemplateid", t);
            SaveServiceHelper.save(new DynamicObject[]{dimCfg});
        }
        assertTrue(service.checkExistBasicSettingData(t1));
        assertFalse(service.checkExistBasicSettingData(null));

        service.deleteBasicSettingData(t1);

        assertFalse(service.checkExistBasicSettingData(t1));
        assertTrue(service.checkExistBasicSettingData(t2));
        assertFalse(DB.exitsTable(DBRoute.of("epm"), table));
    }

    @Test
    void auditTrailLeafSuffixAndMessages() {
        ModelFixture f = ModelFixture.create();
        DataMapDimension trail = new DataMapDimension();
        trail.setDimNum("AuditTrail");
        trail.setDimensionRememberId(f.memberId("AuditTrail", "AuditTrail"));
        assertTrue(service.auditTrailIsNoLeaf(f.cache(), Arrays.asList(trail)));
        trail.setDimensionRememberId(f.memberId("AuditTrail", "AT01"));
        assertFalse(service.auditTrailIsNoLeaf(f.cache(), Arrays.asList(trail)));
        assertFalse(service.auditTrailIsNoLeaf(f.cache(), new ArrayList<>()));

        assertEquals("12", service.getSuffixNum("hid12"));
        assertArrayEquals(new String[]{"E01", "A01"}, service.translateMessage("[\"E01\",\"A01\"]"));
    }
}
