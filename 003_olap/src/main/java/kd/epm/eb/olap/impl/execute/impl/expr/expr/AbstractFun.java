/*
 * Base for function nodes in a rule formula, giving each one a key that identifies it in panels
 * and environment lookups.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;

import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.olap.impl.execute.face.IExpress;

/**
 * 函数节点的基类：函数key（公式中 @函数名[key] 的key，没有时自动生成）
 */
public abstract class AbstractFun implements IExpress {

    private String funKey;

    /** 函数key：公式中写了 [key] 时为该key，否则为生成的唯一key */
    public String getFunKey() {
        // The key is generated lazily and stored, so later calls return the same key and
        // hasFunKey() then answers true.
        if (funKey == null) {
            funKey = GlobalIdUtil.genStringId();
        }
        return funKey;
    }

    public void setFunKey(String funKey) {
        this.funKey = funKey;
    }

    /** 公式中是否写了函数key */
    public boolean hasFunKey() {
        return funKey != null;
    }

    public abstract List<IExpress> getChildren();
}
