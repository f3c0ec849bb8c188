package com.torneno.core.data;

import com.torneno.core.DynamicValue;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A reference to a {@link Referable} within an {@link AppianScriptContext}, with an optional cast type
 * that is applied when the value is read (i.e. {@link #getValue()} or {@link #dereference()}) or written.
 */
public class ContextReference implements Referable, Serializable {

  /**
   * Only the protected constructor can store another ContextReference here. That is how alias()
   * stacks one cast on top of another.
   */
  private final Referable referable;
  private final AppianScriptContext context;
  // Once the cast type has been locked it should not be modified
  private final boolean lockedCastType;
  /**
   * This is the only mutable field. inferCastType may reassign it on a write unless lockedCastType
   * is set.
   */
  private Type castType; // NOTE: any change must update the hashCode() and equals() methods

  public ContextReference(ReferableProvider referableProvider, AppianScriptContext context) {
    this(referableProvider.getReferable(context), context, null, false);
  }

  public ContextReference(Referable referable, AppianScriptContext context) {
    this(referable, context, false);
  }

  public ContextReference(Referable referable, AppianScriptContext context, boolean lockedCastType) {
    this(referable, context, null, lockedCastType);
  }

  public ContextReference(Referable referable, AppianScriptContext context, Type castType, boolean lockedCastType) {
    // Wrapping a reference directly would skip the alias() simplification, so nesting is allowed
    // only through getAlias.
    Preconditions.checkArgument(!(referable instanceof ContextReference), "Use alias() instead");
    this.referable = referable;
    this.context = Preconditions.checkNotNull(context);
    this.castType = castType;
    this.lockedCastType = lockedCastType;
  }

  /**
   * This constructor skips the checks so that alias() can wrap a reference whose own cast must
   * still be applied first.
   */
  protected ContextReference(ContextReference referable, AppianScriptContext context, Type castType, boolean lockedCastType) {
    this.referable = referable;
    this.context = context;
    this.castType = castType;
    this.lockedCastType = lockedCastType;
  }

  /**
   * Create a new ContextReference pointing to the same underlying {@link Referable}, but with different
   * cast information.
   */
  public ContextReference alias(Type castType, boolean lockedCastType) {
    // A new layer wraps this reference only when both casts are set, differ, and the existing cast
    // is not NULL. In every other case one level is unwrapped, and the existing cast or NULL is
    // carried over.
    Referable referable = this;
    Type existingCast = getCastType();
    // Simplify nested references if possible
    if (castType == null) {
      castType = existingCast;
      referable = this.referable;
    } else if (Type.NULL.equals(existingCast)) {
      castType = Type.NULL;
      referable = this.referable;
    } else if (castType.equals(existingCast) || existingCast == null) {
      referable = this.referable;
    }
    return getAlias(referable, context, castType, lockedCastType);
  }

  protected ContextReference getAlias(Referable referable, AppianScriptContext context, Type castType, boolean lockedCastType) {
    if (referable instanceof ContextReference) {
      return new ContextReference((ContextReference) referable, context, castType, lockedCastType);
    }
    return new ContextReference(referable, context, castType, lockedCastType);
  }

  public Id getTopLevelId() {
    Object[] data = getTopLevelReferableAndId();
    Referable referable = (Referable) data[0];
    Id topLevelId = (Id) data[1];
    AppianScriptContext context = referable.getContext();
    return context.getBindings().applyDefaultDomain(topLevelId);
  }

  /**
   * Returns the top level id, or null if the context holding that id is not the root-level context.
   */
  public Id getTopLevelIdOrNull() {
    Object[] data = getTopLevelReferableAndId();
    Referable referable = (Referable) data[0];
    Id topLevelId = (Id) data[1];
    AppianScriptContext context = referable.getContext();
    // The id counts only if the context defining it is the root context itself, compared by
    // identity.
    AppianScriptContext effectiveContext = context.getContextOfAttributeOrNull(topLevelId);
    if (effectiveContext == null) {
      return null;
    }
    AppianScriptContextTop rootContext = effectiveContext.getAppianTopParent();
    return (effectiveContext == rootContext)
        ? context.getBindings().applyDefaultDomain(topLevelId)
        : null;
  }

  /**
   * Follows dereference(1) until the result is no longer a Referable. Returns {deepest Referable,
   * its Id} as a pair.
   */
  private Object[] getTopLevelReferableAndId() {
    Referable referable = this.referable;
    Id topLevelId = referable.getId();
    // Dereference deepest referable
    Object dereferenced = referable.dereference(1);
    while (dereferenced != null && dereferenced instanceof Referable) {
      referable = (Referable) dereferenced;
      topLevelId = referable.getId();
      dereferenced = referable.dereference(1);
    }
    return new Object[] { referable, topLevelId };
  }

  public final Type getCastType() {
    return castType;
  }

  public Referable getReferable() {
    return referable;
  }

  @Override
  public final AppianScriptContext getContext() {
    return context;
  }

  /**
   * Returns the value of the underlying referable with any necessary type casting applied.
   * For instance, if a context reference is pointing to a cons list and the cast type is a
   * named type, this will get a list value and cast it to the named type.
   */
  @Override
  public final Value getValue() {
    Value referableValue = referable.getValue();
    // If that wasn't a reference it will be cast here
    return cast(referableValue, true);
  }

  @Override
  public final Value getValueNoNullCast() {
    Value referableValue = referable.getValueNoNullCast();
    // If that wasn't a reference it will be cast here
    return cast(referableValue, false);
  }

  /**
   * Applies the cast type to the given value in a manner that is consistent with the null cast flag. If
   * the value is a reference with a null cast, it will be cast to another reference with a null cast.
   */
  private Value cast(Value value, boolean honorNullCast) {
    // Without null honoring, a NULL cast lets the underlying value pass through untouched.
    if (Type.NULL.equals(castType) && !honorNullCast) {
      return value;
    }
    if (castType != null) {
      // A reference value is not converted here. It gets an unlocked alias carrying this cast, so
      // the cast applies when that reference is read. A null inner reference is returned
      // unchanged.
      if (Type.CONTEXT_REFERENCE.equals(value.getType())) {
        ContextReference contextReference = (ContextReference) value.getValue();
        if (contextReference != null) {
          // A nested reference gets the cast through an alias
          return Type.CONTEXT_REFERENCE.valueOf(contextReference.alias(castType, false));
        }
      } else if (!castType.isLValueType() && !(value instanceof DynamicValue)) {
        // Leave value as-is if castType is an l-value type or value is a DynamicValue
        value = castType.cast(value, context.getSession());
      }
    }
    return value;
  }


  @Override
  public final Object dereference(int n) {
    return dereference(n, true);
  }

  @Override
  public final Object dereferenceNoNullCast(int n) {
    return dereference(n, false);
  }

  /**
   * Dereferences the underlying referable, applying any type cast as necessary
   * @param n the number deep to dereference <b>not counting the underlying referable itself</b> If you
   * are trying to emulate the behavior of {@link Referables#dereference(Referable, int)} be sure to increment
   * this given value first.
   * @param honorNullCasting whether or not to honor a type cast to null (which would result in null always being returned unless
   * n is 0 and this reference is an empty reference)
   */
  private final Object dereference(int n, boolean honorNullCasting) {
    // Zero or negative depth returns this reference without reading or casting the underlying
    // value.
    if (n <= 0) {
      return this;
    }
    // It is imperative that we control the dereferencing of wrapped referables (i.e. nested ContextReferences). We cannot simply
    // grab dereference(n + 1) from the wrapped referable and apply the casting if necessary because the casting may cause the type
    // information to be lost half-way through the hierarchy path to reach value index n + 1.
    // For example: this referable has a list<integer> context reference that is wrapping a referable of list<anynumber> and using
    // nested paths of 1, 2. If we went to the deepest levels of the wrapped referable first then casted List<Value> to
    // List<Double>, when Reference reached a new List<Value> value at path [1], it would have no way to know that it was
    // previously inside a nested hierarchy of type list<integer> and should be cast to List<Integer>.
    Object o = honorNullCasting ? referable.dereference(n - 1) : referable.dereferenceNoNullCast(n - 1);
    // Only Values are cast. A Referable reached before n levels is returned as-is.
    if (o instanceof Value) {
      return cast((Value) o, honorNullCasting);
    }

    return o;
  }

  @Override
  public Value dereference() {
    // Full-depth dereference, which is expected to end at a Value.
    return (Value) dereference(Value.MAX_DEREFERENCE_COUNT);
  }

  @Override
  public Value dereferenceNoNullCast() {
    return (Value) dereferenceNoNullCast(Value.MAX_DEREFERENCE_COUNT);
  }

  @Override
  public Value setValue(Value newValue) {
    // The write may first change castType through inferCastType, so later reads use the inferred
    // type.
    Value castedValue = applyCast(newValue);
    return referable.setValue(castedValue);
  }

  @Override
  public Value setValueNoExternalWrites(Value value, Optional<Value[]> indices) {
    Value castValue = applyCast(value);
    return referable.setValueNoExternalWrites(castValue, indices);
  }

  /**
   * A null write never infers a type. It becomes the cast type's null value unless there is no
   * cast or the cast is an l-value type.
   */
  private Value applyCast(Value value) {
    if (value != null) {
      inferCastType(value);
      value = castType != null && !castType.isLValueType() ? castType.cast(value, context) : value;
    } else {
      value = castType != null && !castType.isLValueType() ? castType.nullValue() : value;
    }
    return value;
  }

  /**
   * Infer the cast type based on the type of the new value when the castType hasn't been
   * defined or it's not valid for the newValue
   */
  private void inferCastType(Value newValue) {
    // If cast type is locked we never infer it
    if (lockedCastType) {
      return;
    }
    // If cast type is null, infer it from the new value if the value is not null
    if (Type.NULL.equals(castType) && !Type.STRING.nullValue().equals(newValue)) {
      // A NULL cast takes the new value's type. Variant, list of variant and deferred clear it to
      // no cast instead. A value equal to the string null value keeps the NULL cast.
      Type valueType = newValue.getType();
      castType = Type.VARIANT.equals(valueType)
          || Type.LIST_OF_VARIANT.equals(valueType)
          || Type.DEFERRED.equals(valueType)
          ? null : valueType;
    }
    // If castType is set but it is not valid for the new value (and it's not an l-value type),
    // then use the type of the new value as cast type
    if (castType != null && !castType.isLValueType() && !castType.equals(newValue.getType())) {
      // For a variant, the type of the runtime value inside it becomes the cast, so later reads
      // convert to the concrete type.
      castType = Type.VARIANT.equals(newValue.getType()) ? newValue.getRuntimeValue().getType()
          : newValue.getType();
    }
  }

  @Override
  public final Id getId() {
    return referable != null ? referable.getId() : null;
  }

  @Override
  public String toString() {
    String cast = castType != null ? "(" + castType + ")" : "";
    if (referable != null) {
      return cast + referable.toString();
    }
    return cast + "null";
  }

  @Override
  public int hashCode() {
    // castType is included and can change on a write, so the hash of a stored reference can change
    // after setValue. lockedCastType is not part of equality.
    return new HashCodeBuilder().append(referable).append(context).append(castType).hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ContextReference)) {
      return false;
    }

    EqualsBuilder eb = new EqualsBuilder();
    final ContextReference other = (ContextReference) o;
    eb.append(castType, other.castType);
    eb.append(referable, other.referable);
    eb.append(context, other.context);
    return eb.isEquals();
  }
}
