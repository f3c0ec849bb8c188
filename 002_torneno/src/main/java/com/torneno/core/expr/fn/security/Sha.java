/*
 * Function hashing its string argument with algorithm "SHA", as hex.
 */
package com.torneno.core.expr.fn.security;

public class Sha extends Digest {

  @Override
  public String op(String item) {
    return Digest.digest(item, "SHA");
  }
}
