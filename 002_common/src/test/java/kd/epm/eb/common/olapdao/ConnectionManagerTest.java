/*
 * Exercises ConnectionManager against model fixtures and the OLAP server at the fixed local URL.
 * The tests cover resolving a model's data source, opening connections with decrypted credentials,
 * and refusing deleted or foreign data sources. They also route an analysis context to its sandbox
 * and probe servers for readiness. A local HttpServer answers one readiness probe so the request
 * it receives can be checked. Shared state changed by a test is restored in a finally block: the
 * t_eb_param row, the analysis context and the key property.
 */
package kd.epm.eb.common.olapdao;

import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.at;
import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.range;
import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.read;
import static kd.epm.eb.common.olapdao.BgmdShrekDaoTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.common.utils.EncryptUtils;

class ConnectionManagerTest {

    /**
     * The server the fixtures' data sources point to; opened connections report this address as
     * their data source.
     */
    private static final String URL = "http://127.0.0.1:8100/bos-olap-webserver/services/httpolap";

    /**
     * The shared singleton, used by every test.
     */
    private final ConnectionManager cm = ConnectionManager.getInstance();

    @Test
    void connectionsOpenOnTheModelsDataSourceWithDecryptedCredentials() {
        ModelFixture f = ModelFixture.create();
        Model model = f.cache().getModelobj();
        ShrekDataSource ds = cm.getDataSource(model);
        assertEquals("127.0.0.1", ds.getIp());
        assertEquals("8100", ds.getPort());
        // Looking up by model number must give the same credentials as looking up by the model
        // object.
        ShrekDataSource byNumber = cm.getDataSource(f.modelNumber());
        assertEquals(ds.getUsername(), byNumber.getUsername());
        assertEquals(ds.getPassword(), byNumber.getPassword());

        OlapConnection conn = cm.openConnection(ds, f.cubeNumber());
        assertFalse(conn.isClosed());
        assertEquals(URL, conn.getDataSource());
        assertEquals(f.cubeNumber(), conn.getCatalog());
        // The connection carries the decrypted credentials, olap/olap.
        assertEquals("olap", conn.getUserName());
        assertEquals("olap", conn.getPassword());
        conn.Close();
        // A connection for a dataset opens on the fixture's cube, while the empty connection has
        // no catalog.
        assertEquals(f.cubeNumber(), cm.getConnection(model, f.cache().getDataSet(f.datasetId())).getCatalog());
        assertNull(cm.getEmptyConnection(model).getCatalog());

        // Once the data source row is deleted, resolving the model fails with a fixed message; an
        // unknown model number fails too.
        DeleteServiceHelper.delete("epm_datasource", new QFilter[]{new QFilter("id", "=", f.dataSourceId())});
        KDBizException e = assertThrows(KDBizException.class, () -> cm.getDataSource(model));
        assertEquals("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务", e.getMessage());
        assertThrows(KDBizException.class, () -> cm.getDataSource("NO-SUCH-MODEL"));
    }

    @Test
    void dataSourceOfAnotherDataCentreIsRefusedWhenTheCheckIsOn() {
        ModelFixture other = ModelFixture.create();
        ModelFixture own = ModelFixture.create();
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(other.dataSourceId(), "epm_datasource");
        // Marks the other fixture's data source as belonging to another data centre.
        ds.set("accountid", "another-data-centre");
        SaveServiceHelper.save(new DynamicObject[]{ds});
        long paramId = DB.genGlobalLongId();
        // Setting OPEN-DATASOURCE-ACCOUNT to "1" turns the data-centre check on. The finally block
        // deletes the row, so later tests run with the check off.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_param (fid, fnumber, fvalue) values (?, ?, ?)",
                paramId, "OPEN-DATASOURCE-ACCOUNT", "1");
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> cm.getDataSource(other.cache().getModelobj()));
            assertEquals("当前数据源不是该数据中心创建，请重新创建数据源。", e.getMessage());
            // The fixture whose data source was left unchanged still resolves while the check is
            // on.
            assertEquals("127.0.0.1", cm.getDataSource(own.cache().getModelobj()).getIp());
        } finally {
            DB.execute(BgBaseConstant.epm, "delete from t_eb_param where fid = ?", paramId);
        }
    }

    @Test
    void analysisContextRoutesReadsAndWritesToItsPersistentSandbox() {
        ModelFixture f = ModelFixture.create();
        // A cell of 1 is written to the base cube before the analysis context is set.
        write(f, null, at(f), BigDecimal.ONE);
        OlapContext.setAnalysisContext(new AnalysisContext(1L, 2L, 3L, 5));
        try {
            // Analysis context (1, 2, 3, 5) gives this model the sandbox name FMONEYANA5.
            assertEquals("FMONEYANA5", cm.getEmptyConnection(f.cache().getModelobj()).getPersistentSandboxName());
            write(f, null, at(f), new BigDecimal("50"), at(f, "Account=A0102"), new BigDecimal("60"));
            // Inside the context, reads see the sandbox: 50 over the base cell plus the new 60
            // cell, two cells in all. compareTo is used because BigDecimal.equals also compares
            // scale.
            Map<Map<String, String>, Object> sandbox = read(f, range("Metric=Money"), null);
            assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) sandbox.get(at(f))));
            assertEquals(2, sandbox.size());
            assertTrue(BgmdShrekDao.getInstance().existSandbox(f.cache().getModelobj(), f.cubeNumber(), "FMONEYANA5"));
        } finally {
            // Cleared in finally, so the reads after it go to the base cube again.
            OlapContext.clearAnalysisContext();
        }
        // Back on the base cube only the original cell remains, still 1, so the sandbox writes did
        // not reach it.
        Map<Map<String, String>, Object> base = read(f, range("Metric=Money"), null);
        assertEquals(1, base.size());
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) base.get(at(f))));
    }

    @Test
    void dataSourceTestsTellWhetherTheServerAnswers() throws Exception {
        // The probe methods are given encrypted credentials.
        String user = EncryptUtils.aesEncrypt("olap");
        String pwd = EncryptUtils.aesEncrypt("secret");
        assertTrue(cm.tryOlapConnect(URL, user, pwd));
        assertTrue(cm.getOlapConnectCount(URL, user, pwd) >= 1);

        List<String> auth = new ArrayList<>();
        // Port 0 lets the system choose a free port. The handler records the Authorization header
        // and answers " true" with a leading space and a trailing newline, which the probe still
        // accepts.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bos-olap-webserver/services/dbmanage/isReady", ex -> {
            auth.add(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = " true\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        try {
            assertTrue(cm.tryOlapConnect("127.0.0.1", port, user, pwd));
            // The header shows the credentials were decrypted before use: "Basic" followed by the
            // Base64 of olap:secret.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("olap:secret".getBytes(StandardCharsets.UTF_8)),
                    auth.get(0));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the same probe returns false instead of throwing.
        assertFalse(cm.tryOlapConnect("127.0.0.1", port, user, pwd));

        // the key comes from the setting: under another key the stored user name is not read
        String key = System.getProperty("epm.eb.datasource.key");
        // The original key is set back in finally, so later encryptions use it again.
        System.setProperty("epm.eb.datasource.key", "another key");
        try {
            assertEquals(user, EncryptUtils.aesDecrypt(user));
        } finally {
            System.setProperty("epm.eb.datasource.key", key);
        }
    }
}
