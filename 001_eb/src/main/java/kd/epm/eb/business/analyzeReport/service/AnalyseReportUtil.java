/*
 * Collects helper routines for analysis reports: reading which dimensions dimension groups and
 * judge conditions reference, parsing and rebuilding dimension-group formula strings, computing
 * comparison periods, rebuilding the member entries and member quotes of numeric dimension groups,
 * and moving report variable values between form parameters, the cache and entry rows. The formula
 * parser parseToFormulaNode scans characters once, keeping an operator stack and a node stack.
 * pushNode folds * and / as soon as their right operand arrives, matchLeftParentheses folds +, -,
 * commas and function calls when a ')' arrives, and relateAllNodes links what is left at the end.
 * parseToFrontNodes and parseToFormulaString convert between stored formula text and a list of
 * front-end node maps. Variable values travel as JSON under the MemberVarValInfo parameter, and
 * can be parked in the cache under a generated key for ten minutes and read back once.
 */
package kd.epm.eb.business.analyzeReport.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.constants.DimMemberTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;
import kd.epm.eb.common.analysereport.constants.LogicOperationEnum;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.formula.CalculateFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaCheckResult;
import kd.epm.eb.common.analysereport.pojo.formula.FormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.FunFormulaNode;
import kd.epm.eb.common.analysereport.pojo.formula.NumberFormulaNode;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimColInfo;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;
import kd.epm.eb.common.var.ReportVarUtil;

/**
 * Holds no instance fields; callers reach it through the eagerly created instance returned by
 * getInstance.
 */
public class AnalyseReportUtil {

    private static final AnalyseReportUtil instance = new AnalyseReportUtil();

    private static final String FORMKEY = "eb_rptvarreference";

    private static final Log log = LogFactory.getLog(AnalyseReportUtil.class);

    public static AnalyseReportUtil getInstance() {
        return instance;
    }

    /**
     * Metric data types counted as numeric here: currency, non-monetary and rate;
     * getMetricTypeQFilter matches a row when either its own metricdatatype or its metric's
     * datatype is one of them.
     */
    public static final List<String> dataTypes = Arrays.asList(
            MetricDataTypeEnum.CURRENCY.getIndex(),
            MetricDataTypeEnum.NONMONETARY.getIndex(),
            MetricDataTypeEnum.RATE.getIndex());

    /**
     * Fills one RefDimColInfo from both the judge conditions and the dimension groups the quote
     * refers to, so both sources merge into the same two sets before they are turned into strings
     * for the business model's dimensions.
     */
    public RefDimStrInfo getRefDimNumsByQuote(VarQuoteInfo varQuoteInfo, Long modelId, Long bizModelId) {
        RefDimColInfo refDimColInfo = new RefDimColInfo();
        selRefDimNumsOnCondition(refDimColInfo, varQuoteInfo.getRefConditionIds());
        selRefDimNumsOnDimGroup(refDimColInfo, varQuoteInfo.getRefDimGroupIds());
        return getRefDimNumsStr(refDimColInfo, modelId, bizModelId);
    }

    /**
     * Takes the business model's dimension numbers from the model cache in the cache's order and
     * delegates; that order decides the order inside the resulting strings.
     */
    public RefDimStrInfo getRefDimNumsStr(RefDimColInfo refDimColInfo, Long modelId, Long bizModelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<String> dimNums = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        return getRefDimNumsStr(refDimColInfo, dimNums);
    }

    /**
     * Walks dimNums, not the sets, so output order follows the dimension list and numbers in a set
     * but absent from dimNums are dropped. Example: dimNums [Entity, Account, Period], function
     * dims {Account} and param dims {Period, Entity} give "Account" and "Entity,Period"; with no
     * match a string stays empty.
     */
    public RefDimStrInfo getRefDimNumsStr(RefDimColInfo refDimColInfo, List<String> dimNums) {
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        dimNums.forEach(dimNum -> {
            if (refDimColInfo.getRefFunctionDims().contains(dimNum)) {
                sb1.append(dimNum).append(',');
            }
            if (refDimColInfo.getRefParamDims().contains(dimNum)) {
                sb2.append(dimNum).append(',');
            }
        });
        // Drops the comma appended after the last number; skipped when nothing was appended.
        if (sb1.length() > 0) {
            sb1.deleteCharAt(sb1.length() - 1);
        }
        if (sb2.length() > 0) {
            sb2.deleteCharAt(sb2.length() - 1);
        }
        return new RefDimStrInfo(sb1.toString(), sb2.toString());
    }

    public void selRefDimNumsOnDimGroup(RefDimColInfo refDimColInfo, Set<Long> dimGroupIds) {
        selRefDimNums(refDimColInfo, dimGroupIds, "eb_dimcombinationentity", null);
    }

    public void selRefDimNumsOnCondition(RefDimColInfo refDimColInfo, Set<Long> conditionIds) {
        selRefDimNums(refDimColInfo, conditionIds, "eb_judgecondition", null);
    }

    /**
     * Reads both reference columns of every record of formKey whose id is in objIds and adds the
     * parsed numbers to the two sets; a null or empty id set runs no query. When numNameSel is
     * given, the query also selects id, number and name and stores each record's number and name
     * under its id.
     */
    public void selRefDimNums(RefDimColInfo refDimColInfo, Set<Long> objIds, String formKey,
                              Map<Long, Pair<String, String>> numNameSel) {
        if (objIds != null && objIds.size() > 0) {
            String reffunctiondimsExp = "reffunctiondimnums,refparamdimnums";
            String selField = reffunctiondimsExp;
            if (numNameSel != null) {
                selField = selField + ",id,number,name";
            }
            // try-with-resources closes the DataSet even when a row fails to parse.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getRefDimNumsOnDimGroup", formKey,
                    selField, new QFilter("id", QCP.in, objIds).toArray(), null)) {
                for (Row row : dataSet) {
                    String reffunctiondimnums = row.getString("reffunctiondimnums");
                    String refparamdimnums = row.getString("refparamdimnums");
                    refDimColInfo.getRefFunctionDims().addAll(parserRefDimNums(reffunctiondimnums));
                    refDimColInfo.getRefParamDims().addAll(parserRefDimNums(refparamdimnums));

                    if (numNameSel != null) {
                        numNameSel.put(row.getLong("id"), new Pair<>(row.getString("number"), row.getString("name")));
                    }
                }
            }
        }
    }

    /**
     * Same merge as selRefDimNums for an object already loaded; a null object leaves both sets
     * unchanged.
     */
    public void selRefDimNumOnObj(DynamicObject object, RefDimColInfo refDimColInfo) {
        if (object != null) {
            String dimStrOnFunc = object.getString("reffunctiondimnums");
            refDimColInfo.getRefFunctionDims().addAll(parserRefDimNums(dimStrOnFunc));
            String dimStrOnParam = object.getString("refparamdimnums");
            refDimColInfo.getRefParamDims().addAll(parserRefDimNums(dimStrOnParam));
        }
    }

    /**
     * Splits on commas and drops empty pieces, so null or "" gives an empty list and "A,,B," gives
     * [A, B].
     */
    public List<String> parserRefDimNums(String dimNumStr) {
        List<String> result = new LinkedList<>();
        if (StringUtils.isNotEmpty(dimNumStr)) {
            for (String dimNum : dimNumStr.split(",")) {
                if (StringUtils.isNotEmpty(dimNum)) {
                    result.add(dimNum);
                }
            }
        }
        return result;
    }

    public FormulaCheckResult parseToFormulaNode(String formulaString, Long modelId, Long bizModelId, Boolean checkExist) {

        FormulaCheckResult checkResult = new FormulaCheckResult();

        //校验
        if (!StringUtils.isEmpty(formulaString) && !StringUtils.isEmpty(formulaString.trim())) {
            // op holds pending operators, '(' markers, the item type while an item is read, and
            // function ids. specialOp holds a one-character expectation, endNode or funArgs, set
            // after an item or ')'. nodes holds parsed operands.
            Stack<String> op = new Stack<>();
            Stack<String> specialOp = new Stack<>();
            Stack<FormulaNode> nodes = new Stack<>();
            StringBuilder formulaPartString = new StringBuilder();
            // While non-null, characters are collected into formulaPartString until this character
            // appears: '[' ends the item type after '@', and ']' ends its JSON body.
            Character endRecordChar = null;
            char[] chars = formulaString.toCharArray();
            for (char aChar : chars) {

                // Ordinary and non-breaking spaces are ignored in every state, so they also vanish
                // from names inside the JSON body.
                if (' ' == aChar || '\u00A0' == aChar) {
                    continue;
                }

                // 记录非特殊字符
                if (endRecordChar != null) {

                    // 上一个节点处理完了
                    if (endRecordChar == aChar) {

                        // 维度组合分割
                        if ('[' == endRecordChar) {
                            // Only the two item types are accepted; the type is parked on op until
                            // the body is read, so the closing ']' knows which node to build.
                            String type = formulaPartString.toString();

                            if (!"function".equals(type) && !"dimGroup".equals(type)) {
                                throw new KDBizException(ResManager.loadResFormat("存在错误的类型：%1", "AnalyseReportUtil_1", "epm-eb-business", type));
                            }

                            op.push(type);
                            endRecordChar = ']';
                        } else {
                            endRecordChar = null;
                            String dataMapJson = formulaPartString.toString();
                            // The JSON body is read as a map; only its id and name keys are used
                            // below.
                            Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(dataMapJson, HashMap.class);
                            String type = pop(op);

                            // A dimension group is a finished operand: it goes through pushNode so
                            // a pending * or / binds it at once, and endNode forces the next
                            // character to be an operator, ')' or ','.
                            if ("dimGroup".equals(type)) {
                                DimGroupFormulaNode dimGroupFormulaNode = new DimGroupFormulaNode();

                                //维度组合
                                long dimGroupId = Long.parseLong(dataMap.get("id"));
                                dimGroupFormulaNode.setDimCombinationId(dimGroupId);
                                dimGroupFormulaNode.setDimCombinationName(dataMap.get("name"));
                                pushNode(nodes, op, dimGroupFormulaNode);
                                checkResult.getRelateDimGroups().add(dimGroupId);
                                specialOp.push("endNode");
                            } else {
                                // 功能项
                                String index = dataMap.get("id");
                                String name = dataMap.get("name");
                                FunOperationEnum functionOperate = FunOperationEnum.getFunctionEnumByIndex(index);
                                if (functionOperate == null) {
                                    throw new KDBizException(ResManager.loadResFormat("错误的函数：%1", "AnalyseReportUtil_2", "epm-eb-business", index));
                                }

                                // The name in the JSON must equal the function's expression
                                // exactly, so a valid id paired with another name is rejected.
                                if (!functionOperate.getExpress().equals(name)) {
                                    throw new KDBizException(ResManager.loadKDString("函数编码与名称不对应", "AnalyseReportUtil_3", "epm-eb-business"));
                                }
                                op.push(index);
                                specialOp.push("funArgs");
                            }
                        }
                        // Starts a fresh buffer after each '[' or ']' so the type text never leaks
                        // into the JSON body.
                        formulaPartString = new StringBuilder();
                    } else {

                        //校验非法字符
                        if (aChar == '@') {
                            // An '@' while an item is still open means a new item began before the
                            // previous ']' closed.
                            throw new KDBizException(ResManager.loadResFormat("存在错误的字符：%1", "AnalyseReportUtil_8", "epm-eb-business", aChar));
                        }

                        formulaPartString.append(aChar);
                    }

                } else {
                    // Each expectation applies to one character only: it is popped here whether it
                    // is met or not.
                    String specialOperate = null;
                    if (specialOp.size() != 0) {
                        specialOperate = pop(specialOp);
                    }
                    boolean isEndNode = "endNode".equals(specialOperate);
                    // 如果是功能项，要紧跟着左半括号
                    if ("funArgs".equals(specialOperate) && '(' != aChar) {
                        // The error message pops the function id from op only to name the
                        // function; parsing ends there anyway.
                        throw new KDBizException(ResManager.loadResFormat("%1 函数后必须为括号", "AnalyseReportUtil_4", "epm-eb-business", FunOperationEnum.getFunctionEnumByIndex(pop(op))));
                    }

                    // After a dimension group or ')', only an operator accepted by
                    // isCalculateOperation, a ')' or a ',' may follow; anything else throws,
                    // quoting the last operand.
                    if (isEndNode) {
                        LogicOperationEnum logicOperate = LogicOperationEnum.getLogicEnumByExpress(String.valueOf(aChar));
                        if (!LogicOperationEnum.isCalculateOperation(logicOperate) && ')' != aChar && ',' != aChar) {
                            throw new KDBizException(ResManager.loadResFormat("存在错误的计算逻辑：%1", "AnalyseReportUtil_5", "epm-eb-business", pop(nodes).toString() + aChar));
                        }
                    }

                    // Digits and '.' accumulate into the current number; whether the text is a
                    // valid number is checked only when an operator or the end of input finishes
                    // it.
                    if (isNumerical(aChar)) {
                        formulaPartString.append(aChar);
                    } else {
                        NumberFormulaNode numberFormulaNode = null;
                        // A number directly before '@' or '(', as in "2(" , has no operator
                        // joining them and is rejected.
                        if ('@' == aChar || '(' == aChar) {
                            if (formulaPartString.length() != 0) {
                                throw new KDBizException(ResManager.loadKDString("数值列、函数或左括号处存在错误的计算逻辑", "AnalyseReportUtil_6", "epm-eb-business"));
                            }
                            // '@' starts an item. A '(' right after a function id opens its
                            // argument list and adds nothing. Any other '(' becomes an empty
                            // CalculateFormulaNode marked with a left parenthesis, passed through
                            // pushNode so a pending * or / wraps it, followed by a '(' marker on
                            // op. Example: in "(1+2)*(3)" the second group is attached as the
                            // right side of the product before its contents are parsed.
                            if ('@' == aChar) {
                                endRecordChar = '[';
                            }else if(op.size() == 0  || FunOperationEnum.getFunctionEnumByIndex(op.elementAt(op.size() - 1)) == null ) {

                                // 应对括号和括号契合的场景 "(公式1)*(公式2)"
                                CalculateFormulaNode calculateFormulaNode = new CalculateFormulaNode();
                                calculateFormulaNode.setHasLeftParentheses(true);
                                pushNode(nodes, op, calculateFormulaNode);
                                op.push(String.valueOf(aChar));
                            }

                        } else {

                            // The number, if any, that this operator ends.
                            if (formulaPartString.length() != 0) {
                                numberFormulaNode = createNumberNode(formulaPartString.toString());
                            }

                            // An operand must come before the operator unless the previous token
                            // was an item or ')'; so a leading sign, as in "-5" or "1*-2", throws.
                            if ('+' == aChar || '-' == aChar || '*' == aChar || '/' == aChar) {
                                pushNumberNode(nodes, op, numberFormulaNode, isEndNode, false);
                                op.push(String.valueOf(aChar));
                            } else if (',' == aChar) {
                                // A comma pushes the finished argument without pushNode, so it is
                                // not folded into a pending operator; the comma marker then
                                // separates it from the next argument until ')' links them.
                                pushNumberNode(nodes, op, numberFormulaNode, isEndNode, true);
                                op.push(String.valueOf(aChar));
                            } else if (')' == aChar) {
                                // ')' finishes the last operand, folds everything back to the
                                // matching '(' or function id through matchLeftParentheses, and
                                // then counts as a completed operand.
                                pushNumberNode(nodes, op, numberFormulaNode, isEndNode, false);
                                matchLeftParentheses(nodes, op, null);
                                specialOp.push("endNode");
                            } else {
                                // 其他特殊字符
                                throw new KDBizException(ResManager.loadResFormat("存在错误的字符：%1", "AnalyseReportUtil_8", "epm-eb-business", aChar));
                            }

                            formulaPartString = new StringBuilder();
                        }
                    }

                }

            }

            // Flushes a number at the very end; a formula that ends on an operator leaves one
            // operator too many and fails the count check below.
            if (formulaPartString.length() != 0) {
                pushNumberNode(nodes, op, createNumberNode(formulaPartString.toString()), false, false);
            }

            // Input that ends inside an @type[json] item is reported as a bad '@'.
            if (endRecordChar != null) {
                throw new KDBizException(ResManager.loadResFormat("存在错误的字符：%1", "AnalyseReportUtil_8", "epm-eb-business", "@"));
            }

            // Once * and / are folded and every ')' is resolved, each remaining operator must sit
            // between two nodes, so nodes must outnumber operators by exactly one. Example:
            // "1+2*3" ends with nodes [1, group(2*3)] and op [+].
            if (nodes.size() - op.size() != 1) {
                throw new KDBizException(ResManager.loadResFormat("存在多余的逻辑符号: %1", "AnalyseReportUtil_9", "epm-eb-business", pop(op)));
            }

            // A '(' still on op never met its ')'.
            if (op.contains(LogicOperationEnum.LEFTPARENTHESES.getExpress())) {
                throw new KDBizException(
                        ResManager.loadKDString("存在计算逻辑问题", "AnalyseReportUtil_11", "epm-eb-business")
                );
            }
            // Links the remaining nodes with the remaining + and - from right to left, leaving
            // only the head node on the stack.
            relateAllNodes(nodes, op, null);


            if (checkExist) {
                checkDimGroupExist(checkResult, modelId, bizModelId);
            }

            checkResult.setSuccess(true);
            // The head of the chain; for "1+2*3" it is node 1, linked by + to the product group.
            checkResult.setFormulaNode(pop(nodes));


        } else {
            throw new KDBizException(ResManager.loadKDString("公式不允许为空", "AnalyseReportUtil_0", "epm-eb-business"));
        }

        return checkResult;
    }

    /**
     * A null from ConvertUtils.toDecimal becomes a business error naming the offending text.
     */
    private NumberFormulaNode createNumberNode(String calculate) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(calculate);
        if (bigDecimal == null) {
            throw new KDBizException(ResManager.loadResFormat("存在错误的数值：%1", "AnalyseReportUtil_7", "epm-eb-business", calculate));
        }
        NumberFormulaNode numberFormulaNode = new NumberFormulaNode();
        numberFormulaNode.setNumericalValue(bigDecimal);
        return numberFormulaNode;
    }

    /**
     * A null number is allowed only right after an item or ')', whose operand is already on the
     * node stack. onlyPushNode bypasses operator folding and is used for commas.
     */
    private void pushNumberNode(Stack<FormulaNode> nodes, Stack<String> op, NumberFormulaNode numberFormulaNode, boolean isEndNode, boolean onlyPushNode) {
        if (numberFormulaNode == null) {
            if (!isEndNode) {
                throw new KDBizException(ResManager.loadKDString("存在逻辑问题", "AnalyseReportUtil_10", "epm-eb-business"));
            }
        } else {
            if (onlyPushNode) {
                nodes.push(numberFormulaNode);
            } else {
                pushNode(nodes, op, numberFormulaNode);
            }
        }
    }

    private boolean isNumerical(char aChar) {
        return (aChar >= '0' && aChar <= '9') || aChar == '.';
    }

    /**
     * Pushes an operand, first folding it into a pending * or / from op. Any other pending entry
     * (+, -, ',', '(' or a function id) is put back and the node is pushed as is, to be linked
     * later by matchLeftParentheses or relateAllNodes. This is what gives multiplication and
     * division precedence over addition and subtraction.
     */
    private void pushNode(Stack<FormulaNode> nodeStack, Stack<String> op, FormulaNode formulaNode) {
        int size = op.size();
        if (size == 0) {
            nodeStack.push(formulaNode);
        } else {
            String operate = pop(op);

            if ("*".equals(operate) || "/".equals(operate)) {
                FormulaNode preNode = pop(nodeStack);
                // An open product group, a CalculateFormulaNode without a right parenthesis, is
                // extended at the end of its inner chain; after 2*3, pushing 4 with * gives one
                // group 2*3*4, not a nested one.
                if (preNode instanceof CalculateFormulaNode) {
                    // A closed parenthesised group counts as a single operand and is wrapped in a
                    // new group: "(1+2)*3" becomes group[(1+2) * 3].
                    if (preNode.isHasRightParentheses()) {
                        CalculateFormulaNode calNode = new CalculateFormulaNode();
                        calNode.setInnerNode(preNode);
                        preNode.setLogicOperation(LogicOperationEnum.getLogicEnumByExpress(operate));
                        preNode.setNextNode(formulaNode);
                        nodeStack.push(calNode);
                    } else {
                        FormulaNode node = ((CalculateFormulaNode) preNode).getInnerNode();
                        while (node.getNextNode() != null) {
                            node = node.getNextNode();
                        }
                        node.setNextNode(formulaNode);
                        node.setLogicOperation(LogicOperationEnum.getLogicEnumByExpress(operate));
                        nodeStack.push(preNode);
                    }
                } else {
                    // A plain operand starts a new group whose inner chain is previous node,
                    // operator, new node; "2*3" becomes group[2 * 3].
                    CalculateFormulaNode calNode = new CalculateFormulaNode();
                    calNode.setInnerNode(preNode);
                    preNode.setLogicOperation(LogicOperationEnum.getLogicEnumByExpress(operate));
                    preNode.setNextNode(formulaNode);
                    nodeStack.push(calNode);
                }

            } else {
                // The deferred entry goes back on op unchanged, above the node just pushed.
                nodeStack.push(formulaNode);
                op.push(operate);
            }
        }
    }

    /**
     * Runs at ')': pops operands and entries back to the nearest '(' marker or function id and
     * links them into a chain. + and - link the previous node to the current one with that
     * operation, ',' links them without an operation, a '(' fills the waiting
     * CalculateFormulaNode, and a function id turns the chain into a FunFormulaNode. Any other
     * logic operation throws, as does an empty stack.
     */
    private void matchLeftParentheses(Stack<FormulaNode> nodes, Stack<String> op, FormulaNode node) {
        FormulaNode curNode = node;
        if (curNode == null) {
            curNode = pop(nodes);
        }

        String operate = pop(op);
        LogicOperationEnum logicOperation = LogicOperationEnum.getLogicEnumByExpress(operate);

        if (logicOperation != null) {
            switch (logicOperation) {

                case LEFTPARENTHESES: {
                    FormulaNode calNode = pop(nodes);

                    if (calNode instanceof CalculateFormulaNode) {
                        CalculateFormulaNode calculateNode = (CalculateFormulaNode) calNode;

                        // A group that already has its right parenthesis cannot be closed a second
                        // time.
                        if (calculateNode.isHasRightParentheses()) {
                            throw new KDBizException(
                                    ResManager.loadKDString("存在计算逻辑问题", "AnalyseReportUtil_11", "epm-eb-business")
                            );
                        }

                        // Plain "(expr)": the group pushed at '(' is still empty, so the parsed
                        // chain becomes its inner node and the group is marked closed.
                        if (calculateNode.getInnerNode() == null) {
                            calculateNode.setHasRightParentheses(true);
                            calculateNode.setInnerNode(curNode);
                        } else {
                            // The '(' group was attached by pushNode as the right side of a
                            // product; "2*(1+3)" gives group[2 * ( )]. The empty group sits after
                            // the first node of the product chain, or one step further when it is
                            // the third operand, and receives the parsed chain.
                            FormulaNode nextNode = calculateNode.getInnerNode().getNextNode();
                            if (nextNode == null) {
                                throw new KDBizException(
                                        ResManager.loadKDString("存在计算逻辑问题", "AnalyseReportUtil_11", "epm-eb-business")
                                );
                            }
                            nextNode.setHasRightParentheses(true);

                            if (nextNode instanceof CalculateFormulaNode) {
                                ((CalculateFormulaNode) nextNode).setInnerNode(curNode);
                            } else {
                                ((CalculateFormulaNode) nextNode.getNextNode()).setInnerNode(curNode);
                            }
                        }
                        nodes.push(calNode);
                    } else {
                        throw new KDBizException(
                                ResManager.loadKDString("存在计算逻辑问题", "AnalyseReportUtil_11", "epm-eb-business")
                        );
                    }
                    break;
                }

                // Links the previous operand to the current one with + or -, then continues with
                // the previous node as the chain head. Example: at ')' in "(1+2-3)" this yields 1
                // + 2 - 3 before the '(' is reached.
                case PLUS:
                case SUBTRACT: {
                    FormulaNode preNode = pop(nodes);
                    preNode.setLogicOperation(logicOperation);
                    preNode.setNextNode(curNode);
                    curNode = preNode;
                    matchLeftParentheses(nodes, op, curNode);

                    break;
                }

                default: {
                    throw new KDBizException(ResManager.loadResFormat("存在错误的逻辑符号：%1", "AnalyseReportUtil_12", "epm-eb-business", operate));
                }
            }

        } else {
            FunOperationEnum funOperation = FunOperationEnum.getFunctionEnumByIndex(operate);

            if (funOperation != null) {
                // Arguments are the chain nodes reached over a link with no operation, that is
                // over a comma; their count must equal the function's argument size. The finished
                // function node goes through pushNode so a pending * or / applies to it.
                List<FormulaNode> argNodes = getAllArgNodes(curNode);
                if (argNodes.size() != funOperation.getArgSize()) {
                    throw new KDBizException(ResManager.loadKDString("函数的参数数量不匹配", "AnalyseReportUtil_13", "epm-eb-business"));
                }
                FunFormulaNode funFormulaNode = new FunFormulaNode();
                funFormulaNode.setFunOperation(funOperation);
                funFormulaNode.setFunArgs(argNodes);
                pushNode(nodes, op, funFormulaNode);

            } else {
                // A comma links the previous argument to the current one without an operation and
                // keeps unwinding toward the function id.
                if (",".equals(operate)) {
                    FormulaNode preNode = pop(nodes);
                    preNode.setNextNode(curNode);
                    curNode = preNode;
                    matchLeftParentheses(nodes, op, curNode);
                }

            }
        }

    }

    /**
     * Popping an empty stack means the formula is unbalanced; it is reported as a business error
     * rather than EmptyStackException.
     */
    private <T> T pop(Stack<T> nodes) {
        if (nodes.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("存在计算逻辑问题", "AnalyseReportUtil_11", "epm-eb-business")
            );
        }

        return nodes.pop();
    }

    /**
     * Example: the chain a -(,)- b -(,)- c gives [a, b, c]; with a -(+)- b -(,)- c only a and c
     * are arguments, b staying inside a's chain. A null head gives no arguments.
     */
    private List<FormulaNode> getAllArgNodes(FormulaNode curNode) {
        List<FormulaNode> nodes = new ArrayList<>(16);
        if (curNode == null) {
            return nodes;
        }
        nodes.add(curNode);

        while (curNode.getNextNode() != null) {
            LogicOperationEnum logicOperation = curNode.getLogicOperation();
            curNode = curNode.getNextNode();
            if (logicOperation == null) {
                nodes.add(curNode);
            }
        }
        return nodes;
    }

    /**
     * Takes the top node, or the one passed in, pops its predecessor and the operator between
     * them, links predecessor to node with that operation, and recurses with the predecessor; when
     * op is empty the head is pushed back. Relies on the check in parseToFormulaNode that there is
     * one more node than operators.
     */
    private void relateAllNodes(Stack<FormulaNode> nodes, Stack<String> op, FormulaNode node) {
        if (op.size() == 0) {
            if (node != null) {
                nodes.push(node);
            }
            return;
        }

        if (node == null) {
            node = pop(nodes);
        }

        FormulaNode preNode = pop(nodes);
        String operate = pop(op);

        preNode.setNextNode(node);
        preNode.setLogicOperation(LogicOperationEnum.getLogicEnumByExpress(operate));

        relateAllNodes(nodes, op, preNode);
    }

    /**
     * Queries the referenced group ids restricted to the model and business model; any id not
     * returned, such as a group of another model or one that no longer exists, is listed in the
     * error. Repeated ids collapse through the set.
     */
    private void checkDimGroupExist(FormulaCheckResult formulaCheckResult, Long modelId, Long bizModelId) {
        List<Long> relateDimGroups = formulaCheckResult.getRelateDimGroups();
        if (relateDimGroups.size() == 0) {
            return;
        }
        QFilter qFilter = new QFilter("id", QCP.in, relateDimGroups);
        qFilter.and("model", QCP.equals, modelId);
        qFilter.and("bizmodel", QCP.equals, bizModelId);
        DynamicObjectCollection query = QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(), "id", new QFilter[]{qFilter});
        Set<Long> tmp = new HashSet<>(relateDimGroups);
        List<Long> existIds = query.stream().map(e -> (Long) e.getLong("id")).collect(Collectors.toList());
        tmp.removeAll(existIds);
        if (tmp.size() != 0) {
            throw new KDBizException(ResManager.loadResFormat("不存在id为 %1 的维度组合", "AnalyseReportUtil_14", "epm-eb-business", tmp.stream().map(String::valueOf).collect(Collectors.joining("、"))));
        }
    }

    /**
     * Computes the comparison period and requires it to be a member of the BudgetPeriod dimension
     * in the given model cache; otherwise throws naming the computed number.
     */
    public String calcPeriod(String period, IModelCacheHelper orCreate, boolean isRing) {
        String periodNum = calcPeriod(period, isRing);
        Member member = orCreate.getDimension("BudgetPeriod").getMember(periodNum);
        if (null == member) {
            throw new KDBizException(ResManager.loadResFormat("计算同比或环比，不存在期间：%1", "AnalyseRptTemplateService_1", "epm-eb-formplugin", periodNum));
        }
        return periodNum;
    }

    /**
     * Period numbers look like FY2023, FY2023.M03, FY2023.Q2 or FY2023.HF1. A bare year gives the
     * previous year. Year-on-year (isRing false) keeps the suffix and subtracts a year: FY2023.Q2
     * gives FY2022.Q2. Period-on-period steps back one month, half-year or quarter, wrapping into
     * the previous year: FY2023.M01 gives FY2022.M12, FY2023.HF2 gives FY2023.HF1, FY2023.Q1 gives
     * FY2022.Q4.
     */
    public String calcPeriod(String period, boolean isRing) {
        String[] split = period.split("\\.");
        int year = Integer.parseInt(split[0].replace("FY", ""));
        String stuff = split.length == 1 ? "" : split[1];
        String p = null;
        if (StringUtils.isEmpty(stuff)) {
            year--;
            p = "FY" + year;
        } else if (!isRing) {//同比
            year--;
            p = "FY" + year + "." + stuff;
        } else {//环比
            // Strips the first M, HF or Q to read the index; a suffix with any other text makes
            // parseInt throw NumberFormatException.
            int st = Integer.parseInt(stuff.replaceFirst("M", "").replaceFirst("HF", "").replaceFirst("Q", ""));
            // Months are written with two digits, half-years and quarters with one.
            if (stuff.contains("M")) {
                if (st == 1) {
                    year--;
                    st = 12;
                } else {
                    st--;
                }
                p = "FY" + year + ".M" + String.format("%02d", st);
            } else if (stuff.contains("HF")) {
                if (st == 1) {
                    year--;
                    st = 2;
                } else {
                    st--;
                }
                p = "FY" + year + ".HF" + st;
            } else {
                if (st == 1) {
                    year--;
                    st = 4;
                } else {
                    st--;
                }
                p = "FY" + year + ".Q" + st;
            }
        }
        return p;
    }


    /**
     * The two conditions are ORed, so a row passes when either field holds one of the numeric
     * types.
     */
    public QFilter getMetricTypeQFilter() {
        QFilter qFilter = new QFilter("metricdatatype", QCP.in, dataTypes);
        qFilter.or("metric.datatype", QCP.in, dataTypes);
        return qFilter;
    }

    /**
     * Rebuilds the member entries of every numeric-type dimension group in a dataset so they match
     * the dataset's current dimensions, and re-saves the member quotes those groups make. Rows for
     * dimensions no longer in the dataset are dropped, and new dimensions get their none member.
     * Saving runs in one transaction. Any exception, in the rebuild or the save, is only logged,
     * so callers are not told of failure.
     */
    public void updateDimGroups(Long modelId, Long datasetId) {
        //过滤出数值为维度组合
        QFilter qfilter = new QFilter("dataset", QCP.equals, datasetId);
        qfilter.and("model", QCP.equals, modelId);
        qfilter.and("dimgrouptype", QCP.equals, DimGroupTypeEnum.NUMBER.getIndex());
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qfilter, VariableTypeEnum.Combination.getMetadata(), null);
        DynamicObject[] combinations = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(VariableTypeEnum.Combination.getMetadata()));
        // No numeric groups in this dataset: nothing is saved and no quotes are written.
        if (combinations.length == 0) return;

        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        try {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
            List<DynamicObject> toSaveCombinations = new ArrayList<>(16);
            // id and seq are not copied, so each new entry row keeps its own identity and
            // position.
            Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "seq"));
            for (DynamicObject combination : combinations) {
                Long combineId = combination.getLong("id");
                Long accountId = combination.getLong("account.id");
                Long metricId = combination.getLong("metric.id");
                DynamicObjectCollection memberEntity = combination.getDynamicObjectCollection("memberentry");
                // Old rows are keyed by dimension number before the collection is cleared; if two
                // rows share a dimension, the later one wins.
                Map<String, DynamicObject> memberEntryMap = memberEntity.stream().collect(Collectors.toMap(e -> e.getString("dimension.number"), e -> e, (n1, n2) -> n2));
                memberEntity.clear();

                for (Dimension dimension : dimensionList) {
                    String number = dimension.getNumber();
                    Long dimensionId = dimension.getId();
                    // Account and Metric get no entry rows; their members come from the group's
                    // account and metric fields and only produce quotes.
                    if (SysDimensionEnum.Account.getNumber().equals(number)) {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, accountId, MemberQuoteResourceEnum.DimGroup, combineId));
                        continue;
                    }
                    if (SysDimensionEnum.Metric.getNumber().equals(number)) {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, metricId, MemberQuoteResourceEnum.DimGroup, combineId));
                        continue;
                    }
                    // A row is added for every other dimension, in dataset dimension order,
                    // whether or not an old row exists.
                    DynamicObject memberEntry = memberEntity.addNew();
                    DynamicObject entry = memberEntryMap.get(number);
                    if (null != entry) {
                        DynamicObjectUtils.copy(entry, memberEntry, ignoreKeys);
                        String dimMemberType = memberEntry.getString("dimmembertype");
                        // A parameter value produces a quote only on the budget period dimension,
                        // with dataset 0 and member type DIMENSIONPARAM.
                        if (DimMemberTypeEnum.PARAM.getIndex().equals(dimMemberType)) {//成员参数作为源向预算期间添加引用关系
                            DynamicObject param = memberEntry.getDynamicObject("member");
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number) && null != param) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId, param.getLong("id"), MemberTypeEnum.DIMENSIONPARAM, MemberQuoteResourceEnum.DimGroup, combineId));
                            }
                        } else if (DimMemberTypeEnum.MEMBER.getIndex().equals(dimMemberType)) {//具体成员作为源向对应维度添加引用关系
                            // A concrete member is quoted in its own dimension; its view, when
                            // set, is quoted too with dataset 0 and member type VIEW.
                            quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, memberEntry.getLong("member.id"), MemberQuoteResourceEnum.DimGroup, combineId));
                            DynamicObject dimView = memberEntry.getDynamicObject("dimview");
                            if (null != dimView) {
                                long dimViewId = dimView.getLong("id");
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId, dimViewId, MemberTypeEnum.VIEW, MemberQuoteResourceEnum.DimGroup, combineId));
                            }
                        }
                    } else {//新添加的维度补充默认成员以及数值为维度组合表外其他维度的引用关系
                        // A dimension with no old row is filled with its none member as a MEMBER
                        // entry with no view, and that member is quoted.
                        Long noneMemberId = dimension.getMember(dimension.getNoneNumber()).getId();
                        memberEntry.set("dimension", dimensionId);
                        memberEntry.set("dimmembertype", DimMemberTypeEnum.MEMBER.getIndex());
                        memberEntry.set("memberclasstype", SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber()));
                        memberEntry.set("member", noneMemberId);
                        memberEntry.set("dimview", 0L);
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, noneMemberId, MemberQuoteResourceEnum.DimGroup, combineId));
                    }
                }
                toSaveCombinations.add(combination);
            }

            // The group save and the MemberQuoteService save run inside one transaction; on
            // failure the transaction is marked for rollback before the exception reaches the
            // outer catch.
            try (TXHandle tx = TX.required("updateDimGroup")) {
                try {
                    SaveServiceHelper.save(toSaveCombinations.toArray(new DynamicObject[0]));
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        } catch (Exception ex) {
            log.error("update dimGroup failed:", ex);
        }
    }

    /**
     * Returns, for each dimension id, the period variable ids used by the given groups.
     * Formula-type groups are parsed, without the existence check, to add the groups they
     * reference one level deep. Then the numeric-type groups among all these ids are read, and
     * only entries of class eb_periodvariable count. A malformed formula makes the parse throw and
     * ends the whole call.
     */
    public Map<Long, Set<Long>> getDimGroupVarInfos(Set<Long> dimGroupIds) {
        Map<Long, Set<Long>> dimGroupVarInfoMap = new HashMap<>(16);
        Set<Long> dimGroupIds_all = new HashSet<>(dimGroupIds);

        QFilter formula = new QFilter("id", QCP.in, dimGroupIds);
        formula.and("dimgrouptype", QCP.equals, DimGroupTypeEnum.FORMULA.getIndex());
        DynamicObjectCollection formulas = QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
                "id, model, bizmodel, formula", new QFilter[]{formula});

        for (DynamicObject dynamicObject : formulas) {
            String formulaString = dynamicObject.getString("formula");
            if (StringUtils.isEmpty(formulaString)) {
                continue;
            }
            FormulaCheckResult formulaCheckResult = parseToFormulaNode(formulaString, dynamicObject.getLong("model"),
                    dynamicObject.getLong("bizmodel"), false);
            dimGroupIds_all.addAll(formulaCheckResult.getRelateDimGroups());
        }

        QFilter qFilter = new QFilter("id", QCP.in, dimGroupIds_all);
        qFilter.and("dimgrouptype", QCP.equals, DimGroupTypeEnum.NUMBER.getIndex());
        qFilter.and("memberentry.memberclasstype", QCP.equals, "eb_periodvariable");
        DynamicObjectCollection query = QueryServiceHelper.query(VariableTypeEnum.Combination.getMetadata(),
                "id, memberentry.dimension as dimension, memberentry.member as member", new QFilter[]{qFilter});

        for (DynamicObject dynamicObject : query) {
            long dimId = dynamicObject.getLong("dimension");
            // Groups by dimension id; the sets drop repeated variables.
            Set<Long> dimGroupVarInfo = dimGroupVarInfoMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
            dimGroupVarInfo.add(dynamicObject.getLong("member"));
        }
        return dimGroupVarInfoMap;
    }

    /**
     * Opens the analysis report form in a new main tab for template tempId. Report number and name
     * are passed only when non-empty, and a saved report opens its file in edit mode. Variable
     * values are serialized into the MemberVarValInfo parameter, and isReadOnly travels as "1" or
     * "0".
     */
    public void openBaseForm(Long tempId, boolean isReadOnly, AnalyseRptEntity rptData,
                             IFormView formView, CloseCallBack closeCallBack) {
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", "eb_analysereport");
        FormShowParameter formShowParameter = (FormShowParameter) BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam("tempid", String.valueOf(tempId));
        if (rptData != null) {
            if (kd.bos.util.StringUtils.isNotEmpty(rptData.getRptNumber())) {
                formShowParameter.setCustomParam("rptnumber", rptData.getRptNumber());
            }
            if (kd.bos.util.StringUtils.isNotEmpty(rptData.getRptName())) {
                formShowParameter.setCustomParam("rptname", rptData.getRptName());
            }
            if (rptData.isSaved()) {
                ((BaseShowParameter) formShowParameter).setPkId(rptData.getFileId());
                formShowParameter.setStatus(OperationStatus.EDIT);
            }
            if (!rptData.getMemberVarInfo().isEmpty()) {
                AnalyseReportUtil.getInstance().addVarValInfo4Params(rptData.getMemberVarInfo(),
                        formShowParameter.getCustomParams());
            }
        }
        formShowParameter.setCustomParam("isReadOnly", isReadOnly ? "1" : "0");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        formShowParameter.setCaption(ResManager.loadKDString("分析报告",
                "AnalyseReportListPlugin_16", "epm-eb-formplugin"));
        formView.showForm(formShowParameter);
    }

    /**
     * Loads the report through the cache and resolves its variable entry rows; a missing report
     * gives an empty map.
     */
    public Map<String, String> parseVarInfo(Long rptId) {
        DynamicObject rptObj = BusinessDataServiceHelper.loadSingleFromCache(rptId, "eb_analysereport");
        if (rptObj != null) {
            return parseVarInfo(rptObj.getDynamicObjectCollection("varentryentity"),
                    rptObj.getLong("model.id"));
        }

        return new HashMap<>(16);
    }

    /**
     * Groups variable entry rows by dimension number into (variable id, variable number, value
     * member id) objects, keeping row order within each dimension.
     */
    public Map<String, List<MemberVarValObj>> selValInfo(DynamicObjectCollection varRows) {
        Map<String, List<MemberVarValObj>> result = new HashMap<>();
        for (DynamicObject row : varRows) {
            String dimNum = row.getString("vardim.number");
            String varNum = row.getString("varitem.number");
            Long varValId = row.getLong("varvalid");
            Long varId = row.getLong("varitem.id");
            List<MemberVarValObj> varInfo = result.computeIfAbsent(dimNum, key -> new ArrayList<>(16));
            varInfo.add(new MemberVarValObj(varId, varNum, varValId));
        }
        return result;
    }

    /**
     * 解析出<变量编码, 变量值成员编码>
     */

    public Map<String, String> parseVarInfo(AnalyseRptEntity rptData) {
        // A saved report is read from its stored entries; an unsaved one resolves its in-memory
        // member variable info against the model cache.
        Map<String, String> memberVarValInfo;
        //已保存的报告
        if (rptData.isSaved()) {
            memberVarValInfo = AnalyseReportUtil.getInstance().parseVarInfo(rptData.getFileId());
        } else {
            memberVarValInfo = new HashMap<>();
            Map<String, List<MemberVarValObj>> memberVarInfo = rptData.getMemberVarInfo();
            if (memberVarInfo.size() > 0) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(rptData.getModelId());
                Map<String, String> map = new HashMap<>(1);
                memberVarInfo.forEach((dimNum, membVarInfos) -> {
                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    if (dimension != null && CollectionUtils.isNotEmpty(membVarInfos)) {
                        membVarInfos.forEach(varValObj -> {
                            Member member = dimension.getMember(varValObj.getVarValId());
                            // Values whose member is not found in the dimension are skipped.
                            if (null != member) {

                                // 年度变量直接取成员编码
                                if (varValObj.getVarNum().startsWith("@NextY") ||
                                        varValObj.getVarNum().startsWith("@LastY") ||
                                        varValObj.getVarNum().startsWith("@BaseY")) {
                                    // Year variables, whose numbers begin with @NextY, @LastY or
                                    // @BaseY, map straight to the chosen member's number.
                                    memberVarValInfo.put(varValObj.getVarNum(), member.getNumber());
                                } else {
                                    // Other variables are resolved through
                                    // ReportVarUtil.getVarValueNoError with a one-entry map from
                                    // "var!var" to the chosen member number; the map is cleared
                                    // after each variable so it never carries an earlier value.
                                    map.put(varValObj.getVarNum() + "!" + varValObj.getVarNum(), member.getNumber());
                                    memberVarValInfo.put(varValObj.getVarNum(),
                                            ReportVarUtil.getVarValueNoError(
                                                    rptData.getModelId(), varValObj.getVarNum(), map, dimNum));
                                }

                                map.clear();
                            }
                        });
                    }
                });

            }
        }

        return memberVarValInfo;
    }

    /**
     * Same resolution as the unsaved case, but for stored entry rows. Rows with an unknown member
     * or no variable number are skipped, and a repeated variable number keeps the last row's
     * value.
     */
    public Map<String, String> parseVarInfo(DynamicObjectCollection varRows, Long modelId) {
        Map<String, String> result = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, String> numMap = new HashMap<>(16);
        for (DynamicObject row : varRows) {
            String dimNum = row.getString("vardim.number");
            String varNum = row.getString("varitem.number");
            Long memberId = row.getLong("varvalid");
            Member member = modelCacheHelper.getMember(dimNum, memberId);
            if (null != member && null != varNum) {

                // 年度变量直接取成员编码
                if (varNum.startsWith("@NextY") || varNum.startsWith("@LastY") || varNum.startsWith("@BaseY")) {
                    result.put(varNum, member.getNumber());
                } else {
                    numMap.put(varNum + "!" + varNum, member.getNumber());
                    String realMembNum = ReportVarUtil.getVarValueNoError(modelId, varNum, numMap, dimNum);
                    result.put(varNum, realMembNum);
                }
                numMap.clear();
            }
        }
        return result;
    }

    /**
     * Moves the serialized variable values out of params into the cache under MemberVarValInfo
     * plus a new global id for ten minutes, leaving only that id in params as varCacheKey. Without
     * a String value nothing is cached, though a non-String entry is still removed.
     */
    public void cacheVarValInfo2Redis(Map<String, Object> params) {
        String valStr = getVarValStrFromParam(params, true);
        if (valStr != null) {
            String varCacheId = String.valueOf(GlobalIdUtil.genGlobalLongId());
            Cache.get().set("MemberVarValInfo" + varCacheId, valStr, 10, TimeUnit.MINUTES);
            params.put("varCacheKey", varCacheId);
        }
    }

    /**
     * Counterpart of cacheVarValInfo2Redis: reads the cached JSON by varCacheKey and removes it,
     * so a second call with the same params gets an empty map, as does a missing key or an expired
     * entry. JSON that cannot be read throws KDBizException, and the entry stays in the cache.
     */
    public Map<String, List<MemberVarValObj>> getAndDelVarValInfoFromCache(Map<String, Object> params) {
        String cacheKey = (String) params.get("varCacheKey");
        if (StringUtils.isNotEmpty(cacheKey)) {
            ICache cache = Cache.get();
            String cacheStr = cache.get("MemberVarValInfo" + cacheKey);
            if (StringUtils.isNotEmpty(cacheStr)) {
                Map<String, List<MemberVarValObj>> result = null;
                ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
                try {
                    result = objectMapper.readValue(cacheStr, new TypeReference<Map<String, List<MemberVarValObj>>>() {
                    });
                    cache.remove("MemberVarValInfo" + cacheKey);
                    return result;
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        return new HashMap<>();
    }

    /**
     * Stores the values as JSON in params, replacing any earlier value; read back by
     * getVarValStrFromParam and getVarValInfoFromParam.
     */
    public void addVarValInfo4Params(Map<String, List<MemberVarValObj>> varValInfo, Map<String, Object> params) {
        params.put("MemberVarValInfo", SerializationUtils.toJsonString(varValInfo));
    }

    /**
     * Returns only a String value; with remove true the entry is taken out of params whatever its
     * type.
     */
    public String getVarValStrFromParam(Map<String, Object> params, boolean remove) {
        Object val = remove ? params.remove("MemberVarValInfo") : params.get("MemberVarValInfo");
        if (val instanceof String) {
            return (String) val;
        }
        return null;
    }

    /**
     * Deserializes without removing the parameter; no value gives an empty map, and unreadable
     * JSON throws KDBizException.
     */
    public Map<String, List<MemberVarValObj>> getVarValInfoFromParam(Map<String, Object> params) {
        String cacheStr = getVarValStrFromParam(params, false);
        if (cacheStr != null) {
            ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
            try {
                return objectMapper.readValue(cacheStr, new TypeReference<Map<String, List<MemberVarValObj>>>() {
                });
            } catch (Exception e) {
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
        return new HashMap<>(16);
    }

    /**
     * Converts values keyed by dimension number into two maps, dimension id to variable ids and
     * variable id to value member id, then appends rows. If the same variable id appears twice,
     * the later value wins.
     */
    public boolean buildVarEntryRows(Map<String, List<MemberVarValObj>> varValObjs,
                                     DynamicObjectCollection entryRows, IModelCacheHelper modelCacheHelper) {

        Map<Long, Long> varValInfo = new HashMap<>(16);
        Map<Long, Set<Long>> memberVarInfo = new HashMap<>(16);
        varValObjs.forEach((dimNum, varsInfo) -> {
            Long dimId = modelCacheHelper.getDimension(dimNum).getId();
            Set<Long> varIds = memberVarInfo.computeIfAbsent(dimId, key -> new HashSet<>(16));
            varsInfo.forEach(varValObj -> {
                varIds.add(varValObj.getVarId());
                varValInfo.put(varValObj.getVarId(), varValObj.getVarValId());
            });
        });

        return buildVarEntryRows(entryRows, memberVarInfo, varValInfo, modelCacheHelper);
    }

    /**
     * Appends one entry row per (dimension, variable) pair whose dimension and period variable
     * both load; rows already present are kept. Each row gets a new global id, and the value text
     * and id are set only when the recorded member exists in that dimension. Returns true when at
     * least one row was appended, and false for empty input.
     */
    public boolean buildVarEntryRows(DynamicObjectCollection entryRows, Map<Long, Set<Long>> memberVarInfo,
                                     Map<Long, Long> varValInfo, IModelCacheHelper modelCacheHelper) {

        Count rowChanged = new Count();
        if (memberVarInfo.size() > 0) {
            Set<Long> dimIds = new HashSet<>(memberVarInfo.size());
            Set<Long> allVIds = new HashSet<>(16);

            memberVarInfo.forEach((dId, vIds) -> {
                dimIds.add(dId);
                allVIds.addAll(vIds);
            });

            Map<Long, DynamicObject> dimObjs = new HashMap<>(dimIds.size());
            Map<Long, DynamicObject> varObjs = new HashMap<>(allVIds.size());

            // Loads all dimensions and all variables in two batch queries rather than one query
            // per pair.
            DynamicObject[] objs = BusinessDataServiceHelper.load("epm_dimension", "id,number,name",
                    new QFilter("id", QCP.in, dimIds).toArray());
            if (objs != null) {
                for (DynamicObject obj : objs) {
                    dimObjs.put(obj.getLong("id"), obj);
                }
            }
            objs = BusinessDataServiceHelper.load("eb_periodvariable",
                    "id,number,name,grouptype",
                    new QFilter("id", QCP.in, allVIds).toArray());
            if (objs != null) {
                for (DynamicObject obj : objs) {
                    varObjs.put(obj.getLong("id"), obj);
                }
            }

            memberVarInfo.forEach((dId, vIds) -> {
                DynamicObject dimObj = dimObjs.get(dId);
                if (dimObj != null) {
                    String dimNumber = dimObj.getString("number");
                    for (Long vId : vIds) {
                        DynamicObject varObj = varObjs.get(vId);
                        if (varObj != null) {
                            DynamicObject newRow = entryRows.addNew();
                            newRow.set("id", GlobalIdUtil.genGlobalLongId());
                            newRow.set("vardim", dimObj);
                            newRow.set("varitem", varObj);
                            rowChanged.addOne();

                            //有该变量的赋值时，设置进来
                            Long varValRecord = varValInfo.get(vId);
                            if (varValRecord != null) {
                                Member valMember = modelCacheHelper.getMember(dimNumber, varValRecord);
                                if (valMember != null) {
                                    newRow.set("varvaltext", valMember.getName());
                                    newRow.set("varvalid", varValRecord);
                                }
                            }
                        }
                    }
                }

            });
        }
        return rowChanged.getCount() > 0;
    }

    public Long getBaseYearVarId(Long modelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId).and("number", QCP.equals, "@BaseY");
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable",
                "id", qFilter.toArray());
        if (obj != null) {
            return obj.getLong("id");
        }
        return 0L;
    }

    public List<Map<String, String>> parseToFrontNodes(String formulaString) {
        List<Map<String, String>> formulaNodeList = new ArrayList<>(16);
        if (StringUtils.isEmpty(formulaString)) {
            return formulaNodeList;
        }
        char[] chars = formulaString.toCharArray();
        Character endRecordChar = null;
        StringBuilder recordString = new StringBuilder();
        String formulaType = null;
        for (char aChar : chars) {

            // 记录非特殊字符
            if (endRecordChar != null) {

                // 上一个节点处理完了
                if (endRecordChar == aChar) {

                    // 维度组合分割
                    if ('[' == aChar) {
                        // The text between '@' and '[' is the item type; the JSON body is then
                        // read until ']'.
                        formulaType = recordString.toString();
                        endRecordChar = ']';
                    } else {
                        endRecordChar = null;

                        // An empty body, as in "@dimGroup[]", is rejected and the message names
                        // the type.
                        if (recordString.length() == 0) {
                            throw new KDBizException(ResManager.loadResFormat("错误的类型参数：类型 %1 参数 %2",
                                    "DimensionCombinationEditNewPlugin_8", "epm-eb-formplugin",
                                    formulaType, recordString.toString()));
                        }

                        Map<String, String> nodeInfos = (Map<String, String>) SerializationUtils.fromJsonString(
                                recordString.toString(), HashMap.class);
                        formulaNodeList.add(createFormulaNode(nodeInfos, formulaType));
                        formulaType = null;
                    }
                    recordString = new StringBuilder();
                } else {
                    recordString.append(aChar);
                }

            } else {
                // Text collected before '@' is emitted first, so text and items keep their order.
                if ('@' == aChar) {
                    if (recordString.length() != 0) {
                        formulaNodeList.add(createTextNode(recordString.toString()));
                        recordString = new StringBuilder();
                    }
                    endRecordChar = '[';
                } else {
                    recordString.append(aChar);
                }
            }

        }

        // Trailing text is emitted; if the string ends inside an item, the partial type or body is
        // emitted as text as well.
        if (recordString.length() != 0) {
            formulaNodeList.add(createTextNode(recordString.toString()));
        }

        return formulaNodeList;
    }

    /**
     * type is put first, so a type key inside the JSON would replace it.
     */
    private Map<String, String> createFormulaNode(Map<String, String> nodeInfos, String operate) {
        Map<String, String> formulaNodeMap = new HashMap<>(16);
        formulaNodeMap.put("type", operate);
        formulaNodeMap.putAll(nodeInfos);
        return formulaNodeMap;
    }

    private Map<String, String> createTextNode(String text) {
        Map<String, String> textNodeMap = new HashMap<>(16);
        textNodeMap.put("type", "text");
        textNodeMap.put("data", text);
        return textNodeMap;
    }

    public String parseToFormulaString(List<Map<String, String>> formulaNodes, StringBuilder formulaToShow,
                                       Pair<String, String> baseInfo) {
        if (formulaNodes.size() == 0) {
            return null;
        }
        StringBuilder formulaString = new StringBuilder();
        for (Map<String, String> formulaNode : formulaNodes) {
            String data = formulaNode.get("data");
            if (data == null) {
                data = formulaNode.get("name");
            }

            String type = formulaNode.get("type");

            //文本
            if ("text".equals(type)) {
                formulaString.append(data);
            } else {
                String id = formulaNode.get("id");
                FunOperationEnum funOperation = FunOperationEnum.getFunctionEnumByIndex(id);
                //函数
                if (funOperation != null) {
                    formulaString.append("@function[");
                } else {
                    //维度组合
                    formulaString.append("@dimGroup[");
                }
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("id", id);
                data = getUpdatedName(baseInfo, id, data);

                dataMap.put("name", data);
                formulaString.append(SerializationUtils.toJsonString(dataMap));
                formulaString.append("]");
            }

            if (formulaToShow != null) {
                formulaToShow.append(data);
            }
        }

        return formulaString.toString();
    }

    /**
     * baseInfo.p1 must be a String id; a node whose id equals it takes baseInfo.p2 as its name, so
     * ("7", "Sales") renames group 7 to Sales.
     */
    private String getUpdatedName(Pair<String, String> baseInfo, String id, String data) {
        if (baseInfo == null) {
            return data;
        }

        String pkId = (String) baseInfo.p1;
        if (pkId.equals(id)) {
            return baseInfo.p2;
        }

        return data;
    }


    /**
     * Maps each template id (finterid) to the file id of its attachment of bill type
     * eb_analysereporttemplate; when one template has several attachments, the last row read wins.
     */
    public Map<String, String> getFileUrl(Set<String> tempIdsStr) {
        Map<String, String> result = new HashMap<>(16);
        String selectFields = "ffileid,finterid";
        QFilter qf = new QFilter("finterid", QCP.in, tempIdsStr);
        QFilter qf1 = new QFilter("fBillType", QCP.equals, "eb_analysereporttemplate");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getFileUrl", "bos_attachment",
                selectFields,
                new QFilter[]{qf, qf1}, null)) {
            for (Row row : dataSet) {
                result.put(row.getString("finterid"), row.getString("ffileid"));
            }
        }
        return result;
    }

    /**
     * Opens the import page for analysis report templates or variables: isTemp chooses both the
     * title and the import plugin class, and model and business model ids are passed as strings
     * only when IDUtils treats them as non-empty.
     */
    public void openImportPage(IFormView formView, boolean isTemp, Long modelId, Long bizModelId,
                               CloseCallBack closeCallBack) {
        String title = isTemp ? ResManager.loadKDString("分析报告模板", "AnalyseReportUtil_15", "epm-eb-business") :
                ResManager.loadKDString("分析报告变量", "AnalyseReportUtil_16", "epm-eb-business");
        Map<String, Object> customParam = new HashMap<>(16);
        if (IDUtils.isNotEmptyLong(modelId)) {
            customParam.put("modelId", modelId.toString());
        }
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            customParam.put("bizModelId", bizModelId.toString());
        }

        String cusPluginName = isTemp ?
                "kd.epm.eb.formplugin.analysereport.ARptTemplateImportPlugin" :
                "kd.epm.eb.formplugin.analysereport.ARptVarImportPlugin";
        BillImpExpUtils.openImportTempPage(formView, customParam, null, title, cusPluginName, closeCallBack);
    }
}
