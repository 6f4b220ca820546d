package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.DynamicCreate.FieldItemType;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;

import org.junit.jupiter.api.Test;

/** J22: dynamic controls and fields of the dimension area. */
class ApplyTemplateDimAreaDynBuildServiceTest {

    private final ApplyTemplateDimAreaDynBuildService service = ApplyTemplateDimAreaDynBuildService.getInstance();

    private static TempDimConfig dim(String number, String name, String id) {
        TempDimConfig c = new TempDimConfig();
        c.setDimensionNumber(number);
        c.setFlag(name);
        c.setDimensionId(id);
        return c;
    }

    @Test
    void dimConfigElementsByFieldType() {
        BaseEditElement entity = (BaseEditElement) service.getDimConfigElement("row_", FieldItemType.BASEDATA,
                dim("Entity", "组织", "11"));
        assertEquals("row_entity", entity.getKey());
        assertEquals("epm_entitymembertree", entity.getBaseEntityId());
        assertEquals("组织", entity.getEmptyText());
        assertEquals("name", entity.getDisplayProp());
        assertEquals("11", entity.getUserObjects().get("id"));
        assertEquals("150px", entity.getWidth().toString());
        assertTrue(entity.isDragable() && entity.isDropable() && !entity.isShowLabel());

        Element text = service.getDimConfigElement("hid_", FieldItemType.TEXT, dim("Account", "科目", "12"));
        assertEquals("hid_account", text.getKey());
        assertEquals(1, ((TextEditElement) text).getEditStyle());
        assertEquals("epm_accountmembertree", ((TextEditElement) text).getBaseEntityId());
    }

    @Test
    void fieldsAddedToMainEntityAndEntry() {
        MainEntityType type = new MainEntityType("eb_tempdimarea");
        EntryProp entry = new EntryProp("entryentity", new DynamicObjectType("entryentity"));
        type.addProperty(entry);
        EntryGrid grid = new EntryGrid();
        grid.setKey("entryentity");
        Container panel = new Container();
        panel.setKey("flexpanel");
        EntityMetadata meta = new EntityMetadata();
        FormDataModel model = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("eb_tempdimarea"));

        service.addTextFieldToMainEntity(panel, type, meta, "txt_memo", model, null);
        service.addTextFieldToMainEntity(grid, type, meta, "txt_row", model, null);
        service.addBaseDataF7ToMainEntity(panel, type, "f7_entity", "epm_entitymembertree", model, null);
        service.addBaseDataF7ToMainEntity(grid, type, "f7_account", "epm_accountmembertree", model, null);

        assertNotNull(type.getProperties().get("txt_memo"));
        assertNull(entry._collectionItemPropertyType.getProperties().get("txt_memo"));
        assertNotNull(entry._collectionItemPropertyType.getProperties().get("txt_row"));
        assertEquals(2, meta.getItems().size());
        BasedataProp f7 = (BasedataProp) type.getProperties().get("f7_entity");
        assertEquals("epm_entitymembertree", f7.getBaseEntityId());
        assertEquals("f7_entity_id", f7.getRefIdPropName());
        assertNotNull(type.getProperties().get("f7_entity_id"));
        assertNotNull(entry._collectionItemPropertyType.getProperties().get("f7_account_id"));
        assertEquals(1, count(type, "f7_entity"));

        List<String> panelKeys = new ArrayList<>();
        for (Control c : panel.getItems()) {
            panelKeys.add(c.getKey());
            assertSame(model, c.getModel());
        }
        assertEquals("[txt_memo, f7_entity]", panelKeys.toString());
        assertTrue(grid.getItems().get(1) instanceof BasedataEdit);

        DynamicObject row = new DynamicObject(type);
        row.set("txt_memo", "备注");
        assertEquals("备注", row.getString("txt_memo"));
    }

    private static int count(MainEntityType type, String name) {
        int n = 0;
        for (IDataEntityProperty p : type.getProperties()) {
            n += name.equals(p.getName()) ? 1 : 0;
        }
        return n;
    }
}
