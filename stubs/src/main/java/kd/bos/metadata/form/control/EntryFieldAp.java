/* Stand-in for the Kingdee Cosmic platform class kd.bos.metadata.form.control.EntryFieldAp: the layout item of a
   field shown as an entry grid column. */
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
