/*
 * Adds year, month, day, hour, minute and second counts to one timestamp, or to each timestamp of
 * a list. eval validates the arguments, gathers the non-null counts into an ordered map,
 * optionally looks up a working calendar, and then runs calculateDateTime for each start value.
 * Without a calendar, the units are added to a UTC LocalDateTime. With a calendar, each unit goes
 * through the calendar's add methods, followed by one final adjustment. Both paths cap results at
 * one hundred years past the start, and protected methods let the validation rules be overridden.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Adds date/time units to a timestamp, optionally honouring a process calendar.
 */
public class AddDateTime extends PublicFunction {

  public static final String FN_NAME = "addDateTime";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Positions in the argument array that match KEYWORDS. Position 0 is the start, 1 to 6 are the
   * unit counts, and 7 and 8 are the calendar options.
   */
  private static final int START_DATE_INDEX = 0;
  private static final int USE_PROCESS_CALENDAR_INDEX = 7;
  private static final int PROCESS_CALENDAR_NAME_INDEX = 8;
  private static final int UNIT_START_INDEX = 1;
  private static final int UNIT_END_INDEX = 6;
  
  private static final String KEYWORDS[] = new String[] { "startDateTime",
    "years", "months", "days", "hours", "minutes", "seconds", "useProcessCalendar", "processCalendarName" };
  
  public AddDateTime(){
    setKeywords(KEYWORDS);
  }
  
  /**
   * Each unit's key equals its keyword position, so keys 1 to 6 line up with UNIT_START_INDEX
   * through UNIT_END_INDEX and a unit can be found from an argument index.
   */
  protected enum DateTimeUnit{
    YEARS(1), MONTHS(2), DAYS(3), HOURS(4), MINUTES(5), SECONDS(6);
    
    int unitKey;

    DateTimeUnit(int unitKey){
      this.unitKey = unitKey;  
    }

    public int getKey() {
      return unitKey;
    }

    /**
     * Built once from values(). The keys are distinct, so toMap meets no duplicate key. A lookup
     * of any position outside 1 to 6 returns null.
     */
    private static Map<Integer, DateTimeUnit> unitKeyToDateTimeUnit = Collections.unmodifiableMap(Arrays.stream(DateTimeUnit.values()).collect(Collectors.toMap(DateTimeUnit::getKey, Function.identity())));

    public static DateTimeUnit getBasedOnKeywordPosition(int keywordPosition) {
      return unitKeyToDateTimeUnit.get(keywordPosition);
    }
  }

  /**
   * Largest number of years a result may lie past its start. Both calculation paths use it.
   */
  protected static final int MAX_ALLOWABLE_YEAR_DIFF = 100;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
    throws ScriptException {
    
    // Validate Parameters
    check(value, 1, KEYWORDS.length);
    // Runs before any casting, so a null start or a negative integer count fails with its own
    // error code before the unit map is built.
    validateParameters(value);

    // Construct Map of DateTimeUnits --> multipliers
    Map<DateTimeUnit, Integer> dateTimeUnitMap = constructDateTimeUnitMap(value, context.getSession());

    // Determine if working calendar is to be used and if so, set it.
    boolean useProcessCalendar = value.length > USE_PROCESS_CALENDAR_INDEX && !Value.isNull(value[USE_PROCESS_CALENDAR_INDEX]) && Type.BOOLEAN.cast(value[USE_PROCESS_CALENDAR_INDEX], context.getSession()).booleanValue();
    // A null calendar selects the plain UTC arithmetic in calculateDateTime.
    PortableWorkingCalendar workingCalendar = useProcessCalendar ? getWorkingCalendar(value, context) : null;

    // A list start yields a list result of the same length and order. Every element uses the same
    // unit map and calendar.
    if (value[START_DATE_INDEX].getType().isListType()){

      Value timeStampValueList;
      try {
        timeStampValueList = Type.LIST_OF_TIMESTAMP.cast(value[START_DATE_INDEX], context.getSession());
      } catch (TypeCastException e) {
        throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_CAST_ERROR, e.getFromType(), e.getToType(), KEYWORDS[START_DATE_INDEX]);
      }
      // An empty list is reported with the same error as a null start.
      if (Value.isEmptyList(timeStampValueList)){
        throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_START_NULL);
      }

      Double[] resultList = new Double[timeStampValueList.getLength()];
      for (int index = 0; index < timeStampValueList.getLength(); index++){
        // A null or NaN element stops the whole call. The reported position is 1-based, so a null
        // third element reports 3.
        if (timeStampValueList.getElementAt(index) == null || ((Double)timeStampValueList.getElementAt(index)).isNaN()){
          throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_START_LIST_NULL, index + 1);
        } else {
          resultList[index] = calculateDateTime((Double)timeStampValueList.getElementAt(index), dateTimeUnitMap, workingCalendar);
        }
      }
      return Type.LIST_OF_TIMESTAMP.valueOf(resultList);
    }
    Value timeStamp;
    try {
      timeStamp =  Type.TIMESTAMP.cast(value[START_DATE_INDEX], context.getSession());
    } catch (TypeCastException e) {
      throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_CAST_ERROR, e.getFromType(), e.getToType(), KEYWORDS[START_DATE_INDEX]);
    }
    // Scalar path: the cast value's storage is a Double timestamp, passed straight to
    // calculateDateTime.
    return Type.TIMESTAMP.valueOf(calculateDateTime((Double) timeStamp.getValue(), dateTimeUnitMap, workingCalendar));
  }

  /**
   * Only non-null counts enter the map. LinkedHashMap keeps keyword order, so units apply largest
   * first. Order matters: in the plain path, the 31st of a month plus months 1 and days 1 first
   * clamps to the end of the next month and then moves one day. The loop stops at the shorter of
   * the array and position 6, so omitted trailing units are skipped.
   */
  private Map<DateTimeUnit, Integer> constructDateTimeUnitMap(Value[] value, Session session) {
    Map<DateTimeUnit, Integer> dateTimeUnitMap = new LinkedHashMap<>();
    for (int i = UNIT_START_INDEX; i < Math.min(UNIT_END_INDEX + 1, value.length); i++){
      Value paramValue = value[i];
      if (!Value.isNull(paramValue)){
        Integer paramAsInteger;
        try {
          paramAsInteger = Type.INTEGER.castStorage(paramValue, session);
        } catch(TypeCastException e) {
          throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_CAST_ERROR, e.getFromType(), e.getToType(), KEYWORDS[i]);
        }
        // A cast that yields null or the integer null value counts as a failed cast, naming the
        // argument's own type.
        if (null == paramAsInteger || Type.INTEGER.nullOf().equals(paramAsInteger)){
          throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_CAST_ERROR, paramValue.getType(), Type.INTEGER, KEYWORDS[i]);
        }
        dateTimeUnitMap.put(DateTimeUnit.getBasedOnKeywordPosition(i), paramAsInteger);
      }
    }
    return dateTimeUnitMap;
  }

  /**
   * Uses the processCalendarName argument when it is present and non-null, otherwise the
   * environment's default calendar name. Any exception during the lookup becomes a not-found error
   * carrying that name.
   */
  private PortableWorkingCalendar getWorkingCalendar(Value[] value, AppianScriptContext context) {
    String processCalendarName = value.length > PROCESS_CALENDAR_NAME_INDEX && !Value.isNull(value[PROCESS_CALENDAR_NAME_INDEX]) ? value[PROCESS_CALENDAR_NAME_INDEX].toString() :
      context.getExpressionEnvironment().getCalendarProvider().getDefaultCalendarName();
    try {
      return context.getWorkingCalendar(processCalendarName);
    } catch (Exception e) {
      throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_PROCESS_CAL_NOT_FOUND, processCalendarName);

    }
  }

  /**
   * Overridable limit check. Only a result later than the limit fails, so a result earlier than
   * the start passes here.
   */
  protected void validateResult(LocalDateTime mostExtremeAllowableResult, LocalDateTime result){
    if (result.isAfter(mostExtremeAllowableResult)){
      throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_ADD_TOO_DISTANT);
    }
  }

  /**
   * Overridable error code that validateParameters uses for a negative count.
   */
  protected ErrorCode getUnitValidationErrorCode(){
    return ErrorCode.ADD_SUBTRACT_DATETIME_ADD_NEGATIVE;
  }
  
  /**
   * A null start fails first. After that, a count is rejected as negative only when its type is
   * exactly INTEGER.
   */
  private void validateParameters(Value[] value){
    if (Value.isNull(value[START_DATE_INDEX])){
      throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_START_NULL);
    }

    for (int i = UNIT_START_INDEX; i < Math.min(value.length, UNIT_END_INDEX + 1); i++){
      Value va = value[i];
      if (!Value.isNull(va) && va.getType().equals(Type.INTEGER) && ((int) va.getValue()) < 0){
        throw new AppianRuntimeException(getUnitValidationErrorCode(), KEYWORDS[i]);
      }
    }
  }

  /**
   * Both paths end as epoch milliseconds converted back with Cast.toKTimestamp. The plain path
   * reads and writes the wall time in UTC.
   */
  private Double calculateDateTime(Double timeStamp, Map<DateTimeUnit, Integer> dateTimeUnitMap, PortableWorkingCalendar workingCalendar) {
    if (workingCalendar != null) {
      Calendar result = calculateDateTimeWithWorkingCalendar(timeStamp, dateTimeUnitMap, workingCalendar);
      return (Double) Cast.toKTimestamp(result.getTimeInMillis());
    }
    LocalDateTime result = calculateDateTimeNoWorkingCalendar(timeStamp, dateTimeUnitMap);
    return  (Double)Cast.toKTimestamp(result.toInstant(ZoneOffset.UTC).toEpochMilli());
  }

  /**
   * Converts the stored timestamp to epoch milliseconds and reads it as UTC wall time. The limit
   * is taken from the start before any unit is added and is checked once after all units, so
   * intermediate values are not checked.
   */
  protected LocalDateTime calculateDateTimeNoWorkingCalendar(Double startDateTime, Map<DateTimeUnit, Integer> dateTimeUnitMap){
    LocalDateTime localStartDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(Cast.toJavaTimestamp(startDateTime.doubleValue())), ZoneOffset.UTC);
    LocalDateTime mostExtremeAllowableResult = localStartDateTime.plusYears(MAX_ALLOWABLE_YEAR_DIFF);
    for (Map.Entry<DateTimeUnit, Integer> entry : dateTimeUnitMap.entrySet()){
      localStartDateTime = dateTimeUnitOperation(localStartDateTime, entry.getKey(), entry.getValue());
    }
    validateResult(mostExtremeAllowableResult, localStartDateTime);
    return localStartDateTime;
  }

  /**
   * Maps each unit to the matching LocalDateTime plus method. The default branch returns the input
   * unchanged.
   */
  protected LocalDateTime dateTimeUnitOperation(LocalDateTime startDateTime, DateTimeUnit dateTimeUnit, Integer value){
    switch (dateTimeUnit){
      case YEARS: return startDateTime.plusYears(value);
      case MONTHS : return startDateTime.plusMonths(value);
      case DAYS: return startDateTime.plusDays(value);
      case HOURS: return startDateTime.plusHours(value);
      case MINUTES: return startDateTime.plusMinutes(value);
      case SECONDS: return startDateTime.plusSeconds(value);
      default: return startDateTime;
    }
  }
  
  /**
   * Places the start exactly on the calendar, then adds the 100-year limit to a clone so that this
   * add does not move the base. Units go through the working calendar in map order, and
   * adjustAddFinal runs once after the last unit.
   */
  protected Calendar calculateDateTimeWithWorkingCalendar(Double startDateTime, Map<DateTimeUnit, Integer> dateTimeUnitMap, PortableWorkingCalendar workingCalendar ){
    Value startDateTimeValue = Type.TIMESTAMP.valueOf(startDateTime);
    Calendar base = startDateTimeValue.calendarDateOf(workingCalendar, Value.CalendarPosition.EXACT);
    Calendar limit = (Calendar)base.clone();
    limit.add(Calendar.YEAR, MAX_ALLOWABLE_YEAR_DIFF);
    //With no units given, add zero minutes so the working calendar adjustment still applies.
    if (dateTimeUnitMap.isEmpty()){
      dateTimeUnitMap.put(DateTimeUnit.MINUTES, 0);
    }
    for (Map.Entry<DateTimeUnit, Integer> entry : dateTimeUnitMap.entrySet()){
      base = dateTimeUnitOperationWithWorkingCalendar(base, entry.getKey(), entry.getValue(), workingCalendar, limit);
    }

    return workingCalendar.adjustAddFinal(base);
  }

  /**
   * Every calendar add receives the limit. An IllegalArgumentException from any of them is
   * reported as the too-distant error.
   */
  protected Calendar dateTimeUnitOperationWithWorkingCalendar(Calendar base, DateTimeUnit unit, Integer value, PortableWorkingCalendar workingCalendar, Calendar limit ){
    try {
      switch (unit){
        case YEARS: base = workingCalendar.addYearsNoGmtAdjustment(base, value, limit); break;
        case MONTHS: base = workingCalendar.addMonthsNoGmtAdjustment(base, value, limit); break;
        case DAYS: base = workingCalendar.addDaysNoGmtAdjustment(base, value, limit); break;
        case HOURS:  base = workingCalendar.addHoursNoGmtAdjustment(base, value, limit); break;
        case MINUTES: base = workingCalendar.addMinutesNoGmtAdjustment(base, value, limit, true); break;
        case SECONDS: base = workingCalendar.addSecondsNoGmtAdjustment(base, value, limit); break;
        default: break;
      }
    } catch (IllegalArgumentException e){
      throw new AppianRuntimeException(ErrorCode.ADD_SUBTRACT_DATETIME_ADD_TOO_DISTANT);
    }

    return base;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
