/*
 * Renders each log4j event as one CSV line: an optional GMT timestamp first, then the message
 * fields separated by commas. Object arrays are used as fields directly; other messages are broken
 * into fields by getFields, which handles HasCsvFields, lists, collections, arrays and single
 * values. Each field goes through toString, and getHeader writes the column names as the first
 * line when they are set.
 */
package com.torneno.common.logging;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Special Log4j layout for logging CSV fields.
 */
public class CsvLayout extends Layout {
  public static final String MIME_TYPE = "text/csv";

  private boolean addTimestamp;
  private List<String> columnNames;

  public CsvLayout() {
    this(null, false);
  }

  public CsvLayout(List<String> columnNames) {
    this(columnNames, false);
  }

  public CsvLayout(List<String> columnNames, boolean addTimestamp) {
    this.columnNames = columnNames;
    this.addTimestamp = addTimestamp;
  }

  public void setAddTimestamp(boolean add) {
    addTimestamp = add;
  }

  public void setColumnNames(String names) {
    // Names are split on commas without trimming, so "a, b" gives the columns "a" and " b".
    columnNames = Arrays.asList(names.split(","));
  }

  /**
   * @param  names csv column names
   */
  public void setColumnNamesList(List<String> names) {
    columnNames = names;
  }

  @Override
  public String format(LoggingEvent event) {
    StringBuilder csv = new StringBuilder();
    // Tracks whether a field has been written, so a comma goes before each field except the first,
    // including after the timestamp.
    boolean comma = false;
    if (addTimestamp) {
      csv.append(formatTimestamp(event.getTimeStamp()));
      comma = true;
    }

    Object message = event.getMessage();
    // For example, with addTimestamp set and the message Object[]{"a,b", 3, null}, the line is the
    // timestamp followed by ,"a,b",3, and the line separator.
    if (message instanceof Object[]) {
      for (Object o : (Object[]) message) {
        if (comma) {
          csv.append(',');
        } else {
          comma = true;
        }
        csv.append(toString(o));
      }
    } else {
      for (Object o : getFields(message)) {
        if (comma) {
          csv.append(',');
        } else {
          comma = true;
        }
        csv.append(toString(o));
      }
    }
    csv.append(LINE_SEP);
    return csv.toString();
  }

  public static String formatTimestamp(long millis) {
    return new Date(millis).toGMTString();
  }

  /**
   * Lists are returned as they are, other collections are copied in iteration order, and primitive
   * arrays are boxed by reflection, so int[]{1, 2} becomes the fields 1 and 2.
   */
  private List<? extends Object> getFields(Object o) {
    if (o == null) {
      return Collections.emptyList();
    }

    if (o instanceof CsvLayout.HasCsvFields) {
      return((HasCsvFields) o).getCsvFields();
    }

    if (o instanceof List) {
      return (List<?>) o;
    }

    if (o instanceof Collection) {
      return new ArrayList<>((Collection<?>) o);
    }

    if (o instanceof Object[]) {
      return Arrays.asList((Object[]) o);
    }

    if (o.getClass().isArray()) {
      Object[] elements = new Object[Array.getLength(o)];
      for (int i = 0; i < elements.length; i++) {
        elements[i] = Array.get(o, i);
      }
      return Arrays.asList(elements);
    }

    return Collections.singletonList(o);
  }

  @Override
  public boolean ignoresThrowable() {
    // Returning true tells log4j that this layout does not render throwable information itself.
    return true;
  }

  @Override
  public void activateOptions() {}

  @Override
  public String getContentType() {
    return MIME_TYPE;
  }

  @Override
  public String getHeader() {
    if (columnNames == null) {
      // Without column names the base Layout header, which is null, is used, so no header line is
      // written.
      return super.getHeader();
    } else {
      StringBuilder csv = new StringBuilder();
      csv.append(StringUtils.join(columnNames,","));
      csv.append(LINE_SEP);
      return csv.toString();
    }
  }

  private String toString(Object o) {
    if (o == null) {
      return "";
    }

    // Numbers are written unescaped and untrimmed; null becomes an empty field.
    if (o instanceof Number) {
      return o.toString();
    }

    // Strings are trimmed, then escaped: a value with a comma, quote or line break is quoted with
    // inner quotes doubled, so say "hi" becomes "say ""hi""".
    return StringEscapeUtils.escapeCsv(o.toString().trim());
  }

  /**
   * Lets a message object choose its own fields and their order for the CSV line.
   */
  public interface HasCsvFields {
    public List<? extends Object> getCsvFields();
  }
}
