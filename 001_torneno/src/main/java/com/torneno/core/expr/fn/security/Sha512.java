/*
 * Passes each item to the inherited digest routine under the algorithm name SHA-512.
 */
package com.torneno.core.expr.fn.security;

public class Sha512 extends Digest {

  public static final String FN_NAME = "sha512";

  @Override
  public String op(String item) {
    return digest(item, "SHA-512");
  }
}
