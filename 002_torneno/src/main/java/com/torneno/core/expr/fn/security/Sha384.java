/*
 * Function hashing its string argument with SHA-384, returned as hex.
 */
package com.torneno.core.expr.fn.security;

public class Sha384 extends Digest {

  @Override
  public String op(String item) {
    return Digest.digest(item, "SHA-384");
  }
}
