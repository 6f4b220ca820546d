/*
 * Reads a view ID on import. A LongNode stays numeric. The text "0" or empty text means no view
 * and yields null. Other text is registered under the "eb_dimensionview" key and replaced by its
 * 1-based index.
 */
package kd.epm.eb.common.analysereport.jsonutil;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;

import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ViewIdDeserializer extends JsonDeserializer<Long> {

    @Override
    public Long deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        TreeNode treeNode = jsonParser.getCodec().readTree(jsonParser);
        if (treeNode instanceof LongNode) {
            return ((LongNode) treeNode).longValue();
        } else if (treeNode instanceof TextNode) {
            String number = ((TextNode)treeNode).asText();
            // This returns null rather than 0L, unlike the fallback below, so callers can tell "no
            // view" apart from "unresolved".
            if("0".equals(number) || StringUtils.isEmpty(number)) {
                return null;
            }
            VarImportContext varImportContext = CommonUtils.getVarImportContext();
            if(varImportContext!=null) {
                return varImportContext.putFieldNumber("eb_dimensionview", number);
            }
        }
        // Reached when there is no import context or the node type is not handled.
        return 0L;
    }
}
