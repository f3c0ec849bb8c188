/*
 * Fluent accumulator of an approximate byte size. A measurement starts at an initial size, and
 * each add call increases it: fixed costs for reference, int and boolean fields, UTF-8 lengths for
 * strings, ids and eval paths, and a type-based estimate for memo values. getSize returns the
 * running total. Every helper counts null as 0 bytes.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.convert.Externalize;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Select;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class MemoryMeasurer {

  /**
   * Fixed per-field costs: 4 bytes per reference or int and 1 byte per boolean. For example,
   * measurement(100).addObjectFields(2).addBooleanFields(1).getSize() returns 109.
   */
  private static final int OBJECT_REFERENCE_BYTES = 4;
  private static final int INTEGER_BYTES = 4;
  private static final int BOOLEAN_BYTES = 1;

  private long size;

  private MemoryMeasurer(long initialSize) {
    this.size = initialSize;
  }

  public static MemoryMeasurer measurement() {
    return measurement(0);
  }

  public static MemoryMeasurer measurement(long initialSize) {
    return new MemoryMeasurer(initialSize);
  }

  public MemoryMeasurer addIntegerFields(int num) {
    size += Integer.valueOf(num * INTEGER_BYTES).longValue();
    return this;
  }

  public MemoryMeasurer addBooleanFields(int num) {
    size += Integer.valueOf(num * BOOLEAN_BYTES).longValue();
    return this;
  }

  public MemoryMeasurer addObjectFields(int num) {
    size += Integer.valueOf(num * OBJECT_REFERENCE_BYTES).longValue();
    return this;
  }

  /**
   * The string is counted as its UTF-8 byte length, so "abc" adds 3 and null adds 0.
   */
  public MemoryMeasurer addString(String s){
    size += stringSize(s);
    return this;
  }

  public MemoryMeasurer addMemoValue(Value memoValue){
    size += valueSize(memoValue);
    return this;
  }

  public MemoryMeasurer addEvalPath(EvalPath evalPath){
    size += evalPathSize(evalPath);
    return this;
  }

  public long getSize() {
    return size;
  }

  /**
   * A reference-typed value is measured by what it points at. Any other value is measured by the
   * UTF-8 length of its externalized text, and counts as 0 when externalizing throws a
   * NullPointerException.
   */
  private long valueSize(Value val) {
    if (val == null){
      return 0;
    }

    if (Type.CONTEXT_REFERENCE.equals(val.getType())) {
      return contextReferenceSize((ContextReference)val.getValue());
    }

    if (Type.LIST_OF_CONTEXT_REFERENCE.equals(val.getType())) {
      // Each element goes through referableSize, which sends ContextReference elements on to
      // contextReferenceSize unless they are also Select referables.
      return Arrays.stream((ContextReference[])val.getValue())
          .mapToLong(cRef -> referableSize(cRef))
          .sum();
    }

    if (Type.ID_REFERENCE.equals(val.getType())) {
      return idSize((Id)val.getValue());
    }

    if (Type.LIST_OF_ID_REFERENCE.equals(val.getType())) {
      return Arrays.stream((Id[])val.getValue())
          .mapToLong(id -> idSize(id))
          .sum();
    }

    long size = 0;
    try {
      // Unfortunately if there is no built in externalizer then externalize can return null instead
      // of throwing an exception.
      size = Externalize.externalize(val).getBytes(StandardCharsets.UTF_8).length;
    } catch (NullPointerException e) {

    }
    return size;
  }

  private long evalPathSize(EvalPath evalPath){
    return evalPath != null ? stringSize(evalPath.toString()) : 0;
  }

  private long contextReferenceSize(ContextReference cRef){
    // A context reference costs its referable plus 9 bytes (Long.BYTES plus Byte.BYTES).
    return cRef != null ? referableSize(cRef.getReferable()) + Long.BYTES + Byte.BYTES : 0;
  }

  private long idSize(Id id) {
    return id != null ? stringSize(id.toString()) : 0;
  }

  private long stringSize(String s) {
    return s != null ? s.getBytes(StandardCharsets.UTF_8).length : 0;
  }

  private long referableSize(Referable ref) {
    if (ref == null) {
      return 0;
    }

    // Select referables are measured by the size of their indices.
    if (ref instanceof Select.SelectReferable) {
      // The indices are summed and 8 bytes are added, so indices sized 3 and 5 give 3 + 5 + 8 =
      // 16.
      Value[] indices = ((Select.SelectReferable)ref).getIndices();
      return Arrays.stream(indices).mapToLong(val -> valueSize(val)).sum() + Long.BYTES;
    }
    if (ref instanceof ContextReference) {
      return contextReferenceSize((ContextReference)ref);
    }
    // Any other referable is measured by the UTF-8 length of its id's string form.
    return idSize(ref.getId());
  }
}
