/*
 * Serializable description of a consolidation offset rule: its identity within a model, the sender
 * and receiver account members, and how a difference is handled through VarhandleEnum. It holds
 * values only and runs no checks. The account lists are stored and returned as the same
 * references, and every field starts null.
 */
package kd.epm.eb.business.combinoffset;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.enums.VarhandleEnum;

/**
 * 合并抵销规则：源科目、目标科目及差额处理方式
 */
public class OffsetRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long modelId;
    /**
     * Sender and receiver account lists are kept separately; nothing here requires them to match
     * in length or be non-empty.
     */
    private List<AccountMember> senderAccounts;
    private List<AccountMember> recvAccounts;
    private VarhandleEnum varhandle;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<AccountMember> getSenderAccounts() {
        return senderAccounts;
    }

    public void setSenderAccounts(List<AccountMember> senderAccounts) {
        // Stores the list reference itself, so later changes by the caller are visible here.
        this.senderAccounts = senderAccounts;
    }

    public List<AccountMember> getRecvAccounts() {
        return recvAccounts;
    }

    public void setRecvAccounts(List<AccountMember> recvAccounts) {
        this.recvAccounts = recvAccounts;
    }

    public VarhandleEnum getVarhandle() {
        return varhandle;
    }

    public void setVarhandle(VarhandleEnum varhandle) {
        this.varhandle = varhandle;
    }
}
