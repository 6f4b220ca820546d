/*
 * Writes an ID-like field to JSON in one of two ways, chosen by whether CommonUtils supplies a
 * VarExportContext. With no context, the raw value is written. With a context, subclasses may swap
 * the value for a code by overriding getValFromContext. If no code is found, the original value is
 * written as a string. writeVal does the output for both paths and treats null and a Long zero as
 * "no value".
 */
package kd.epm.eb.common.analysereport.jsonutil;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.utils.CommonUtils;

public class AbstractVarFieldSerializer<T> extends JsonSerializer<Object> {

    @Override
    public void serialize(Object val, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        VarExportContext varExportContext = CommonUtils.getVarExportContext();
        if (varExportContext != null) {
            if (val == null) {
                writeVal(jsonGenerator, null, true);
            } else {
                // Jackson's current value is the object that owns the field being written. It is
                // passed on so a subclass can look at sibling properties, as ShowFieldSerializer
                // does.
                Object currentObj = jsonGenerator.getCurrentValue();

                //noinspection unchecked
                Object replaceVal = getValFromContext(varExportContext, (T) val, currentObj);
                if (replaceVal != null) {
                    writeVal(jsonGenerator, replaceVal, true);
                } else {
                    // original value as string
                    writeVal(jsonGenerator, val, true);
                }
            }
        } else {
            // no export context: raw value
            writeVal(jsonGenerator, val, false);
        }
    }

    /**
     * Hook for subclasses. Returning null keeps the original value, so the base class never
     * replaces anything.
     */
    protected Object getValFromContext(VarExportContext varExportContext, T sourceVal, Object currentObj) {
        return null;
    }

    protected void writeVal(JsonGenerator jsonGenerator, Object val, boolean toString) throws IOException {
        // A Long 0 counts as empty, just like null. An Integer 0 does not, because equals(0L) is
        // false for it.
        if (val != null && !val.equals(0L)) {
            if (toString) {
                jsonGenerator.writeString(val.toString());
            } else {
                if (val instanceof Long) {
                    jsonGenerator.writeNumber((long) val);
                } else if (val instanceof String) {
                    jsonGenerator.writeString(val.toString());
                } else {
                    // Other types are written as numeric text without quotes, using their toString
                    // form.
                    jsonGenerator.writeNumber(val.toString());
                }
            }
        } else {
            // Empty values become "" inside an export, and a bare null token otherwise. For
            // example, 0L becomes "" with a context and null without one.
            if (toString)
                jsonGenerator.writeString("");
            else
                jsonGenerator.writeNumber("null");
        }
    }
}
