/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.entity.commonfield.MulComboField: a multi-select
   combo field. */
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
