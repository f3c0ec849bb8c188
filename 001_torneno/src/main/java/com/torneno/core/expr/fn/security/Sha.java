/*
 * Passes each item to the inherited digest routine under the algorithm name SHA.
 */
package com.torneno.core.expr.fn.security;

public class Sha extends Digest {

  public static final String FN_NAME = "sha";

  @Override
  public String op(String item) {
    return digest(item, "SHA");
  }
}
