/*
 * Passes each item to the inherited digest routine under the algorithm name SHA-1.
 */
package com.torneno.core.expr.fn.security;

public class Sha1 extends Digest {

  public static final String FN_NAME = "sha1";

  @Override
  public String op(String item) {
    return digest(item, "SHA-1");
  }
}
