-- ===== h5-common-a: tables read/written by 002_common SQL (model cache, params, views, member f7, report sdk, catalogs) =====

CREATE TABLE IF NOT EXISTS t_eb_model (
    fid BIGINT NOT NULL PRIMARY KEY,
    fversion BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_eb_param (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fvalue VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS t_eb_param_tree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcode VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_eb_param_setting (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fnodeid BIGINT,
    fparams CLOB
);

CREATE TABLE IF NOT EXISTS t_eb_dimensionview (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fsource VARCHAR(10),
    fusage VARCHAR(10),
    fparentid BIGINT,
    fbaseviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_viewmember (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fviewid BIGINT,
    fmemberid BIGINT,
    fmembersource VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS t_eb_viewentry (
    fid BIGINT NOT NULL,
    fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofchangetype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fmodelid BIGINT,
    fdimensionid BIGINT,
    fviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_structofmetric (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_eb_memberpropertyvalue (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL,
    fpropertyvalueid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_reportcatalog (
    fid BIGINT NOT NULL PRIMARY KEY,
    flongnumber VARCHAR(500),
    fsequence INT
);

CREATE TABLE IF NOT EXISTS t_eb_reportquery (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftype VARCHAR(10),
    fsequence INT
);

CREATE TABLE IF NOT EXISTS t_eb_reportprocess (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodel BIGINT,
    ftemplate BIGINT,
    fentity BIGINT,
    fversion BIGINT,
    fdatatype BIGINT,
    fperiod BIGINT,
    fstatus VARCHAR(10),
    fapprovebill BIGINT DEFAULT 0,
    fmodifier BIGINT,
    fmodifydate TIMESTAMP,
    fsubmituser BIGINT,
    fsubmitdate TIMESTAMP,
    fsubmitentity BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_rptscheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fbizrangeid BIGINT,
    fstatus VARCHAR(10),
    forgviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_templateorg (
    fid BIGINT NOT NULL PRIMARY KEY,
    fschemeid BIGINT,
    ftemplateid BIGINT,
    fapplytemplateid BIGINT,
    forgid BIGINT,
    forgrange INT
);

CREATE TABLE IF NOT EXISTS t_eb_schemeassign (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fbizrangeid BIGINT,
    fschemeid BIGINT,
    fyearid BIGINT,
    fdatatypeid BIGINT,
    fversionid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_schemevariable (
    fid BIGINT NOT NULL,
    fvariablenumber VARCHAR(100),
    fvariablejsontext CLOB
);

CREATE TABLE IF NOT EXISTS t_eb_tasklist (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fbizmodelid BIGINT,
    fyearid BIGINT,
    fdatetypeid BIGINT,
    fversionid BIGINT,
    forgview BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_task (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftasklistid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_tasksave (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftaskid BIGINT,
    ftasklistid BIGINT,
    ftaskstatus VARCHAR(10),
    forgid BIGINT,
    forgrange INT,
    forgviewid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_taskreftemplate (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftemplateid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_taskvariableset (
    fid BIGINT NOT NULL,
    fvariablenumber VARCHAR(100),
    fvariablejsontext CLOB
);

CREATE TABLE IF NOT EXISTS t_eb_taskdistorg (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftaskid BIGINT,
    forgid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_template (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT,
    fisreadonly VARCHAR(10),
    fdatasetid BIGINT
);

CREATE TABLE IF NOT EXISTS t_eb_dataset (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizmodelid BIGINT
);
-- ===== end h5-common-a =====

-- ===== h6-common-b: tables read/written by the SQL of reportprocess / approveBill (002_common) =====

ALTER TABLE t_eb_reportprocess ADD COLUMN IF NOT EXISTS fcreater BIGINT DEFAULT 0;
ALTER TABLE t_eb_reportprocess ADD COLUMN IF NOT EXISTS fcreatedate TIMESTAMP;
ALTER TABLE t_eb_reportprocess ADD COLUMN IF NOT EXISTS fmodifier BIGINT DEFAULT 0;
ALTER TABLE t_eb_reportprocess ADD COLUMN IF NOT EXISTS fmodifydate TIMESTAMP;
ALTER TABLE t_eb_reportprocess ADD COLUMN IF NOT EXISTS fsubmitentity BIGINT DEFAULT 0;
ALTER TABLE t_eb_reportprocess ADD COLUMN IF NOT EXISTS fsubmitdate TIMESTAMP;
ALTER TABLE t_eb_reportprocess ADD COLUMN IF NOT EXISTS fsubmituser BIGINT DEFAULT 0;
ALTER TABLE t_eb_reportprocess ADD COLUMN IF NOT EXISTS fapprovebill BIGINT DEFAULT 0;

ALTER TABLE t_eb_model ADD COLUMN IF NOT EXISTS freporttype VARCHAR(10);

ALTER TABLE t_eb_task ADD COLUMN IF NOT EXISTS fmodelid BIGINT DEFAULT 0;

ALTER TABLE t_eb_templateorg ADD COLUMN IF NOT EXISTS ftemplatetype VARCHAR(10) DEFAULT '0';

CREATE TABLE IF NOT EXISTS t_eb_taskprocess (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftaskid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    forgviewid BIGINT DEFAULT 0,
    ftemplateid BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_eb_approvebill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0,
    feborgid BIGINT DEFAULT 0,
    fdimperiodnew BIGINT DEFAULT 0,
    fdimdatatype BIGINT DEFAULT 0,
    fdimversionnew BIGINT DEFAULT 0,
    fbillstatus VARCHAR(10),
    fcreaterid BIGINT DEFAULT 0,
    fcreatedate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_eb_approvebillentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    ftempid BIGINT DEFAULT 0,
    ftaskprocessjson CLOB
);

CREATE TABLE IF NOT EXISTS t_eb_approvebill_sortseq (
    fid BIGINT NOT NULL PRIMARY KEY,
    fseq BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_eb_dynamicreport (
    fid BIGINT NOT NULL PRIMARY KEY,
    fschemeassignid BIGINT DEFAULT 0,
    ftaskprocessid BIGINT DEFAULT 0,
    forg BIGINT DEFAULT 0,
    ftemplateid BIGINT DEFAULT 0,
    fcreater BIGINT DEFAULT 0,
    fcreatedate TIMESTAMP,
    fmodifier BIGINT DEFAULT 0,
    fmodifydate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_eb_reportattachment (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0,
    frptentityid BIGINT DEFAULT 0,
    ftaskproid BIGINT DEFAULT 0,
    freportprocess BIGINT DEFAULT 0
);
