/*
 * Lazily created singleton that passes leaf-only queries straight to the OlapManager singleton,
 * adding no checks or conversion of its own.
 */
package kd.epm.eb.olap.service;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * 分析画布等场景使用的多维数据查询（在当前分析上下文的沙盒中读取）
 */
public class OlapCommService {

    /**
     * The holder class is first loaded on the first getInstance call, and JVM class initialization
     * then creates exactly one instance across threads.
     */
    private static class InnerClass {
        private static OlapCommService instance = new OlapCommService();
    }

    public static OlapCommService getInstance() {
        return InnerClass.instance;
    }

    private OlapCommService() {
    }

    /** 只取末级存储值（不含动态计算结果） */
    public List<BGCell> queryLeafList(QueryRequest request) {
        return OlapManager.getInstance().queryLeafList(request);
    }
}
