/*
 * Replaces the fuzzy-search rows of a base-data field with up to 15 records queried from the
 * entity named by the MemberF7Parameter. The query combines the parameter's list filters, the
 * editor's own search filter and whatever NewF7Utils.cantSelectRoot does to that list. Each row is
 * a list of id string, number and name.
 */
package kd.epm.eb.business.memberf7;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

import org.jetbrains.annotations.NotNull;

public class NewF7FuzzySearchListener implements BasedataFuzzySearchListener {
    private MemberF7Parameter f7Parameter;

    protected MemberF7Parameter getF7Parameter(){
        return f7Parameter;
    }
    public NewF7FuzzySearchListener(MemberF7Parameter f7Parameter){
        this.f7Parameter = f7Parameter;
    }

    public static NewF7FuzzySearchListener getInstance(@NotNull MemberF7Parameter f7Parameter){
        return new NewF7FuzzySearchListener(f7Parameter);
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent evt) {
        List<Object> queryData = evt.getQueryData();
        // The event's list is emptied first, so the dropdown shows only the rows added below.
        queryData.clear();
        // The filters are copied into a new ArrayList so that adding the editor filter does not
        // touch the parameter's own filter list.
        List<QFilter> filters = new ArrayList<>(getF7Parameter().listFilter().toList());
        if (evt.getSource() instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) evt.getSource();
            if(edit.getSearchFilter() != null){
                filters.add(edit.getSearchFilter());
            }
        }
        NewF7Utils.cantSelectRoot(filters, getF7Parameter());
        // The last argument caps the result at 15 rows, sorted by the parameter's orderBy.
        DynamicObjectCollection query = QueryServiceHelper.query(getF7Parameter().entityNumber(), getF7Parameter().fields(), filters.toArray(new QFilter[0]), getF7Parameter().orderBy(), 15);
        if(query != null){
            boolean isView = getF7Parameter().isView();
            for (DynamicObject object : query) {
                List<Object> data = new ArrayList<>();
                // In view mode the row key comes from the "memberid" field, not "id". Either value
                // is turned into a String, so a null field would throw here.
                if(isView){
                    data.add(object.get("memberid").toString());
                }else{
                    data.add(object.get("id").toString());
                }
                data.add(object.get("number"));
                data.add(object.get("name"));
                queryData.add(data);
            }
        }
    }
}
