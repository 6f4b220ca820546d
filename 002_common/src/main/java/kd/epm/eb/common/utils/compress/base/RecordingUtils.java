/*
 * Encodes and decodes single values through two recorders, one for strings and one for Long
 * values, each with its own compress and uncompress maps. Recorders are created lazily and kept on
 * the instance, so a decode should run on the same RecordingUtils, or on recorders sharing its
 * maps, that encoded the values. Decoding picks the recorder from the text's prefix, and the
 * property-aware overloads apply the recording only to listed properties.
 */
package kd.epm.eb.common.utils.compress.base;

import java.util.Set;

import kd.epm.eb.common.utils.compress.base.recording.IRecordProperties;
import kd.epm.eb.common.utils.compress.base.recording.IRecording;
import kd.epm.eb.common.utils.compress.base.recording.ObjectRecording;
import kd.epm.eb.common.utils.compress.base.recording.RecordProperties;
import kd.epm.eb.common.utils.compress.base.recording.StringRecoding;

public class RecordingUtils extends AbstractRecordingUtils {

	/**
	 * Lazily created property settings, stored as a RecordProperties.
	 */
	private IRecordProperties properties = null;

	public IRecordProperties getProperties() {
		if (this.properties == null) {
			this.properties = new RecordProperties();
		}
		return properties;
	}

	/**
	 * Recorder for strings; its maps persist across calls on this instance.
	 */
	private IRecording stringRecoding = null;

	public IRecording getStringRecoding() {
		if (this.stringRecoding == null) {
			this.stringRecoding = StringRecoding.get();
		}
		return stringRecoding;
	}

	/**
	 * Recorder for Long values.
	 */
	private IRecording objectRecording = null;

	public IRecording getObjectRecording() {
		if (this.objectRecording == null) {
			this.objectRecording = ObjectRecording.get();
		}
		return objectRecording;
	}

	/**
	 * A fresh instance each time, so recorder maps are not shared between calls to get unless the
	 * recorders themselves share them.
	 */
	public static RecordingUtils get() {
		return new RecordingUtils();
	}

	/**
	 * 编码
	 * @param object
	 * @return
	 */
	public Object encode(Object object) {
		// Only String and Long values are recorded; any other type is returned unchanged.
		if (object == null) {
			return null;
		}
		Object _object = object;
		if (object instanceof String) {
			_object = this.getStringRecoding().encode(object, this.getStringRecoding().getCompressMap());
		} else if (object instanceof Long) {
			_object = this.getObjectRecording().encode(object, this.getObjectRecording().getCompressMap());
		}
		return _object;
	}
	
	/**
	 * 编码
	 * @param property
	 * @param object
	 * @param properties
	 * @return
	 */
	public Object encode(String property, Object object, Set<String> properties) {
		// A null property or value leaves the value as is. A null or non-matching property set
		// also skips encoding.
		if (property == null || object == null) {
			return object;
		}
		Object _object = object;
		if (properties != null && properties.contains(property)) {
			_object = this.encode(object);
		}
		return _object;
	}

	/**
	 * 解码
	 * 
	 * @param object
	 * @return
	 */
	public Object decode(Object object) {
		// Same as the two-argument form with null returned for an empty string.
		return this.decode(object, null);
	}
	
	public Object decode(Object object, Object nullValue) {
		if (object == null) {
			return null;
		}
		// An empty string is replaced by the caller's nullValue before any prefix check.
		if("".equals(object)) {
			return nullValue;
		}
		Object _object = object;
		if (object instanceof String) {
			String _text = (String) object;
			// The prefix selects the recorder whose uncompress map reverses the encoding. Strings
			// with neither prefix, and all non-strings, are returned unchanged.
			if (_text.startsWith("#$~")) {
				_object = this.getStringRecoding().decode(object, this.getStringRecoding().getUnCompressMap());
			} else if (_text.startsWith("#$^")) {
				_object = this.getObjectRecording().decode(object, this.getObjectRecording().getUnCompressMap());
			}
		}
		return _object;
	}

	/**
	 * 解码
	 * 
	 * @param property
	 * @param object
	 * @param properties
	 * @return
	 */
	public Object decode(String property, Object object, Set<String> properties) {
		if (property == null || object == null) {
			return object;
		}
		// An empty string becomes null here even when the property is not in the set.
		if("".equals(object)) {
			return null;
		}
		Object _object = object;
		// Values of unlisted properties pass through unchanged, mirroring encode.
		if (properties != null && properties.contains(property)) {
			_object = this.decode(object);
		}
		return _object;
	}
}
