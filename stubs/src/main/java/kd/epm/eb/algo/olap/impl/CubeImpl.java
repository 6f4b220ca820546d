/* Stand-in for the MDX engine cube of kd.epm.eb.algo.olap.impl: the dimensions of the cube and the fact rows read from its inputs. */
package kd.epm.eb.algo.olap.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.SchemaReader;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.collection.ListImpl;
import kd.epm.eb.algo.olap.util.Util;

public class CubeImpl implements Cube {
    private final String name;
    /** every dimension of the schema by name (short number) */
    private final Map<String, DimensionImpl> schemaDimensions;
    /** the dimensions used by the cube, in DimensionUsage order */
    private final List<DimensionImpl> dimensions;
    /** fact rows: members in cube dimension order -> value */
    private final Map<List<MemberImpl>, Object> facts = new LinkedHashMap<>();
    private final boolean useLastData;
    private final SchemaReader schemaReader = new SchemaReader() {
        @Override
        public Cube getCube() {
            return CubeImpl.this;
        }

        @Override
        public IMemberList getMemberChildren(Member member) {
            if (!(member instanceof MemberImpl)) {
                return IMemberList.EMPTY;
            }
            return new ListImpl(new ArrayList<>(((MemberImpl) member).getChildren()));
        }
    };

    public CubeImpl(String name, Map<String, DimensionImpl> schemaDimensions, List<DimensionImpl> dimensions,
            boolean useLastData) {
        this.name = name;
        this.schemaDimensions = schemaDimensions;
        this.dimensions = dimensions;
        this.useLastData = useLastData;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUniqueName() {
        return "[" + name + "]";
    }

    @Override
    public Dimension getDimension(String dimName) {
        return schemaDimensions.get(dimName);
    }

    @Override
    public Dimension[] getDimensions(boolean includeMeasures) {
        return dimensions.toArray(new Dimension[0]);
    }

    public List<DimensionImpl> getCubeDimensions() {
        return Collections.unmodifiableList(dimensions);
    }

    public SchemaReader getSchemaReader() {
        return schemaReader;
    }

    /** adds one fact row; a repeated cell takes the last value (useLastData) or adds the numbers */
    void addFact(MemberImpl[] members, Object value) {
        List<MemberImpl> key = Arrays.asList(members);
        if (!facts.containsKey(key) || useLastData) {
            facts.put(key, value);
            return;
        }
        Object old = facts.get(key);
        if (old instanceof Number && value instanceof Number) {
            facts.put(key, Util.toBigDecimal((Number) old).add(Util.toBigDecimal((Number) value)));
        } else if (value != null) {
            facts.put(key, value);
        }
    }

    public Map<List<MemberImpl>, Object> getFacts() {
        return Collections.unmodifiableMap(facts);
    }

    /**
     * the value at a context: the fact row of that cell, else the sum of the fact rows below the context members
     * (null when nothing is below).
     */
    public Object evaluate(Map<Dimension, Member> context) {
        MemberImpl[] key = new MemberImpl[dimensions.size()];
        boolean exact = true;
        for (int i = 0; i < dimensions.size(); i++) {
            Member m = context.get(dimensions.get(i));
            if (m == null || m.isNull()) {
                return null;
            }
            key[i] = (MemberImpl) m;
            exact &= m.isLeaf();
        }
        List<MemberImpl> keyList = Arrays.asList(key);
        if (facts.containsKey(keyList)) {
            return facts.get(keyList);
        }
        if (exact) {
            return null;
        }
        BigDecimal sum = null;
        for (Map.Entry<List<MemberImpl>, Object> entry : facts.entrySet()) {
            if (!(entry.getValue() instanceof Number)) {
                continue;
            }
            boolean below = true;
            for (int i = 0; i < key.length && below; i++) {
                below = entry.getKey().get(i).isDescendantOrSelf(key[i]);
            }
            if (below) {
                BigDecimal v = Util.toBigDecimal((Number) entry.getValue());
                sum = sum == null ? v : sum.add(v);
            }
        }
        return sum;
    }
}
