/*
 * Tests ApplyTemplateDimAreaDynBuildService, which builds form controls for a dimension setting
 * and adds text and base-data fields to a form's entity type, metadata and layout at run time. The
 * first test checks the elements returned for base-data and text field types. The second builds a
 * minimal main entity with one entry, a grid keyed like that entry, a panel and a data model. It
 * then checks where each added field lands, depending on the container passed.
 */
package kd.epm.eb.business.applytemplate.config.service;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.DynamicCreate.FieldItemType;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;

import org.junit.jupiter.api.Test;

/** J22: dynamic controls and fields of the dimension area. */
class ApplyTemplateDimAreaDynBuildServiceTest {

    private final ApplyTemplateDimAreaDynBuildService service = ApplyTemplateDimAreaDynBuildService.getInstance();

    @Test
    void dimConfigElementsByFieldType() {
        TempDimConfig dim = new TempDimConfig();
        dim.setDimensionNumber("Entity");
        dim.setFlag("组织");
        dim.setDimensionId("11");
        // The key is the prefix plus the lowercased dimension number, and the base entity follows
        // the epm_<dimension>membertree naming. The flag becomes the empty text, and the dimension
        // id is kept in the user objects under "id".
        BaseEditElement entity = (BaseEditElement) service.getDimConfigElement("row_", FieldItemType.BASEDATA, dim);
        assertEquals("row_entity epm_entitymembertree 组织 name 11 150px", String.join(" ", entity.getKey(),
                entity.getBaseEntityId(), entity.getEmptyText(), entity.getDisplayProp(),
                (String) entity.getUserObjects().get("id"), entity.getWidth().toString()));
        // The element is draggable and droppable and shows no label.
        assertTrue(entity.isDragable() && entity.isDropable() && !entity.isShowLabel());
        dim.setDimensionNumber("Account");
        TextEditElement text = (TextEditElement) service.getDimConfigElement("hid_", FieldItemType.TEXT, dim);
        // The text element uses the same key and base-entity naming, with edit style 1.
        assertEquals("hid_account epm_accountmembertree 1", text.getKey() + " " + text.getBaseEntityId() + " " + text.getEditStyle());
    }

    @Test
    void fieldsAddedToMainEntityOrEntry() {
        MainEntityType type = new MainEntityType("eb_tempdimarea");
        EntryProp entry = new EntryProp("entryentity", new DynamicObjectType("entryentity"));
        type.addProperty(entry);
        EntryGrid grid = new EntryGrid();
        // The grid key equals the entry property name, and fields added through the grid end up on
        // that entry's row type.
        grid.setKey("entryentity");
        Container panel = new Container();
        EntityMetadata meta = new EntityMetadata();
        FormDataModel model = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("eb_tempdimarea"));

        // Each helper is called once with the panel and once with the grid, so placement can be
        // compared.
        service.addTextFieldToMainEntity(panel, type, meta, "txt_memo", model, null);
        service.addTextFieldToMainEntity(grid, type, meta, "txt_row", model, null);
        service.addBaseDataF7ToMainEntity(panel, type, "f7_entity", "epm_entitymembertree", model, null);
        service.addBaseDataF7ToMainEntity(grid, type, "f7_account", "epm_accountmembertree", model, null);

        DynamicObjectType rowType = entry._collectionItemPropertyType;
        assertTrue(type.getProperties().containsKey("txt_memo") && !rowType.getProperties().containsKey("txt_memo"));
        // A base-data field also gets a companion "<key>_id" property, on the entry row here and
        // on the main entity below.
        assertTrue(rowType.getProperties().containsKey("txt_row") && rowType.getProperties().containsKey("f7_account_id"));
        // Only the two text-field calls receive meta, and each adds one item.
        assertEquals(2, meta.getItems().size());
        BasedataProp f7 = (BasedataProp) type.getProperties().get("f7_entity");
        assertEquals("epm_entitymembertree f7_entity_id", f7.getBaseEntityId() + " " + f7.getRefIdPropName());
        assertTrue(type.getProperties().containsKey("f7_entity_id"));
        // Controls are appended to the panel in call order and bound to the given model.
        assertEquals("txt_memo f7_entity", panel.getItems().get(0).getKey() + " " + panel.getItems().get(1).getKey());
        assertSame(model, panel.getItems().get(0).getModel());
        assertTrue(grid.getItems().get(1) instanceof BasedataEdit);
    }
}
