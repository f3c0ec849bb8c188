/*
 * Passes each item to the inherited digest routine under the algorithm name SHA-256.
 */
package com.torneno.core.expr.fn.security;

public class Sha256 extends Digest {

  public static final String FN_NAME = "sha256";

  @Override
  public String op(String item) {
    return digest(item, "SHA-256");
  }
}
