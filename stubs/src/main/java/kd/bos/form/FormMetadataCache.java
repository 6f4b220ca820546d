/* Stand-in for the Kingdee Cosmic platform class kd.bos.form.FormMetadataCache: the forms' runtime configurations,
   kept in memory (registered with putFormConfig); null for a form nobody registered. */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static void putFormConfig(FormConfig config) {
        CONFIGS.put(config.getFormId(), config);
    }

    public static FormConfig getFormConfig(String formId) {
        return formId == null ? null : CONFIGS.get(formId);
    }
}
