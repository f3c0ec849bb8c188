/*
 * Gives chart validators a fixed validation order and shared helpers. validate first checks or
 * defaults the label position, using the subclass's defaultLabelPosition. It then hands the
 * resulting record and the context's session to the subclass's validate0. Subclasses may call
 * validateSeries, which walks the series array and passes each non-null entry to
 * validateIndividualSeries. They may also call validateSeriesLink, which reports a value that is
 * not a link through the subclass's fail, using the subclass's error code.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * <p>Base class for chart validators.
 */
abstract class ChartValidator extends Validator {

  private final HasLabelPositionValidator hasLabelPosition;
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  ChartValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
    this.hasLabelPosition = hasLabelPosition;
  }

  @Override
  public Record validate(Record chart, AppianScriptContext asc) {
    // The session is null when no context is given, and validate0 receives it as is.
    Session session = asc != null? asc.getSession() : null;
    chart = validateLabelPositionMaybeDefault(chart);
    chart = validate0(session, chart);
    return chart;
  }

  final Record validateLabelPositionMaybeDefault(Record chart) {
    return hasLabelPosition.validate(chart, defaultLabelPosition());
  }

  abstract LabelPosition defaultLabelPosition();

  abstract Record validate0(Session session, Record chart);

  final Record validateSeries(Record chart) {
    Value series = Validators.value(chart, "series");
    if(!series.isNull()) {
      // A non-null series value is cast to an Object array of records, and null entries are
      // skipped rather than rejected.
      Object [] all = (Object[]) series.getValue();
      if(all != null) {
        for(Object one : all) {
          if(null != one) {
            validateIndividualSeries((Record) one, chart);
          }
        }
      }
    }
    return chart;
  }

  /**
   * Validate a single non-null entry of the chart's series.
   * @param series the series entry.
   * @param chart the containing chart.
   */
  abstract void validateIndividualSeries(Record series, Record chart);

  /**
   * Accepts a Value, or a Variant whose inner value is checked in turn. Null, and any other kind
   * of object, is ignored without error.
   */
  final void validateSeriesLink(Object link, int position, Record chart) {
    if(null != link) {
      if(link instanceof Value) {
        validateSeriesLink((Value) link, position, chart);
      }
      if(link instanceof Variant) {
        validateSeriesLink(((Variant) link).getValue(), position, chart);
      }
    }
  }

  final void validateSeriesLink(Value link, int position, Record chart) {
    // A null link passes. fail receives the chart label, the allowed link kind names, the found
    // type name and the link's position.
    if(!link.isNull() && !Validators.isLinkKind(link)) {
      fail(invalidLinkTypeErrorCode(), labelValue(chart), Validators.linkKindNames(), Validators.typeName(link), position);
    }
  }

  abstract ErrorCode invalidLinkTypeErrorCode();

  private String labelValue(Record chart) {
    return Validators.label(chart);
  }

  abstract void fail(ErrorCode code, String chartLabel, String linkKinds, String foundTypeName, int position);

}
