/*
 * Converts Java primitives and java.sql date and time values to and from XSD lexical strings by
 * delegating to JAXB's DatatypeConverter. Each method wraps any failure in a To- or
 * From-XsdLexicalConversionException that carries the offending value, and on parsing also the
 * intended target class. Before printing, date and time values are loaded into a GMT Calendar, so
 * the printed text reflects GMT. On parsing, the Calendar that DatatypeConverter returns is turned
 * back into a java.sql type by the private helpers at the end. Time and Timestamp parsing each
 * come in a rounding variant and a NoRounding variant, which differ only in whether the millis
 * pass through DateTimeUtils.roundToHundredthMillisecond.
 */
package com.torneno.common.xml;

import com.torneno.type.xmlconversion.exceptions.FromXsdLexicalConversionException;
import com.torneno.type.xmlconversion.exceptions.ToXsdLexicalConversionException;
import com.torneno.util.DateTimeUtils;
import com.torneno.util.TimeZoneUtils;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

/**
 * Converts values to and from XSD lexical space.
 **/


public class XsdLexicalValueConverter {

    //Boolean
    public static String convertToXsdLexicalBoolean(boolean b) {
        try {
            return DatatypeConverter.printBoolean(b);
        } catch (Exception e) {
            // Any exception from DatatypeConverter, runtime or checked, is rethrown wrapped with
            // the input value, so callers only have to handle one exception type per direction.
            throw new ToXsdLexicalConversionException(b, e);
        }
    }
    public static boolean convertFromXsdLexicalBoolean(String xsdLexicalValue) {
        try {
            return DatatypeConverter.parseBoolean(xsdLexicalValue);
        } catch (Exception e) {
            // The raw string and boolean.class go into the exception so the message can name both
            // what was read and what was wanted.
            throw new FromXsdLexicalConversionException(xsdLexicalValue, boolean.class, e);
        }
    }

    //Integer
    public static String convertToXsdLexicalInt(int i) {
        try {
           return DatatypeConverter.printInt(i);
        } catch (Exception e) {
            throw new ToXsdLexicalConversionException(i, e);
        }
    }
    public static int convertFromXsdLexicalInt(String xsdLexicalValue) {
        try {
            return DatatypeConverter.parseInt(xsdLexicalValue);
        } catch (Exception e) {
            throw new FromXsdLexicalConversionException(xsdLexicalValue, int.class, e);
        }
    }

    //Double
    public static String convertToXsdLexicalDouble(double d) {
        try {
            return DatatypeConverter.printDouble(d);
        } catch (Exception e) {
            throw new ToXsdLexicalConversionException(d, e);
        }
    }
    public static double convertFromXsdLexicalDouble(String xsdLexicalValue) {
        try {
            return DatatypeConverter.parseDouble(xsdLexicalValue);
        } catch (Exception e) {
            throw new FromXsdLexicalConversionException(xsdLexicalValue, double.class, e);
        }
    }

    //Date
    public static String convertToXsdLexicalDate(Date ts) {
        try {
            // The helper takes java.util.Date, so this one method serves Date, Time and Timestamp,
            // since all three extend it.
            Calendar cal = convertTimestampToJavaCalendar(ts);
            return DatatypeConverter.printDate(cal);
        } catch (Exception e) {
            throw new ToXsdLexicalConversionException(ts, e);
        }
    }
    public static Date convertFromXsdLexicalDate(String xsdLexicalValue) {
        try {
            Calendar cal = DatatypeConverter.parseDate(xsdLexicalValue);
            // Unlike the Time and Timestamp paths, this one shifts the instant by the parsed
            // zone's offset before normalizing; see convertJavaCalendarToDate.
            return convertJavaCalendarToDate(cal);
        } catch (Exception e) {
            throw new FromXsdLexicalConversionException(xsdLexicalValue, Date.class, e);
        }
    }

    //Time
    public static String convertToXsdLexicalTime(Time ts) {
        try {
            Calendar cal = convertTimestampToJavaCalendar(ts);
            return DatatypeConverter.printTime(cal);
        } catch (Exception e) {
            throw new ToXsdLexicalConversionException(ts, e);
        }
    }
    public static Time convertFromXsdLexicalTime(String xsdLexicalValue) {
        try {
            Calendar cal = DatatypeConverter.parseTime(xsdLexicalValue);
            return convertJavaCalendarToTime(cal);
        } catch (Exception e) {
            throw new FromXsdLexicalConversionException(xsdLexicalValue, Time.class, e);
        }
    }
    /**
     * Same parse as convertFromXsdLexicalTime, but the millis are kept exactly as parsed, with no
     * rounding step.
     */
    public static Time convertFromXsdLexicalTimeNoRounding(String xsdLexicalValue) {
        try {
            Calendar cal = DatatypeConverter.parseTime(xsdLexicalValue);
            return convertJavaCalendarToTimeNoRounding(cal);
        } catch (Exception e) {
            throw new FromXsdLexicalConversionException(xsdLexicalValue, Time.class, e);
        }
    }

    //DateTime
    public static String convertToXsdLexicalDateTime(Timestamp ts) {
        try {
            Calendar cal = convertTimestampToJavaCalendar(ts);
            return DatatypeConverter.printDateTime(cal);
        } catch (Exception e) {
            throw new ToXsdLexicalConversionException(ts, e);
        }
    }
    public static Timestamp convertFromXsdLexicalDateTime(String xsdLexicalValue) {
        try {
            Calendar cal = DatatypeConverter.parseDateTime(xsdLexicalValue);
            return convertJavaCalendarToDateTime(cal);
        } catch (Exception e) {
            throw new FromXsdLexicalConversionException(xsdLexicalValue, Timestamp.class, e);
        }
    }
    /**
     * Same parse as convertFromXsdLexicalDateTime, but the instant is kept exactly as parsed.
     */
    public static Timestamp convertFromXsdLexicalDateTimeNoRounding(String xsdLexicalValue) {
        try {
            Calendar cal = DatatypeConverter.parseDateTime(xsdLexicalValue);
            return convertJavaCalendarToDateTimeNoRounding(cal);
        } catch (Exception e) {
            throw new FromXsdLexicalConversionException(xsdLexicalValue, Timestamp.class, e);
        }
    }

    //Helpers
    private static Calendar convertTimestampToJavaCalendar(java.util.Date ts){
        // A fixed GMT zone and US locale keep the printed output independent of the JVM's default
        // zone and locale.
        Calendar cal = Calendar.getInstance(TimeZoneUtils.GMT, Locale.US);
        cal.setTimeInMillis(ts.getTime());
        return cal;
    }

    private static Date convertJavaCalendarToDate(Calendar cal){
        // The raw offset (which excludes daylight saving) moves the instant to that zone's
        // wall-clock millis. For example, a date written with a +02:00 zone parses to 22:00 GMT on
        // the previous day, and adding 7200000 ms brings it back to 00:00 GMT of the written day
        // before normalizeDate runs.
        Date ts = new Date(cal.getTimeInMillis() + cal.getTimeZone().getRawOffset());
        return DateTimeUtils.normalizeDate(ts);
    }

    private static Time convertJavaCalendarToTime(Calendar cal){
        // No zone offset is added here; the parsed instant goes through
        // roundToHundredthMillisecond first and then normalizeTime.
        return new Time(DateTimeUtils.normalizeTime(DateTimeUtils.roundToHundredthMillisecond(cal.getTimeInMillis())));
    }

    private static Time convertJavaCalendarToTimeNoRounding(Calendar cal){
        return new Time(DateTimeUtils.normalizeTime(cal.getTimeInMillis()));
    }

    private static Timestamp convertJavaCalendarToDateTime(Calendar cal){
        // A timestamp keeps its full instant; only the rounding is applied, with no normalization.
        return new Timestamp(DateTimeUtils.roundToHundredthMillisecond(cal.getTimeInMillis()));
    }

    private static Timestamp convertJavaCalendarToDateTimeNoRounding(Calendar cal){
        return new Timestamp(cal.getTimeInMillis());
    }



}
