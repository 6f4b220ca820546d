/*
 * Holds which node properties toArrays converts and which of them it compresses. A null value
 * makes toArrays fall back: properties are detected from the node, and the compression list
 * defaults to the converted properties.
 */
package kd.epm.eb.common.utils.compress;

public class CompressParams {

	/**
	 * 需要转换的属性
	 */
	private String[] properties = null;

	/**
	 * 需要压缩的属性
	 * 
	 * @param properties
	 *            默认等与 properties
	 */
	private String[] compressProperties = null;

	public void setProperties(String[] properties) {
		this.properties = properties;
	}

	/**
	 * 不设置时:由节点自动识别属性
	 * @return
	 */
	public String[] getProperties() {
		return properties;
	}

	public void setCompressProperties(String[] compressProperties) {
		this.compressProperties = compressProperties;
	}

	public String[] getCompressProperties() {
		return compressProperties;
	}
	
	/**
	 * 获取默认数据
	 * @param properties 属性
	 * @param compressProperties 需要压缩的属性
	 * @return
	 */
	public static CompressParams asDefault(String[] properties, String[] compressProperties) {
		// Either argument may be null to take that fallback.
		CompressParams params = new CompressParams();
		params.setProperties(properties);
		params.setCompressProperties(compressProperties);
		return params;
	}
}
