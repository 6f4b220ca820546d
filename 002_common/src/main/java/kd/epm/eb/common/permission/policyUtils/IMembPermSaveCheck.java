/*
 * Each implementation gets the save arguments plus the form view and data model of the page being
 * saved.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 成员权限保存前的校验；不通过时返回 false，并把错误加到 {@link PermSaveArgs#getCheckErrorMsg()}
 */
public interface IMembPermSaveCheck {

    boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel);
}
