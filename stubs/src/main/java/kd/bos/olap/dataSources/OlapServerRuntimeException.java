/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.OlapServerRuntimeException: an
   error reported by the OLAP server (e.g. "value out of range"). */
package kd.bos.olap.dataSources;

public class OlapServerRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OlapServerRuntimeException(String message) {
        super(message);
    }

    public OlapServerRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
