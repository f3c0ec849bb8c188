/*
 * Turns a value into display text whose form depends on its type. eval reads the optional format
 * argument, maps it to an ICU DateFormat style, and hands the value to format. format splits lists
 * into elements, peels nested Variants, and then picks a branch: strings as they are, timestamps
 * as a date or a time, dates and times in the chosen style, users by display name and groups by
 * group name. Any other type throws.
 */
package com.torneno.core.expr.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.datetime.ToLocal;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserService;
import com.torneno.util.TimeZoneUtils;
import com.ibm.icu.text.DateFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.torneno.core.expr.exceptions.ScriptException;

public class ObjectDisplayString extends Function implements Constants {
    private static final long serialVersionUID = 1L;

    private static final String[] KEYWORDS = { "value", "format" };
    /**
     * Maps lowercase format keywords to ICU styles; "default" and "relative_default" are aliases
     * for the medium styles.
     */
    private static final Map<String, Integer> FORMAT_CODES = new HashMap<String, Integer>();

    static {
        FORMAT_CODES.put("none", DateFormat.NONE);
        FORMAT_CODES.put("long", DateFormat.LONG);
        FORMAT_CODES.put("medium", DateFormat.MEDIUM);
        FORMAT_CODES.put("short", DateFormat.SHORT);
        FORMAT_CODES.put("default", DateFormat.MEDIUM);
        FORMAT_CODES.put("full", DateFormat.FULL);
        FORMAT_CODES.put("relative", DateFormat.RELATIVE);
        FORMAT_CODES.put("relative_full", DateFormat.RELATIVE_FULL);
        FORMAT_CODES.put("relative_long", DateFormat.RELATIVE_LONG);
        FORMAT_CODES.put("relative_medium", DateFormat.RELATIVE_MEDIUM);
        FORMAT_CODES.put("relative_short", DateFormat.RELATIVE_SHORT);
        FORMAT_CODES.put("relative_default", DateFormat.RELATIVE_MEDIUM);
    }

    @Override
    public String[] getKeywords() {
        return KEYWORDS;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {

        check(value, 2);

        Value input = value[0];
        // A missing format argument leaves format null, which keeps the SHORT style below.
        String format = value.length > 1 ? value[1].toString(context) : null;

        
        int formatCode = DateFormat.SHORT;
        if (format != null) {
            // Keys are matched after lowercasing, so "Long" works; "none" is treated like an
            // omitted format and keeps SHORT, and any unknown key throws.
            format = format.toLowerCase();
            if (!format.equals("none")) {
                Integer formatCodeInteger = FORMAT_CODES.get(format);
                if (formatCodeInteger == null) {
                    throw new AppianObjectRuntimeException("Invalid format: " + format);
                }
                formatCode = formatCodeInteger;
            }
        }
        
        return format(input, formatCode, context);
    }

    private static Value format(Value input, int formatCode, AppianScriptContext context) {

        Type type = input.getType();

        // List case
        if (type.isListType()) {
            Object raw = input.getValue();

            // Only lists stored as an Object[] are split; each element is rewrapped with the
            // element type and formatted recursively, and the results are condensed into one list
            // value. Other lists go on to the checks below.
            if (raw instanceof Object[]) {
                Type scalarType = type.typeOf();
                Object[] array = (Object[]) raw;

                int length = array.length;
                Value[] results = new Value[length];
                for (int i = 0; i < length; i++) {
                    results[i] = format(scalarType.valueOf(array[i]), formatCode, context);
                }
                return Value.condenseList(results, context);
            }
        }

        // Variant case
        while (input.getValue() instanceof Variant) {
            Variant variant = (Variant) input.getValue();
            input = variant;
            type = input.getType();
        }

        if (input.isNull()) {
            // A null value displays as the literal text "null", not as empty text.
            return Type.STRING.valueOf("null");
        }

        if (Type.STRING.equals(type) || Type.CHARSTRING.equals(type)) {
            String string = (String) input.getValue();
            // A string with no stored text becomes empty text.
            if (string == null) {
                string = "";
            }
            return Type.STRING.valueOf(string);

        } else if (Type.TIMESTAMP.equals(type) || Type.TIMESTAMP_WITH_TZ.equals(type)) {
            Locale locale = context.getLocale();
            TimeZone tz = context.getTimeZone();
            
            // Both now and the value are shifted by the user's zone offset and then read through
            // GMT calendars, so YEAR and DAY_OF_YEAR give local calendar fields.
            Calendar currentTimestamp = new GregorianCalendar(TimeZoneUtils.GMT, locale);
            Double currentRaw = Cast.toKTimestamp(currentTimestamp.getTimeInMillis());
            double current = ToLocal.add(currentRaw, tz);
            currentTimestamp.setTimeInMillis(Cast.toJavaTimestamp(current));
            
            Double tsRaw = Type.TIMESTAMP.castStorage(input, context);
            double ts = ToLocal.add(tsRaw, tz);
            long timestamp = Cast.toJavaTimestamp(ts);
            
            Calendar displayTimestamp = new GregorianCalendar(TimeZoneUtils.GMT, locale);
            displayTimestamp.setTimeInMillis(timestamp);
            
            // A value on today's local day shows only its time, and a value on any other day shows
            // only its date. Comparing the year first keeps the same day number in another year
            // from counting as today. For example, with now at 2 PM local, a value at 9 AM today
            // shows as a time, and one from yesterday shows as a date.
            if (currentTimestamp.get(Calendar.YEAR) != displayTimestamp.get(Calendar.YEAR)) {
                return Type.STRING.valueOf(DateFormat.getDateInstance(formatCode).format(new java.sql.Date(timestamp)));
            } else if (currentTimestamp.get(Calendar.DAY_OF_YEAR) != displayTimestamp.get(Calendar.DAY_OF_YEAR)) {
                return Type.STRING.valueOf(DateFormat.getDateInstance(formatCode).format(new java.sql.Date(timestamp)));
            } else {
                return Type.STRING.valueOf(DateFormat.getTimeInstance(formatCode).format(new java.sql.Time(timestamp)));
            }

        } else if (Type.DATE.equals(type) || Type.DATE_WITH_TZ.equals(type)) {
            // Dates and times are cast to their stored numbers and converted to java.sql values
            // before formatting in the chosen style.
            Integer idate = Type.DATE.castStorage(input, context);
            java.sql.Date date = Cast.toJavaDate(idate);
            return Type.STRING.valueOf(DateFormat.getDateInstance(formatCode).format(date));

        } else if (Type.TIME.equals(type)) {
            Integer itime = Type.TIME.castStorage(input, context);
            java.sql.Time time = Cast.toJavaTime(itime);
            return Type.STRING.valueOf(DateFormat.getTimeInstance(formatCode).format(time));

        } else if (Type.USERNAME.equals(type)) {
            try {
                UserService userService = ServiceLocator.getUserService(context.getServiceContext());
                // A lookup failure of any kind yields a placeholder instead of an error, and an
                // empty display name falls back to the username.
                User user = userService.getUser((String) input.getValue());
                String displayName = user.getDisplayName();
                if (displayName == null || displayName.length() == 0) {
                    displayName = user.getUsername();
                }
                return Type.STRING.valueOf(displayName);
            } catch (Exception e) {
                return Type.STRING.valueOf( "[cannot display user]" );
            }

        } else if (Type.GROUP.equals(type)) {
            GroupService groupService = ServiceLocator.getGroupService(context.getServiceContext());
            try {
                // The stored group id is an Integer widened to the long the group service takes;
                // any failure in the lookup gives a placeholder instead of an error.
                Integer groupIdInteger = (Integer) input.getValue();
                Long groupId = (long) groupIdInteger.intValue();
                Group group = groupService.getGroup(groupId);
                return Type.STRING.valueOf(group.getGroupName());
            } catch ( Exception e ) {
                return Type.STRING.valueOf( "[cannot display group]" );
            }

        } else {
            throw new AppianObjectRuntimeException("Invalid type for objectDisplayString: " + type);
        }
    }

}
