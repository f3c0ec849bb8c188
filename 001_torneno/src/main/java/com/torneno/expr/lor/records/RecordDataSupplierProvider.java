/*
 * For a literal object reference type, returns the first supplier in the list that reports support
 * for that type, so list order decides which supplier wins when several match. When none matches,
 * it throws IllegalArgumentException naming the type.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.portable.reference.PortableRecordObjectDataSupplier;

import java.util.List;

public class RecordDataSupplierProvider {

  private final List<PortableRecordObjectDataSupplier> suppliers;

  public RecordDataSupplierProvider(List<PortableRecordObjectDataSupplier> suppliers) {
    this.suppliers = suppliers;
  }

  public PortableRecordObjectDataSupplier getSupplier(LiteralObjectReferenceType referenceType) {
    return suppliers.stream().filter(supplier -> supplier.supports(referenceType)).findFirst().orElseThrow(
        () -> new IllegalArgumentException(String.format("No supplier found for reference type %s", referenceType.name())));
  }
}
