package kd.epm.eb.common.testkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.EncryptUtils;

/**
 * Shared test fixture: sets the request context and puts one small budget model into the stand-in platform through
 * the calls the code itself reads it with (ORM entities epm_datasource, epm_model, epm_dimension, member trees,
 * eb_dimensionview, eb_viewmember, eb_businessmodel, eb_dataset; SQL tables t_eb_model, t_eb_dimensionview,
 * t_eb_viewmember, t_eb_viewentry, t_eb_dataset, t_eb_structof*; the OLAP cube and its dimensions).
 * Every {@link #create()} gives a new model with its own ids, numbers and cube, so test classes do not share data.
 * <pre>
 * Entity          Entity > E01 > E0101, E0102          (business model uses the custom view ENTV: Entity > E01 > E0101)
 * Account         Account > A01 > A0101, A0102
 * BudgetPeriod    BudgetPeriod > FY2026 > FY2026.HF1 > FY2026.Q1 > FY2026.M01..M03, FY2026.Q2 > FY2026.M04..M06
 * Currency        Currency > CNY, USD               Version   Version > V01, V02
 * DataType        DataType > Budget, Actual         AuditTrail AuditTrail > ATNone, AT01
 * ChangeType      ChangeType > CurrentPeriod, EBChanges, Occupation, Execute
 * Metric          Metric > Money (datatype 1 = currency), Text (datatype 4 = text)
 * InternalCompany InternalCompany > ICNone, IC01    Project (user-defined, dim1) Project > PJNone, PJ01
 * </pre>
 * Dimensions whose number is not in {@link View#NoViewDimNums} get a base view (source 1) holding their whole tree.
 */
public final class ModelFixture {

    public static final String USER_ID = "1000001";
    public static final String USER_NAME = "tester";
    public static final String ACCOUNT_ID = "acct-test";
    public static final String TENANT_ID = "tenant-test";
    /** Report type of an EB (费用预算) model, {@code ApplicationTypeEnum.EB}. */
    public static final String REPORT_TYPE_EB = "4";
    /** Number of the custom (non base) Entity view that the business model uses. */
    public static final String ENTITY_VIEW = "ENTV";

    /** Dimension number, short number, then "parent:child1,child2" lines; the root has the dimension's number. */
    private static final String[][] SPEC = {
            {"Entity", "ENT", "Entity:E01", "E01:E0101,E0102"},
            {"Account", "ACC", "Account:A01", "A01:A0101,A0102"},
            {"BudgetPeriod", "BP", "BudgetPeriod:FY2026", "FY2026:FY2026.HF1", "FY2026.HF1:FY2026.Q1,FY2026.Q2",
                    "FY2026.Q1:FY2026.M01,FY2026.M02,FY2026.M03", "FY2026.Q2:FY2026.M04,FY2026.M05,FY2026.M06"},
            {"Currency", "C", "Currency:CNY,USD"},
            {"Version", "V", "Version:V01,V02"},
            {"DataType", "DT", "DataType:Budget,Actual"},
            {"ChangeType", "CT", "ChangeType:CurrentPeriod,EBChanges,Occupation,Execute"},
            {"AuditTrail", "AT", "AuditTrail:ATNone,AT01"},
            {"Metric", "MET", "Metric:Money,Text"},
            {"InternalCompany", "IC", "InternalCompany:ICNone,IC01"},
            {"Project", "PJ", "Project:PJNone,PJ01"}};

    /** Members of the custom Entity view (a sub-tree of the dimension). */
    private static final String[] ENTITY_VIEW_MEMBERS = {"Entity", "E01", "E0101"};

    /**
     * Per-JVM counter in the suffix, so two fixtures made within the same nanoTime window still
     * differ.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private final String reportType;
    private final String suffix;
    private long modelId;
    private long dataSourceId;
    private long busModelId;
    private long datasetId;
    private long entityViewId;
    private final Map<String, Long> dimIds = new LinkedHashMap<>();
    private final Map<String, Long> baseViewIds = new LinkedHashMap<>();
    /** dimension number -> member number -> member id, in tree (pre-)order */
    private final Map<String, Map<String, Long>> memberIds = new LinkedHashMap<>();
    private final List<DynamicObject> pending = new ArrayList<>();

    private ModelFixture(String reportType) {
        this.reportType = reportType;
        // nanoTime mod 100000 in upper-case base 36, then the counter, e.g. 12345 and counter 1
        // give "9IX1". Every number, view number and cube name of the model ends with it.
        this.suffix = Long.toString(System.nanoTime() % 100000L, 36).toUpperCase() + SEQ.incrementAndGet();
    }

    // ------------------------------------------------------------------ context

    /** Sets the RequestContext of the current thread: user, account, tenant, language zh_CN, trace id, login ip. */
    public static RequestContext initContext() {
        // Service calls read this context from the current thread, so a fixture must be built and
        // used on the same thread.
        RequestContext ctx = new RequestContext();
        ctx.setUserId(USER_ID);
        ctx.setCurrUserId(Long.parseLong(USER_ID));
        ctx.setUserName(USER_NAME);
        ctx.setAccountId(ACCOUNT_ID);
        ctx.setTenantId(TENANT_ID);
        ctx.setOrgId(100000L);
        ctx.setLang(Lang.zh_CN);
        ctx.setTraceId("5a1b2c3d4e5f6071");
        ctx.setLoginIP("127.0.0.1");
        RequestContext.set(ctx);
        return ctx;
    }

    // ------------------------------------------------------------------ building

    /** A new EB model (sets the RequestContext first). */
    public static ModelFixture create() {
        return create(REPORT_TYPE_EB);
    }

    /** A new model of the given report type ({@code ApplicationTypeEnum} index, e.g. "4" EB, "6" BG, "7" BGMD). */
    public static ModelFixture create(String reportType) {
        // The context is set before build() because the saves and SQL inserts run under it.
        initContext();
        ModelFixture f = new ModelFixture(reportType);
        f.build();
        return f;
    }

    /**
     * Order matters. obj() gives ids before any save, so rows can point at each other.
     * buildEntityView scans pending for Entity members, so it must come after the dimensions and
     * before pending is cleared. Everything is saved in one batch, and the cube is made last.
     */
    private void build() {
        DynamicObject ds = obj("epm_datasource");
        ds.set("number", "SRC" + suffix);
        ds.set("name", "Test data source " + suffix);
        ds.set("serveraddress", "127.0.0.1");
        ds.set("port", "8100");
        ds.set("username", EncryptUtils.aesEncrypt("olap"));
        ds.set("password", EncryptUtils.aesEncrypt("olap"));
        ds.set("accountid", ACCOUNT_ID);
        // Read after obj() assigned it; the model below refers to it.
        dataSourceId = ds.getLong("id");

        DynamicObject model = obj("epm_model");
        modelId = model.getLong("id");
        model.set("number", "M" + suffix);
        model.set("shownumber", "M" + suffix);
        model.set("name", "Test model " + suffix);
        model.set("reporttype", reportType);
        model.set("datasource", dataSourceId);
        model.set("creator", Long.parseLong(USER_ID));
        model.set("version", 1L);
        // The model is also written to t_eb_model, which is read by SQL rather than through the
        // ORM.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_model (fid, fversion, freporttype) values (?, ?, ?)",
                modelId, 1L, reportType);

        int dseq = 0;
        for (String[] spec : SPEC) {
            buildDimension(spec, ++dseq);
        }
        buildEntityView();
        buildBusinessModel();
        SaveServiceHelper.save(pending.toArray(new DynamicObject[0]));
        pending.clear();
        createCube();
    }

    private void buildDimension(String[] spec, int dseq) {
        String number = spec[0];
        boolean sys = SysDimensionEnum.include(number, false);
        DynamicObject dim = obj("epm_dimension");
        long dimId = dim.getLong("id");
        dimIds.put(number, dimId);
        dim.set("model", modelId);
        dim.set("number", number);
        dim.set("name", sys ? SysDimensionEnum.getEnumByNumber(number).getChineseName() : number);
        dim.set("shortnumber", spec[1]);
        dim.set("dseq", dseq);
        // Every non-system dimension maps to field dim1; Project is the only such dimension in
        // SPEC.
        dim.set("fieldmapped", sys ? number.toLowerCase() : "dim1");
        dim.set("membermodel", SysDimensionEnum.getMemberTreemodelByNumber(number));
        dim.set("issysdimension", sys);
        dim.set("version", 1L);

        // member tree in pre-order: parent number -> children
        Map<String, String[]> children = new LinkedHashMap<>();
        // Entries from index 2 on are "parent:child1,child2"; a parent listed twice keeps only its
        // last entry.
        for (int i = 2; i < spec.length; i++) {
            String[] pc = spec[i].split(":");
            children.put(pc[0], pc[1].split(","));
        }
        Map<String, Long> ids = new LinkedHashMap<>();
        memberIds.put(number, ids);
        List<DynamicObject> members = new ArrayList<>();
        // The root uses the dimension's number as both number and long number, at level 1 and seq
        // 1.
        addMember(number, number, null, number, 1, 1, children, ids, members);

        // Dimensions in View.NoViewDimNums get no base view, so baseViewId() returns null for
        // them.
        if (!View.NoViewDimNums.contains(number)) {
            DynamicObject view = view(number, number + "_BASE", "1");
            baseViewIds.put(number, view.getLong("id"));
            viewMembers(number, view.getLong("id"), members, null);
        }
    }

    private void addMember(String dim, String number, DynamicObject parent, String longNumber, int level, int seq,
            Map<String, String[]> children, Map<String, Long> ids, List<DynamicObject> out) {
        // A number with no "parent:" entry has null kids and is a leaf.
        DynamicObject m = obj(SysDimensionEnum.getMemberTreemodelByNumber(dim));
        String[] kids = children.get(number);
        boolean leaf = kids == null;
        // The member goes into ids and out before its children, so both are in pre-order and every
        // parent precedes its children; viewMembers relies on that.
        ids.put(number, m.getLong("id"));
        out.add(m);
        m.set("model", modelId);
        m.set("dimension", dimIds.get(dim));
        m.set("number", number);
        m.set("name", number + " name");
        m.set("simplename", number);
        m.set("longnumber", longNumber);
        m.set("parent", parent == null ? 0L : parent.getLong("id"));
        m.set("level", level);
        m.set("dseq", seq);
        m.set("isleaf", leaf);
        m.set("aggoprt", "+");
        m.set("storagetype", "0");
        m.set("creator", Long.parseLong(USER_ID));
        // Only the root has member source "1".
        m.set("membersource", level == 1 ? "1" : "2");
        m.set("disable", false);
        m.set("enable", true);
        m.set("isexchangerate", false);
        m.set("offsetsource", "0");
        switch (dim) {
            case "Account":
                m.set("drcrdirect", "1");
                m.set("datatype", "1");
                break;
            case "Metric":
                // Text has datatype 4 and is the only metric that does not aggregate.
                m.set("datatype", "Text".equals(number) ? "4" : "1");
                m.set("isagg", !"Text".equals(number));
                m.set("use", "1");
                m.set("storagenodetail", false);
                break;
            case "DataType":
                m.set("datestart", null);
                break;
            case "ChangeType":
                // Only CurrentPeriod is marked for period distribution.
                m.set("isPeriodDistribution", "CurrentPeriod".equals(number));
                break;
            case "AuditTrail":
                m.set("use", "1");
                break;
            default:
                break;
        }
        // ChangeType and Metric members also get a row in their t_eb_structof* table, keyed by the
        // member id.
        if ("ChangeType".equals(dim)) {
            DB.execute(BgBaseConstant.epm, "insert into t_eb_structofchangetype (fid, fnumber, fmodelid, fdimensionid) "
                    + "values (?, ?, ?, ?)", m.getLong("id"), number, modelId, dimIds.get(dim));
        } else if ("Metric".equals(dim)) {
            DB.execute(BgBaseConstant.epm, "insert into t_eb_structofmetric (fid, fnumber) values (?, ?)",
                    m.getLong("id"), number);
        }
        if (!leaf) {
            int childSeq = 0;
            for (String kid : kids) {
                // Long numbers join ancestors with "!", e.g. Entity!E01!E0102; dseq counts from 1
                // among siblings.
                addMember(dim, kid, m, longNumber + "!" + kid, level + 1, ++childSeq, children, ids, out);
            }
        }
    }

    private DynamicObject view(String dim, String number, String source) {
        DynamicObject view = obj("eb_dimensionview");
        view.set("model", modelId);
        view.set("dimension", dimIds.get(dim));
        view.set("number", number);
        view.set("name", number + " view");
        view.set("source", source);
        view.set("usage", "0");
        view.set("version", 1L);
        view.set("baseview", 0L);
        // Also written to t_eb_dimensionview, with parent and base view both 0.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_dimensionview (fid, fnumber, fmodelid, fdimensionid, fsource, "
                + "fusage, fparentid, fbaseviewid) values (?, ?, ?, ?, ?, ?, ?, ?)", view.getLong("id"), number,
                modelId, dimIds.get(dim), source, "0", 0L, 0L);
        return view;
    }

    /** View member rows (eb_viewmember) for the given dimension members; keep == null keeps all of them. */
    private void viewMembers(String dim, long viewId, List<DynamicObject> members, List<String> keep) {
        // Maps member id to view row id. It is filled in pre-order, so a parent's row exists
        // before its children look it up.
        Map<Long, Long> rowOfMember = new LinkedHashMap<>();
        for (DynamicObject m : members) {
            if (keep != null && !keep.contains(m.getString("number"))) {
                continue;
            }
            DynamicObject row = obj("eb_viewmember");
            rowOfMember.put(m.getLong("id"), row.getLong("id"));
            // The root (parent 0) and any kept member whose parent was dropped get parent 0.
            Long parentRow = rowOfMember.get(m.getLong("parent"));
            // With a keep list, a member is a leaf in the view when none of its children is kept;
            // keeping only Entity and E01 would make E01 a leaf.
            boolean leaf = keep == null ? m.getBoolean("isleaf") : !hasKeptChild(m, members, keep);
            row.set("model", modelId);
            row.set("dimension", dimIds.get(dim));
            row.set("view", viewId);
            row.set("memberid", m.getLong("id"));
            row.set("number", m.getString("number"));
            row.set("name", m.getString("name"));
            row.set("parent", parentRow == null ? 0L : parentRow);
            row.set("longnumber", m.getString("longnumber"));
            row.set("level", m.getInt("level"));
            row.set("dseq", m.getInt("dseq"));
            row.set("isleaf", leaf);
            row.set("membersource", m.getString("membersource"));
            row.set("enable", m.getBoolean("enable"));
            row.set("disable", m.getBoolean("disable"));
            DB.execute(BgBaseConstant.epm, "insert into t_eb_viewmember (fid, fmodelid, fviewid, fmemberid, fmembersource) "
                    + "values (?, ?, ?, ?, ?)", row.getLong("id"), modelId, viewId, m.getLong("id"), m.getString("membersource"));
        }
    }

    private static boolean hasKeptChild(DynamicObject m, List<DynamicObject> members, List<String> keep) {
        for (DynamicObject c : members) {
            if (c.getLong("parent") == m.getLong("id") && keep.contains(c.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    private void buildEntityView() {
        // Source "0" marks a custom view. Its stored number is ENTV plus the suffix, e.g.
        // ENTV9IX1, not ENTITY_VIEW alone.
        DynamicObject view = view("Entity", ENTITY_VIEW + suffix, "0");
        entityViewId = view.getLong("id");
        List<DynamicObject> entities = new ArrayList<>();
        // Entity members come from pending, which still holds every unsaved object of this build;
        // the model check limits them to this fixture.
        for (DynamicObject o : pending) {
            if (SysDimensionEnum.Entity.getMemberTreemodel().equals(o.getDataEntityType().getName())
                    && o.getLong("model") == modelId) {
                entities.add(o);
            }
        }
        // Keeps Entity, E01 and E0101, so E0102 is left out and E01 keeps a single child.
        viewMembers("Entity", entityViewId, entities, Arrays.asList(ENTITY_VIEW_MEMBERS));
    }

    private void buildBusinessModel() {
        DynamicObject bm = obj("eb_businessmodel");
        busModelId = bm.getLong("id");
        bm.set("model", modelId);
        bm.set("number", "BM" + suffix);
        bm.set("name", "Test business model " + suffix);
        DynamicObjectCollection entry = bm.getDynamicObjectCollection("viewentry");
        for (Map.Entry<String, Long> dim : dimIds.entrySet()) {
            // Entity uses the custom view. Dimensions without a base view get view 0 and no
            // t_eb_viewentry row.
            Long viewId = "Entity".equals(dim.getKey()) ? Long.valueOf(entityViewId) : baseViewIds.get(dim.getKey());
            DynamicObject row = entry.addNew();
            row.set("dimension", dim.getValue());
            row.set("view", viewId == null ? 0L : viewId);
            if (viewId != null) {
                // Every t_eb_viewentry row carries the business model id as fid, one row per view.
                DB.execute(BgBaseConstant.epm, "insert into t_eb_viewentry (fid, fviewid) values (?, ?)", busModelId, viewId);
            }
        }
        DynamicObject dataset = obj("eb_dataset");
        datasetId = dataset.getLong("id");
        dataset.set("model", modelId);
        dataset.set("number", "DS" + suffix);
        dataset.set("name", "Test dataset " + suffix);
        dataset.set("businessmodel", busModelId);
        // The dataset belongs to the business model; for non-EB models the cube name is built from
        // its number and id.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_dataset (fid, fbizmodelid) values (?, ?)", datasetId, busModelId);
    }

    /** Creates the cube (named {@link #cubeNumber()}) with one OLAP dimension per model dimension. */
    private void createCube() {
        OlapConnectionStringBuilder b = new OlapConnectionStringBuilder();
        b.setProvider("kingdee.olap.Shrek");
        b.setDataSource("http://127.0.0.1:8100/bos-olap-webserver/services/httpolap");
        b.setInitialCatalog(cubeNumber());
        // try-with-resources closes the connection on success or failure.
        try (OlapConnection conn = new OlapConnection(b.toString())) {
            conn.Open();
            MetadataCommandInfo cube = new MetadataCommandInfo();
            // The cube is created first; each dimension below names it as owner.
            cube.setMetadataType(MetadataTypes.Cube);
            cube.setAction(CommandTypes.create);
            cube.setName(cubeNumber());
            new OlapCommand(conn, cube).executeNonQuery();
            // One OLAP dimension per model dimension, in SPEC order. No members are created here.
            for (String dim : dimIds.keySet()) {
                MetadataCommandInfo cmd = new MetadataCommandInfo();
                cmd.setMetadataType(MetadataTypes.Dimension);
                cmd.setAction(CommandTypes.create);
                cmd.setName(dim);
                cmd.setOwnerUniqueName(cubeNumber());
                new OlapCommand(conn, cmd).executeNonQuery();
            }
        }
    }

    /** A new object of the entity with its id already given, saved at the end of build(). */
    private DynamicObject obj(String entity) {
        // The id is set here so other objects can refer to this one before the single save in
        // build(). Every object is queued in pending.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", DB.genGlobalLongId());
        pending.add(o);
        return o;
    }

    // ------------------------------------------------------------------ look-ups

    public long modelId() {
        return modelId;
    }

    /** epm_model number (= shownumber). */
    public String modelNumber() {
        return "M" + suffix;
    }

    /** The cube: the model number for EB models, else "CUBE" + dataset number + dataset id (ShrekOlapUtils). */
    public String cubeNumber() {
        // Report types "4", "13" and "14" use the model number. Any other type, e.g. with dataset
        // DS9IX1 and id 123, gives "CUBEDS9IX1123".
        return "4".equals(reportType) || "13".equals(reportType) || "14".equals(reportType)
                ? modelNumber() : "CUBE" + datasetNumber() + datasetId;
    }

    public String reportType() {
        return reportType;
    }

    public long dataSourceId() {
        return dataSourceId;
    }

    public long busModelId() {
        return busModelId;
    }

    public long datasetId() {
        return datasetId;
    }

    public String datasetNumber() {
        return "DS" + suffix;
    }

    /** Dimension numbers in model order (dseq). */
    public List<String> dimNumbers() {
        return new ArrayList<>(dimIds.keySet());
    }

    public long dimId(String dimNumber) {
        // Unboxing throws NullPointerException for an unknown dimension.
        return dimIds.get(dimNumber);
    }

    /** Base view (source 1) of the dimension, null for the dimensions without views. */
    public Long baseViewId(String dimNumber) {
        return baseViewIds.get(dimNumber);
    }

    /** The custom Entity view {@link #ENTITY_VIEW} (Entity > E01 > E0101) that the business model uses. */
    public long entityViewId() {
        return entityViewId;
    }

    /** View of each dimension in the business model (Entity: the custom view, else the base view if any). */
    public Map<String, Long> busModelViews() {
        Map<String, Long> map = new LinkedHashMap<>(baseViewIds);
        map.put("Entity", entityViewId);
        return map;
    }

    public long memberId(String dimNumber, String memberNumber) {
        // An unknown dimension throws NullPointerException here; an unknown member throws the
        // exception below.
        Long id = memberIds.get(dimNumber).get(memberNumber);
        if (id == null) {
            throw new IllegalArgumentException("no member " + dimNumber + "." + memberNumber + " in the fixture");
        }
        return id;
    }

    public String memberNumber(String dimNumber, long memberId) {
        for (Map.Entry<String, Long> e : memberIds.get(dimNumber).entrySet()) {
            // Linear search; returns null when no member of the dimension has the id.
            if (e.getValue() == memberId) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Member number -> id of the dimension, in tree pre-order (root first). */
    public Map<String, Long> members(String dimNumber) {
        // Read-only view of the live map.
        return Collections.unmodifiableMap(memberIds.get(dimNumber));
    }

    /** One leaf member per dimension: the first leaf in pre-order (E0101, A0101, FY2026.M01, CNY, V01, Budget, ...). */
    public Map<String, String> firstLeaves() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] spec : SPEC) {
            String number = spec[0];
            // Follows the first child down until a number has no "parent:" entry, e.g.
            // BudgetPeriod > FY2026 > FY2026.HF1 > FY2026.Q1 > FY2026.M01.
            while (true) {
                String[] kids = null;
                for (int i = 2; i < spec.length && kids == null; i++) {
                    // The ":" keeps FY2026 from matching the entry of FY2026.HF1.
                    if (spec[i].startsWith(number + ":")) {
                        kids = spec[i].substring(number.length() + 1).split(",");
                    }
                }
                if (kids == null) {
                    break;
                }
                number = kids[0];
            }
            map.put(spec[0], number);
        }
        return map;
    }

    /** The model cache of this model (ModelCacheContext.getOrCreate). */
    public IModelCacheHelper cache() {
        return ModelCacheContext.getOrCreate(modelId);
    }
}
