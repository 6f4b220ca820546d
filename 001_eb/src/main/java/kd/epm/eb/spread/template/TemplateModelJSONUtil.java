/*
 * Converts report template models to and from JSON with fastjson. Parsing always targets the
 * concrete TemplateModel class.
 */
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 报表模板模型的 JSON 读写
 */
public class TemplateModelJSONUtil {

    private static final Log log = LogFactory.getLog(TemplateModelJSONUtil.class);

    private TemplateModelJSONUtil() {
    }

    /**
     * 解析模板 data；为空或格式不对时返回 null
     */
    public static ITemplateModel parseITemplateModel(String data) {
        if (data == null || data.trim().isEmpty()) {
            return null;
        }
        // Any runtime exception from parsing is logged as a warning with its message and turned
        // into null. Callers therefore get null for both malformed data and blank data.
        try {
            return JSON.parseObject(data, TemplateModel.class);
        } catch (RuntimeException e) {
            log.warn("parse template model fail: " + e.getMessage());
            return null;
        }
    }

    public static String toJsonString(ITemplateModel model) {
        return model == null ? null : JSON.toJSONString(model);
    }
}
