/* Stand-in for the Kingdee Cosmic platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the
   ordered properties of an entity type, also reachable by name (get(String), containsKey). */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();
    private final transient IDataEntityType owner;

    public DataEntityPropertyCollection() {
        this(null);
    }

    public DataEntityPropertyCollection(IDataEntityType owner) {
        this.owner = owner;
    }

    public IDataEntityType getOwner() {
        return owner;
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name);
    }

    @Override
    public boolean add(IDataEntityProperty p) {
        IDataEntityProperty old = byName.put(p.getName(), p);
        if (old != null) {
            set(indexOf(old), p);
            return true;
        }
        return super.add(p);
    }

    @Override
    public boolean remove(Object o) {
        if (o instanceof IDataEntityProperty) {
            byName.remove(((IDataEntityProperty) o).getName());
        }
        return super.remove(o);
    }

    @Override
    public IDataEntityProperty remove(int index) {
        IDataEntityProperty p = super.remove(index);
        byName.remove(p.getName());
        return p;
    }

    @Override
    public void clear() {
        byName.clear();
        super.clear();
    }
}
