/*
 * Lets a record map render as a localized "not visible" string instead of failing when its record
 * type cannot be found. The two overrides must stay in step: getContext turns only the
 * record-not-found runtime error from the parent lookup into a null field array.
 * convertAppianMapToString then treats that null as the signal to emit the quoted text. Every
 * other error code is rethrown unchanged.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.PortableRecordTypeFacade;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Function;

/**
 * A record map converter that handles displaying a "not visible" map when
 * the context for the map has failed to be fetched because the record type
 * was not found.
 */
public class NotVisibleRecordMapConverter extends RecordMapConverter {

  @Override
  public RecordMapKeyData[] getContext(Type type, PortableRecordTypeFacade recordTypeFacade) {
    // The parent wraps ObjectNotFoundException and InsufficientPrivilegesException into this
    // runtime error. A missing type and a type the user may not read therefore both end up here.
    try {
      return super.getContext(type, recordTypeFacade);
    } catch (AppianRuntimeException e) {
      // Null is the marker read by convertAppianMapToString below. The parent's key transformation
      // iterates the field array, so the null must never reach it.
      if (ErrorCode.RECORD_MAP_TYPE_RECORD_NOT_FOUND.equals(e.getErrorCode())) {
        return null;
      }
      throw e;
    }
  }

  @Override
  protected String convertAppianMapToString(Value expressionValue,
      AppianScriptContext appianScriptContext,
      AbstractAppianMap abstractMap,
      Object[] keys,
      RecordMapKeyData[] fields,
      StringBuilder sb,
      Function<Value, String> converterFn,
      AbstractAppianMapConverter.EnclosingExpression enclosingExpression) {
    // The localized text goes through StringConverter, so it is emitted as a quoted string literal
    // rather than as a record constructor call.
    if (fields == null) {
      return StringConverter.convert(getNotVisibleString(appianScriptContext.getLocale()));
    }
    return super.convertAppianMapToString(expressionValue, appianScriptContext, abstractMap, keys, fields, sb, converterFn, enclosingExpression);
  }

  /**
   * Looks up the "notVisible" key in the resource bundle named after TypenameForDisplay, for the
   * script context's locale.
   */
  private static String getNotVisibleString(Locale locale) {
    return BundleUtils.getText(ResourceBundle.getBundle(TypenameForDisplay.class.getName(), locale), "notVisible");
  }
}
