-- h7-eb-a: member references (business.quote)
CREATE TABLE IF NOT EXISTS t_eb_memberquote (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT DEFAULT 0,
    fbizmodelid BIGINT DEFAULT 0,
    fdimensionid BIGINT DEFAULT 0,
    fmemberid BIGINT DEFAULT 0,
    fmembertype INT DEFAULT 0,
    fresourcetype INT DEFAULT 0,
    fresourceid BIGINT DEFAULT 0
);

-- h7-eb-a: adjust bill detail (business.adjust AdjustSubmitOp / AdjustUnSubmitOp)
CREATE TABLE IF NOT EXISTS t_eb_adjdetail (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fsubmitvalue DECIMAL(23, 10) DEFAULT 0
);

-- h8-eb-b: forecast records and results (business.forecast PredictRecordService SQL)
CREATE TABLE IF NOT EXISTS t_eb_predict_record (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodel BIGINT DEFAULT 0,
    fscheme BIGINT DEFAULT 0,
    fprocess BIGINT DEFAULT 0,
    fcanvas BIGINT DEFAULT 0,
    fcreaterid BIGINT DEFAULT 0,
    fstatus VARCHAR(10),
    freason VARCHAR(2000)
);

-- h8-eb-b
CREATE TABLE IF NOT EXISTS t_eb_predict_result (
    fid BIGINT NOT NULL PRIMARY KEY,
    frecordid BIGINT DEFAULT 0,
    fstatus VARCHAR(10),
    fdimhash BIGINT DEFAULT 0
);

-- h8-eb-b: RPA scheme template references (business.rpa RpaIntegrationSheetDao.queryTemplateRef)
CREATE TABLE IF NOT EXISTS t_eb_rpa_scheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    frpaintegration BIGINT DEFAULT 0
);

-- h8-eb-b
CREATE TABLE IF NOT EXISTS t_eb_rpa_scheme_template (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL,
    ftemplate BIGINT DEFAULT 0
);

-- h8-eb-b
CREATE TABLE IF NOT EXISTS t_eb_rpa_integration_sht (
    fid BIGINT NOT NULL PRIMARY KEY,
    frpainteid BIGINT DEFAULT 0,
    ftemplateid BIGINT DEFAULT 0
);

-- h8-eb-b: budget control bill field registration (control.impl.model.BgControlScheme)
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolbizreg (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(200)
);

-- h8-eb-b: budget control process log (control.utils.BgControlLogUtils)
CREATE TABLE IF NOT EXISTS t_eb_bgcontroloperlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fhaslogs VARCHAR(1) DEFAULT '0'
);

-- h8-eb-b
CREATE TABLE IF NOT EXISTS t_eb_bgcontrollogdetail (
    fid BIGINT NOT NULL,
    fcreatedate TIMESTAMP,
    flogs BLOB
);
