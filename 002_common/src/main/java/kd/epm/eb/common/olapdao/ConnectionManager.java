/*
 * Builds connections to an OLAP HTTP service, either from stored data-source records or from an
 * explicit address and credentials, and probes whether such a server answers. The data-source
 * lookups return address, port and still-encrypted credentials. The address and port are formatted
 * into a service URL and passed to the four-argument getConnection, which builds the connection
 * string, applies a sandbox from the current analysis context and decrypts the credentials.
 * openConnection, getConnection(modelNumber, cubeNumber), tryOlapConnect and getOlapConnectCount
 * open the connection, while getConnection(Model, Dataset) and getEmptyConnection return it
 * unopened, so their callers must call Open themselves.
 */
package kd.epm.eb.common.olapdao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DataSourceUtils;
import kd.epm.eb.common.utils.EncryptUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ConnectionManager {
	
	private static final Log log = LogFactory.getLog(ConnectionManager.class);
	
	/**
	 * Holder class: the JVM initializes it on the first getInstance call, so the single instance
	 * is created lazily and thread-safely without explicit locking.
	 */
	private static class InnerClass {
		
		private static final ConnectionManager instance = new ConnectionManager();
	}
	
	public static ConnectionManager getInstance() {
		
		return InnerClass.instance;
	}
	
	private ConnectionManager() {
	}

    /**
     * Opens the connection before returning it; the caller is responsible for closing it.
     */
    public OlapConnection openConnection(ShrekDataSource ds, String cubeNumber) {
		OlapConnection conn = getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",
				ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
		conn.Open();
		return conn;
	}

	/**
	 * Resolves the server through the model number; a missing model record surfaces as a
	 * KDBizException from getDataSource.
	 */
	public OlapConnection getConnection(String modelNumber, String cubeNumber) {
		ShrekDataSource ds = getDataSource(modelNumber);
		return openConnection(ds, cubeNumber);
	}

	/**
	 * A model built by EB supplies its own cube number, otherwise the dataset's is used; unlike
	 * openConnection, the connection comes back unopened.
	 */
	public OlapConnection getConnection(Model model, Dataset dataset) {
		
		ShrekDataSource ds = getDataSource(model);
		String cubeNumber = model.isModelByEB() ? ShrekOlapUtils.getCubeNumber(model) : ShrekOlapUtils.getCubeNumber(dataset);
		
		return getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",
				ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), cubeNumber);
				
	}
	
	/**
	 * Passing a null cube number skips the initial catalog, so the connection is bound to no cube.
	 */
	public OlapConnection getEmptyConnection(Model model) {
		ShrekDataSource ds = getDataSource(model);
		return getConnection(MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/httpolap",
				ds.getIp(), ds.getPort()), ds.getUsername(), ds.getPassword(), null);
	}
	
	/**
	 * Shared builder behind every connection in this class; userName and password must be the
	 * encrypted stored values, since they are decrypted here, and a blank cubeNumber leaves the
	 * initial catalog unset.
	 */
	public OlapConnection getConnection(String dataSource, String userName, String password, String cubeNumber) {
		
		OlapConnectionStringBuilder builder = new OlapConnectionStringBuilder();
		builder.setProvider("kingdee.olap.Shrek");
		builder.setDataSource(dataSource);
		builder.setTimeout(10000);
		
		if (StringUtils.isNotBlank(cubeNumber)) {
			builder.setInitialCatalog(cubeNumber);
		}
		
		// Only when an analysis context is active is a persistent sandbox, named from the context
		// sequence, set; a client lacking the setter fails with a KDBizException asking for a
		// client and server upgrade.
		AnalysisContext analysisContext = OlapContext.getAnalysisContext();
		if (analysisContext != null) {
			
			String sandboxName = ShrekOlapUtils.getSandboxName(analysisContext.getSeq());
			try {
				// the setter only exists in newer OLAP client versions, so it is looked up reflectively
				Class<?> cls = builder.getClass();
				Method method = cls.getDeclaredMethod("setPersistentSandboxName", String.class);
				ReflectionUtils.makeAccessible(method);
				method.invoke(builder, sandboxName);
				
			}catch(NoSuchMethodException ex) {
				log.error("setPersistentSandboxName-NoSuchMethodException cubeNumber:"+cubeNumber+" sandboxName:"+sandboxName, ex);
				throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.6.0及以上。","BgmdShrekDao_4","epm-eb-common", new Object[0]));
			}catch(Exception ex) {
				log.error("setPersistentSandboxName-error cubeNumber:"+cubeNumber+" sandboxName:"+sandboxName, ex);
				throw new KDBizException("setPersistentSandboxName  cubeNumber:"+cubeNumber+" sandboxName:"+sandboxName+" error:"+ex.getMessage());
			}
		}
		
		OlapConnection conn = new OlapConnection(builder.toString());
		conn.setUserName(EncryptUtils.aesDecrypt(userName));
		conn.setPassword(EncryptUtils.aesDecrypt(password));
		
		
		return conn;
	}

	/**
	 * Success means the connection opened and a create-cube command for a fixed test cube ran; any
	 * exception along the way yields false, and the connection is closed in finally either way.
	 */
	public boolean tryOlapConnect(String dataSource, String userName, String password) {

		MetadataCommandInfo cmd = new MetadataCommandInfo();
		cmd.setMetadataType(MetadataTypes.Cube);
		cmd.setAction(CommandTypes.create);
		cmd.setName("olapTestCube");

		boolean isSuccess = true;
		OlapConnection conn = null;
		try {
			conn = getConnection(dataSource, userName, password, null);
			conn.Open();
			
			new OlapCommand(conn, cmd).executeNonQuery();
		} catch (Exception e) {
			isSuccess = false;
		} finally {
			ShrekOlapUtils.close(conn);
		}

		return isSuccess;
	}

	/**
	 * @param address olap地址
	 * @param port olap端口号
	 * @param userName olap用户名
	 * @param password olap密码
	 */
	public boolean tryOlapConnect(String address, String port, String userName, String password) {
		
		// Stays false unless the status is 200 and the trimmed body parses as true; parseBoolean
		// ignores case, so a body " TRUE \n" becomes "TRUE" and gives true, while "yes" or "1"
		// gives false.
		boolean isSuccess = false;
		String url = MessageFormat.format("http://{0}:{1}/bos-olap-webserver/services/dbmanage/isReady", address, port);
		HttpEntity entity = null;
		try {
			HttpPost post = new HttpPost(url);
			// A new default client per call, with connect, socket and pool-request timeouts each
			// 10 seconds.
			HttpClient httpclient = HttpClients.createDefault();
			RequestConfig config = RequestConfig.custom()
					.setSocketTimeout(10*1000)
					.setConnectTimeout(10*1000)
					.setConnectionRequestTimeout(10*1000)
					.build();
			post.setConfig(config);
			post.setHeader("Authorization", getBasicAuthorizationHeaderValue(userName, password));
			HttpResponse response = httpclient.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				entity = response.getEntity();
		        String result = "";
		        if (entity != null) {
		        	result = this.getData(entity);
		        	isSuccess = Boolean.parseBoolean(result);
		        }
			}
		} catch (Exception ex) {
            log.error("tryOlapConnect-error", ex);
		} finally {
			// Releases the response entity; it is still null when the status was not 200 or the
			// request threw.
			EntityUtils.consumeQuietly(entity);
		}
		
		return isSuccess;
	}
	
	/**
	 * Decrypts both credentials, joins them as user:password and Base64-encodes the UTF-8 bytes;
	 * user "a" with password "b" gives "a:b", then "YTpi", so the header is "Basic YTpi".
	 */
	private String getBasicAuthorizationHeaderValue(String username, String password) throws Exception {
		
		Base64.Encoder encoder = Base64.getEncoder();
		byte[] byes = encoder.encode((EncryptUtils.aesDecrypt(username) + ":" + EncryptUtils.aesDecrypt(password)).getBytes(StandardCharsets.UTF_8));
		try {
			return "Basic " + new String(byes, "UTF-8");
		} finally {
			// Zeroes the encoded byte array once the header string has been built from it.
			Arrays.fill(byes, (byte)0);
		}
	}
	
	/**
	 * Buffers the whole entity, decodes it as UTF-8 and trims it; the trim is what lets a body
	 * with a trailing newline still parse as a boolean in tryOlapConnect.
	 */
	private String getData(HttpEntity httpEntity) throws Exception {
		
        ByteArrayOutputStream baos = null;
        String result;
        try {
            baos = new ByteArrayOutputStream();
            new BufferedHttpEntity(httpEntity).writeTo(baos);
            byte[] _bytes = baos.toByteArray();
            result = new String(_bytes,"UTF-8");
            result = StringUtils.trim(result);
        }finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
	
	/**
	 * Returns the server's cube count; unlike tryOlapConnect, failures propagate to the caller,
	 * though the connection is still closed in finally.
	 */
	public int getOlapConnectCount(String dataSource, String userName, String password) {
		
		OlapConnection conn = null;
		try {

			conn = getConnection(dataSource, userName, password, null);
			conn.Open();
			
			return FunctionCommandInfo.getCubeCount(conn);
		} finally {
			ShrekOlapUtils.close(conn);
		}
	}

    /**
     * Reads the record by the model's data-source id through the cache; the record must pass the
     * account-id check for its id, otherwise a KDBizException is thrown, and a missing record is
     * logged and raises a KDBizException.
     */
    public ShrekDataSource getDataSource(Model model) {
    	
    	String select = "id, number, name, serveraddress, port, username, password, accountid";
    	QFilter filter = new QFilter("id", "=", model.getDataSourceId());
    	
    	DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache("epm_datasource", select, new QFilter[]{filter});
    	
    	if (dataSource != null) {

    		if (!DataSourceUtils.verifyAccountId(dataSource.getLong("id"), dataSource.getString("accountid"))) {
    			throw new KDBizException(ResManager.loadKDString("当前数据源不是该数据中心创建，请重新创建数据源。", "ConnectionManager_1", "epm-eb-common", new Object[0]));
    		}
    		
    		return new ShrekDataSource(dataSource.getString("serveraddress"),
					dataSource.getString("port"), dataSource.getString("username"), dataSource.getString("password"));
    	}
    	else {
    		log.warn("error-datasource:" + model.getCubeNumber() + ",datasourceId=" + model.getDataSourceId());
    		throw new KDBizException(
    				ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务", "ConnectionManager_0", "epm-eb-common", new Object[0]));
        }
    }
    
    /**
     * Reads the server fields through the model's data-source reference, uncached and without the
     * account-id check that the Model overload applies.
     */
    public ShrekDataSource getDataSource(String modelNumber) {
    
        QFilter filter = new QFilter("number", "=", modelNumber);
        String select = "datasource.serveraddress, datasource.port, datasource.username, datasource.password";

        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle("epm_model", select, new QFilter[]{filter});
        
        if (dataSource != null) {
            return new ShrekDataSource(dataSource.getString("datasource.serveraddress"),
                    dataSource.getString("datasource.port"), dataSource.getString("datasource.username"), dataSource.getString("datasource.password"));
        }
    	else {
    		log.warn("error-datasource:" + modelNumber);
    		throw new KDBizException(
    				ResManager.loadKDString("数据源不正确，请检查数据源连接是否正常或者切换过数据源是否有重启服务", "ConnectionManager_0", "epm-eb-common", new Object[0]));
        }
    }
}
