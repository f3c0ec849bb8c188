/*
 * Validates a pie chart record. validate0 delegates to the inherited series validation, which
 * calls validateIndividualSeries for each series. Each series has a single "link" property, and
 * that link is checked through validateSeriesLink. Errors name the "link" property and leave out
 * the index, because there is just one link per series.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public final class PieChartValidator extends ChartValidator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("PieChart");

  public PieChartValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition) {
    super(opaqueIdMakerDriver, hasLabelPosition);
  }

  @Override
  LabelPosition defaultLabelPosition() {
    return LabelPositions.PIE_CHART;
  }

  @Override
  Record validate0(Session session, Record parent) {
    return validateSeries(parent);
  }

  @Override
  void validateIndividualSeries(Record series, Record chartParent) {
    // The index passed is the position of the "link" property within the series record, not a
    // position in a list.
    validateSeriesLink(series.get("link"), series.getIndex("link"), chartParent);
  }

  @Override
  ErrorCode invalidLinkTypeErrorCode() {
    return ErrorCode.TYPE_VALIDATION_PIE_INVALID_LINK;
  }

  @Override
  final void fail(ErrorCode errorCode, String labelValue, String allowedLinkTypes, String actualLinkType, int index) {
    throw Validators.fail(errorCode, labelValue, "link", allowedLinkTypes, actualLinkType);
  }

  @Override
  public String toString() {
    return "PieChart";
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
}
