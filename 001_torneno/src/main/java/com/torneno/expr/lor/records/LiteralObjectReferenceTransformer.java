package com.torneno.expr.lor.records;

import com.torneno.core.expr.Id;

/**
 * Interface for all transformers used to transform a literal object reference to different representations.
 */
public interface LiteralObjectReferenceTransformer {
  /**
   * Each reference tree delegates its Id and stored-form output to one of these.
   */
  Id asId();

  /**
   * This form may validate indexes, unlike the variant below.
   */
  String asStoredForm();

  /**
   * Transforms the literal object reference to stored form without necessarily validating the indexes.
   */
  String asStoredFormWithoutValidation();

}
