/*
 * Validates column chart records after the base chart class has handled the label position.
 * validate0 checks stacking and fills in any of four display flags that are null. It then runs the
 * y-axis check with the column-chart error code and checks each series. Link errors found in a
 * series use the column chart link error code.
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
 * <p>Validates a Column Chart: stacking, default display flags, y-axis bounds and series.
 */
public final class ColumnChartValidator extends MultipleSeriesChartValidator {
  private static Set<String> COMPONENT_NAMES;
  static {
    COMPONENT_NAMES = Collections.singleton("ColumnChart");
  }

  public ColumnChartValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition) {
    super(opaqueIdMakerDriver, hasLabelPosition);
  }

  @Override
  LabelPosition defaultLabelPosition() {
    return LabelPositions.COLUMN_CHART;
  }

  @Override
  Record validate0(Session session, Record record) {
    // The label is read only to name the chart in the stacking error.
    String label = (String) record.get("label");
    String stacking = (String) record.get("stacking");
    validateStacking(stacking, label);

    Value showDataLabels = record.getValue("showDataLabels");
    if (showDataLabels.isNull()) {
      // Null flags are built from integers: 0 for showDataLabels and allowDecimalAxisLabels, and 1
      // for showTooltips and showLegend.
      record = record.set(session, "showDataLabels", Type.BOOLEAN.valueOf(Integer.valueOf(0)));
    }
    Value showTooltips = record.getValue("showTooltips");
    if (showTooltips.isNull()) {
      record = record.set(session, "showTooltips", Type.BOOLEAN.valueOf(Integer.valueOf(1)));
    }
    Value showLegend = record.getValue("showLegend");
    if (showLegend.isNull()) {
      record = record.set(session, "showLegend", Type.BOOLEAN.valueOf(Integer.valueOf(1)));
    }
    Value allowDecimalAxisLabels = record.getValue("allowDecimalAxisLabels");
    if (allowDecimalAxisLabels.isNull()) {
      record = record.set(session, "allowDecimalAxisLabels", Type.BOOLEAN.valueOf(Integer.valueOf(0)));
    }

    // Both checks run against the record that already has its defaults. Their results are not
    // assigned, so the record with the filled-in defaults is what gets returned.
    validateYAxis(record, ErrorCode.SAIL_VALIDATION_COLUMN_CHART_INVALID_Y_MIN_MAX);
    validateSeries(record);
    return record;
  }

  private void validateStacking(String stacking, String label) {
    // Accepted values are the string forms of NORMAL, NONE and PERCENT_TO_TOTAL, plus the empty
    // string. A null stacking matches none of them and is rejected.
    if (!Stacking.NORMAL.toString().equals(stacking) &&
        !Stacking.NONE.toString().equals(stacking) &&
        !Stacking.PERCENT_TO_TOTAL.toString().equals(stacking) &&
        !"".equals(stacking)) {
      throw new ExpressionRuntimeException(ErrorCode.SAIL_VALIDATION_STACKING_INVALID_DATA, new Object[]{label});
    }
  }

  @Override
  ErrorCode invalidLinkTypeErrorCode() {
    return ErrorCode.TYPE_VALIDATION_COLUMN_INVALID_LINK;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
}
