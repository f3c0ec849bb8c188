/*
 * Validates LineChart components. The y-axis range is checked with the line-chart error code, four
 * display flags left null receive defaults, and the inherited series check then runs on the
 * defaulted record. It also supplies the line-chart label position and the invalid-link error code
 * that the shared chart validation asks for.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public final class LineChartValidator extends MultipleSeriesChartValidator {
  private static Set<String> COMPONENT_NAMES;

  public LineChartValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition) {
    super(opaqueIdMakerDriver, hasLabelPosition);
  }

  @Override
  LabelPosition defaultLabelPosition() {
    return LabelPositions.LINE_CHART;
  }

  @Override
  Record validate0(Session session, Record input) {
    validateYAxis(input, ErrorCode.SAIL_VALIDATION_LINE_CHART_INVALID_Y_MIN_MAX);
    // Record.set returns a record that replaces input, so the defaults must be reassigned before
    // validateSeries sees them.
    input = setDefaultIfNull(session, input);
    validateSeries(input);
    return input;
  }

  private Record setDefaultIfNull(Session session, Record input) {
    Object showLegendValue = input.get("showLegend");
    // Only a missing value, a Java null, is replaced, and an explicit value is kept. showLegend
    // and showTooltips default to the boolean 1, showDataLabels and allowDecimalAxisLabels to 0.
    if(showLegendValue == null){
      input = input.set(session, "showLegend", Type.BOOLEAN.valueOf(1));
    }
    Object showDataLabelsValue = input.get("showDataLabels");
    if(showDataLabelsValue == null){
      input = input.set(session, "showDataLabels", Type.BOOLEAN.valueOf(0));
    }
    Object showTooltipsValue = input.get("showTooltips");
    if(showTooltipsValue == null){
      input = input.set(session, "showTooltips", Type.BOOLEAN.valueOf(1));
    }
    Object allowDecimalAxisLabels = input.get("allowDecimalAxisLabels");
    if(allowDecimalAxisLabels == null){
      input = input.set(session, "allowDecimalAxisLabels", Type.BOOLEAN.valueOf(0));
    }
    return input;
  }

  @Override
  ErrorCode invalidLinkTypeErrorCode() {
    return ErrorCode.TYPE_VALIDATION_LINE_INVALID_LINK;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  static {
    COMPONENT_NAMES = Collections.singleton("LineChart");
  }
}
