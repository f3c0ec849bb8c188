/*
 * Validates a BarChart record and fills display defaults before the shared chart checks run.
 * Stacking must be one of the NORMAL, NONE or PERCENT_TO_TOTAL names or the empty string. Each
 * null display flag is set to an integer default, and because set returns a record, each result
 * replaces barChart so later steps see the filled values. The y-axis bounds and series are checked
 * last, on the defaulted record, and that record is returned.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.cdt.Stacking;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * A validator for BarChart.
 * Adds a check for valid stacking and defaults for the display flags to the MultipleSeriesChartValidator.
 * </p>
 * 
 */
public final class BarChartValidator extends MultipleSeriesChartValidator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("BarChart");

  public BarChartValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator canHasLabel) {
    super(opaqueIdMakerDriver, canHasLabel);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  @Override
  LabelPosition defaultLabelPosition() {
    return LabelPositions.BAR_CHART;
  }

  @Override
  Record validate0(Session session, Record barChart) {
    String label = (String) barChart.get("label");
    String stacking = (String) barChart.get("stacking");
    validateStacking(stacking, label);
    
    // Default false (0)
    Value showDataLabelsVal = barChart.getValue("showDataLabels");
    if(showDataLabelsVal.isNull()) {
      barChart = barChart.set(session, "showDataLabels", Type.INTEGER.valueOf(0));
    }
    
    // Default true (1)
    Value showTooltipsVal = barChart.getValue("showTooltips");
    if (showTooltipsVal.isNull()) {
      barChart = barChart.set(session, "showTooltips", Type.INTEGER.valueOf(1));
    }
    
    // Default value should be true (1)
    Value showLegendVal = barChart.getValue("showLegend");
    if(showLegendVal.isNull()) {
      barChart = barChart.set(session, "showLegend", Type.INTEGER.valueOf(1));
    }

    // Default value should be false (0)
    Value allowDecimalAxisLabelsVal = barChart.getValue("allowDecimalAxisLabels");
    if(allowDecimalAxisLabelsVal.isNull()) {
      barChart = barChart.set(session, "allowDecimalAxisLabels", Type.INTEGER.valueOf(0));
    }

    // Runs after the flag defaults and passes the bar chart's own error code for invalid y-axis
    // minimum and maximum values.
    validateYAxis(barChart, ErrorCode.SAIL_VALIDATION_BAR_CHART_INVALID_Y_MIN_MAX);
    validateSeries(barChart);

    return barChart;
  }

  private void validateStacking(String stacking, String label) {
    // A null stacking matches none of the four accepted strings and throws, whereas an empty
    // string is accepted as it is.
    if(!Stacking.NORMAL.toString().equals(stacking) && !Stacking.NONE.toString().equals(stacking) && !Stacking.PERCENT_TO_TOTAL.toString().equals(stacking) && !"".equals(stacking)) {
      throw new ExpressionRuntimeException(ErrorCode.SAIL_VALIDATION_STACKING_INVALID_DATA, label);
    }
  }

  /**
   * Returns the bar chart's code for an invalid link type, for the shared chart checks to report.
   */
  @Override
  ErrorCode invalidLinkTypeErrorCode() {
    return ErrorCode.TYPE_VALIDATION_BAR_INVALID_LINK;
  }
}
