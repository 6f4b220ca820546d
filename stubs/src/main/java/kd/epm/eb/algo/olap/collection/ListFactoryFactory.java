/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.collection.ListFactoryFactory: gives the list factory. */
package kd.epm.eb.algo.olap.collection;

public class ListFactoryFactory {

    private static final IListFactory FACTORY = new IListFactory() {
        @Override
        public IMemberList createMemberList() {
            return new ListImpl(false);
        }

        @Override
        public IList createArrayList() {
            return new ListImpl(false);
        }
    };

    private ListFactoryFactory() {
    }

    public static IListFactory getListFactory() {
        return FACTORY;
    }
}
