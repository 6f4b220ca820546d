/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.type.Type: the type of an expression. */
package kd.epm.eb.algo.olap.mdx.type;

public interface Type {
}
