/*
 * Passes each item to the inherited digest routine under the algorithm name SHA-384.
 */
package com.torneno.core.expr.fn.security;

public class Sha384 extends Digest {

  public static final String FN_NAME = "sha384";

  @Override
  public String op(String item) {
    return digest(item, "SHA-384");
  }
}
