/*
 * Checks a date string entered by a user and returns a dictionary describing the outcome, for the
 * internal function "validatedate_appian_internal". It takes one argument, reduces a list to its
 * last element, and returns a result with null date and message for null input. Otherwise it
 * converts the value to a string, gets the user's locale and calendar id from the working calendar
 * provider, and asks the environment's DateTimeValidator to parse it. DatetimeValidationUtils then
 * builds either a localized format message or the formatted date-and-year result.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.API;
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
import java.text.ParseException;
import java.util.Locale;
import java.util.ResourceBundle;

public class ValidateDate extends PublicFunction
{
  public static final String FN_NAME = "validatedate_appian_internal";
  
  private static final String DATE_VALIDATION_KEY = "sysrule.datePicker.formatValidation";
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value,
      AppianScriptContext context) {
    // Any argument count other than one raises EE_UNEXPECTED_PARAMETERS. Array.getLength equals
    // value.length here, so the index below is always 0.
    if(Array.getLength(value) != 1){
      throw new ExpressionRuntimeException(ErrorCode.EE_UNEXPECTED_PARAMETERS);
    }
    Value source = value[Array.getLength(value) - 1];
    // A list is rewrapped as its last element with the element type, so a list of three strings is
    // validated only by its third string.
    if(source.getType().isListType()) {
      Type type = source.getType().typeOf();
      source = type.valueOf(source.getElementAt(source.getLength() - 1));
    }
    if(source.isNull()){
      return Type.DICTIONARY.valueOf(DatetimeValidationUtils.validationResultDate(null, null));
    }else{
      String dateStr;
      try {
        // The string comes through API.valueToTypedValue; an InvalidTypeException becomes a
        // FunctionException that carries its message.
        dateStr = API.valueToTypedValue(source).getValue().toString();
      } catch (InvalidTypeException e) {
        throw new FunctionException("Invalid type: " + e.getMessage(), e);
      }
      WorkingCalendarProvider workingCalendarProvider = context.getExpressionEnvironment().getCalendarProvider();
      ServiceContext serviceContext = context.getServiceContext();
      Locale locale = workingCalendarProvider.getUserLocale(serviceContext);
      String userCalendarId = workingCalendarProvider.getCalendarId(serviceContext);
    
      DateTimeValidator dateTimeValidator = context.getExpressionEnvironment().getDateTimeValidator();
      ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
      
      DateTimeValidator.DateAndYear dateAndYear;
      try {
        dateAndYear = dateTimeValidator.getDateAndYearForValidation(dateStr, locale, serviceContext, userCalendarId, workingCalendarProvider);
      } catch (ParseException pe) {
        String message = DatetimeValidationUtils.getI18nStringFromBundle(DATE_VALIDATION_KEY, locale, control, dateStr);
        return Type.DICTIONARY.valueOf(DatetimeValidationUtils.validationResultDate(null, message));
      }
      return Type.DICTIONARY.valueOf(DatetimeValidationUtils.formatMessage(dateAndYear.getDate(), dateAndYear.getYear(), locale, control, dateStr));
    }
  }
}
