/*
 * Base for the setting types: it holds the use-reference flag, and each subclass supplies its own
 * reference field value.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

public abstract class SysSettingInfo {
	private boolean useRefField;

	public boolean isUseRefField() {
		return useRefField;
	}

	public void setUseRefField(boolean useRefField) {
		this.useRefField = useRefField;
	}

	public abstract String findRefFieldVal();
}
