/*
 * Implements ICompress on top of the shared serialize, GZIP and Base64 steps, routing tree nodes
 * through the row format and other objects through plain JSON. Each compress or unCompress call
 * builds its own LogStats and logs it once in a finally block. It also offers a separate Deflater
 * and Inflater pair working on raw bytes, whose output only round-trips through each other.
 */
package kd.epm.eb.common.utils.compress;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogStats;

public class CompressUtils extends AbstractCompressUtils implements ICompress {
	/**
	 * The logger is registered under the abstract base class name.
	 */
	public static final Log log = LogFactory.getLog(AbstractCompressUtils.class);

	/**
	 * A new instance per call; there is no shared state to guard.
	 */
	public static CompressUtils get() {
		return new CompressUtils();
	}

	/**
	 * A TreeNode is stored as property rows; any other object is stored as its own JSON. The stats
	 * are logged in finally, so partial progress is still recorded when a step throws.
	 */
	@Override
	public String compress(Object object, CompressParams params) {
		if (object == null) {
			return null;
		}
		LogStats stats = new LogStats("budget-serialize-log : ");
		stats.addInfo("begin-compress.");
		String compressData = null;
		try {
			List<Object[]> arrays = this.toArrays(object, params);
			if (arrays != null) {
				compressData = this.compressData(arrays, stats);
			} else {
				compressData = this.compressData(object, stats);
			}
		} finally {
			stats.addInfo("end-compress.");
			log.info(stats.toString());
		}
		return compressData;
	}

	/**
	 * The target class chooses the path. A TreeNode subtype is rebuilt from rows, so the data must
	 * have come from compress with a tree; any other class is parsed straight from JSON.
	 */
	@Override
	public <T> T unCompress(String unCompressData, Class<T> classType) {
		if (unCompressData == null || classType == null) {
			return null;
		}
		LogStats stats = new LogStats("budget-serialize-log : ");
		stats.addInfo("begin-unCompress.");
		T result = null;
		try {
			String _unCompressData = this.unCompressData(unCompressData, stats);
			if (_unCompressData != null) {
				// isAssignableFrom covers TreeNode subclasses too, but fromArrays builds whatever
				// Node2Array produces, not necessarily an instance of classType.
				if (TreeNode.class.isAssignableFrom(classType)) {
					result = this.fromArrays(_unCompressData);
				} else {
					result = SerializationUtils.fromJsonString(_unCompressData, classType);
				}
			}
		} finally {
			stats.addInfo("end-unCompress.");
			log.info(stats.toString());
		}
		return result;
	}

	/**
	 * 字节数组压缩，输入字符串或字节数组
	 *
	 * @param inputStr
	 * @return
	 */
	public byte[] compressByDeflater(Object inputStr) {
		// A String is encoded as UTF-8; any other input is cast to byte[] and fails with
		// ClassCastException if it is neither.
		byte[] inputData;
		if (inputStr instanceof String) {
			inputData = inputStr.toString().getBytes(StandardCharsets.UTF_8);
		} else {
			inputData = (byte[]) inputStr;
		}
		//内置压缩算法基类
		Deflater deflater = new Deflater();

		//输入需要压缩的字节数组
		deflater.setInput(inputData);
		//标记输入结束
		deflater.finish();
		//输出流,用来存储压缩后的内容
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		//一次压缩的缓冲大小, 默认1024
		byte[] buffer = new byte[1024];
		// deflate fills at most 1024 bytes per call, so the loop drains output until finish() has
		// been fully honoured.
		while (!deflater.finished()) {
			//将输入的数组b中从未读的数据压缩成byte数组并放到缓冲区中;
			int count = deflater.deflate(buffer);
			//将缓冲区中的数据写到输出流中，通常缓冲区的大小会<=输入区，需要多次写到输出流中；
			baos.write(buffer, 0, count);
		}
		//压缩完毕，释放缓冲区
		deflater.end();
		//返回一个新分配的byte数组
		return baos.toByteArray();
	}

	/**
	 * Reverses compressByDeflater: both use default zlib settings, and the bytes are read back as
	 * UTF-8 text.
	 */
	public String unCompressByInflater(byte[] compressedData) throws DataFormatException, UnsupportedEncodingException {
		Inflater inflater = new Inflater();
		inflater.setInput(compressedData);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!inflater.finished()) {
			int count = inflater.inflate(buffer);
			// A zero-byte inflate that still wants input or a dictionary cannot make progress, so
			// truncated or dictionary-based data raises an error instead of looping forever.
			if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				inflater.end();
				throw new DataFormatException("incomplete compressed data");
			}
			baos.write(buffer, 0 , count);
		}
		//解压完毕，释放缓冲区
		inflater.end();
		// Decoded as UTF-8 to match the encoding used in compressByDeflater.
		return baos.toString("UTF-8");
	}
}
