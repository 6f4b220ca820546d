/* Stand-in for the MDX engine schema loader of kd.epm.eb.algo.olap.impl: reads the schema XML and fills dimensions and facts from the parameter tables. */
package kd.epm.eb.algo.olap.impl;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.OlapException;

public class SchemaBuilder {
    private final Map<String, Object> params;
    private final OlapConfig config;

    public SchemaBuilder(Map<String, Object> params, OlapConfig config) {
        this.params = params == null ? Collections.<String, Object>emptyMap() : params;
        this.config = config;
    }

    public CubeImpl build(InputStream schemaXml) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(schemaXml);
        } catch (Exception e) {
            throw new OlapException("bad schema xml: " + e.getMessage(), e);
        }
        Element schema = doc.getDocumentElement();
        Map<String, DimensionImpl> dimensions = new LinkedHashMap<>();
        for (Element dimEle : children(schema, "Dimension")) {
            DimensionImpl dim = buildDimension(dimEle);
            dimensions.put(dim.getName(), dim);
        }
        List<Element> cubes = children(schema, "Cube");
        if (cubes.isEmpty()) {
            throw new OlapException("the schema has no cube");
        }
        Element cubeEle = cubes.get(0);
        List<DimensionImpl> cubeDims = new ArrayList<>();
        List<String> factColumns = new ArrayList<>();
        for (Element usage : children(cubeEle, "DimensionUsage")) {
            DimensionImpl dim = dimensions.get(usage.getAttribute("name"));
            if (dim == null) {
                throw new OlapException("DimensionUsage of an unknown dimension: " + usage.getAttribute("name"));
            }
            cubeDims.add(dim);
            factColumns.add(usage.getAttribute("foreignKey"));
        }
        List<Element> measures = children(cubeEle, "Measure");
        String measureColumn = measures.isEmpty() ? "fvalue" : measures.get(0).getAttribute("column");
        CubeImpl cube = new CubeImpl(cubeEle.getAttribute("name"), dimensions, cubeDims, config.useLastData);
        for (Input input : inputs(params.get(cubeEle.getAttribute("table")))) {
            loadFacts(cube, cubeDims, factColumns, measureColumn, input);
        }
        return cube;
    }

    private DimensionImpl buildDimension(Element dimEle) {
        String dimName = dimEle.getAttribute("name");
        List<Element> hierarchies = children(dimEle, "Hierarchy");
        Element hierarchyEle = hierarchies.isEmpty() ? null : hierarchies.get(0);
        DimensionImpl dim = new DimensionImpl(dimName, hierarchyEle == null ? null : hierarchyEle.getAttribute("name"));
        List<Element> levels = hierarchyEle == null ? Collections.<Element>emptyList() : children(hierarchyEle, "Level");
        Element levelEle = levels.isEmpty() ? null : levels.get(0);
        HierarchyImpl hierarchy = (HierarchyImpl) dim.getDefaultHierarchy();
        hierarchy.setLevel(new LevelImpl(hierarchy, levelEle == null ? dimName : levelEle.getAttribute("name")));
        String idColumn = levelEle != null && levelEle.hasAttribute("column") ? levelEle.getAttribute("column")
                : dimEle.getAttribute("primaryKey");
        String parentColumn = levelEle != null && levelEle.hasAttribute("parentColumn")
                ? levelEle.getAttribute("parentColumn") : null;
        Map<String, String> propColumns = new LinkedHashMap<>();
        if (levelEle != null) {
            for (Element prop : children(levelEle, "Property")) {
                propColumns.put(prop.getAttribute("name"), prop.getAttribute("column"));
            }
        }
        Map<String, String> parentOf = new HashMap<>();
        for (Input input : inputs(params.get(dimEle.getAttribute("table")))) {
            Map<String, Integer> index = columnIndex(input);
            Integer idIdx = index.get(idColumn);
            if (idIdx == null) {
                throw new OlapException("member table of " + dimName + " has no column " + idColumn);
            }
            Integer nameIdx = propColumns.containsKey("name") ? index.get(propColumns.get("name")) : null;
            Integer parentIdx = parentColumn == null ? null : index.get(parentColumn);
            try {
                for (Iterator<Object[]> it = input.rows(); it.hasNext(); ) {
                    Object[] row = it.next();
                    if (row[idIdx] == null) {
                        continue;
                    }
                    String memberName = String.valueOf(nameIdx == null || row[nameIdx] == null ? row[idIdx] : row[nameIdx]);
                    if (dim.getMember(memberName) != null) {
                        // a repeated member row (linked connections add the main rows again): the first row wins
                        continue;
                    }
                    MemberImpl member = dim.addMember(memberName);
                    for (Map.Entry<String, String> prop : propColumns.entrySet()) {
                        Integer idx = index.get(prop.getValue());
                        if (idx != null) {
                            member.setPropertyValue(prop.getKey(), row[idx]);
                        }
                    }
                    if (parentIdx != null && row[parentIdx] != null) {
                        parentOf.put(memberName, String.valueOf(row[parentIdx]));
                    }
                }
            } finally {
                closeQuietly(input);
            }
        }
        for (Map.Entry<String, String> entry : parentOf.entrySet()) {
            MemberImpl parent = dim.getMember(entry.getValue());
            // a parent that is not in the table makes the member a root
            if (parent != null && !entry.getKey().equals(entry.getValue())) {
                dim.getMember(entry.getKey()).setParent(parent);
            }
        }
        return dim;
    }

    private void loadFacts(CubeImpl cube, List<DimensionImpl> cubeDims, List<String> factColumns, String measureColumn,
            Input input) {
        try {
            Iterator<Object[]> rows = input.rows();
            if (!rows.hasNext()) {
                return;
            }
            Map<String, Integer> index = columnIndex(input);
            Integer valueIdx = index.get(measureColumn);
            int[] dimIdx = new int[cubeDims.size()];
            for (int i = 0; i < dimIdx.length; i++) {
                Integer idx = index.get(factColumns.get(i));
                if (idx == null) {
                    throw new OlapException("fact table has no column " + factColumns.get(i));
                }
                dimIdx[i] = idx;
            }
            while (rows.hasNext()) {
                Object[] row = rows.next();
                MemberImpl[] members = new MemberImpl[dimIdx.length];
                boolean complete = true;
                for (int i = 0; i < dimIdx.length; i++) {
                    Object memberName = row[dimIdx[i]];
                    if (memberName == null) {
                        complete = false;
                        break;
                    }
                    MemberImpl member = cubeDims.get(i).getMember(String.valueOf(memberName));
                    if (member == null) {
                        // a fact naming a member the member table lacks: the member is added as a root leaf
                        member = cubeDims.get(i).addMember(String.valueOf(memberName));
                    }
                    members[i] = member;
                }
                if (complete) {
                    cube.addFact(members, valueIdx == null ? null : row[valueIdx]);
                }
            }
        } finally {
            closeQuietly(input);
        }
    }

    /** an input that holds a reader (java.io.Closeable) is closed once its rows are read */
    private static void closeQuietly(Input input) {
        if (input instanceof Closeable) {
            try {
                ((Closeable) input).close();
            } catch (IOException e) {
                throw new OlapException("closing an input failed: " + e.getMessage(), e);
            }
        }
    }

    private static Map<String, Integer> columnIndex(Input input) {
        Map<String, Integer> index = new HashMap<>();
        Field[] fields = input.getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            index.put(fields[i].getName(), i);
        }
        return index;
    }

    private static List<Input> inputs(Object param) {
        if (param == null) {
            return Collections.emptyList();
        }
        if (param instanceof Input) {
            return Collections.singletonList((Input) param);
        }
        if (param instanceof Input[]) {
            return Arrays.asList((Input[]) param);
        }
        if (param instanceof Collection) {
            List<Input> list = new ArrayList<>();
            for (Object o : (Collection<?>) param) {
                list.addAll(inputs(o));
            }
            return list;
        }
        throw new OlapException("a table parameter must be an Input: " + param.getClass().getName());
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
                list.add((Element) node);
            }
        }
        return list;
    }
}
