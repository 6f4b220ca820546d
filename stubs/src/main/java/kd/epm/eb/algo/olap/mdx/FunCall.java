/* Stand-in for the MDX engine interface kd.epm.eb.algo.olap.mdx.FunCall: a function call expression. */
package kd.epm.eb.algo.olap.mdx;

public interface FunCall extends Exp {
    String getFunName();

    Exp getArg(int index);

    Exp[] getArgs();
}
