package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

/**
 * Data of one step of an analysis-report ORDER function (member filter, sort way, show layout). Stored as JSON;
 * the concrete step is named by the "stepDataType" property (its @JsonTypeName).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "stepDataType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = MemberFilter.class, name = "MemberFilter"),
        @JsonSubTypes.Type(value = SortWay.class, name = "SortWay"),
        @JsonSubTypes.Type(value = ShowLayout.class, name = "ShowLayout")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class FunctionStepData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The step this data belongs to. */
    @JsonIgnore
    public abstract FunctionStepEnum getStepType();

    /** Registers the indicators and conditions the step refers to. */
    public abstract void selectQuote(VarQuoteInfo quoteInfo);

    /** Adds an error text for every missing or invalid setting. */
    public abstract void check(CheckResult checkResult);
}
