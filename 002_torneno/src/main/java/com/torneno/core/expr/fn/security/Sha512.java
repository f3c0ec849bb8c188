/*
 * Function hashing its string argument with SHA-512, returned as hex.
 */
package com.torneno.core.expr.fn.security;

public class Sha512 extends Digest {

  @Override
  public String op(String item) {
    return Digest.digest(item, "SHA-512");
  }
}
