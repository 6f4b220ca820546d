/*
 * Gives each recording two insertion-ordered maps, one from original value to short code and one
 * from code back to value. Subclasses fill them through encode and decode.
 */
package kd.epm.eb.common.utils.compress.base.recording;

import com.google.common.collect.Maps;

import java.util.Map;

public abstract class AbstractRecording implements IRecording {

    /**
     * Encode side: original value to code, e.g. 123L to "#$^1".
     */
    private final Map<Object, String> compressStrMap = Maps.newLinkedHashMap();

    @Override
    public Map<Object, String> getCompressMap() {
        return this.compressStrMap;
    }

    private final Map<String, Object> unCompressMap = Maps.newLinkedHashMap();

    @Override
    public Map<String, Object> getUnCompressMap() {
        return unCompressMap;
    }
}
