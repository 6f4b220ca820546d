package kd.epm.eb.business.template;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.utils.StringUtils;

public class ApplyTemplateHelper {

    /**
     * tableFullName wins over tableEndName, which gets the prefix "t_eb_rows". Any existing table
     * of the resulting name is dropped and its rows are lost. Returns the name actually used.
     */
    public static String createBillEntityTable(List<BaseColumn> columns, String tableEndName, String tableFullName, boolean isBiz) {
        DBRoute dbRoute = new DBRoute("epm");
        StringBuilder sb = new StringBuilder();
        String tableName;
        if(StringUtils.isNotEmpty(tableFullName)){
            tableName = tableFullName;
        } else if(StringUtils.isNotEmpty(tableEndName)){
            tableName = "t_eb_rows" + tableEndName;
        } else {
            // Thrown before any SQL runs, so nothing is dropped when both names are empty.
            throw new KDBizException("tableName is empty!");
        }
        sb.append("create table ").append(tableName).append('(');
        sb.append("fid bigint default 0 not null, ");
        sb.append("fbilltype nvarchar(100) default '', ");
        sb.append("fbillnumber nvarchar(100) default '', ");
        sb.append("fdatatype nvarchar(100) default '', ");
        sb.append("fsubdata decimal(23,10) default 0 not null, ");
        sb.append("fentryid bigint default 0 not null, ");
        sb.append("ftemplateid bigint default 0 not null, ");
        sb.append("frowindex int default 0 not null, ");
        sb.append("fcombinedimension nvarchar(300) default '', ");
        sb.append("fdetailid nvarchar(100) default '', ");
        sb.append("fbusplandetail char(1) default '0',");
        // fbizplantabkey exists only in tables created with isBiz set.
        if(isBiz){
            sb.append("fbizplantabkey nvarchar(100) default '',");
        }
        sb.append("fcreator bigint default 0,");
        sb.append("fcreatedate datetime,");
        sb.append("fmodifier bigint default 0,");
        sb.append("fmodifydate datetime,");
        // Each column becomes "f" plus its key, e.g. key "amt" gives famt. Columns whose type maps
        // to "" get no column here.
        for (BaseColumn column : columns) {
            String columnTypeSql = getColumnTypeSql(column);
            if(StringUtils.isNotEmpty(columnTypeSql)){
                sb.append("f").append(column.getKey()).append(columnTypeSql).append(',');
            }
        }
        // Every column clause above ends in a comma, so the constraint closes the list. The prefix
        // is stripped for the constraint name: "t_eb_rows123" gives eb_rows123pk, and "t_x" gives
        // eb_rowst_xpk.
        sb.append("constraint eb_rows").append(tableName.startsWith("t_eb_rows") ? tableName.substring("t_eb_rows".length()) : tableName).append("pk primary key (fentryid))");
        // The drop must come before the create, or the create fails on an existing table.
        if(DB.exitsTable(dbRoute, tableName)){
            DB.execute(dbRoute, "drop table " + tableName);
        }
        DB.execute(dbRoute, sb.toString());
        return tableName;
    }
    public static String createBillEntityTable(List<BaseColumn> columns, String tableEndName, boolean isBiz) {
        return ApplyTemplateHelper.createBillEntityTable(columns, tableEndName, null, isBiz);
    }


    /**
     * Throws if the table does not exist. A key whose "f" column already exists aborts before any
     * ALTER runs, so no column is added.
     */
    public static void addColumnsToEntryTable(List<BaseColumn> columns, String tableName) {
        DBRoute dbRoute = new DBRoute("epm");
        if(DB.exitsTable(dbRoute,tableName)){
            // Collectors.toMap throws IllegalStateException on a repeated field name and
            // NullPointerException on a null data type.
            Map<String, String> fieldInfo = DB.getFieldInfo(dbRoute, tableName).stream().collect(Collectors.toMap(field -> field.getFieldName(), field -> field.getDataType()));
            StringBuilder sb = new StringBuilder();
            for (BaseColumn column : columns) {
                String columnType = fieldInfo.get("f" + column.getKey());
                if(columnType != null){
                    throw new KDBizException(ResManager.loadResFormat("字段(%1:%2)标识已存在，请删除该列后重新配置。", "ApplyTemplateHelper_2", "epm-eb-business", column.getTitle(), column.getKey()));
                }
                String columnTypeSql = getColumnTypeSql(column);
                if(StringUtils.isNotEmpty(columnTypeSql)){
                    // All ALTER statements are joined with ';' and sent in one execute call.
                    sb.append("alter table ").append(tableName).append(" add (f").append(column.getKey()).append(columnTypeSql).append(");");
                }
            }
            if(sb.length() > 0){
                DB.execute(dbRoute, sb.toString());
            }
        } else {
            throw new KDBizException(ResManager.loadResFormat("数据表(%1)不存在。", "ApplyTemplateHelper_1", "epm-eb-business", tableName));
        }
    }

    /**
     * Maps a field type to the SQL after the column name. An unlisted type returns "", which
     * callers treat as "add no column".
     */
    private static String getColumnTypeSql(BaseColumn column){
        String sql;
        switch (column.getFieldtype()) {
            case TextField:// 文本框
                sql = " nvarchar(600) default ''";
                break;
            case EnumField:// 单选框
                sql = " nvarchar(100) default ''";
                break;
            case LongText: //多行文本框
                sql = " NCLOB";
                break;
            case Boolean: // 复选框
                sql = " char(1) default '0'";
                break;
            case IntField:// 整型
                sql = " int default 0 not null";
                break;
            case NumberField: // 浮点型
                sql = " decimal(23,11) default 0 not null";
                break;
            case BaseDataField: // 基础资料
                sql = " bigint default 0 not null";
                break;
            case Date:
                sql = " datetime";
                break;
            default:
                sql = "";
        }
        return sql;
    }
}
