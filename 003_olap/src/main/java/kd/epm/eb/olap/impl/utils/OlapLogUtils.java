/*
 * Helpers that write OLAP diagnostic text to the info log, either at once or by buffering rule
 * entries in a StringBuilder owned by the caller.
 */
package kd.epm.eb.olap.impl.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.util.Pair;

public class OlapLogUtils {
	
	private static final Log log = LogFactory.getLog(OlapLogUtils.class);

	/**
	 * The connection is not read; a null mdx logs and returns an empty string.
	 */
	public static String outLog(Connection con, String mdx) {
		StringBuilder s = new StringBuilder();
		
		if (mdx != null) {
            s.append(mdx);
        }
		
		String tmpStr = s.toString();
		
		log.info(tmpStr);
		
		return tmpStr;
	}
	
	public static void outLog(StringBuilder s, String name, String l, String r, MemberScope scope) {
	    // Any null text argument skips the whole entry; a null scope only leaves out the scope
	    // line.
	    if (s == null || name == null || l == null || r == null) {
	        return;
        }
	    s.append("name").append('=').append(name).append("\r\n");
	    s.append("left").append('=').append(l).append("\r\n");
	    s.append("right").append('=').append(r).append("\r\n");
	    if (scope != null) {
            s.append("scope").append('=');
            for (Pair<String, String> pair : scope.getMemberExpressions()) {
                s.append(pair.getValue0()).append('=').append(pair.getValue1()).append(',');
            }
            s.append("\r\n");
        }
        s.append("\r\n");
	    // Once the buffer passes 5000 characters it is logged and restarted with a fixed prefix,
	    // so the caller can keep reusing the same builder.
	    if (s.length() > 5000) {
            log.info(s.toString());
            s.setLength(0);
            s.append("budget-olap-log").append(" : ");
        }
    }
	
}
