/*
 * Tests two BgControlLogUtils helpers: saving a LogStats detail log for an operation-log row, and
 * reading the display name of a registered bill field. saveDetailLog is followed by polling of the
 * stored detail until it appears, then the gzipped JSON and the operation's log flag are checked.
 * bizRegName saves one registration row and asks for its name with matching, absent and other
 * types.
 */
package kd.epm.eb.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.control.eums.ControlLogTypeEnum;

class BgControlLogUtilsTest {

    /**
     * Reads the gzipped log bytes for the operation, unzips them as UTF-8 and returns them with
     * the operation's fhaslogs flag; null means no detail row exists yet.
     */
    private static String[] detail(long id) {
        try (DataSet ds = DB.queryDataSet("t", BgBaseConstant.epm,
                "select d.flogs, o.fhaslogs from t_eb_bgcontrollogdetail d join t_eb_bgcontroloperlog o on o.fid = d.fid where d.fid = ?",
                new Object[]{id})) {
            for (Row row : ds) {
                byte[] logs = (byte[]) row.get("flogs");
                return new String[]{new String(ObjectSerialUtil.ungzip(logs), StandardCharsets.UTF_8), row.getString("fhaslogs")};
            }
        }
        return null;
    }

    /** L3: the detail logs and text lines are saved gzipped for the operation, its log flag set, a result log added last */
    @Test
    void saveDetailLog() throws InterruptedException {
        long id = DB.genGlobalLongId();
        DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontroloperlog(fid, fhaslogs) values (?, '0')", new Object[]{id});
        LogStats stats = new LogStats("ctl");
        // Only info lines flagged true are kept, so one log line and two detail entries are
        // expected below.
        BgControlLogUtils.info(stats, true, "line-one");
        BgControlLogUtils.info(stats, false, "line-hidden");
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPARAM, 1, "tip-a", "msg-a", null, false);
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.BALANCE, 1, "tip-b", "msg-b", null, true, 0);
        assertEquals(1, stats.getLogs().size());
        assertEquals(2, stats.getControllogs().size());
        BgControlLogUtils.saveDetailLog(id, stats, LogFactory.getLog(BgControlLogUtilsTest.class));
        String[] saved = null;
        // The stored detail is polled up to 100 times 50 ms, about 5 seconds, since it may be
        // written after saveDetailLog returns.
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(50);
            saved = detail(id);
        }
        assertEquals("1", saved[1]);
        String json = saved[0];
        assertTrue(json.contains("tip-a") && json.contains("msg-b") && json.contains("line-one"));
        assertTrue(!json.contains("line-hidden"));
        // The result entry containing controlresult is expected after the last added detail,
        // tip-b.
        assertTrue(json.indexOf("controlresult") > json.indexOf("tip-b"));
    }

    @Test
    void bizRegName() {
        String entity = "bill" + DB.genGlobalLongId();
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolbizreg");
        reg.set("fieldtable", entity);
        reg.set("number", "amount");
        reg.set("type", "AMOUNT");
        reg.set("name", "Bill amount");
        SaveServiceHelper.save(new DynamicObject[]{reg});
        // A null type still finds the name, a different type falls back to the field number, and a
        // null number gives an empty string.
        assertEquals("Bill amount", BgControlLogUtils.getBizRegName(entity, "amount", "AMOUNT"));
        assertEquals("Bill amount", BgControlLogUtils.getBizRegName(entity, "amount", null));
        assertEquals("amount", BgControlLogUtils.getBizRegName(entity, "amount", "WARNING"));
        assertEquals("", BgControlLogUtils.getBizRegName(entity, null, null));
    }
}
