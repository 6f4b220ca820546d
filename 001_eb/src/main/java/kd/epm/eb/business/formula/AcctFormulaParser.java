/*
 * Turns the parameters of a VBud formula into a BudFormulaConfig. The first two parameters are
 * looked up in the database as the model code and the dataset code. Each later dim@member pair is
 * resolved through the model's member cache. Surrounding quotes are stripped from every parameter
 * first. An unknown model, an unknown dataset or a malformed pair throws KDBizException. An
 * unknown or blank member is recorded with id 0 and the NOT_EXIST number.
 */
package kd.epm.eb.business.formula;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 科目取数公式的参数解析。预算表取数（VBud）的参数：体系编码、数据集编码、其后每项为 维度编码@成员编码
 * （也可用 : 或 = 分隔）。不存在的成员解析为编码 "@"，由执行方报“成员不存在”。
 */
public class AcctFormulaParser {

    public static final String TYPE_VBUD = "VBud";

    public static final String NOT_EXIST = "@";

    private AcctFormulaParser() {
    }

    /**
     * Returns Object, but the result is a BudFormulaConfig whenever no exception is thrown. The
     * type name is compared ignoring case, so vbud is accepted. For example, M1, DS1,
     * Account@A100, Entity: gives model M1, dataset DS1, Account resolved if found in the cache,
     * and Entity mapped to NOT_EXIST because its member is blank.
     */
    public static Object parser(String type, List<String> params) {
        if (!TYPE_VBUD.equalsIgnoreCase(type)) {
            throw new KDBizException(ResManager.loadResFormat("不支持的公式类型：%1", "AcctFormulaParser_1", "epm-eb-business", type));
        }
        if (params == null || params.size() < 2) {
            throw new KDBizException(ResManager.loadKDString("公式参数不完整：需要体系和数据集。", "AcctFormulaParser_2", "epm-eb-business"));
        }
        String modelNumber = unquote(params.get(0));
        String datasetNumber = unquote(params.get(1));
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,name,shownumber",
                new QFilter("shownumber", "=", modelNumber).toArray());
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的体系不存在", "AcctFormulaParser_3", "epm-eb-business", modelNumber));
        }
        long modelId = model.getLong("id");
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "id,name,number",
                new QFilter("model", "=", modelId).and("number", "=", datasetNumber).toArray());
        if (dataset == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的数据集不存在", "AcctFormulaParser_4", "epm-eb-business", datasetNumber));
        }
        BudFormulaConfig config = new BudFormulaConfig();
        config.setModel(new BasedataPojo(modelId, model.getString("name"), modelNumber));
        config.setDataset(new BasedataPojo(dataset.getLong("id"), dataset.getString("name"), datasetNumber));
        // Members are resolved from this per-model cache rather than from the database.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (int i = 2; i < params.size(); i++) {
            String p = unquote(params.get(i));
            // Blank entries, such as '' or whitespace only, are skipped without error.
            if (p.isEmpty()) {
                continue;
            }
            int idx = indexOfSeparator(p);
            // 0 means the separator comes first, leaving no dimension code, and -1 means no
            // separator was found; both are rejected.
            if (idx <= 0) {
                throw new KDBizException(ResManager.loadResFormat("公式参数格式不正确：%1", "AcctFormulaParser_5", "epm-eb-business", p));
            }
            String dimNumber = p.substring(0, idx).trim();
            String memberNumber = p.substring(idx + 1).trim();
            // A blank member code skips the cache and goes straight to NOT_EXIST.
            Member member = memberNumber.isEmpty() ? null : modelCache.getMember(dimNumber, memberNumber);
            if (member == null) {
                config.addDimMember(dimNumber, new BasedataPojo(0L, null, NOT_EXIST));
            } else {
                config.addDimMember(dimNumber, new BasedataPojo(member.getId(), member.getName(), member.getNumber()));
            }
        }
        return config;
    }

    private static int indexOfSeparator(String p) {
        // Separators are tried in the order @, :, = and the first one present after position 0
        // wins, even if another one appears earlier. For example, a:b@c splits at @, giving
        // dimension a:b and member c.
        for (char c : new char[]{'@', ':', '='}) {
            int idx = p.indexOf(c);
            if (idx > 0) {
                return idx;
            }
        }
        return -1;
    }

    private static String unquote(String s) {
        if (s == null) {
            return "";
        }
        String t = s.trim();
        // Only one matching pair of outer quotes is removed: 'X' becomes X, while 'X" is left as
        // it is.
        if (t.length() >= 2 && (t.startsWith("\"") && t.endsWith("\"") || t.startsWith("'") && t.endsWith("'"))) {
            t = t.substring(1, t.length() - 1);
        }
        return t;
    }
}
