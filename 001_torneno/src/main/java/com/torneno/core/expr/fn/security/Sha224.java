/*
 * Passes each item to the inherited digest routine under the algorithm name SHA-224.
 */
package com.torneno.core.expr.fn.security;

public class Sha224 extends Digest {

  public static final String FN_NAME = "sha224";

  @Override
  public String op(String item) {
    return digest(item, "SHA-224");
  }
}
