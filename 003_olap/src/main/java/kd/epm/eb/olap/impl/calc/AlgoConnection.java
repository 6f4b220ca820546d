/*
 * Immutable holder pairing an algorithm engine connection with the schema XML, parameters and
 * per-dimension member sets it was built from, so those inputs can be read back later. The maps
 * are stored as given, without copying.
 */
package kd.epm.eb.olap.impl.calc;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.Connection;

/**
 * 算法引擎连接及其建立时的schema和参数（关联连接复用主连接的维度成员参数）
 */
public class AlgoConnection {

    /**
     * Schema XML the connection was opened with.
     */
    private final String xml;

    /** 连接参数：cubeInput 及各维度的成员表 */
    private final Map<String, Object> params;

    /** 连接中各维度包含的成员 key:维度编码 */
    private final Map<String, Set<String>> connectionMemberMap;

    private final Connection connection;

    public AlgoConnection(String xml, Map<String, Object> params, Map<String, Set<String>> connectionMemberMap,
            Connection connection) {
        this.xml = xml;
        this.params = params;
        this.connectionMemberMap = connectionMemberMap;
        this.connection = connection;
    }

    public String getXml() {
        return xml;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, Set<String>> getConnectionMemberMap() {
        return connectionMemberMap;
    }

    public Connection getConnection() {
        return connection;
    }
}
