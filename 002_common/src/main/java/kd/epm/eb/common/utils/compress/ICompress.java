package kd.epm.eb.common.utils.compress;

/**
 * A string produced by compress is meant to go back through unCompress with the same type.
 */
public interface ICompress {

	/**
	 * json数据,压缩
	 * @param object
	 * @param params
	 * @return
	 */
	String compress(Object object, CompressParams params);
	
	/**
	 * json数据,解压缩
	 * @param unCompressData
	 * @param classType
	 * @return
	 */
	<T> T unCompress(String unCompressData, Class<T> classType);
}
