/*
 * Turns a function name into the matching RuleFunction subclass by way of RuleFunctionEnum,
 * covering twelve named cases and falling back to the base RuleFunction for any other enum value.
 * The first two factories build a fresh object, one empty and one filled from a settings JSON
 * string. fromJsonString and getRealFunction restore a subclass from a base instance by copying
 * its fields, with the settings map shared rather than copied. The three switches list the same
 * cases, so a new function type must be added to all of them.
 */
package kd.epm.eb.common.rule.ruleFunction;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

import org.jetbrains.annotations.NotNull;

public class RuleFunctionFactory {
    /**
     * 根据函数名获得对应的函数对象
     */

    public static RuleFunction getFunction(@NotNull String functionName){
        // Switching on the enum needs a non-null value; a null from the lookup throws
        // NullPointerException here.
        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum){

            case Attribute:return  new AttributeRuleFunction(functionName);
            case IsAttribute:return  new IsAttributeRuleFunction(functionName);
            case GetAttribute:return  new GetAttributeRuleFunction(functionName);
            case Sibling:return  new SiblingRuleFunction(functionName);
            case Children:return  new ChildrenRuleFunction(functionName);
            case Relative:return  new  RelativeRuleFunction(functionName);
            case Ancestor:return  new AncestorRuleFunction(functionName);
            case Parent:return  new ParentRuleFunction(functionName);
            case CurrMBR:return  new CurrMBRRuleFunction(functionName);
            case List:return  new ListRuleFunction(functionName);
            case Date:return  new DateRuleFunction(functionName);
            case YearValue:return  new YearValueRuleFunction(functionName);
            // Enum values without a case of their own keep the base class, whose genRefMember only
            // handles "IsChild".
            default:return new RuleFunction(functionName);
        }
    }

    /**
     * Same mapping as above, but each constructor parses functionInfoStr into the settings map, or
     * starts an empty map when it is null.
     */
    public static RuleFunction getFunction(@NotNull String functionKey,String functionInfoStr,@NotNull String functionName){
        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum){
            case Attribute:return  new AttributeRuleFunction(functionKey,functionInfoStr,functionName);
            case IsAttribute:return  new IsAttributeRuleFunction(functionKey,functionInfoStr,functionName);
            case GetAttribute:return  new GetAttributeRuleFunction(functionKey,functionInfoStr,functionName);
            case Sibling:return  new SiblingRuleFunction(functionKey,functionInfoStr,functionName);
            case Children:return  new ChildrenRuleFunction(functionKey,functionInfoStr,functionName);
            case Relative:return  new  RelativeRuleFunction(functionKey,functionInfoStr,functionName);
            case Ancestor:return  new AncestorRuleFunction(functionKey,functionInfoStr,functionName);
            case Parent:return  new ParentRuleFunction(functionKey,functionInfoStr,functionName);
            case CurrMBR:return  new CurrMBRRuleFunction(functionKey,functionInfoStr,functionName);
            case List:return  new ListRuleFunction(functionKey,functionInfoStr,functionName);
            case Date:return  new DateRuleFunction(functionKey,functionInfoStr,functionName);
            case YearValue:return  new YearValueRuleFunction(functionKey,functionInfoStr,functionName);
            default:
                return  new RuleFunction(functionKey,functionInfoStr,functionName);
        }

    }

    public static RuleFunction fromJsonString(String funStr) {
        // JSON carries no subclass type, so it is read as a plain RuleFunction and then converted
        // by function name.
        RuleFunction ruleFunction =SerializationUtils.fromJsonString(funStr,RuleFunction.class);
        return getRealFunction(ruleFunction);
    }

    /**
     * 获得 真实的函数，不是基础的函数
     */
    public static RuleFunction getRealFunction(RuleFunction ruleFunction){
        // The default case returns the same instance; RuleFunction.analyzeRealMember checks for
        // that identity to decide whether to delegate.
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByName(functionName);
        switch (functionEnum){
            case Attribute:return  toChildFun(new AttributeRuleFunction(functionName),ruleFunction);
            case IsAttribute:return  toChildFun(new IsAttributeRuleFunction(functionName),ruleFunction);
            case GetAttribute:return  toChildFun(new GetAttributeRuleFunction(functionName),ruleFunction);
            case Sibling:return   toChildFun(new SiblingRuleFunction(functionName),ruleFunction);
            case Children:return  toChildFun(new ChildrenRuleFunction(functionName),ruleFunction);
            case Relative:return  toChildFun(new  RelativeRuleFunction(functionName),ruleFunction);
            case Ancestor:return  toChildFun(new AncestorRuleFunction(functionName),ruleFunction);
            case Parent:return  toChildFun(new ParentRuleFunction(functionName),ruleFunction);
            case CurrMBR:return  toChildFun(new CurrMBRRuleFunction(functionName),ruleFunction);
            case List:return  toChildFun(new ListRuleFunction(functionName),ruleFunction);
            case Date:return  toChildFun(new DateRuleFunction(functionName),ruleFunction);
            case YearValue:return  toChildFun(new YearValueRuleFunction(functionName),ruleFunction);
            default:return ruleFunction;
        }
    }


    private static RuleFunction toChildFun(RuleFunction childFun,RuleFunction ruleFunction){
        childFun.setFunctionKey(ruleFunction.getFunctionKey());
        childFun.setFunctionShowStr(ruleFunction.getFunctionShowStr());
        childFun.setBizRuleId(ruleFunction.getBizRuleId());
        childFun.setAllVals(ruleFunction.getAllVals());
        return childFun;
    }
}
