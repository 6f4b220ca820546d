/*
 * Checks that the Account member tree built from a MemberF7Parameter hangs accounts under dataset
 * nodes for a fixture model made with report type "7", and keeps a plain account tree for a
 * default fixture model. Each case builds a fixture, prepares the parameter through param, asks
 * MemberTreeBuilder for root nodes and inspects their children. ModelCacheContext is cleared after
 * every test so state left there does not reach the next test.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.common.utils.LogStats;

class MemberTreeBuilderTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private static MemberF7Parameter param(ModelFixture fx) {
        MemberF7Parameter p = new MemberF7Parameter();
        p.setModelId(fx.modelId());
        p.setDimensionId(fx.dimId("Account"));
        p.setModelCacheHelper(fx.cache());
        // The parameter is checked and its data loaded here, so each caller receives a parameter
        // that is ready to give to a builder.
        p.check();
        p.loadData();
        return p;
    }

    private static List<String> texts(List<TreeNode> nodes) {
        List<String> out = new ArrayList<>();
        for (TreeNode n : nodes) {
            out.add(n.getText());
        }
        return out;
    }

    /** F2: in a non-EB model the accounts hang under the model's datasets (by number); without datasets the tree stays */
    @Test
    void accountsGroupedByDataset() {
        // The test's own doc names a model created with "7" as the case where accounts are grouped
        // by dataset.
        ModelFixture fx = ModelFixture.create("7");
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(fx.datasetId(), "eb_dataset");
        DynamicObject ds2 = BusinessDataServiceHelper.newDynamicObject("eb_dataset");
        ds2.set("model", fx.modelId());
        // The "AA" prefix gives the second dataset a number different from the fixture's dataset,
        // and the assertions below expect it to come first among the dataset nodes.
        ds2.set("number", "AA" + fx.datasetNumber());
        ds2.set("name", "second");
        SaveServiceHelper.save(new DynamicObject[]{ds2});
        DynamicObject a01 = BusinessDataServiceHelper.loadSingle(fx.memberId("Account", "A01"), "epm_accountmembertree");
        // Only A01 is tied to the fixture's dataset, so the second dataset node is expected to
        // have no account children.
        a01.set("dataset", ds);
        SaveServiceHelper.save(new DynamicObject[]{a01});

        List<TreeNode> roots = MemberTreeBuilder.get(param(fx), new LogStats()).buildTree(null);
        assertEquals(1, roots.size());
        List<TreeNode> dsNodes = roots.get(0).getChildren();
        assertEquals(2, dsNodes.size());
        assertEquals(String.valueOf(ds2.getLong("id")), dsNodes.get(0).getId());
        // A node with no children may return null from getChildren, so null counts as zero here.
        assertEquals(0, dsNodes.get(0).getChildren() == null ? 0 : dsNodes.get(0).getChildren().size());
        assertEquals(Collections.singletonList("A01"), Collections.singletonList(
                ((EbTreeNode) dsNodes.get(1).getChildren().get(0)).getNumber()));

        // A default fixture model is expected to give accounts directly under the single root,
        // shown by text such as "A01 name".
        ModelFixture eb = ModelFixture.create();
        TreeNode ebRoot = MemberTreeBuilder.get(param(eb)).buildTree(null).get(0);
        assertEquals(Collections.singletonList("A01 name"), texts(ebRoot.getChildren()));
    }
}
