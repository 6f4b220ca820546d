/*
 * Tests the translations and checks of a parsed formula tree against a fixture model created once.
 * rule builds a RuleDto in which m1 maps to Account A0101 and Entity E0101 on the left, m2 to
 * Account A0102 and m3 to Entity E01 on the right. Its functions are f1, a List on A01 with range
 * 90, and f4, a YearValue on A0102 with metric Money. env wraps the rule in an Environment whose
 * function map is keyed by function key. parse returns a BinaryExpr whose left side is the target
 * member and whose right side is the expression. Each test feeds these to one of: MDX or Shrek
 * translation, range analysis, panel display, or edit-time checking.
 */
package kd.epm.eb.olap.impl.execute.face;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

class IExpressTest {

    private static ModelFixture fx;

    @BeforeAll
    static void model() {
        fx = ModelFixture.create();
    }

    private static Set<String> set(String... v) {
        // Set equality ignores order, so the insertion order here does not affect the assertions.
        return new LinkedHashSet<>(java.util.Arrays.asList(v));
    }

    /**
     * Takes alternating dimension and member arguments. For example,
     * ("Account","A0101","Entity","E0101") gives {Account=[A0101], Entity=[E0101]}. A repeated
     * dimension collects several members.
     */
    private static Map<String, Set<String>> refs(String... dimMember) {
        Map<String, Set<String>> map = new HashMap<>();
        for (int i = 0; i < dimMember.length; i += 2) {
            map.computeIfAbsent(dimMember[i], k -> new LinkedHashSet<>()).add(dimMember[i + 1]);
        }
        return map;
    }

    private static RuleFunction list(String key, String member, int range) {
        // The member is used as both number and name, and the range is passed as text, for example
        // "90".
        MemberCondition c = new MemberCondition(member, member, null, String.valueOf(range));
        RuleFunction f = new RuleFunction(key, null, "List");
        // The condition list is stored base64-serialized under dimmemberrange.
        f.setValue("dimmemberrange", SerializationUtils.serializeToBase64(new ArrayList<>(Collections.singletonList(c))));
        return f;
    }

    static RuleDto rule(String formula) {
        RuleDto rule = new RuleDto();
        rule.setNumber("R1");
        rule.setFormulaString(formula);
        rule.setMainDimensionId(fx.dimId("Account"));
        rule.setDataSetId(fx.datasetId());
        rule.setLeftMembers(refs("Account", "A0101", "Entity", "E0101"));
        Map<String, Map<String, Set<String>>> right = new HashMap<>();
        right.put("m2", refs("Account", "A0102"));
        right.put("m3", refs("Entity", "E01"));
        rule.setRightMembers(right);
        RuleFunction yearValue = new RuleFunction("f4", null, "YearValue");
        FormulaMemberPojo account = new FormulaMemberPojo("m2");
        account.getRefDimMembers().add(new DimMemberPojo(1L, "A0102", "A0102", "Account"));
        account.getRefDimMembers().add(new DimMemberPojo(2L, "Money", "Money", "Metric"));
        // The account value is the JSON of pojo m2, which pairs member A0102 with metric Money.
        yearValue.setValue("account", SerializationUtils.toJsonString(account));
        rule.setFunctions(new ArrayList<>(java.util.Arrays.asList(list("f1", "A01", 90), yearValue)));
        return rule;
    }

    static Environment env(RuleDto rule) {
        // Collectors.toMap throws on a duplicate function key, so each function in a rule needs a
        // distinct key.
        Environment env = new Environment(new HashMap<>(), new java.util.HashSet<>(), "Account", "Account",
                rule.getFunctions().stream().collect(Collectors.toMap(RuleFunction::getFunctionKey, f -> f)), false,
                fx.cache(), fx.datasetId());
        env.setRuleDto(rule);
        env.setLeftMembers(rule.getLeftMembers());
        return env;
    }

    static BinaryExpr parse(String formula) {
        Parse2RPN p = new Parse2RPN(formula);
        p.parse();
        return (BinaryExpr) p.getExpr();
    }

    /**
     * If m2 is above 0, the average of m3 over list f1; otherwise an empty branch.
     */
    private static final String IF_AVG = "MBR:[m1]=IF(MBR:[m2]>0,@AVGRange(MBR:[m3],@List[f1](Account,RangeMemberSetFun)),)";
    private static final String ACC = "`ACC`.`Account`.`A01`";

    @Test
    void translatesRuleToMdx() {
        RuleDto rule = rule(IF_AVG);
        Environment env = env(rule);
        BinaryExpr b = parse(IF_AVG);
        // The left member becomes the Account dimension path ACC followed by `A0101`.
        assertEquals(ACC + ".`A0101`", ((MdxMemberExpr) b.getLeft()).toLeftMdx(env));
        // List f1 on A01 with range 90 expands to A01, A0101 and A0102. The empty else branch
        // becomes the virtual member A0101._fvm, which is recorded in the environment's virtual
        // map and flag.
        assertEquals("IIF(" + ACC + ".`A0102`>0,Avg({Distinct({" + ACC + "," + ACC + ".`A0101`," + ACC + ".`A0102`})*`ENT`.`Entity`.`E01`}),"
                + ACC + ".`A0101._fvm`)", b.getRight().toMdx(env));
        assertTrue(env.isHasVirMember());
        assertEquals("A0101._fvm", env.getFunctionVirtualMap().get("Account").get("A0101"));

        // Ancestor on E0101 with level 1 becomes AncestorExcludeNull over the E01.E0101 path. The
        // extra IRR argument 0.2 is carried through.
        String irr = "MBR:[m1]=@IRR(MBR:[m3],@List[f1](Account,RangeMemberSetFun),0.2)+@SumRange(MBR:[m2],@Ancestor[f2](Entity,`E0101`,1))";
        assertEquals("IRR({Distinct({" + ACC + "," + ACC + ".`A0101`," + ACC + ".`A0102`})*`ENT`.`Entity`.`E01`},0.2)"
                + "+Sum({Distinct({AncestorExcludeNull(`ENT`.`Entity`.`E01`.`E0101`,1)})*" + ACC + ".`A0102`})",
                parse(irr).getRight().toMdx(env(rule(irr))));
        String yv = "MBR:[m1]=@YearValue[f4](MBR:[m2],'1','M02')";
        assertEquals("Value(Ancestor(ParallelPeriod(BP.BudgetPeriod.FirstChild.Level,-1, `BP`.CurrentMember), "
                + "BP.BudgetPeriod.FirstChild.Level).FirstChild.FirstChild.FirstChild.Lead(1)," + ACC + ".`A0102`,`MET`.`Metric`.`Money`)",
                parse(yv).getRight().toMdx(env(rule(yv))));
        // The left members lack the main dimension Account, so the left side cannot be translated.
        RuleDto noLeft = rule(IF_AVG);
        noLeft.setLeftMembers(refs("Entity", "E0101"));
        assertThrows(ParseException.class, () -> ((MdxMemberExpr) b.getLeft()).toLeftMdx(env(noLeft)));
        // Names of 46, 49 and 92 characters must all give a virtual number of at most 50
        // characters ending in ._fvm. Even 46 characters plus ._fvm makes 51, so every case must
        // be shortened.
        String name46 = String.join("", Collections.nCopies(46, "x"));
        for (String member : new String[]{name46, name46 + "xxx", name46 + name46}) {
            String vir = b.getFunVirMemNumber(member);
            assertTrue(vir.length() <= 50 && vir.endsWith("._fvm"), vir);
        }
    }

    @Test
    void translatesSimpleRuleToServerExpression() {
        // In the Shrek form, AND becomes &&, IF becomes ?:, members become v('Dim@Member'), and
        // the empty else branch becomes the left cell's own value v('Account@A0101').
        String f = "MBR:[m1]=IF(AND(MBR:[m2]>1,MBR:[m3]<=2),MBR:[m2]*2,)";
        RuleDto rule = rule(f);
        BinaryExpr b = parse(f);
        // On the left, the Shrek form is only the member number.
        assertEquals("A0101", ((MdxMemberExpr) b.getLeft()).toLeftShrekString(env(rule)));
        assertEquals("((v('Account@A0102')>1 && v('Entity@E01')<=2) ? v('Account@A0102')*2 : v('Account@A0101'))",
                b.getRight().toShrekString(env(rule)));
        // A range function such as AVGRange has no Shrek form, so the translation is refused.
        assertThrows(KDBizException.class, () -> parse(IF_AVG).getRight().toShrekString(env(rule(IF_AVG))));
    }

    @Test
    void analyzesRightRangeAndEnlargement() {
        String f = "MBR:[m1]=IF(MBR:[m2]>0,MBR:[m2],MBR:[m3])";
        RuleDto rule = rule(f);
        Evaluator evaluator = new Evaluator(fx.cache(), fx.cache().getDataSet(fx.datasetId()), rule);
        // The expected sets are the union of the referenced members (A0102 and E01) and the left
        // members (A0101 and E0101).
        Map<String, Set<String>> range = parse(f).getRight().analyzeRange(rule.getLeftMembers(), evaluator);
        assertEquals(set("A0102", "A0101"), range.get("Account"));
        assertEquals(set("E0101", "E01"), range.get("Entity"));
        // With a null dimension set, both referenced dimensions count as enlarged. Passing
        // {Account} limits the result to Account.
        assertEquals(set("Account", "Entity"), parse(f).getRight().checkRuleEnlarge(new RuleEnlargeEvaluator(rule, null)));
        assertEquals(set("Account"), parse(f).getRight().checkRuleEnlarge(new RuleEnlargeEvaluator(rule, set("Account"))));

        RuleDto avg = rule(IF_AVG);
        Map<String, Set<String>> avgRange = parse(IF_AVG).getRight().analyzeRange(avg.getLeftMembers(),
                new Evaluator(fx.cache(), fx.cache().getDataSet(fx.datasetId()), avg));
        // For IF_AVG the expected range is only E01 for Entity and A0101 for Account.
        assertEquals(set("E01"), avgRange.get("Entity"));
        assertEquals(set("A0101"), avgRange.get("Account"));
    }

    @Test
    void showsRuleAsPanels() {
        PanelEnvironment penv = new PanelEnvironment(fx.cache());
        penv.setFunctionMap(new HashMap<>(env(rule(IF_AVG)).getFunctionMap()));
        ReportShowBizRuleMemberBo bo = new ReportShowBizRuleMemberBo();
        bo.setAccountName("Sales");
        bo.addValue("12");
        // m3 is bound to a display member named Sales with value 12.
        penv.setRuleMemberMap(Collections.singletonMap("m3", bo));
        // Each token becomes one panel. Panel 8 is m3, shown as Sales with type Member and values
        // [12]. List f1 is shown with the Account dimension name and member names, and the empty
        // else branch shows as "".
        List<ExprPanel> panels = parse(IF_AVG).toPanel(penv);
        assertEquals(java.util.Arrays.asList("m1", "=", "IF(", "m2", ">", "0", ",", "@AVGRange(", "Sales", ",",
                "@List(" + fx.cache().getDimension("Account").getName() + ",", "A01 name,A0101 name,A0102 name", ")", ")", ",", "", ")"),
                panels.stream().map(ExprPanel::getShowString).collect(Collectors.toList()));
        assertEquals(ExprPanelType.Member, panels.get(8).getType());
        assertEquals(Collections.singletonList("12"), panels.get(8).getValues());
    }

    /**
     * Gives m1 and m2 a FormulaPojo referencing Account, and gives m3 one referencing m3Dim, so a
     * test can point m3 at the main dimension.
     */
    private static CheckEnvironment checkEnv(String m3Dim) {
        CheckEnvironment env = new CheckEnvironment();
        env.setModelId(fx.modelId());
        env.setDataSetId(fx.datasetId());
        env.setMainDimNumber("Account");
        env.setFunctionMap(new HashMap<>(env(rule(IF_AVG)).getFunctionMap()));
        Map<String, FormulaPojo> pojos = new HashMap<>();
        for (String[] keyDim : new String[][]{{"m1", "Account"}, {"m2", "Account"}, {"m3", m3Dim}}) {
            FormulaPojo pojo = new FormulaPojo();
            pojo.setRefDimNumbers(set(keyDim[1]));
            pojos.put(keyDim[0], pojo);
        }
        env.setFormulaPojoMap(pojos);
        return env;
    }

    @Test
    void checksFormulaWhileEditing() {
        CheckEnvironment env = checkEnv("Entity");
        // The check records AVG aggregation for m3, links f1 to the member key m3 whose range it
        // supplies, collects m2 and m3 as right-side keys, and flags the IF with no else argument.
        parse(IF_AVG).doCheck(env);
        assertEquals(Integer.valueOf(AggType.AVG.getIndex()), env.getMemberAggTypeMap().get("m3"));
        assertEquals("m3", env.getFunKeyRefMemKeyMap().get("f1"));
        assertEquals(set("m2", "m3"), env.getRightMemberKeys());
        assertTrue(env.isIfHasNotParam());
        // Each of these must be rejected: Ancestor as the whole right side, a bare member as an IF
        // condition, a List on an unknown dimension Nope, a bare member inside AND, and DateDif
        // with unit 'X'.
        for (String bad : new String[]{"MBR:[m1]=@Ancestor[f2](Entity,`E0101`,1)", "MBR:[m1]=IF(MBR:[m2],1,2)",
                "MBR:[m1]=@AVGRange(MBR:[m3],@List[f1](Nope,RangeMemberSetFun))", "MBR:[m1]=AND(MBR:[m2],1>0)",
                "MBR:[m1]=@DateDif(MBR:[m2],MBR:[m3],'X')"}) {
            assertThrows(ParseException.class, () -> parse(bad).doCheck(checkEnv("Entity")), bad);
        }
        // The same formula fails once m3 references Account, the main dimension.
        assertThrows(ParseException.class, () -> parse(IF_AVG).doCheck(checkEnv("Account")));
    }
}
