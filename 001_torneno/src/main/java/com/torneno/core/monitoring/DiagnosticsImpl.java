/*
 * Collects diagnostics in the order they were added, in a list that every reader and writer locks
 * on, alongside a set of enabled names that is fixed at construction. isEnabled only consults that
 * set. add does not check it, so callers must call isEnabled first. Readers copy the list while
 * holding the lock, so what they return does not change when later adds arrive. Record conversion
 * runs outside the lock.
 */
package com.torneno.core.monitoring;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DiagnosticConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DiagnosticsImpl implements Diagnostics {
  private final Set<String> enabledDiagnosticNames;
  private final List<Diagnostic> diagnostics;

  public DiagnosticsImpl(Collection<String> enabledDiagnosticNames) {
    Objects.requireNonNull(enabledDiagnosticNames);
    // Copies the names into a new HashSet, so later changes to the caller's collection have no
    // effect here, and duplicate names collapse to one entry.
    this.enabledDiagnosticNames = new HashSet<>();
    this.enabledDiagnosticNames.addAll(enabledDiagnosticNames);
    this.diagnostics = new ArrayList<>();
  }

  public DiagnosticsImpl() {
    // With an empty set, isEnabled returns false for every name. The set is also unmodifiable,
    // which is fine because it is never written after construction.
    this.enabledDiagnosticNames = Collections.emptySet();
    this.diagnostics = new ArrayList<>();
  }

  public DiagnosticsImpl(String... enabledDiagnosticName) {
    // A null array fails here with NullPointerException rather than later inside Arrays.asList.
    this(Arrays.asList(Objects.requireNonNull(enabledDiagnosticName)));
  }

  @Override
  public boolean isEnabled(String diagnosticName) {
    // Matching is by exact string equality, so "Cpu" and "cpu" are different names.
    return enabledDiagnosticNames.contains(diagnosticName);
  }

  @Override
  public void add(Diagnostic diagnostic) {
    Objects.requireNonNull(diagnostic);
    synchronized (diagnostics) {
      diagnostics.add(diagnostic);
    }
  }

  @Override
  public Value<?> getAllAsListValue() {
    int size;
    Diagnostic[] array;
    // Size and array are taken in one locked block so they agree. If adds happen concurrently, the
    // loop below still reads exactly size elements from the array.
    synchronized (diagnostics) {
      size = diagnostics.size();
      array = diagnostics.toArray(new Diagnostic[] {});
    }
    Type diagnosticType = Type.getType(DiagnosticConstants.QNAME);
    com.torneno.core.data.Record[] values = new com.torneno.core.data.Record[size];
    // Records are built outside the lock, so a slow toRecord does not hold up concurrent add
    // calls.
    for (int i = 0; i < size; i++) {
      values[i] = array[i].toRecord();
    }
    return diagnosticType.listOf().valueOf(values);
  }

  @Override
  public List<Diagnostic> getAllAsList() {
    synchronized (diagnostics) {
      // Returns a copy, so callers can iterate it without taking the lock.
      return new ArrayList<>(diagnostics);
    }
  }

  @Override
  public Optional<Diagnostic> getLast() {
    synchronized (diagnostics) {
      if (diagnostics.isEmpty()) {
        return Optional.empty();
      }
      // The last element is the most recently added one. The emptiness check and the get sit in
      // the same lock.
      Diagnostic lastDiagnostic = diagnostics.get(diagnostics.size() - 1);
      return Optional.of(lastDiagnostic);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    sb.append("enabled={");
    // The enabled set is read without the lock because nothing changes it after construction.
    appendTo(sb, ", ", enabledDiagnosticNames);
    sb.append("}, diagnostics={");
    synchronized (diagnostics) {
      appendTo(sb, ", ", diagnostics);
    }
    sb.append("}").append("}");
    return sb.toString();
  }

  /**
   * Joins the parts' toString values with the separator between them and none at either end. For
   * a, b, c it gives "a, b, c"; an empty iterable appends nothing.
   */
  private void appendTo(StringBuilder sb, String separator, Iterable<?> parts) {
    Iterator<?> iter = parts.iterator();
    if (iter.hasNext()) {
      sb.append(iter.next().toString());
      while (iter.hasNext()) {
        sb.append(separator);
        sb.append(iter.next().toString());
      }
    }
  }
}
