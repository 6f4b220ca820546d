package kd.epm.eb.common.analysereport.pojo.functions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.MemberFilter;
import kd.epm.eb.common.analysereport.pojo.functions.steps.ShowLayout;
import kd.epm.eb.common.analysereport.pojo.functions.steps.SortWay;
import kd.epm.eb.common.utils.StringUtils;

/**
 * An analysis-report ORDER function: its steps (member filter, sort way, show layout), stored together as one
 * JSON array in the field allstepdata_tag. While a variable export/import context is set (CommonUtils), the
 * field serializers of the steps write numbers instead of ids and read numbers back as placeholder indices.
 */
public class OrderFunction {

    private static final Log log = LogFactory.getLog(OrderFunction.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final TypeReference<List<FunctionStepData>> STEP_LIST_TYPE = new TypeReference<List<FunctionStepData>>() {
    };

    private final List<FunctionStepData> stepDataContainer = new ArrayList<>(3);

    /**
     * Replaces the steps by those in the JSON text; an empty text clears them.
     */
    public void setStepData(String stepDataStr) {
        stepDataContainer.clear();
        if (StringUtils.isEmpty(stepDataStr)) {
            return;
        }
        try {
            List<FunctionStepData> steps = MAPPER.readValue(stepDataStr, STEP_LIST_TYPE);
            if (steps != null) {
                for (FunctionStepData step : steps) {
                    if (step != null) {
                        putStep(step);
                    }
                }
            }
        } catch (IOException e) {
            log.error("parse function step data failed: " + stepDataStr, e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The steps as a JSON array, in step order.
     */
    public String getStepDataStr() {
        List<FunctionStepData> steps = new ArrayList<>(stepDataContainer);
        steps.sort((a, b) -> Integer.compare(a.getStepType().getStepIndex(), b.getStepType().getStepIndex()));
        try {
            return MAPPER.writerFor(STEP_LIST_TYPE).writeValueAsString(steps);
        } catch (IOException e) {
            log.error("serialize function step data failed", e);
            throw new KDBizException(e.getMessage());
        }
    }

    public List<FunctionStepData> getStepDataContainer() {
        return stepDataContainer;
    }

    /** Sets the step, replacing a step of the same kind. */
    public void putStep(FunctionStepData step) {
        stepDataContainer.removeIf(s -> s.getStepType() == step.getStepType());
        stepDataContainer.add(step);
    }

    public FunctionStepData getStep(FunctionStepEnum stepType) {
        for (FunctionStepData step : stepDataContainer) {
            if (step.getStepType() == stepType) {
                return step;
            }
        }
        return null;
    }

    public MemberFilter getMemberFilter() {
        return (MemberFilter) getStep(FunctionStepEnum.MEMBERFILTER);
    }

    public SortWay getSortWay() {
        return (SortWay) getStep(FunctionStepEnum.SORTWAY);
    }

    /** The show-layout step; an empty one is added when the function has none. */
    public ShowLayout getShowLayout() {
        ShowLayout showLayout = (ShowLayout) getStep(FunctionStepEnum.SHOWSETTING);
        if (showLayout == null) {
            showLayout = new ShowLayout();
            stepDataContainer.add(showLayout);
        }
        return showLayout;
    }
}
