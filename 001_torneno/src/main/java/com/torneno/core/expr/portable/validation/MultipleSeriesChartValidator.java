/*
 * Base for charts with several series, where each series carries an optional "links" array. Every
 * non-null entry is checked through the inherited validateSeriesLink with its array position.
 * Errors name the "links" property together with the formatted index. Subclasses can also call
 * validateYAxis to reject a y-axis range whose bounds are not in order.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

abstract class MultipleSeriesChartValidator extends ChartValidator {
  MultipleSeriesChartValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition) {
    super(opaqueIdMakerDriver, hasLabelPosition);
  }

  @Override
  final void validateIndividualSeries(Record series, Record chartParent) {
    validateLinks(Validators.value(series, "links"), chartParent);
  }

  /**
   * The chart's label is read only for the error message. The caller chooses which error code to
   * raise.
   */
  final void validateYAxis(Record chartParent, ErrorCode code) {
      String label = (String) chartParent.get("label");
      Double yAxisMin = (Double) chartParent.get("yAxisMin");
      Double yAxisMax = (Double) chartParent.get("yAxisMax");
      ensureMinLessThanMax(label, yAxisMin, yAxisMax, code);
  }

  /**
   * The check runs only when both bounds are set. Min 10 with max 10 throws, min 5 with max 20
   * passes, and min 5 with no max passes.
   */
  private void ensureMinLessThanMax(String label, Double yAxisMin, Double yAxisMax, ErrorCode code) {
    if (yAxisMin == null || yAxisMax == null)
      return;
    
    if (yAxisMin >= yAxisMax) 
      throw new ExpressionRuntimeException(code, new Object[]{label});
  }

  /**
   * A null array means there are no links. The index still advances past null entries, so reported
   * positions match the original array.
   */
  private void validateLinks(Value links, Record chartParent) {
    Object[] array = (Object[]) links.getValue();
    if (array == null) return;

    int index = 0;
    for (Object one : array) {
      if (null != one) {
        validateSeriesLink(one, index, chartParent);
      }
      index++;
    }
  }
  
  @Override
  final void fail(ErrorCode errorCode, String labelValue, String allowedLinkTypes, String actualLinkType, int index) {
    throw Validators.fail(errorCode, labelValue, "links", allowedLinkTypes, actualLinkType, Validators.formatArrayIndex(index));
  }
}
