/*
 * Builds BCM model, dimension and account member rows by hand and checks the tree
 * VirtualBCMTreeBuilder makes from them for the fixture's model number. One case has a real root
 * with two children and an orphan and asks for a selected member to be filled back. A second model
 * holds only orphans and is expected to give two top-level nodes. A third fixture has no BCM model
 * row at all and is expected to throw. ModelCacheContext is cleared after each test.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.testkit.ModelFixture;

class VirtualBCMTreeBuilderTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    /**
     * kv holds field name and value pairs in turn, for example "number", "B1", "level", 2; an odd
     * count would fail on kv[i + 1] with an index error.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static long member(long dimId, String number, long parent, int level, int seq) {
        // Each member gets the name number + "-n" and counts as a leaf whenever its level is above
        // 1, so the level-1 root is the only non-leaf.
        return save("bcm_accountmembertree", "dimension", dimId, "number", number, "name", number + "-n",
                "parent", parent, "level", level, "dseq", seq, "isleaf", level > 1).getLong("id");
    }

    private static MemberF7Parameter param(ModelFixture fx) {
        MemberF7Parameter p = new MemberF7Parameter();
        p.setModelId(fx.modelId());
        p.setDimensionId(fx.dimId("Account"));
        p.setModelCacheHelper(fx.cache());
        p.check();
        p.loadData();
        // The model number is set after loadData, and the bcm_model rows in the tests are saved
        // with this same number, which is how the builder's model is matched to the BCM data.
        p.setModelNumber(fx.modelNumber());
        return p;
    }

    private static List<String> numbers(List<TreeNode> nodes) {
        List<String> out = new ArrayList<>();
        if (nodes != null) {
            for (TreeNode n : nodes) {
                out.add(((EbTreeNode) n).getNumber());
            }
        }
        return out;
    }

    /** F3: BCM members become a tree under their root; an orphan goes under the root; selected numbers are filled back */
    @Test
    void bcmTree() {
        ModelFixture fx = ModelFixture.create();
        long model = save("bcm_model", "number", fx.modelNumber()).getLong("id");
        long dim = save("bcm_dimension", "model", model, "number", "Account", "memberform", "bcm_accountmembertree").getLong("id");
        // Parent 0 at level 1 marks the root that the level-2 members point to.
        long root = member(dim, "Account", 0L, 1, 1);
        // B2 is saved before B1 but with a larger dseq, so save order and sequence differ.
        member(dim, "B2", root, 2, 2);
        long b1 = member(dim, "B1", root, 2, 1);
        // The parent is a fresh global id that matches no member, so B3 is an orphan, and the test
        // expects it under the root, giving three children.
        member(dim, "B3", DB.genGlobalLongId(), 2, 3);
        MemberF7Parameter p = param(fx);
        p.setBackFillVirtualMember(true);
        // The selected entry carries an empty id slot and the number B1; after the build, the id
        // slot is expected to hold B1's saved id.
        p.setSelectedVirtualMember(Collections.singletonList(new String[]{"", "B1"}));
        VirtualBCMTreeBuilder builder = VirtualBCMTreeBuilder.get(p);
        List<TreeNode> roots = builder.buildTree(null);
        assertEquals(Collections.singletonList("Account"), numbers(roots));
        assertEquals(3, roots.get(0).getChildren().size());
        assertEquals(1, builder.getVirtualMembers().size());
        assertEquals(String.valueOf(b1), builder.getVirtualMembers().get(0)[0]);

        ModelFixture other = ModelFixture.create();
        long model2 = save("bcm_model", "number", other.modelNumber()).getLong("id");
        long dim2 = save("bcm_dimension", "model", model2, "number", "Account", "memberform", "bcm_accountmembertree").getLong("id");
        // Both C members point at parents that do not exist, and with no root present they are
        // expected as two top-level nodes.
        member(dim2, "C1", DB.genGlobalLongId(), 2, 1);
        member(dim2, "C2", DB.genGlobalLongId(), 2, 2);
        List<TreeNode> top = VirtualBCMTreeBuilder.get(param(other)).buildTree(null);
        assertEquals(2, top.size());

        // This new fixture's model number has no bcm_model row, so building the tree is expected
        // to raise KDBizException.
        MemberF7Parameter missing = param(ModelFixture.create());
        assertThrows(KDBizException.class, () -> VirtualBCMTreeBuilder.get(missing).buildTree(null));
    }
}
