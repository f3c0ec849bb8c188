/*
 * Function hashing its string argument with SHA-256, returned as hex.
 */
package com.torneno.core.expr.fn.security;

public class Sha256 extends Digest {

  @Override
  public String op(String item) {
    return Digest.digest(item, "SHA-256");
  }
}
