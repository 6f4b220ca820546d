/*
 * Pairs a budget control parameter with a control cause and builds user-facing messages from it.
 * The static factory creates an instance from a parameter and a Boolean flag. toString and
 * toWarnString read organisation, period and account members from the stored parameter, so the
 * parameter must be set before either is called.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;

/**
 * 使用IResultCause实现类
 */
public class ResultCause implements IResultCause, Serializable{
    private static final long serialVersionUID = 5701221156800222773L;
    /**
     * 控制参数
     */
    private IControlParam controlParam = null;
    @Override
    public void setControlParam(IControlParam controlParam) {
        this.controlParam = controlParam;
    }

    @Override
    public IControlParam getControlParam() {
        return this.controlParam;
    }

    private ControlCauseEnum cause = null;
    @Override
    public void setCause(ControlCauseEnum cause) {
        this.cause = cause;
    }

    @Override
    public ControlCauseEnum getCause() {
        return this.cause;
    }

    /**
     * 工厂方法，通过控制参数创建控制结果
     * @param controlParam 控制参数
     * @param isBeyond 是否超预算
     * @return IResultCause
     */
    public static IResultCause createFromControlParam(IControlParam controlParam,Boolean isBeyond){
        if (controlParam == null){
            ControlException.erorrOther("create result cause error! controlParam is null.");
        }
        IResultCause cause = new ResultCause();
        cause.setControlParam(controlParam);
        // The Boolean is unboxed here, so a null isBeyond throws NullPointerException.
        if(isBeyond){
            cause.setCause(ControlCauseEnum.PERMIT);
        }else{
            cause.setCause(ControlCauseEnum.BYOND);
        }
        return cause;
    }

    @Override
    public String toString() {
        //$1单位,$2科目余额不足。
        StringBuilder cause = new StringBuilder();

        cause.append("" +  this.getControlParam().getOrgUnit(true).getName() + "，");
        // When the business model is EB by model, the year name goes before the period name,
        // giving "<org>，<year> <period>，" instead of "<org>，<period>，".
        if(this.getControlParam().getBizModel().isEBByModel()) {
            cause.append("" + this.getControlParam().getYear(true).getName() + " " + this.getControlParam().getPeriod(true).getName() + "，");
        }else{
            cause.append("" + this.getControlParam().getPeriod(true).getName() + "，");
        }

        // Appends the localized insufficient-balance text, whose single placeholder is the account
        // name.
        cause.append(ResManager.loadResFormat("%1预算余额不足。","ResultCause_0","epm-eb-business",this.getControlParam().getAccount(true).getName()));
        return cause.toString();
    }

    @Override
    public String toWarnString() {
        // The six placeholders are filled in order: organisation name, organisation number, the
        // Entity dimension label, account name, account number, the Account dimension label.
        String casuse = ResManager.loadResFormat("%1%2%3%4%5%6已经超预算，是否继续"
                ,"ResultCause_1","epm-eb-business"
        ,this.getControlParam().getOrgUnit(true).getName(),this.getControlParam().getOrgUnit(true).getNumber(),SysDimensionEnum.Entity.getChineseName()
        ,this.getControlParam().getAccount(true).getName(),this.getControlParam().getAccount(true).getNumber(),SysDimensionEnum.Account.getChineseName());

        return casuse;
    }
}
