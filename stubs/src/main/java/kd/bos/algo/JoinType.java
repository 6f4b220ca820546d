/* Stand-in for the Kingdee Cosmic platform enum kd.bos.algo.JoinType: the kinds of DataSet join. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
