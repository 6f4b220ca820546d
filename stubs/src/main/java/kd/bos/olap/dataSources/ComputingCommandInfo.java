/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.ComputingCommandInfo: a
   calculation run by the server: for every cell of the range (the filters on the other dimensions), each expression
   item is evaluated and written to its left member of the main dimension, in the main measure. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {

    private static final long serialVersionUID = 1L;

    private List<DimensionFilterItem> filter = new ArrayList<>();
    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
    private String mainDimName;
    private String mainMeaName;

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter == null ? new ArrayList<DimensionFilterItem>() : filter;
    }

    public List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public String getMainDimName() {
        return mainDimName;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }
}
