/*
 * Connection settings for the database: the four values are set once in the constructor and only
 * read afterwards, since there are no setters, and the port is kept as a string exactly as given.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 多维数据库（Shrek）数据源：地址、端口、用户名、密码（已解密）
 */
public class ShrekDataSource implements Serializable {

    private static final long serialVersionUID = 6115480317232398113L;

    private String ip;
    private String port;
    private String username;
    private String password;

    public ShrekDataSource(String ip, String port, String username, String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Shows only host and port, so username and password are left out of any text built from
        // toString.
        return "ShrekDataSource[" + ip + ":" + port + "]";
    }
}
