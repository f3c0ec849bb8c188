/*
 * Passes each item to the inherited digest routine under the algorithm name MD5.
 */
package com.torneno.core.expr.fn.security;

public class Md5 extends Digest {

  public static final String FN_NAME = "md5";

  @Override
  public String op(String item) {
    return digest(item, "MD5");
  }
}
