/*
 * Maps one row of the t_eb_bizruleset table onto a mutable Java object, with each private field
 * tagged by the annotation naming its column, and text columns optionally tagged with a declared
 * maximum length. Every column appears three times: a bare-name constant, an f-prefixed constant
 * whose value equals the column name, and the annotated field, so renaming a column means changing
 * the constant and the annotation value together. Values enter only through setters and leave only
 * through getters, and nothing is computed, converted or validated in between, so every field
 * starts as null and reads back exactly what was last set. All setters except the last one return
 * this, so a row can be filled in one chained expression.
 */
package kd.epm.eb.common.orm;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * @name : 业务规则集
 */
@OrmTableAnnotation("t_eb_bizruleset")
public class EbBizruleset
{

    /**
     * Table name without the t_ prefix, kept beside the real table name below; nothing in this
     * class reads either constant itself.
     */
    public final static String eb_bizruleset = "eb_bizruleset";

    /**
     * Must stay equal to the value given in OrmTableAnnotation on the class; if only one of them
     * changes, code that uses this constant and the annotation would name different tables.
     */
    public final static String t_eb_bizruleset = "t_eb_bizruleset";

    /**
     * Pattern repeated for every column below: the bare constant holds the field-style name and
     * the f-prefixed constant holds the column name that the annotation on the matching field also
     * uses.
     */
    public final static String id = "id";

    public final static String fid = "fid";

    /**
     * Boxed Long rather than long, so a row whose key was never set reads back as null instead of
     * 0.
     */
    @OrmColumnAnnotation(value = "fid")
    private Long idLong;

    public Long getIdLong()
    {
        return idLong;
    }

    /**
     * Stores the value with no check and returns this, e.g. new
     * EbBizruleset().setIdLong(1L).setModelLong(2L) sets both fields and yields that same object.
     */
    public EbBizruleset setIdLong(Long idLong)
    {
        this.idLong = idLong;
        return this;
    }

    public final static String model = "model";

    public final static String fmodel = "fmodel";

    /**
     * Model reference held as a nullable Long; the class keeps only the number and does not load
     * or check the referenced record.
     */
    @OrmColumnAnnotation(value = "fmodel")
    private Long modelLong;

    public Long getModelLong()
    {
        return modelLong;
    }

    public EbBizruleset setModelLong(Long modelLong)
    {
        this.modelLong = modelLong;
        return this;
    }

    public final static String number = "number";

    public final static String fnumber = "fnumber";

    /**
     * Declared limit of 150 characters for fnumber; setNumberString stores any length given, so a
     * 151-character value is kept as is and only the annotation records the bound.
     */
    @OrmColumnAnnotation(value = "fnumber")
    @OrmColumnMaxLengthAnnotation(value = 150)
    private String numberString;

    public String getNumberString()
    {
        return numberString;
    }

    public EbBizruleset setNumberString(String numberString)
    {
        this.numberString = numberString;
        return this;
    }

    public final static String name = "name";

    public final static String fname = "fname";

    /**
     * fname is declared much narrower than fnumber, 50 against 150, so a name that fits the number
     * column can still exceed this one.
     */
    @OrmColumnAnnotation(value = "fname")
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String nameString;

    public String getNameString()
    {
        return nameString;
    }

    public EbBizruleset setNameString(String nameString)
    {
        this.nameString = nameString;
        return this;
    }

    public final static String accountid = "accountid";

    public final static String faccountid = "faccountid";

    @OrmColumnAnnotation(value = "faccountid")
    private Long accountidLong;

    public Long getAccountidLong()
    {
        return accountidLong;
    }

    public EbBizruleset setAccountidLong(Long accountidLong)
    {
        this.accountidLong = accountidLong;
        return this;
    }

    public final static String usescope = "usescope";

    public final static String fusescope = "fusescope";

    @OrmColumnAnnotation(value = "fusescope")
    private String usescopeString;

    public String getUsescopeString()
    {
        return usescopeString;
    }

    public EbBizruleset setUsescopeString(String usescopeString)
    {
        this.usescopeString = usescopeString;
        return this;
    }

    public final static String formulastring = "formulastring";

    public final static String fformulastring = "fformulastring";

    /**
     * No max-length annotation here, unlike fnumber or fname, so no limit is declared for the
     * formula text column.
     */
    @OrmColumnAnnotation(value = "fformulastring")
    private String formulastringString;

    public String getFormulastringString()
    {
        return formulastringString;
    }

    public EbBizruleset setFormulastringString(String formulastringString)
    {
        this.formulastringString = formulastringString;
        return this;
    }

    public final static String status = "status";

    public final static String fstatus = "fstatus";

    /**
     * Declared one character wide; the class lists no allowed codes, so callers decide what each
     * single-character status means.
     */
    @OrmColumnAnnotation(value = "fstatus")
    @OrmColumnMaxLengthAnnotation(value = 1)
    private String statusString;

    public String getStatusString()
    {
        return statusString;
    }

    public EbBizruleset setStatusString(String statusString)
    {
        this.statusString = statusString;
        return this;
    }

    public final static String creater = "creater";

    public final static String fcreater = "fcreater";

    @OrmColumnAnnotation(value = "fcreater")
    private Long createrLong;

    public Long getCreaterLong()
    {
        return createrLong;
    }

    public EbBizruleset setCreaterLong(Long createrLong)
    {
        this.createrLong = createrLong;
        return this;
    }

    public final static String modifier = "modifier";

    public final static String fmodifier = "fmodifier";

    @OrmColumnAnnotation(value = "fmodifier")
    private Long modifierLong;

    public Long getModifierLong()
    {
        return modifierLong;
    }

    public EbBizruleset setModifierLong(Long modifierLong)
    {
        this.modifierLong = modifierLong;
        return this;
    }

    public final static String createdate = "createdate";

    public final static String fcreatedate = "fcreatedate";

    /**
     * Creation date is held as a Long, not a date type; the class does no conversion, so the unit
     * of the number is set by whoever fills it, and fmodifydate below follows the same rule.
     */
    @OrmColumnAnnotation(value = "fcreatedate")
    private Long createdateLong;

    public Long getCreatedateLong()
    {
        return createdateLong;
    }

    public EbBizruleset setCreatedateLong(Long createdateLong)
    {
        this.createdateLong = createdateLong;
        return this;
    }

    public final static String modifydate = "modifydate";

    public final static String fmodifydate = "fmodifydate";

    @OrmColumnAnnotation(value = "fmodifydate")
    private Long modifydateLong;

    public Long getModifydateLong()
    {
        return modifydateLong;
    }

    public EbBizruleset setModifydateLong(Long modifydateLong)
    {
        this.modifydateLong = modifydateLong;
        return this;
    }

    public final static String formulashow = "formulashow";

    public final static String fformulashow = "fformulashow";

    @OrmColumnAnnotation(value = "fformulashow")
    private String formulashowString;

    public String getFormulashowString()
    {
        return formulashowString;
    }

    public EbBizruleset setFormulashowString(String formulashowString)
    {
        this.formulashowString = formulashowString;
        return this;
    }

    public final static String metricid = "metricid";

    public final static String fmetricid = "fmetricid";

    @OrmColumnAnnotation(value = "fmetricid")
    private Long metricidLong;

    public Long getMetricidLong()
    {
        return metricidLong;
    }

    public EbBizruleset setMetricidLong(Long metricidLong)
    {
        this.metricidLong = metricidLong;
        return this;
    }

    public final static String executerange = "executerange";

    public final static String fexecuterange = "fexecuterange";

    /**
     * fexecuterange is text limited to 10 characters, not a numeric range pair, so any bounds must
     * be encoded into at most 10 characters by the caller.
     */
    @OrmColumnAnnotation(value = "fexecuterange")
    @OrmColumnMaxLengthAnnotation(value = 10)
    private String executerangeString;

    public String getExecuterangeString()
    {
        return executerangeString;
    }

    public EbBizruleset setExecuterangeString(String executerangeString)
    {
        this.executerangeString = executerangeString;
        return this;
    }

    public final static String mdxleft = "mdxleft";

    public final static String fmdxleft = "fmdxleft";

    /**
     * Left-hand text paired with fmdxright below; both are strings with no declared length limit
     * and are stored independently, so nothing keeps the two sides consistent.
     */
    @OrmColumnAnnotation(value = "fmdxleft")
    private String mdxleftString;

    public String getMdxleftString()
    {
        return mdxleftString;
    }

    public EbBizruleset setMdxleftString(String mdxleftString)
    {
        this.mdxleftString = mdxleftString;
        return this;
    }

    public final static String mdxright = "mdxright";

    public final static String fmdxright = "fmdxright";

    @OrmColumnAnnotation(value = "fmdxright")
    private String mdxrightString;

    public String getMdxrightString()
    {
        return mdxrightString;
    }

    public EbBizruleset setMdxrightString(String mdxrightString)
    {
        this.mdxrightString = mdxrightString;
        return this;
    }

    public final static String periodoffset = "periodoffset";

    public final static String fperiodoffset = "fperiodoffset";

    /**
     * Period offset is text with the largest declared limit in this class, 2000 characters, rather
     * than a number.
     */
    @OrmColumnAnnotation(value = "fperiodoffset")
    @OrmColumnMaxLengthAnnotation(value = 2000)
    private String periodoffsetString;

    public String getPeriodoffsetString()
    {
        return periodoffsetString;
    }

    public EbBizruleset setPeriodoffsetString(String periodoffsetString)
    {
        this.periodoffsetString = periodoffsetString;
        return this;
    }

    public final static String applicationscenario = "applicationscenario";

    public final static String fapplicationscenario = "fapplicationscenario";

    @OrmColumnAnnotation(value = "fapplicationscenario")
    private Long applicationscenarioLong;

    public Long getApplicationscenarioLong()
    {
        return applicationscenarioLong;
    }

    public EbBizruleset setApplicationscenarioLong(Long applicationscenarioLong)
    {
        this.applicationscenarioLong = applicationscenarioLong;
        return this;
    }

    public final static String broadflag = "broadflag";

    public final static String fbroadflag = "fbroadflag";

    /**
     * One-character flag stored separately from fbroadcase below; setting one does not change or
     * clear the other.
     */
    @OrmColumnAnnotation(value = "fbroadflag")
    @OrmColumnMaxLengthAnnotation(value = 1)
    private String broadflagString;

    public String getBroadflagString()
    {
        return broadflagString;
    }

    public EbBizruleset setBroadflagString(String broadflagString)
    {
        this.broadflagString = broadflagString;
        return this;
    }

    public final static String broadcase = "broadcase";

    public final static String fbroadcase = "fbroadcase";

    /**
     * Long reference kept next to fbroadflag; it can be non-null while the flag is empty, since
     * the setters are independent.
     */
    @OrmColumnAnnotation(value = "fbroadcase")
    private Long broadcaseLong;

    public Long getBroadcaseLong()
    {
        return broadcaseLong;
    }

    public EbBizruleset setBroadcaseLong(Long broadcaseLong)
    {
        this.broadcaseLong = broadcaseLong;
        return this;
    }

    public final static String datasetid = "datasetid";

    public final static String fdatasetid = "fdatasetid";

    @OrmColumnAnnotation(value = "fdatasetid")
    private Long datasetidLong;

    public Long getDatasetidLong()
    {
        return datasetidLong;
    }

    public EbBizruleset setDatasetidLong(Long datasetidLong)
    {
        this.datasetidLong = datasetidLong;
        return this;
    }

    public final static String ruletype = "ruletype";

    public final static String fruletype = "fruletype";

    /**
     * Rule type is a single-character String, while ftype further down is a Long; the two columns
     * are unrelated in this class and are set separately.
     */
    @OrmColumnAnnotation(value = "fruletype")
    @OrmColumnMaxLengthAnnotation(value = 1)
    private String ruletypeString;

    public String getRuletypeString()
    {
        return ruletypeString;
    }

    public EbBizruleset setRuletypeString(String ruletypeString)
    {
        this.ruletypeString = ruletypeString;
        return this;
    }

    public final static String optimize = "optimize";

    public final static String foptimize = "foptimize";

    /**
     * One-character flag with no default, so an unset value reads as null rather than a "no"
     * value.
     */
    @OrmColumnAnnotation(value = "foptimize")
    @OrmColumnMaxLengthAnnotation(value = 1)
    private String optimizeString;

    public String getOptimizeString()
    {
        return optimizeString;
    }

    public EbBizruleset setOptimizeString(String optimizeString)
    {
        this.optimizeString = optimizeString;
        return this;
    }

    public final static String successors = "successors";

    public final static String fsuccessors = "fsuccessors";

    /**
     * Successor list stored as one unbounded string; the class does not split or parse it, and
     * foffsetsuccessors below is kept the same way.
     */
    @OrmColumnAnnotation(value = "fsuccessors")
    private String successorsString;

    public String getSuccessorsString()
    {
        return successorsString;
    }

    public EbBizruleset setSuccessorsString(String successorsString)
    {
        this.successorsString = successorsString;
        return this;
    }

    public final static String offsetsuccessors = "offsetsuccessors";

    public final static String foffsetsuccessors = "foffsetsuccessors";

    @OrmColumnAnnotation(value = "foffsetsuccessors")
    private String offsetsuccessorsString;

    public String getOffsetsuccessorsString()
    {
        return offsetsuccessorsString;
    }

    public EbBizruleset setOffsetsuccessorsString(String offsetsuccessorsString)
    {
        this.offsetsuccessorsString = offsetsuccessorsString;
        return this;
    }

    public final static String groupid = "groupid";

    public final static String fgroupid = "fgroupid";

    @OrmColumnAnnotation(value = "fgroupid")
    private Long groupidLong;

    public Long getGroupidLong()
    {
        return groupidLong;
    }

    public EbBizruleset setGroupidLong(Long groupidLong)
    {
        this.groupidLong = groupidLong;
        return this;
    }

    public final static String bizctrlrangeid = "bizctrlrangeid";

    public final static String fbizctrlrangeid = "fbizctrlrangeid";

    @OrmColumnAnnotation(value = "fbizctrlrangeid")
    private Long bizctrlrangeidLong;

    public Long getBizctrlrangeidLong()
    {
        return bizctrlrangeidLong;
    }

    public EbBizruleset setBizctrlrangeidLong(Long bizctrlrangeidLong)
    {
        this.bizctrlrangeidLong = bizctrlrangeidLong;
        return this;
    }

    public final static String index = "index";

    public final static String findex = "findex";

    /**
     * findex is text of at most 10 characters, not a number, so if compared as strings "10" sorts
     * before "9".
     */
    @OrmColumnAnnotation(value = "findex")
    @OrmColumnMaxLengthAnnotation(value = 10)
    private String indexString;

    public String getIndexString()
    {
        return indexString;
    }

    public EbBizruleset setIndexString(String indexString)
    {
        this.indexString = indexString;
        return this;
    }

    public final static String leftmemberid = "leftmemberid";

    public final static String fleftmemberid = "fleftmemberid";

    /**
     * Left-member and main-dimension references are plain nullable Longs; the class does not check
     * that they belong to the same model as fmodel.
     */
    @OrmColumnAnnotation(value = "fleftmemberid")
    private Long leftmemberidLong;

    public Long getLeftmemberidLong()
    {
        return leftmemberidLong;
    }

    public EbBizruleset setLeftmemberidLong(Long leftmemberidLong)
    {
        this.leftmemberidLong = leftmemberidLong;
        return this;
    }

    public final static String maindimensionid = "maindimensionid";

    public final static String fmaindimensionid = "fmaindimensionid";

    @OrmColumnAnnotation(value = "fmaindimensionid")
    private Long maindimensionidLong;

    public Long getMaindimensionidLong()
    {
        return maindimensionidLong;
    }

    public EbBizruleset setMaindimensionidLong(Long maindimensionidLong)
    {
        this.maindimensionidLong = maindimensionidLong;
        return this;
    }

    public final static String bizmodels = "bizmodels";

    public final static String fbizmodels = "fbizmodels";

    /**
     * Multiple business models in a single unbounded string; any separator or format is up to the
     * writer and reader, not this class.
     */
    @OrmColumnAnnotation(value = "fbizmodels")
    private String bizmodelsString;

    public String getBizmodelsString()
    {
        return bizmodelsString;
    }

    public EbBizruleset setBizmodelsString(String bizmodelsString)
    {
        this.bizmodelsString = bizmodelsString;
        return this;
    }

    public final static String description = "description";

    public final static String fdescription = "fdescription";

    @OrmColumnAnnotation(value = "fdescription")
    private String descriptionString;

    public String getDescriptionString()
    {
        return descriptionString;
    }

    public EbBizruleset setDescriptionString(String descriptionString)
    {
        this.descriptionString = descriptionString;
        return this;
    }

    public final static String groupnum = "groupnum";

    public final static String fgroupnum = "fgroupnum";

    /**
     * Group number limited to 255 characters, separate from the Long fgroupid above; the two are
     * not kept in step.
     */
    @OrmColumnAnnotation(value = "fgroupnum")
    @OrmColumnMaxLengthAnnotation(value = 255)
    private String groupnumString;

    public String getGroupnumString()
    {
        return groupnumString;
    }

    public EbBizruleset setGroupnumString(String groupnumString)
    {
        this.groupnumString = groupnumString;
        return this;
    }

    public final static String formulastringforparse = "formulastringforparse";

    public final static String fformulastringforparse = "fformulastringforparse";

    /**
     * A second formula text column beside fformulastring and fformulashow; all three are set
     * independently, so changing one does not refresh the others.
     */
    @OrmColumnAnnotation(value = "fformulastringforparse")
    private String formulastringforparseString;

    public String getFormulastringforparseString()
    {
        return formulastringforparseString;
    }

    public EbBizruleset setFormulastringforparseString(String formulastringforparseString)
    {
        this.formulastringforparseString = formulastringforparseString;
        return this;
    }

    public final static String syncstatus = "syncstatus";

    public final static String fsyncstatus = "fsyncstatus";

    /**
     * Sync status text is limited to 50 characters, while the matching fsyncdate below is a Long.
     */
    @OrmColumnAnnotation(value = "fsyncstatus")
    @OrmColumnMaxLengthAnnotation(value = 50)
    private String syncstatusString;

    public String getSyncstatusString()
    {
        return syncstatusString;
    }

    public EbBizruleset setSyncstatusString(String syncstatusString)
    {
        this.syncstatusString = syncstatusString;
        return this;
    }

    public final static String syncdate = "syncdate";

    public final static String fsyncdate = "fsyncdate";

    @OrmColumnAnnotation(value = "fsyncdate")
    private Long syncdateLong;

    public Long getSyncdateLong()
    {
        return syncdateLong;
    }

    public EbBizruleset setSyncdateLong(Long syncdateLong)
    {
        this.syncdateLong = syncdateLong;
        return this;
    }

    public final static String type = "type";

    public final static String ftype = "ftype";

    @OrmColumnAnnotation(value = "ftype")
    private Long typeLong;

    public Long getTypeLong()
    {
        return typeLong;
    }

    public EbBizruleset setTypeLong(Long typeLong)
    {
        this.typeLong = typeLong;
        return this;
    }

    public final static String associatedid = "associatedid";

    public final static String fassociatedid = "fassociatedid";

    @OrmColumnAnnotation(value = "fassociatedid")
    private Long associatedidLong;

    public Long getAssociatedidLong()
    {
        return associatedidLong;
    }

    public EbBizruleset setAssociatedidLong(Long associatedidLong)
    {
        this.associatedidLong = associatedidLong;
        return this;
    }

    public final static String version = "version";

    public final static String fversion = "fversion";

    /**
     * Version kept as a plain nullable Long; nothing here increments it when other fields change.
     */
    @OrmColumnAnnotation(value = "fversion")
    private Long versionLong;

    public Long getVersionLong()
    {
        return versionLong;
    }

    public EbBizruleset setVersionLong(Long versionLong)
    {
        this.versionLong = versionLong;
        return this;
    }

    /**
     * Only the order differs from the pattern above, with the field before its constants; the
     * annotation still names frulebatch.
     */
    @OrmColumnAnnotation(value = "frulebatch")
    private Long rulebatchLong;

    public final static String rulebatch = "rulebatch";

    public final static String frulebatch = "frulebatch";

    public Long getRulebatchLong()
    {
        return rulebatchLong;
    }

    public EbBizruleset setRulebatchLong(Long rulebatchLong)
    {
        this.rulebatchLong = rulebatchLong;
        return this;
    }

    public final static String ifhasnotparam = "ifhasnotparam";

    public final static String fifhasnotparam = "fifhasnotparam";
    
    /**
     * One-character flag whose getter and setter below break the naming pattern with camel case;
     * the constants still use the lower-case ifhasnotparam form.
     */
    @OrmColumnAnnotation(value = "fifhasnotparam")
    @OrmColumnMaxLengthAnnotation(value = 1)
    private String ifHasNotParamString;

	public String getIfHasNotParamString() {
		return ifHasNotParamString;
	}

	/**
	 * Returns void, unlike every other setter here, so it cannot sit inside a chained build and
	 * must be called as its own statement.
	 */
	public void setIfHasNotParamString(String ifHasNotParamString) {
		this.ifHasNotParamString = ifHasNotParamString;
	}

    
}
