/*
 * Turns objects into compact Base64 text and back for subclasses such as CompressUtils. Tree nodes
 * are first flattened into rows of property values by Node2Array. Rows or plain objects are
 * written as JSON, GZIP-compressed and Base64-encoded. The reverse path decodes Base64,
 * decompresses to JSON text and, for trees, rebuilds the nodes from rows. Each step writes begin,
 * size and end entries into the caller's LogStats.
 */
package kd.epm.eb.common.utils.compress;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;

public abstract class AbstractCompressUtils {

	/**
	 * 序列化，压缩
	 * 
	 * @param arrays
	 * @param stats
	 * @return 压缩后的 Base64 字符串
	 */
	protected String compressData(Object arrays, LogStats stats) {
		// A missing stats object also yields null, because every step writes to it.
		if (arrays == null || stats == null) {
			return null;
		}
		stats.addInfo("begin-serialize.");
		String _compressData = null;
		try {
			// The JSON length is logged, and the length after GZIP and Base64 is logged below, so
			// the log shows how much the text shrank.
			_compressData = SerializationUtils.toJsonString(arrays);
			stats.addInfo("before-compressData-size:" + _compressData.length());
			// The compressed bytes are Base64-serialized so the result can be stored as a string.
			_compressData = SerializationUtils.serializeToBase64(GZIPUtils.compress(_compressData));
			stats.addInfo("end-compressData-size:" + _compressData.length());
		} finally {
			stats.addInfo("end-serialize.");
		}
		return _compressData;
	}

	/**
	 * 反序列化，解压
	 * 
	 * @param unCompressData
	 * @param stats
	 * @return json 字符串
	 */
	protected String unCompressData(String unCompressData, LogStats stats) {
		// Null input or stats gives null, so the caller skips JSON parsing.
		if (unCompressData == null || stats == null) {
			return null;
		}
		stats.addInfo("begin-unSerialize.");
		String _unCompressData = null;
		stats.addInfo("before-unCompressData-size:" + unCompressData.length());
		try {
			// Reverses compressData: the Base64 text must decode to a byte array holding GZIP
			// data, which is inflated back to the JSON string.
			_unCompressData = GZIPUtils
					.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(unCompressData));
			stats.addInfo("end-unCompressData-size:" + _unCompressData.length());
		} finally {
			stats.addInfo("end-serialize.");
		}
		return _unCompressData;
	}

	/**
	 * 转数组
	 * 
	 * @param object
	 * @return
	 */
	protected List<Object[]> toArrays(Object object, CompressParams params) {
		if (object == null) {
			return null;
		}
		List<Object[]> arrays = null;
		// Only tree nodes are flattened; any other object gives null, and the caller then
		// serializes the object itself.
		if (object instanceof TreeNode) {
			TreeNode _node = (TreeNode) object;
			Node2Array node2Array = Node2Array.get();
			// Property names that are not configured are detected from the node by Node2Array.
			String[] _properties = params.getProperties() != null ? params.getProperties()
					: node2Array.detectProperty(_node);
			// If no compression list is given, every converted property is also compressed.
			String[] _compressProperties = params.getCompressProperties() != null ? params.getCompressProperties()
					: _properties;
			arrays = node2Array.toArray(_node, _properties, _compressProperties);
		}
		return arrays;
	}

	/**
	 * 从数组 获取树数据
	 * 
	 * @param unCompressData
	 * @return
	 */
	protected <T> T fromArrays(String unCompressData) {
		if (unCompressData == null) {
			return null;
		}
		// The JSON must be a list of arrays, as written by toArrays through compressData;
		// Node2Array rebuilds the tree from those rows.
		List nodes = SerializationUtils.fromJsonStringToList(unCompressData, Object[].class);
		return (T) Node2Array.get().fromArray(nodes);
	}

}
