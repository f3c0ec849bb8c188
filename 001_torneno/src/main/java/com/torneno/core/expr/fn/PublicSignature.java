package com.torneno.core.expr.fn;

import com.torneno.core.expr.portable.Type;

/**
 * A {@link Signature} function that can be invoked by any user, not only from system rules.
 */
public abstract class PublicSignature extends Signature {

  public PublicSignature(Type returnType, Type... sig) {
    super(returnType, sig);
  }

  public PublicSignature(Type returnType, Type[] sig, boolean[] operateOnList) {
    super(returnType, sig, operateOnList);
  }

  public PublicSignature(Type returnType, boolean nullCheck, Type... sig) {
    super(returnType, nullCheck, sig);
  }

  public PublicSignature(Type returnType, boolean nullCheck, Type[] sig, boolean[] listAsScalar) {
    super(returnType, nullCheck, sig, listAsScalar);
  }

  @Override
  public boolean isSystemOnly() {
    return false;
  }
}
