/*
 * Checks a time string entered by a user and returns a dictionary with the parsed time and an
 * error message, for "validatetime_appian_internal". The argument handling is the same as the date
 * check: exactly one argument, a list reduced to its last element, and null input giving a result
 * with null time and message. The DateTimeValidator signals an unparseable time by returning null,
 * and only then is a localized message built from TIME_FORMAT_KEY with the input string.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.DateTimeValidator;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

public class ValidateTime extends PublicFunction
{
  public static final String FN_NAME = "validatetime_appian_internal";
  private static final String TIME_FORMAT_KEY = "sysrule.timeWidget.formatValidation";
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value,
      AppianScriptContext context) {
    if(Array.getLength(value) != 1){
      throw new ExpressionRuntimeException(ErrorCode.EE_UNEXPECTED_PARAMETERS);
    }
    Value source = value[Array.getLength(value) - 1];
    if(source.getType().isListType()){
      Type type = source.getType().typeOf();
      source = type.valueOf(source.getElementAt(source.getLength() - 1));
    }
    if(source.isNull()){
      return Type.DICTIONARY.valueOf(DatetimeValidationUtils.validationResultTime(null, null));
    }else{
      String timeStr;
      try{
        // The text comes directly from Value.toString, unlike the date check, which goes through a
        // typed value.
        timeStr = source.toString();
      } catch (InvalidTypeException e) {
        throw new FunctionException("Invalid type: " + e.getMessage(), e);
      }
      WorkingCalendarProvider workingCalendarProvider = context.getExpressionEnvironment().getCalendarProvider();
      ServiceContext serviceContext = context.getServiceContext();
      Locale locale = workingCalendarProvider.getUserLocale(serviceContext);
      String calendarId = workingCalendarProvider.getCalendarId(serviceContext);
      DateTimeValidator dateTimeValidator = context.getExpressionEnvironment().getDateTimeValidator();
      
      // Parsing uses the user's locale and calendar id taken from the working calendar provider.
      Date d = dateTimeValidator.getTimeForValidation(timeStr, serviceContext, locale, calendarId);
      
      String message = null;
      if(d == null){
        ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
        message = DatetimeValidationUtils.getI18nStringFromBundle(TIME_FORMAT_KEY, locale, control, timeStr);
      }
      // A parsed time comes back with a null message; a failed parse comes back with a null time
      // and the message.
      return Type.DICTIONARY.valueOf(DatetimeValidationUtils.validationResultTime(d, message));

    }
  }

}
