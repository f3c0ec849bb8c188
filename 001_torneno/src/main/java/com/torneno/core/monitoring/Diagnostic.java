/*
 * Holds one named diagnostic value together with the time it was taken, and converts it into a
 * record of the diagnostic type with the fields name, value and timestamp. The constructor rejects
 * a blank name and a null value or timestamp, so both conversions can read all three fields
 * without null checks.
 */
package com.torneno.core.monitoring;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DiagnosticConstants;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.util.FluentRecord;
import com.torneno.type.AppianTypeLong;

import java.sql.Timestamp;
import java.util.Objects;

public class Diagnostic {
  private final String name;
  private final Value value;
  private final Timestamp timestamp;

  /**
   * Stamps the diagnostic with the current wall-clock time in milliseconds.
   */
  public Diagnostic(String name, final Value value) {
    this(name, value, new Timestamp(System.currentTimeMillis()));
  }

  public Diagnostic(String name, final Value value, final Timestamp timestamp) {
    if (Strings.isBlank(name)) {
      throw new IllegalArgumentException("Diagnostic name should not be blank");
    }
    this.name = name;
    this.value = Objects.requireNonNull(value);
    this.timestamp = Objects.requireNonNull(timestamp);
  }

  public String getName() {
    return name;
  }

  public Value getValue() {
    return value;
  }

  public com.torneno.core.data.Record toRecord() {
    return toFluentRecord().toRecord();
  }

  public Value<com.torneno.core.data.Record> toValue() {
    // The cast is unchecked because generic types are erased at run time, so it cannot fail here
    // even if the value holds something other than a record.
    return (Value<com.torneno.core.data.Record>) toFluentRecord().toValue();
  }

  private FluentRecord toFluentRecord() {
    Type diagnosticType = Type.getType(DiagnosticConstants.QNAME);
    // The timestamp goes through API.javaToCore as a TIMESTAMP rather than being put in raw, and
    // it is read through getTimestamp, so the record gets its own copy.
    return FluentRecord.create(diagnosticType)
        .put("name", getName())
        .put("value", getValue())
        .put("timestamp", API.javaToCore(AppianTypeLong.TIMESTAMP, getTimestamp()));
  }

  public Timestamp getTimestamp() {
    // Copy so it's immutable
    return new Timestamp(timestamp.getTime());
  }

  @Override
  public String toString() {
    // Produces the name, then "@", then the timestamp's string form. The value is left out.
    return new StringBuilder(name).append("@").append(timestamp).toString();
  }
}
