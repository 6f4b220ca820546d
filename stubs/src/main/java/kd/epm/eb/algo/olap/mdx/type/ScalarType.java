/* Stand-in for the MDX engine scalar types of kd.epm.eb.algo.olap.mdx.type: numeric, string, boolean, dimension. */
package kd.epm.eb.algo.olap.mdx.type;

public class ScalarType implements Type {
    public static final ScalarType NUMERIC = new ScalarType("Numeric");
    public static final ScalarType STRING = new ScalarType("String");
    public static final ScalarType BOOLEAN = new ScalarType("Boolean");
    public static final ScalarType DIMENSION = new ScalarType("Dimension");

    private final String name;

    private ScalarType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
