package com.torneno.core.monitoring;

import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.Optional;

/**
 * Enabling is the caller's job: check isEnabled before calling add. DiagnosticsImpl.add stores
 * whatever it is given and never consults the enabled names.
 */
public interface Diagnostics {

  /**
   * Determines if the diagnostic name is enabled and should be collected. See {@link Diagnostic#getName()}.
   */
  boolean isEnabled(String diagnosticName);

  /**
   * Adds the diagnostic to the collection of expression monitoring. This should only be called if the diagnostic is enabled.
   */
  void add(Diagnostic diagnostic);

  /**
   * Returns the list of diagnostics as a list value of type: <br>
   * LIST OF TYPE: {@link com.torneno.core.expr.portable.cdt.DiagnosticConstants#QNAME}<br>
   * Therefore, consumers should expect to cast down to {@code Value<List<Record>>}.
   *
   * @return list value of {@link Diagnostic} records
   */
  Value<?> getAllAsListValue();

  /**
   * Returns the collected diagnostics. If no diagnostics were added via {@link #add(Diagnostic)}, an empty list will be returned.
   */
  List<Diagnostic> getAllAsList();

  /**
   * Returns the last added diagnostic.
   */
  Optional<Diagnostic> getLast();
}
