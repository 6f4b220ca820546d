/*
 * Abstract base with no members, extended by RecordingUtils.
 */
package kd.epm.eb.common.utils.compress.base;

public abstract class AbstractRecordingUtils {

}
