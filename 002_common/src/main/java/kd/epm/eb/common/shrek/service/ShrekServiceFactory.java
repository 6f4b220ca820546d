/*
 * Holds the shared structure services, one member helper and one dynamic-calc implementation, each
 * created once when the class loads and shared by all callers.
 */
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.shrek.service.impl.DynamicCalc;
import kd.epm.eb.common.shrek.service.interfaces.IDynamicCalc;

/**
 * 多维数据库结构服务
 */
public class ShrekServiceFactory {

    /** 维度成员 */
    public static final ShrekMemberServiceHelper SHREK_MEMBER = new ShrekMemberServiceHelper();

    /** 动态计算同步 */
    public static final IDynamicCalc DYNAMIC_CALC = new DynamicCalc();

    private ShrekServiceFactory() {
    }
}
