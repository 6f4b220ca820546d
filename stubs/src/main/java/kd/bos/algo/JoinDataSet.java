/* Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.JoinDataSet: a join of two DataSets on equal columns;
   select() names the columns kept from each side (with optional aliases), finish() runs it. */
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
