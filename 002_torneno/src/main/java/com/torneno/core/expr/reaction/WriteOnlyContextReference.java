package com.torneno.core.expr.reaction;

import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;

/**
 * This is a SaveTarget for those ContextReferences that are write-only entities
 * and do not have a view of their data. If any methods are called that would try
 * to treat this ContextReference as if it had a known value, this exception will be thrown,
 * letting us know that we are incorrectly trying to treat some entity that should only be written
 * to as if it were something else.
 */
public abstract class WriteOnlyContextReference extends SaveTarget {

  private static final String CLASS_NAME = WriteOnlyContextReference.class.getSimpleName();
  
  /**
   * No parent reference. The value leaves only through applySideEffect.
   */
  protected WriteOnlyContextReference(SaveTree[] transformations, AppianScriptContext appianScriptContext) {
    super(transformations, appianScriptContext);
  }

  /**
   * Reads fail fast. These methods are final, so subclasses cannot add a read path.
   */
  @Override
  public final Referable getReferable() {
    throw new UnsupportedOperationException("getReferable() cannot be called on a " + CLASS_NAME);
  }

  @Override
  public final Value dereference() {
    throw new UnsupportedOperationException("dereference() cannot be called on a " + CLASS_NAME);
  }

  @Override
  public final Value dereferenceNoNullCast() {
    throw new UnsupportedOperationException("dereferenceNoNullCast() cannot be called on a " + CLASS_NAME);
  }
}
