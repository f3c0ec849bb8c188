/*
 * Converts between arbitrary objects and Values for a Session, but this base class supports no
 * conversions itself. Both directions delegate to protected hooks that throw
 * IllegalArgumentException, and subclasses can override those hooks.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.portable.common.Session;

public class PortableValueObject implements ValueObject {

  @Override
  public Value valueFromObject(Session session, Object payload) {
    return valueOfNonPortable(session, payload);
  }

  protected Value valueOfNonPortable(Session session, Object payload) {
    throw new IllegalArgumentException("Construction of Value from " + payload.getClass() + " not supported");
  }

  @Override
  public <T> T cast(Session session, Class<T> container, Value v) throws ValueObjectRuntimeException {
    return castOfNonPortable(session, container, v);
  }

  protected <T> T castOfNonPortable(Session session, Class<T> container, Value v) throws ValueObjectRuntimeException {
    throw new IllegalArgumentException("Cannot Value of type " + v.getType() + " to object of class " + container);
  }

  @Override
  public <T> T castFieldAddressable(Session session, Class<T> container, FieldAddressable fa) {
    if (fa == null) {
      return null;
    }

    // Only an exact class match is returned; a subclass of the requested container still falls
    // through to the exception.
    if (container == fa.getClass()) {
      return (T) fa;
    }

    throw new IllegalArgumentException("castFieldAddressable not supported");
  }
}
