/* Stand-in for the Kingdee Cosmic platform class kd.bos.entity.EntityMetadataCache: the runtime types of entities.

   An entity whose fields a job reads from metadata is described by a plain JSON file on the classpath,
   kd-entity/<entityname>.json, shipped in src/main/resources of the module that needs it:

   { "name": "eb_example",                  entity name (the file name without .json when absent)
     "displayName": "Example",              shown name
     "alias": "t_eb_example",               table (optional)
     "kind": "bill" | "basedata",           basedata gives a BasedataEntityType (default: bill)
     "numberProperty": "number", "nameProperty": "name",     (basedata only; these are the defaults)
     "fields": [
       { "name": "number", "type": "text", "displayName": "Number", "mustInput": true, "alias": "fnumber" },
       { "name": "qty", "type": "long" },   also "integer", "decimal", "date", "boolean"
       { "name": "status", "type": "combo", "items": [ { "value": "A", "name": "Saved" } ] },
       { "name": "model", "type": "basedata", "entity": "epm_model" },
       { "name": "users", "type": "mulbasedata", "entity": "bos_user" },
       { "name": "itemtype", "type": "itemclasstype", "entities": ["bd_material", "bd_customer"] },
       { "name": "item", "type": "itemclass", "typeProp": "itemtype" },
       { "name": "entryentity", "type": "entry", "alias": "t_eb_example_e", "fields": [ ...same field forms... ] } ] }

   Every type gets a LongProp "id" (the primary key, 0 when new); entry rows also get "seq". A field without "alias"
   gets "f" + name. Multi base data rows hold "fbasedataid" (readable as "fbasedataid_id").
   Any entity without a file gets an open, schema-free BasedataEntityType that takes whatever properties are set.
   Types are built once and kept; runtime registrations (addProperty) stay on the cached type. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final ObjectMapper JSON = new ObjectMapper();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null) {
            return null;
        }
        MainEntityType t = TYPES.get(entityName);
        if (t != null) {
            return t;
        }
        synchronized (TYPES) {
            t = TYPES.get(entityName);
            if (t == null) {
                t = build(entityName);
            }
            return t;
        }
    }

    private static MainEntityType build(String entityName) {
        JsonNode root = null;
        String resource = "kd-entity/" + entityName + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(resource)) {
            if (in != null) {
                root = JSON.readTree(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("bad entity metadata file " + resource + ": " + e.getMessage(), e);
        }
        MainEntityType type;
        if (root == null) {
            type = new BasedataEntityType(entityName);
        } else if ("basedata".equals(root.path("kind").asText())) {
            BasedataEntityType b = new BasedataEntityType(entityName);
            b.setNumberProperty(root.path("numberProperty").asText("number"));
            b.setNameProperty(root.path("nameProperty").asText("name"));
            type = b;
        } else {
            type = new MainEntityType(entityName);
        }
        type.addProperty(prop(new LongProp(), "id", "fid"));
        TYPES.put(entityName, type);
        if (root != null) {
            type.setDisplayName(new LocaleString(root.path("displayName").asText(entityName)));
            type.setAlias(root.path("alias").asText(null));
            addFields(type, root.path("fields"));
        } else {
            type.setDisplayName(new LocaleString(entityName));
        }
        return type;
    }

    private static void addFields(DynamicObjectType owner, JsonNode fields) {
        for (Iterator<JsonNode> it = fields.elements(); it.hasNext(); ) {
            JsonNode f = it.next();
            String name = f.path("name").asText();
            String fieldType = f.path("type").asText("text");
            DynamicProperty p;
            switch (fieldType) {
                case "long":
                    p = new LongProp();
                    break;
                case "integer":
                    p = new IntegerProp();
                    break;
                case "decimal":
                    p = new DecimalProp();
                    break;
                case "date":
                    p = new DateProp();
                    break;
                case "boolean":
                    p = new BooleanProp();
                    break;
                case "combo": {
                    ComboProp c = new ComboProp();
                    for (Iterator<JsonNode> items = f.path("items").elements(); items.hasNext(); ) {
                        JsonNode item = items.next();
                        String value = item.path("value").asText();
                        c.getComboItems().add(new ValueMapItem(null, value, new LocaleString(item.path("name").asText(value))));
                    }
                    p = c;
                    break;
                }
                case "itemclasstype": {
                    ItemClassTypeProp c = new ItemClassTypeProp();
                    for (Iterator<JsonNode> es = f.path("entities").elements(); es.hasNext(); ) {
                        String e = es.next().asText();
                        c.getItemTypes().put(e, getDataEntityType(e));
                    }
                    p = c;
                    break;
                }
                case "basedata":
                case "itemclass": {
                    BasedataProp b = "itemclass".equals(fieldType) ? new ItemClassProp() : new BasedataProp();
                    if (b instanceof ItemClassProp) {
                        ((ItemClassProp) b).setTypePropName(f.path("typeProp").asText(null));
                    }
                    String entity = f.path("entity").asText(null);
                    if (entity != null) {
                        b.setBaseEntityId(entity);
                        b.setComplexType(getDataEntityType(entity));
                    } else if (b instanceof ItemClassProp) {
                        // the row's type property picks the entity; the field itself exposes id, number and name
                        BasedataEntityType any = new BasedataEntityType(name);
                        any.addProperty(prop(new LongProp(), "id", "fid"));
                        any.addProperty(prop(new TextProp(), "number", "fnumber"));
                        any.addProperty(prop(new TextProp(), "name", "fname"));
                        b.setComplexType(any);
                    }
                    b.setMustInput(f.path("mustInput").asBoolean(false));
                    b.setRefIdPropName(name + "_id");
                    p = b;
                    break;
                }
                case "mulbasedata": {
                    String entity = f.path("entity").asText(null);
                    EntryType item = new EntryType(name);
                    item.setAlias(owner.getAlias() == null ? null : owner.getAlias() + "_" + name);
                    item.setParent(owner);
                    item.addProperty(prop(new LongProp(), "id", "fpkid"));
                    BasedataProp ref = new BasedataProp();
                    ref.setBaseEntityId(entity);
                    if (entity != null) {
                        ref.setComplexType(getDataEntityType(entity));
                    }
                    item.addProperty(prop(ref, "fbasedataid", "fbasedataid"));
                    MulBasedataProp m = new MulBasedataProp(name, item);
                    m.setBaseEntityId(entity);
                    m.setMustInput(f.path("mustInput").asBoolean(false));
                    p = m;
                    break;
                }
                case "entry": {
                    EntryType item = owner instanceof EntryType ? new SubEntryType(name) : new EntryType(name);
                    item.setAlias(f.path("alias").asText("t_" + name));
                    item.setParent(owner);
                    item.setDisplayName(new LocaleString(f.path("displayName").asText(name)));
                    item.addProperty(prop(new LongProp(), "id", "fentryid"));
                    item.addProperty(prop(new IntegerProp(), "seq", "fseq"));
                    addFields(item, f.path("fields"));
                    p = new EntryProp(name, item);
                    break;
                }
                default:
                    p = new TextProp();
            }
            if (p instanceof FieldProp) {
                ((FieldProp) p).setMustInput(f.path("mustInput").asBoolean(false));
            }
            prop(p, name, f.path("alias").asText("f" + name));
            p.setDisplayName(new LocaleString(f.path("displayName").asText(name)));
            owner.addProperty(p);
        }
    }

    private static DynamicProperty prop(DynamicProperty p, String name, String alias) {
        p.setName(name);
        p.setAlias(alias);
        if (p.getDisplayName() == null) {
            p.setDisplayName(new LocaleString(name));
        }
        return p;
    }
}
