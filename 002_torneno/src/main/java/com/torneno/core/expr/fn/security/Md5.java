/*
 * Function hashing its string argument with MD5, returned as hex.
 */
package com.torneno.core.expr.fn.security;

public class Md5 extends Digest {

  @Override
  public String op(String item) {
    return Digest.digest(item, "MD5");
  }
}
