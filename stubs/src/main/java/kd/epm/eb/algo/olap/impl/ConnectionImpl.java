/* Stand-in for the MDX engine connection of kd.epm.eb.algo.olap.impl: one cube, its metadata API and linked connections. */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Connection;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.SchemaReader;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;

public class ConnectionImpl implements Connection {
    /** a member item of a query set: `dimension short number`->`member name` */
    private static final Pattern MEMBER_ITEM = Pattern.compile("`([^`]+)`->`([^`]+)`");
    private final CubeImpl cube;
    private final MetadataAPIImpl metadataAPI = new MetadataAPIImpl();
    private final Map<String, Connection> links = new LinkedHashMap<>();
    private String id;
    private String lastMdx;
    private boolean closed;

    public ConnectionImpl(CubeImpl cube) {
        this.cube = cube;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public MetadataAPI getMetadataAPI() {
        return metadataAPI;
    }

    @Override
    public void addLink(String linkId, Connection connection) {
        links.put(linkId, connection);
    }

    public Map<String, Connection> getLinks() {
        return Collections.unmodifiableMap(links);
    }

    /**
     * the stand-in does not evaluate MDX: the cells are the cube's input fact rows (one member per cube dimension).
     * Only the member lists the query names as `SN`->`member` items are honoured: a row whose member on such a
     * dimension is not listed is left out (so rows read only as rule inputs do not come back as query cells).
     */
    @Override
    public MdxResult executeMdxQuery(String mdx, List<String[]>[] dimMemberRelation) {
        if (closed) {
            throw new OlapException("connection closed: " + id);
        }
        lastMdx = mdx;
        Map<String, Set<String>> querySets = new HashMap<>();
        if (mdx != null) {
            Matcher matcher = MEMBER_ITEM.matcher(mdx);
            while (matcher.find()) {
                querySets.computeIfAbsent(matcher.group(1), k -> new HashSet<>()).add(matcher.group(2));
            }
        }
        List<Cell> cells = new ArrayList<>();
        for (Map.Entry<List<MemberImpl>, Object> fact : cube.getFacts().entrySet()) {
            boolean inQuery = true;
            for (MemberImpl member : fact.getKey()) {
                Set<String> members = querySets.get(member.getDimension().getName());
                if (members != null && !members.contains(member.getName())) {
                    inQuery = false;
                    break;
                }
            }
            if (inQuery) {
                cells.add(new CellImpl(fact.getKey().toArray(new MemberImpl[0]), fact.getValue()));
            }
        }
        return new MdxResultImpl(cells);
    }

    /** the text of the last query given to executeMdxQuery */
    public String getLastMdx() {
        return lastMdx;
    }

    @Override
    public SchemaReader getSchemaReader() {
        return cube.getSchemaReader();
    }

    public CubeImpl getCube() {
        return cube;
    }

    /** an evaluator on this cube (first root member of every dimension as context) */
    public Evaluator createEvaluator() {
        return new EvaluatorImpl(cube);
    }

    /** a compiler that knows the built-ins and the functions added through addFunDef */
    public ExpCompiler createCompiler() {
        return new ExpCompilerImpl(metadataAPI);
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
