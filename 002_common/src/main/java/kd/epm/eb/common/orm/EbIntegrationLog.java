/*
 * Maps one row of t_eb_integration_log onto a mutable object using the same scheme: for each
 * column a bare-name constant, an f-prefixed constant equal to the column name, and a field tagged
 * with that column name through the annotation. Ids, counts and dates are nullable Longs and text
 * columns are Strings, some with a declared maximum length. Nothing is computed or checked, so
 * each getter returns exactly what was last set, or null. Most setters return this for chaining,
 * but the last two return void.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The table name here must stay equal to t_eb_integration_log below, since the constant and the
 * annotation are separate copies.
 */
@OrmTableAnnotation("t_eb_integration_log")
public class EbIntegrationLog {

	public final static String eb_integration_log = "eb_integration_log";

	public final static String t_eb_integration_log = "t_eb_integration_log";

	public final static String id = "id";

	public final static String fid = "fid";

	@OrmColumnAnnotation(value = "fid")
	private Long idLong;

	public Long getIdLong()
	{
		return idLong;
	}

	public EbIntegrationLog setIdLong(Long idLong)
	{
		this.idLong = idLong;
		return this;
	}

	public final static String integrationid = "integrationid";

	public final static String fintegrationid = "fintegrationid";

	@OrmColumnAnnotation(value = "fintegrationid")
	private Long integrationidLong;

	public Long getIntegrationidLong()
	{
		return integrationidLong;
	}

	public EbIntegrationLog setIntegrationidLong(Long integrationidLong)
	{
		this.integrationidLong = integrationidLong;
		return this;
	}

	public final static String isynccount = "isynccount";

	public final static String fisynccount = "fisynccount";

	/**
	 * Counts are boxed Longs, so a log row with no count yet reads null, not 0.
	 */
	@OrmColumnAnnotation(value = "fisynccount")
	private Long isynccountLong;

	public Long getIsynccountLong()
	{
		return isynccountLong;
	}

	public EbIntegrationLog setIsynccountLong(Long isynccountLong)
	{
		this.isynccountLong = isynccountLong;
		return this;
	}

	public final static String successcount = "successcount";

	public final static String fsuccesscount = "fsuccesscount";

	@OrmColumnAnnotation(value = "fsuccesscount")
	private Long successcountLong;

	public Long getSuccesscountLong()
	{
		return successcountLong;
	}

	public EbIntegrationLog setSuccesscountLong(Long successcountLong)
	{
		this.successcountLong = successcountLong;
		return this;
	}

	public final static String failcount = "failcount";

	public final static String ffailcount = "ffailcount";

	/**
	 * Success and failure counts are stored independently of fisynccount; the class never checks
	 * that, say, 7 successes plus 3 failures equal a count of 10.
	 */
	@OrmColumnAnnotation(value = "ffailcount")
	private Long failcountLong;

	public Long getFailcountLong()
	{
		return failcountLong;
	}

	public EbIntegrationLog setFailcountLong(Long failcountLong)
	{
		this.failcountLong = failcountLong;
		return this;
	}

	public final static String createrfield = "createrfield";

	public final static String fcreaterfield = "fcreaterfield";

	@OrmColumnAnnotation(value = "fcreaterfield")
	private Long createrfieldLong;

	public Long getCreaterfieldLong()
	{
		return createrfieldLong;
	}

	public EbIntegrationLog setCreaterfieldLong(Long createrfieldLong)
	{
		this.createrfieldLong = createrfieldLong;
		return this;
	}

	public final static String createdatefield = "createdatefield";

	public final static String fcreatedatefield = "fcreatedatefield";

	/**
	 * Creation and modification dates are Longs with no conversion here; the filler decides what
	 * the number means.
	 */
	@OrmColumnAnnotation(value = "fcreatedatefield")
	private Long createdatefieldLong;

	public Long getCreatedatefieldLong()
	{
		return createdatefieldLong;
	}

	public EbIntegrationLog setCreatedatefieldLong(Long createdatefieldLong)
	{
		this.createdatefieldLong = createdatefieldLong;
		return this;
	}

	public final static String modifydatefield = "modifydatefield";

	public final static String fmodifydatefield = "fmodifydatefield";

	@OrmColumnAnnotation(value = "fmodifydatefield")
	private Long modifydatefieldLong;

	public Long getModifydatefieldLong()
	{
		return modifydatefieldLong;
	}

	public EbIntegrationLog setModifydatefieldLong(Long modifydatefieldLong)
	{
		this.modifydatefieldLong = modifydatefieldLong;
		return this;
	}

	public final static String deletedata = "deletedata";

	public final static String fdeletedata = "fdeletedata";

	/**
	 * Declared limit of 49 characters, which the setter does not enforce; only the annotation
	 * records it.
	 */
	@OrmColumnAnnotation(value = "fdeletedata")
	@OrmColumnMaxLengthAnnotation(value = 49)
	private String deletedataString;

	public String getDeletedataString()
	{
		return deletedataString;
	}

	public EbIntegrationLog setDeletedataString(String deletedataString)
	{
		this.deletedataString = deletedataString;
		return this;
	}

	public final static String info = "info";

	public final static String finfo = "finfo";

	/**
	 * Info text limited to 2000 characters, while the related fdeletedatainfo below has no
	 * declared limit.
	 */
	@OrmColumnAnnotation(value = "finfo")
	@OrmColumnMaxLengthAnnotation(value = 2000)
	private String infoString;

	public String getInfoString()
	{
		return infoString;
	}

	public EbIntegrationLog setInfoString(String infoString)
	{
		this.infoString = infoString;
		return this;
	}

	public final static String deletedatainfo = "deletedatainfo";

	public final static String fdeletedatainfo = "fdeletedatainfo";

	@OrmColumnAnnotation(value = "fdeletedatainfo")
	private String deletedatainfoString;

	public String getDeletedatainfoString()
	{
		return deletedatainfoString;
	}

	public EbIntegrationLog setDeletedatainfoString(String deletedatainfoString)
	{
		this.deletedatainfoString = deletedatainfoString;
		return this;
	}

	public final static String scope = "scope";

	public final static String fscope = "fscope";

	/**
	 * Scope text shares the 2000-character declared limit with finfo.
	 */
	@OrmColumnAnnotation(value = "fscope")
	@OrmColumnMaxLengthAnnotation(value = 2000)
	private String scopeString;

	public String getScopeString()
	{
		return scopeString;
	}

	public EbIntegrationLog setScopeString(String scopeString)
	{
		this.scopeString = scopeString;
		return this;
	}
	public final static String actionid = "actionid";
	public final static String factionid = "factionid";

	@OrmColumnAnnotation(value = "factionid")
	private Long actionIdLong;
	public Long getActionIdLong()
	{
		return actionIdLong;
	}
	/**
	 * Returns void, so this setter and setStatusStr below cannot be chained like the earlier ones.
	 */
	public void setActionIdLong(Long actionIdLong)
	{
		this.actionIdLong = actionIdLong;
	}

	public final static String status = "status";
	public final static String fstatus = "fstatus";

	/**
	 * No max-length annotation here, and the accessors use the Str suffix instead of String, so
	 * fstatus breaks the naming pattern of the other text columns.
	 */
	@OrmColumnAnnotation(value = "fstatus")
	private String statusStr;
	public String getStatusStr()
	{
		return statusStr;
	}
	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}
}
