/* Stand-in for the Kingdee Cosmic platform class kd.bos.instance.Instance: facts about this running node.
   The cluster name comes from the system property kd.cluster.name (default "local") or setClusterName. */
package kd.bos.instance;

public final class Instance {

    private static volatile String clusterName = System.getProperty("kd.cluster.name", "local");

    private Instance() {
    }

    public static String getClusterName() {
        return clusterName;
    }

    public static void setClusterName(String name) {
        clusterName = name;
    }
}
