/*
 * Tests BalanceCheck, which sets each control line's amount against its budget balance and records
 * the result on the ControlParameter of a bill. param builds an EXECUTE line for one account with
 * budget, used and amend amounts on a fixed cell, and bizModel loads every fixture dimension into
 * a BizModel. The first test covers over-budget lines, an exact fit, a check with no lines and
 * re-checking a saved bill. The second saves occupation records for two lines, re-checks with one
 * line dropped and looks for a single release record. ModelCacheContext is cleared after each
 * test.
 */
package kd.epm.eb.control.impl.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.testkit.ModelFixture;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.impl.model.ControlParameter;
import kd.epm.eb.control.utils.BgControlRecordUtils;

class BalanceCheckTest {

    @AfterEach
    void tearDown() {
        ModelCacheContext.remove();
    }

    private static ControlParam param(BizModel model, String account, String budget, String used, String amend) {
        ControlParam p = new ControlParam();
        p.setBizModel(model);
        p.setControlType(ControlTypeEnum.EXECUTE);
        BgControlSetting setting = new BgControlSetting();
        setting.setId(DB.genGlobalLongId());
        p.setSetting(setting);
        // Every line uses the same cell apart from Account, so lines differ only by account.
        String[][] cell = {{"Entity", "E0101"}, {"Account", account}, {"BudgetPeriod", "FY2026.M01"}, {"Version", "V01"},
                {"Currency", "CNY"}, {"Metric", "Money"}, {"ChangeType", "Execute"}, {"DataType", "Budget"}};
        for (String[] c : cell) {
            // Each member is set for both values of the flag, so both sides of the line hold the
            // same cell.
            p.setMember(true, c[0], new Member(null, c[1], c[1]));
            p.setMember(false, c[0], new Member(null, c[1], c[1]));
        }
        p.setBudgetAmount(new BigDecimal(budget));
        p.setUsedAmount(new BigDecimal(used));
        // Amount and amend get the same value, which is the amount checked against the balance.
        p.setAmount(new BigDecimal(amend));
        p.setAmend(new BigDecimal(amend));
        p.setOccupation(true);
        return p;
    }

    private static BizModel bizModel() {
        ModelFixture fx = ModelFixture.create();
        BizModel model = new BizModel();
        model.setId(fx.modelId());
        model.setReportType("7");
        List<Dimension> dims = new ArrayList<>();
        for (String n : fx.dimNumbers()) {
            dims.add(Dimension.loadFormCache(fx.cache().getDimension(n)));
        }
        model.setDimension(dims);
        return model;
    }

    /** L1: amounts of the bill are set against each budget's balance; an over-budget line fails with its cause */
    @Test
    void balanceCheck() {
        BizModel model = bizModel();
        ControlParameter parameter = new ControlParameter().setBizId(String.valueOf(DB.genGlobalLongId())).setEntityNumber("er_bill");
        parameter.getDataManager().setModel(model);
        // Balance arithmetic, used plus amount against budget: ok is 20 + 50 = 70 within 100, over
        // is 80 + 50 = 130 beyond 100, so one cause and a BEYOND result are expected.
        ControlParam ok = param(model, "A0101", "100", "20", "50");
        ControlParam over = param(model, "A0102", "100", "80", "50");
        BalanceCheck check = BalanceCheck.getInterface(new LogStats());
        check.setNeedOccupation(false);
        boolean pass = check.setParameter(parameter).setControlParams(Arrays.<IControlParam>asList(ok, over)).calc();
        assertFalse(pass);
        assertEquals(ControlResultEnum.BEYOND, parameter.getResult().getResult());
        assertEquals(1, parameter.getResult().getCauses().size());
        assertFalse(ok.isBeyondBudget());
        assertTrue(over.isBeyondBudget());

        ControlParameter second = new ControlParameter().setBizId(String.valueOf(DB.genGlobalLongId())).setEntityNumber("er_bill");
        second.getDataManager().setModel(model);
        // Here 20 + 80 = 100 equals the budget, and the check is expected to pass, so reaching the
        // budget exactly is allowed.
        ControlParam fits = param(model, "A0101", "100", "20", "80");
        BalanceCheck again = BalanceCheck.getInterface(new LogStats());
        again.setNeedOccupation(false);
        assertTrue(again.setParameter(second).setControlParams(Collections.<IControlParam>singletonList(fits)).calc());
        assertEquals("success", second.getResult().getCode());
        // With no control lines set and a null LogStats the check is expected to return false.
        assertFalse(BalanceCheck.getInterface(null).setParameter(second).calc());

        ControlParameter billB = new ControlParameter().setBizId(String.valueOf(DB.genGlobalLongId())).setEntityNumber("er_bill");
        billB.getDataManager().setModel(model);
        ControlParam lineB = param(model, "A0101", "100", "20", "30");
        // The line carries the bill's id so the records saved below belong to that bill.
        lineB.setBizId(billB.getBizId());
        BalanceCheck submit = BalanceCheck.getInterface(new LogStats());
        assertTrue(submit.setParameter(billB).setControlParams(Collections.<IControlParam>singletonList(lineB)).calc());
        // After the bill's records are saved, checking the same line for the same bill again is
        // still expected to pass.
        BgControlRecordUtils.save(submit.getBgControlRecords());
        assertTrue(BalanceCheck.getInterface(new LogStats()).setParameter(billB).setControlParams(Collections.<IControlParam>singletonList(lineB)).calc());
    }

    /**
     * Turns a line into an OCCUPATION line of the given bill, with ChangeType set to Occupation on
     * both sides.
     */
    private static void occupy(ControlParam p, ControlParameter bill) {
        p.setControlType(ControlTypeEnum.OCCUPATION);
        p.setBizId(bill.getBizId());
        p.setMember(true, "ChangeType", new Member(null, "Occupation", "Occupation"));
        p.setMember(false, "ChangeType", new Member(null, "Occupation", "Occupation"));
    }

    /** a re-submitted bill that dropped a line, checked for occupation and execution together, releases that line once */
    @Test
    void droppedLineReleasedOnce() {
        BizModel model = bizModel();
        ControlParameter bill = new ControlParameter().setBizId(String.valueOf(DB.genGlobalLongId())).setEntityNumber("er_bill");
        bill.getDataManager().setModel(model);
        bill.getControlManager().setOccupation(true);
        bill.getControlManager().setStandard(true);
        List<IControlParam> lines = new ArrayList<>();
        for (String acc : new String[]{"A0101", "A0102"}) {
            ControlParam p = param(model, acc, "100", "0", "20");
            occupy(p, bill);
            lines.add(p);
        }
        BalanceCheck submit = BalanceCheck.getInterface(new LogStats());
        // Both accounts occupy 20 each against a budget of 100 with nothing used, so the first
        // submit passes and its records are saved.
        assertTrue(submit.setParameter(bill).setControlParams(lines).calc());
        BgControlRecordUtils.save(submit.getBgControlRecords());

        ControlParam kept = param(model, "A0101", "100", "0", "20");
        occupy(kept, bill);
        ControlParam executed = param(model, "A0101", "100", "0", "5");
        executed.setBizId(bill.getBizId());
        BalanceCheck again = BalanceCheck.getInterface(new LogStats());
        // The resubmit keeps A0101's occupation and adds an execute line of 5 for the same bill,
        // leaving A0102 out.
        again.setParameter(bill).setControlParams(Arrays.<IControlParam>asList(kept, executed)).calc();
        // Only records marked deleted for account A0102 are kept, the release of the dropped line.
        List<BgControlRecord> dropped = again.getBgControlRecords().stream().filter(r -> r.isDel() && "A0102".equals(r.getMemberNumber("Account"))).collect(Collectors.toList());
        assertEquals(1, dropped.size());
        // compareTo is used because BigDecimal equals also compares scale; the release is expected
        // to reverse the full 20 occupied.
        assertEquals(0, new BigDecimal("-20").compareTo(dropped.get(0).getAmount()));
    }
}
