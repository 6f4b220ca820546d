/*
 * Provides close helpers and naming rules for OLAP cubes. close(Object...) sends each argument to
 * a typed overload according to its runtime type. The reader, writer and Closeable overloads log
 * close failures instead of throwing, while a failure to close a connection propagates. The
 * remaining methods derive cube numbers, sandbox names and cube captions from model and dataset
 * data.
 */
package kd.epm.eb.common.shrek.util;

import java.io.Closeable;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.StringUtils;

/**
 * OLAP 工具类
 */
public class ShrekOlapUtils {
    public static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    /*
     * 关闭资源
     */
    public static void close(Object... elements) {
        if (elements == null) {
            return;
        }

        // The OLAP types are tested before Closeable, so they always reach their own overloads.
        // Null elements are skipped, but an unsupported element throws and leaves the elements
        // after it unclosed.
        for (Object element : elements) {
            if (element instanceof OlapConnection) {
                close((OlapConnection) element);
            } else if (element instanceof OlapDataReader) {
                close((OlapDataReader) element);
            } else if (element instanceof OlapDataWriter) {
                close((OlapDataWriter) element);
            } else if (element instanceof Closeable) {
                close((Closeable) element);
            } else if (element != null) {
                throw new KDBizException("unsupported element");
            }
        }
    }


    /*
     * 关闭资源
     *
     */
    private static void close(OlapConnection conn) {
        // Only an open connection is closed, and any exception from Close is not caught here.
        if (conn != null && !conn.isClosed()) {
            conn.Close();
        }
    }

    private static void close(OlapDataReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ex) {
                log.error("close olapDataReader error: ", ex);
            }
        }
    }

    private static void close(OlapDataWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ex) {
                log.error("close olapDataWriter error: ", ex);
            }
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                log.error("close closeable error: ", ex);
            }
        }
    }


    /**
     * 获取数据包名
     * @param model
     * @return
     */
    public static String getCubeNumber(Model model) {
        // Returns null when the model is null or its cube number is empty.
        if (model != null && !StringUtils.isEmpty(model.getCubeNumber())) {
            return model.getCubeNumber();
        }

        return null;
    }

    /**
     * 获取数据包名
     *
     * @param dataset
     * @return
     */
    public static String getCubeNumber(Dataset dataset) {
        if (dataset != null && !StringUtils.isEmpty(dataset.getNumber())) {
            // Example: dataset number "DS01" with id 123 gives "CUBEDS01123". A null dataset or an
            // empty number gives null.
            return "CUBE" + dataset.getNumber() + dataset.getId();
        }

        return null;
    }

    /**
     * 获取沙盘名称
     * @param boxSeq
     * @return
     */
    public static String getSandboxName(int boxSeq) {
        // e.g. boxSeq 5 gives "FMONEYANA5".
        return "FMONEYANA" + boxSeq;
    }

    /**
     * 获取分析模型对应的OLAP的数据包描述信息
     * @param model
     * @param dataset
     * @return
     */
    public static String getCubeCaption(Model model, Dataset dataset) {
        // The result has the form "modelNumber(datasetNumber,tenantId)". Unlike getCubeNumber,
        // this method does no null checks, so the model and dataset must be non-null.
        return model.getNumber() + "(" + dataset.getNumber() + "," + RequestContext.get().getTenantId() + ")";
    }
}
