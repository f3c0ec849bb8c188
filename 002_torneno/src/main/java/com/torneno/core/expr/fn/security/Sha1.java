/*
 * Function hashing its string argument with SHA-1, returned as hex.
 */
package com.torneno.core.expr.fn.security;

public class Sha1 extends Digest {

  @Override
  public String op(String item) {
    return Digest.digest(item, "SHA-1");
  }
}
