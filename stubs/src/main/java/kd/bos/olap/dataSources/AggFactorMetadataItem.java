/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") client class kd.bos.olap.dataSources.AggFactorMetadataItem: one child of
   a dynamic-calc member with the operator it adds in with. */
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {

    private static final long serialVersionUID = 1L;

    private final AggOperators operator;

    public AggFactorMetadataItem(String memberName, AggOperators operator) {
        super(memberName);
        this.operator = operator == null ? AggOperators.PLUS : operator;
    }

    public AggOperators getOperator() {
        return operator;
    }
}
