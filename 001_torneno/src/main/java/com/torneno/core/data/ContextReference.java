/*
 * Wraps a Referable with the script context it is read in and an optional cast type, so reads and
 * writes pass through that cast. Reads (getValue, dereference) fetch the underlying value and run
 * it through cast(), which keeps a one-entry cache of the last input and its cast result. Writes
 * first run applyCast, which converts the new value and may yield a new ContextReference carrying
 * an inferred cast type, then delegate to the wrapped referable. alias() layers a reference on
 * this one when casts differ, and the top-level id lookups follow dereference(1) until a
 * non-Referable is reached. Equality and ordering use the referables' current values, the context
 * and the cast type.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public class ContextReference implements Referable,Comparable<ContextReference> {

  /**
   * Only the protected and private constructors accept a ContextReference here, so nesting happens
   * through alias() and applyCast.
   */
  private final Referable referable;
  /**
   * Null-checked only by the public four-argument constructor; the protected and private
   * constructors store it as given.
   */
  private final AppianScriptContext context;
  /**
   * When true, inferCastType keeps castType unchanged on every write instead of adapting it to the
   * new value.
   */
  private final boolean lockedCastType;
  /**
   * Null means no cast; Type.NULL is a null cast, which is applied only on reads that honour null
   * casting.
   */
  private final Type castType;
  /**
   * Holds a pair [input value, cast result] indexed by the two constants below; a hit requires the
   * same Value instance, not an equal one.
   */
  private transient AtomicReference<Value[]> lastCast = new AtomicReference<>();
  private static final int VALUE_INDEX = 0;
  private static final int CAST_RESULT_INDEX = 1;


  /**
   * Binds the id to the same context through an IdReferable, with no cast and an unlocked cast
   * type.
   */
  public static ContextReference createFor(Id id,AppianScriptContext context) {
    return new ContextReference(new IdReferable(id,context),context);
  }

  /**
   * Resolves the referable from the provider at the given evaluation path, with no cast and an
   * unlocked cast type.
   */
  public ContextReference(final ReferableProvider referableProvider, final AppianScriptContext context, final EvalPath evalPath) {
    this(referableProvider.getReferable(context,evalPath),context,null,false);
  }

  public ContextReference(final Referable referable, final AppianScriptContext context) {
    this(referable, context, false);
  }

  public ContextReference(final Referable referable, final AppianScriptContext context, boolean lockedCastType) {
    this(referable,context,null,lockedCastType);
  }

  /**
   * Rejects a ContextReference referable so that wrapping one reference in another only goes
   * through alias().
   */
  public ContextReference(Referable referable, AppianScriptContext context, Type castType, final boolean lockedCastType) {
    if (referable instanceof ContextReference) {
      throw new IllegalArgumentException("Use alias() instead");
    }
    if (context==null) {
      throw new NullPointerException("context");
    }
    this.referable = referable;
    this.context = context;
    this.castType = castType;
    this.lockedCastType = lockedCastType;
  }

  /**
   * Skips both checks of the public constructor; getAlias uses it to wrap an existing reference.
   */
  protected ContextReference(ContextReference referable, AppianScriptContext context, Type castType, final boolean lockedCastType) {
    this.referable = referable;
    this.context = context;
    this.castType = castType;
    this.lockedCastType = lockedCastType;
  }

  /**
   * Reordered parameters give a distinct signature that takes any Referable without the
   * ContextReference check; applyCast uses it to keep the same referable under a new cast type.
   */
  private ContextReference(AppianScriptContext context, Type castType, final boolean lockedCastType, Referable referable) {
    this.referable = referable;
    this.context = context;
    this.castType = castType;
    this.lockedCastType = lockedCastType;
  }

  /**
   * A null alias type keeps the existing cast over the same referable. An existing NULL cast stays
   * NULL. A matching or absent existing cast puts the alias type directly on the same referable.
   * Otherwise this reference is wrapped, so a read casts to the existing type first and then to
   * the alias type; for example, existing type A with alias type B gives a reference over this one
   * that applies A, then B.
   */
  public ContextReference alias(Type aliasCastType, boolean lockedCastType) {
    Type existingCast= getCastType();
    Referable referable;
    if (aliasCastType==null) {
      aliasCastType = existingCast;
      referable = this.referable;
    } else if(Type.NULL.equals(existingCast)) {
      //in this case, explicit nullcast work as expected
      aliasCastType = Type.NULL;
      referable=this.referable;
    } else if (aliasCastType.equals(existingCast) || existingCast==null) {
      referable=this.referable;
    } else {
      referable=this;
    }
    return getAlias(referable, context, aliasCastType, lockedCastType);
  }

  protected ContextReference getAlias(Referable referable, AppianScriptContext context, Type aliasCastType,boolean lockedCastType) {
    // The instanceof dispatch selects the protected constructor, because the public one throws for
    // a ContextReference.
    if(referable instanceof ContextReference) {
      return new ContextReference(((ContextReference)referable), context, aliasCastType, lockedCastType);
    } else {
      return new ContextReference(referable, context, aliasCastType, lockedCastType);
    }
  }

  /**
   * Returns the top level variable through all of the aliases
   */
  public Id getTopLevelId() {
    Object[] data = getTopLevelReferableAndId();
    Referable referable = (Referable)data[0];
    Id topLevelId = (Id)data[1];
    // The default domain comes from the bindings of the last referable's context, which can differ
    // from this reference's context.
    AppianScriptContext context = referable.getContext();
    return context.getBindings().applyDefaultDomain(topLevelId);
  }

  /**
   * Returns the top level variable through all of the aliases if the top-level variable
   * is not defined in an inner script.
   * @return Id, or null if the top-level variable is defined in a script and not a document.
   */
  public Id getTopLevelIdOrNull() {
    Object[] data = getTopLevelReferableAndId();
    Referable referable = (Referable)data[0];
    Id topLevelId = (Id)data[1];
    AppianScriptContext context = referable.getContext();
    // A null result means the attribute is not defined in any reachable context, and the method
    // then returns null.
    AppianScriptContext effectiveContext = context.getContextOfAttributeOrNull(topLevelId);
    if (effectiveContext == null) {
      return null;
    }
    AppianScriptContextTop rootContext = effectiveContext.getAppianTopParent();
    // An id is returned only when the defining context is the top-level root; a definition in an
    // inner script yields null.
    return effectiveContext == rootContext ? context.getBindings().applyDefaultDomain(topLevelId) : null;
  }

  /**
   * Steps one level at a time with dereference(1) and stops at the first result that is not a
   * Referable. The last Referable and its id are returned as an untyped pair.
   */
  private Object[] getTopLevelReferableAndId() {
    Referable referable = this.referable;
    Id topLevelId = referable.getId();
    Object dereferenced = referable.dereference(1);
    while (dereferenced instanceof Referable) {
      referable = (Referable)dereferenced;
      topLevelId = referable.getId();
      dereferenced = referable.dereference(1);
    }
    return new Object[]{referable, topLevelId};
  }

  public final Type getCastType() {
    return castType;
  }

  public Referable getReferable() {
    return referable;
  }

  public final AppianScriptContext getContext() {
    return context;
  }

  /**
   * Honours a null cast, unlike getValueNoNullCast.
   */
  public final Value getValue() {
    return cast(referable.getValue(),true);
  }

  /**
   * This method does not apply a null cast.
   */
  public final Value getValueNoNullCast() {
    // we will not apply null cast if accessed via getValueNoNullCast()
    return cast(referable.getValueNoNullCast(),false);
  }

  private Value cast(Value value, boolean honorNullCast) {
    if (castType==null) return value;
    if (Type.NULL.equals(castType) && !honorNullCast) return value;

    // calling a cast on a ContextReference causes an alias to be created as the caller may need all the information
    // associated with this object rather than just the value being returned.
    if (!Type.CONTEXT_REFERENCE.equals(value.getType())) {
      // L-value cast types pass the value through unchanged.
      if (!castType.isLValueType()) {
        if (value.isDynamicValue()) {
          //Do not do any casting on dynamic value
          return value;
        }

        // Recomputes only when the incoming Value is a different instance from the cached one,
        // then stores the new pair. Under contention updateAndGet may call the function more than
        // once, so castType.cast can run repeatedly for one read.
        Value[] resultAsTuple = lastCast.updateAndGet(tuple -> tuple == null || tuple[VALUE_INDEX] != value
            ? new Value[]{value, castType.cast(value, context.getSession())} : tuple);
        return resultAsTuple[CAST_RESULT_INDEX];
      } else {
        return value;
      }
    } else {
      // A value that wraps another reference is not converted; it becomes an unlocked alias
      // carrying this cast type, so the caller keeps the full reference.
      ContextReference contextReference = (ContextReference) value.getValue();
      if (contextReference != null) {
        return Type.CONTEXT_REFERENCE.valueOf(contextReference.alias(castType, false));
      } else {
        return value;
      }
    }
  }

  public final Object dereference(int n) {
    return dereference(n, true);
  }

  public final Object dereferenceNoNullCast(int n) {
    return dereference(n, false);
  }

  /**
   * Each ContextReference layer uses up one level: n is passed to the referable as n-1, and n<=0
   * returns this reference itself. For example, dereference(1) over an IdReferable calls its
   * dereference(0). Only results that are Values are cast.
   */
  private final Object dereference(int n, boolean honorNullCasting) {
    if (n<=0) {
      return this;
    }

    Object o = honorNullCasting ? referable.dereference(n-1) : referable.dereferenceNoNullCast(n-1);
    if (o instanceof Value) {
      return cast((Value)o, honorNullCasting);
    } else {
      return o;
    }
  }

  @Override
  public Value dereference() {
    // 100000 levels acts as a full walk; the cast to Value throws ClassCastException if the walk
    // ends on anything else.
    return (Value)dereference(100000);
  }

  @Override
  public Value dereferenceNoNullCast() {
    return (Value)dereferenceNoNullCast(100000);
  }

  @Override
  public SetValueResult<ContextReference> setValue(final Value newValue,
      final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) {

    // The cast runs before the write, so the nested referable receives the converted value. The
    // returned referable is the one produced by applyCast, which may carry a new cast type.
    SetValueResult<ContextReference> setValueResult = applyCast(newValue);

    SetValueResult nestedSetValueResult = referable.setValue(setValueResult.getTransformedNewValue(), currentSaveRequestNotNull, localSideEffectListener, saveRequest);

    return new SetValueResult<>(nestedSetValueResult.getTransformedNewValue(), setValueResult.getTransformedReferable());
  }

  @Override
  public SetValueResult<ContextReference> setValueNoExternalWrites(final Value newValue,
      final Optional<Value[]> indices,
      final boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener,
      final SaveRequest saveRequest) {
    SetValueResult<ContextReference> setValueResult = applyCast(newValue);

    SetValueResult nestedSetValueResult = referable.setValueNoExternalWrites(setValueResult.getTransformedNewValue(), indices, currentSaveRequestNotNull, localSideEffectListener, saveRequest);

    return new SetValueResult<>(nestedSetValueResult.getTransformedNewValue(), setValueResult.getTransformedReferable());
  }


  private SetValueResult<ContextReference> applyCast(Value newValue) {
    if (newValue==null) {
      // A null write stores the cast type's null value for a non-l-value cast, and null otherwise;
      // the reference itself is unchanged.
      return new SetValueResult<>((this.castType != null && !this.castType.isLValueType() ? this.castType.nullValue() : null), this);
    } else {
      Type newCastType = inferCastType(newValue);
      // Types are compared by identity, not equals(). A change produces a new reference over the
      // same referable and keeps the lock flag.
      if (this.castType!=newCastType) {
        // When the cast type changes, a new ContextReference is instantiated with the new cast type
        // so that the referable is not left with a value cast to the old type.
        ContextReference contextReferenceWithAlteredCastType = new ContextReference(this.context, newCastType, this.lockedCastType, this.referable);
        return new SetValueResult<>((newCastType != null && !newCastType.isLValueType() ? newCastType.cast(newValue, this.context) : newValue), contextReferenceWithAlteredCastType);
      } else {
        return new SetValueResult<>((this.castType != null && !this.castType.isLValueType() ? this.castType.cast(newValue, this.context) : newValue), this);
      }
    }
  }

  /**
   * When the cast type is locked or null, it is returned as is. A NULL cast adopts the new value's
   * type unless the value equals the string null value, and variant, list-of-variant and deferred
   * types give null (no cast). Any other non-l-value cast T receiving a value of type U≠T switches
   * to U, or to the runtime type when U is variant. Otherwise T is kept.
   */
  private Type inferCastType(Value newValue) {
    if (lockedCastType) {
      return castType;
    }
    if(castType == null) {
      return null;
    } else if(Type.NULL.equals(castType) && !Type.STRING.nullValue().equals(newValue)) {
      //If Local Variable is Null cast , we need to deduce the Type of New Value
      Type valueType = newValue.getType();
      if(Type.VARIANT.equals(valueType) || Type.LIST_OF_VARIANT.equals(valueType) || Type.DEFERRED.equals(valueType)) {
        return null;
      }
      return valueType;
    } else {
      if (!castType.isLValueType() && !(castType.equals(newValue.getType()))) {
        if(Type.VARIANT.equals(newValue.getType())) {
          return newValue.getRuntimeValue().getType();
        }
        return newValue.getType();
      }
    }
    return castType;
  }

  public final Id getId() {
    return referable!=null ? referable.getId() : null;
  }

  public String toString() {
    String cast = castType!=null ? "("+castType+")" : "";
    return referable!=null ? cast+referable.toString() : cast+"null";
  }

  /**
   * The hash includes the referable's current value, so it changes whenever the underlying value
   * changes; this matches equals.
   */
  public int hashCode() {
    int result = referable==null ? 0 : referable.getValue().hashCode();
    result *= 31;
    result += context==null ? 0 : context.hashCode();
    result *= 31;
    result += castType==null ? 0 : castType.hashCode();
    return result;
  }

  /**
   * Referables match when they are the same object or both hold equal current values, so
   * references to different variables holding equal values and sharing a cast and context are
   * equal.
   */
  public boolean equals(Object o) {
    if (this==o) {
      return true;
    }
    if (!(o instanceof ContextReference)){
      return false;
    }
    ContextReference other = (ContextReference)o;

    if (!(castType==other.castType || (castType!=null && castType.equals(other.castType))) ||
            !(context==other.context || (context!=null && context.equals(other.context))) ||
            !(referable==other.referable || (referable!=null && other.referable!=null && referable.getValue().equals(other.referable.getValue())))) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * The order is by cast type id, then by referable value (nulls first), then by context hash
   * code.
   */
  public int compareTo(ContextReference o) {
    if (this==o) { //shortcut
      return 0;
    } else {
      int castTypeComparison = Type.TYPE_BY_ID_COMPARATOR.compare(castType,o.castType);
      if (castTypeComparison!= 0) {
        return castTypeComparison;
      }

      int referableComparison = REFERABLE_COMPARATOR.compare(referable,o.referable);
      if (referableComparison!= 0) {
        return referableComparison;
      }

      return Integer.compare(context.hashCode(),o.context.hashCode());
    }
  }

  /**
   * Non-null referables are compared by their current values.
   */
  private final static Comparator<Referable> REFERABLE_COMPARATOR = Comparator.nullsFirst(new Comparator<Referable>() {
    @Override
    public int compare(final Referable a, final Referable b) {
      return a.getValue().compareTo(b.getValue());
    }
  });

}
