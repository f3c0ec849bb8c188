package com.torneno.core.expr.portable.reference;

/**
 * Supplies the data behind literal references to record objects. Each kind of supplier claims the
 * reference types it can fetch data for.
 */
public interface PortableRecordObjectDataSupplier {

  /**
   * @param referenceType the type of a literal object reference
   * @return whether this supplier fetches the data of references of that type
   */
  boolean supports(LiteralObjectReferenceType referenceType);
}
