/*
 * Holds the shared constants and the encode/decode contract for recordings that replace repeated
 * values with short prefixed codes. The two TAG strings mark the header rows, and the PREFIX
 * strings start the generated codes. Each code is written with its value the first time it
 * appears, so the decoder can learn it.
 */
package kd.epm.eb.common.utils.compress.base.recording;

import java.util.Map;

public interface IRecording {

    /**
     * 内容大小判断标准
     */
    int CHECK_DATA_LENGTH = 10;

    int COMPRESS_NUMBER = 0;

    int COMPRESS_OBJECT = 1;

    /**
     * 属性名称的字符串前缀
     */
    String PREFIX_PROPERTY_TAG = "COMPRESS_PROPERTY_TAG";

    /**
     * 属性名称的字符串前缀(需压缩属性)
     */
    String PREFIX_RC_PROPERTY_TAG = "COMPRESS_RC_TAG";

    /**
     * Long 类型的压缩前缀
     */
    String PREFIX_LONG = "#$^";

    /**
     * 长字符串的压缩前缀
     */
    String PREFIX_STR = "#$~";

    String PREFIX_BIG = "#$`";

    /**
     * 通用压缩编码
     */
    <T> T encode(T data, Map<T, String> encodeMap);


    <T> T decode(T data, Map<String, T> decodeMap);

    /**
     * 编码集合
     * @return
     */
    Map<Object, String> getCompressMap();

    /**
     * 解码集合
     * @return
     */
    Map<String, Object> getUnCompressMap();
}
