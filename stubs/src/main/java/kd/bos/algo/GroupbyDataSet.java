/* Stand-in for the Kingdee Cosmic platform interface kd.bos.algo.GroupbyDataSet: aggregations over the groups of a
   DataSet.groupBy; finish() gives the grouped DataSet (group columns, then one column per aggregation in call order). */
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    DataSet finish();
}
