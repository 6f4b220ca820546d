/*
 * Builds form elements and runtime metadata for a template's dimension area, used through one
 * shared instance. getDimConfigElement turns a dimension config into a page element, either a
 * basedata picker or a text edit, keyed by a prefix plus the lower-cased dimension number.
 * addTextFieldToMainEntity and addBaseDataF7ToMainEntity register a new property on the main
 * entity type, and also on the entry's row type when the container is an entry grid. Each then
 * appends a runtime control, bound to the given model and view, to that container.
 */
package kd.epm.eb.business.applytemplate.config.service;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.DynamicCreate.FieldItemType;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.constant.ApplyTemplateConstant;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.model.BaseEditElement;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pageinteraction.model.TextEditElement;
import kd.epm.eb.common.utils.DataEntityUtils;

/**
 * 模板设置-维度配置-动态服务
 */
public class ApplyTemplateDimAreaDynBuildService implements ApplyTemplateConstant {
    /**
     * Created eagerly; the class declares no other fields, so it is shared without state.
     */
    private static final ApplyTemplateDimAreaDynBuildService instance = new ApplyTemplateDimAreaDynBuildService();

    public static ApplyTemplateDimAreaDynBuildService getInstance() {
        return instance;
    }


    public void bindCtrlMapping(DimFlexInfo panelDimInfo, EntityMetadata entityMeta, IDataModel dataModel,
                                IFormView formView, ApplyDimAreaPanelEnum dimAreaPanelEnum) {
    }

    public Element getDimConfigElement(String itemKeyPre, FieldItemType fieldItemType, TempDimConfig dimConfig) {

        String dimNumber = dimConfig.getDimensionNumber();//维度编码
        String dimName = dimConfig.getFlag();//维度名称
        // For example, prefix "dim_" with dimension number "Entity" gives the key "dim_entity".
        String controlKey = itemKeyPre + dimNumber.toLowerCase();//控件id
        String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        Element o = null;

        // Only BASEDATA and TEXT produce an element; any other field type returns null. Both kinds
        // use field style 2 and show the dimension name as placeholder text.
        if (fieldItemType == FieldItemType.BASEDATA) {
            o = new BaseEditElement(dimName, controlKey, memberTreeModel);
            BaseEditElement baseEditElement = (BaseEditElement) o;
            baseEditElement.setEmptyText(dimName);
            baseEditElement.setFieldStyle(2);
            baseEditElement.setDisplayProp("name");
        } else if (fieldItemType == FieldItemType.TEXT) {
            o = new TextEditElement(dimName, controlKey, memberTreeModel);
            TextEditElement textEditElement = (TextEditElement) o;
            textEditElement.setEmptyText(dimName);
            textEditElement.setFieldStyle(2);
            textEditElement.setEditStyle(1);
        }

        if (o != null) {
            // The dimension id is stored under the user object "id", so the element carries its
            // dimension. It gets a fixed 150x30 pixel size, can be dragged and dropped on, and
            // hides its label.
            o.addUserObject("id", dimConfig.getDimensionId());
            o.setWidth(new LocaleString("150px"));
            o.setHeight(new LocaleString("30px"));
            o.setDragable(true);
            o.setDropable(true);
            o.setShowLabel(false);
            return o;
        }
        return null;

    }

    private Style getStyle() {
        // Builds a style with a top margin of -20px and zero margin on the other sides.
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("-20px");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("0");
        sl.setMargin(mg);
        return sl;
    }

    //新建文本类型元数据字段
    public void addTextFieldToMainEntity(Container targetContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
                                         String fieldKey, IDataModel model, IFormView view) {

        TextProp fieldProp = new TextProp();
        fieldProp.setName(fieldKey);
        // The property is named by the field key.
        targetEntity.addProperty(fieldProp);
        //如果是分录容器，同时添加到分录字段
        if (targetContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targetContainer.getKey()))._collectionItemPropertyType.addProperty(fieldProp);
        }

        FieldAp field = new FieldAp();


        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        //				在绑定字段之前EntityMetadata不能为空，否则报错。
        textFiled.setEntityMetadata(entityMeta);
        // The text field is registered in the entity metadata's items before the FieldAp binds it.
        entityMeta.getItems().add(textFiled);


        field.setField(textFiled);
        // 生成运行时控件
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);

        targetContainer.getItems().add(control);
    }



    //新建基础资料F7类型并添加至目标容器
    public void addBaseDataF7ToMainEntity(Container targetContainer, MainEntityType targetEntity, String f7key,
                                          String baseDataEntity, IDataModel model, IFormView view) {

        BasedataProp basedataProp = new BasedataProp();// 基础资料f7
        // The basedata property shows the referenced record's name and uses its number as the
        // number property.
        basedataProp.setName(f7key);// 字段标识
        basedataProp.setBaseEntityId(baseDataEntity);
        basedataProp.setDisplayProp("name");
        basedataProp.setNumberProp("number");

        // A companion long property named f7key + "_id", for example "org_id", holds the
        // referenced id and is marked to be ignored by the database.
        LongProp idProp = new LongProp();// f7关联的Id属性
        idProp.setName(f7key + "_id");// 设置id属性名称
        idProp.setDbIgnore(true);

        basedataProp.setRefIdProp(idProp);
        basedataProp.setRefIdPropName(idProp.getName());

        targetEntity.addProperty(basedataProp);

        // The complex type is taken from the referenced entity's data entity type, so the property
        // exposes that entity's fields.
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseDataEntity));
        //移除主实体中失效的属性项
        DataEntityUtils.removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
        //如果是分录容器，同时添加到分录字段
        if (targetContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targetContainer.getKey()))._collectionItemPropertyType.addProperty(basedataProp);
            ((EntryProp) targetEntity.getProperties().get(targetContainer.getKey()))._collectionItemPropertyType.addProperty(idProp);
        } else {
            targetEntity.addProperty(basedataProp);
            targetEntity.addProperty(idProp);
        }

        BasedataEdit bsEdit = new BasedataEdit();
        // Key and field key are both f7key, which ties the edit control to the basedata property
        // added above.
        bsEdit.setKey(f7key);
        bsEdit.setFieldKey(f7key);
        bsEdit.setModel(model);
        bsEdit.setView(view);
        bsEdit.setDisplayProp("name");

        targetContainer.getItems().add(bsEdit);
    }


}
