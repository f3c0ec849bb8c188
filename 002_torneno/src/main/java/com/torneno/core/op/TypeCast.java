package com.torneno.core.op;

import com.torneno.common.AList;
import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.PasswordCastException;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * Entry points for casting values between Appian types, either one value at a time or as vectors,
 * with bulk, variant, union, password and external types handled before the general cast function
 * is looked up.
 */
public class TypeCast {
  /**
   * One shared cache entry for all threads. It is always replaced as a whole object, so a reader
   * sees a consistent to, from and fn together.
   */
  private static volatile MostRecentCast mostRecentCast;

  /**
   * Vector casting of arbitrary type per value.
   * @param to Vector of types to cast values into, each should be non-bulk.
   * @param from Vector of types the values are in, each should be non-bulk.
   * @param value Vector of non-bulk values to cast to different targets.
   * @return Vector of non-bulk values, first of which should be castable to to[0] given from[0].
   *         Indexes of output guaranteed to match indexes of input.
   * @throws InvalidTypeException
   */
  public static Object cast(Type[] to, Type[] from, Object value, Session session) throws InvalidTypeException {
    // All three inputs must be the same length so that output index i matches input index i.
    if (to.length != from.length) {
      throw new IllegalArgumentException("to(" + to.length + ") and from(" + from.length + ") lengths must match");
    }
    int valueLength = Array.getLength(value);
    if (to.length != valueLength) {
      throw new IllegalArgumentException("to(" + to.length + "), from(" + from.length + ") and value(" + valueLength + ") lengths must match");
    }

    Object[] result = new Object[to.length];
    // Empty input returns an empty Object[] without grouping.
    if (to.length == 0) {
      return result;
    }

    // Optimize to reduce number of times we cast on a per-type basis
    AList<Type> list = new AList<Type>(to);
    // group() yields one index list per distinct target type, and the first index of each list
    // picks that type. For to = [A, B, A] the groups are [0, 2] and [1], so only two casts run.
    AList<AList<Number>> idx = list.group();
    for (AList<Number> indicesOfSameToType : idx) {
      Type toType = list.get(indicesOfSameToType.get(0).intValue());
      int[] indices = indicesOfSameToType.toIntArray();
      int length = indices.length;
      Type[] fromSlice = new Type[length];
      Object[] valueSlice = new Object[length];
      for (int i = 0; i < length; i++) {
        int indirectIndex = indices[i]; // optimization
        fromSlice[i] = from[indirectIndex];
        valueSlice[i] = Array.get(value, indirectIndex);
      }
      // Each group's results are written back to their original positions, which keeps the output
      // order the same as the input.
      Object castResult = TypeCast.cast(toType, fromSlice, valueSlice, session);
      for (int i = 0; i < length; i++) {
        Object item = Array.get(castResult, i);
        result[indices[i]] = item;
      }
    }

    return result;
  }

  /**
   * Cast each item to same type.
   * @param toType Type.
   * @param from Vector of types to cast values from, each should be non-bulk
   * @param value Vector of values to cast to single target.
   * @return Vector of non-bulk values, first of which should be castable to to given from[0]. The values should be indexed same
   * as from and value.
   * @throws InvalidTypeException
   */
  public static <T> T[] cast(Type<T> toType, Type[] from, Object value, Session session) throws InvalidTypeException {
    if (from.length != Array.getLength(value)) {
      throw new IllegalArgumentException("from(" + from.length + ") and value(" + Array.getLength(value) + ") lengths must match");
    }

    // Allocate the result array of the target type.
    Object[] result = toType.newArray(from.length);
    if (result.length == 0) {
      return (T[])result;
    }

    // Optimize to reduce number of times we cast on a per-type basis
    AList<Type> list = new AList<Type>(from);
    AList<AList<Number>> idx = list.group();
    for (AList<Number> indicesOfSameToType : idx) {
      Type fromType = list.get(indicesOfSameToType.get(0).intValue());
      int[] indices = indicesOfSameToType.toIntArray();
      int length = indices.length;
      Object[] sourceSlice = new Object[length];
      for (int i = 0; i < length; i++) {
        int index = indices[i];
        Object item = Array.get(value, index);
        sourceSlice[i] = item;
      }
      Object slice = castVector(toType, fromType, sourceSlice, session);
      for (int i = 0; i < length; i++) {
        Object item = Array.get(slice, i);
        int index = indices[i];
        Array.set(result, index, item);
      }
    }

    return (T[])result;
  }

  /**
   * Vector casting.
   * TODO: Create a separate IndirectCast to differentiate between to being vector vs indirect vector.
   * @param to Vector of types to cast values into, each should be non-bulk.
   * @param fromType Type to convert from.
   * @param value Vector of non-bulk values to cast to different targets.
   * @return Vector of non-bulk values, first of which should be castable to to[0] given from. Indexes of output are
   *         guaranteed to match indexes of input.
   * @throws InvalidTypeException
   */
  public static Object cast(Type[] to, Type fromType, Object value, Session session) throws InvalidTypeException {
    int valueLength = Array.getLength(value);
    if (to.length != valueLength) {
      throw new IllegalArgumentException("to(" + to.length + ") and value(" +
          valueLength + ") lengths must match");
    }

    Object[] result = new Object[to.length];
    if (result.length == 0) {
      return result;
    }

    // Optimize to reduce number of times we cast on a per-type basis
    AList<Type> list = new AList<Type>(to);
    AList<AList<Number>> idx = list.group();
    for (AList<Number> indicesOfSameToType : idx) {
      Type toType = list.get(indicesOfSameToType.get(0).intValue());
      int[] indices = indicesOfSameToType.toIntArray();
      int length = indices.length;
      Object valueSlice = new Object[length];
      for (int i = 0; i < length; i++) {
        int indirectIndex = indices[i];
        Object item = Array.get(value, indirectIndex);
        Array.set(valueSlice, i, item);
      }
      valueSlice = TypeCast.castVector(toType, fromType, valueSlice, session);
      for (int i = 0; i < length; i++) {
        Object item = Array.get(valueSlice, i);
        result[indices[i]] = item;
      }
    }

    return result;
  }

  /**
   * Don't allow to cast a PASSWORD unless the value is null or empty.
   */
  private static Object castPassword(Type toType, Type fromType, Object value) {
    // Only a null or empty-string password may be cast, and it becomes null. Any other password
    // value throws, so a password value never converts.
    if (value == null || "".equals(value)) {
      return null;
    }
    throw new PasswordCastException(toType);
  }

  /**
   * Vector cast of values from one type to another, drilling down through bulk, variant and union types.
   * @param toType
   * @param fromType
   * @param value
   */
  public static Object castVector(Type toType, Type fromType, Object value, Session session) throws InvalidTypeException {
    // These shortcuts run before the external check, so equal or DEFERRED types return the value
    // unchanged even when it is external.
    if (toType.equals(fromType)) {
      return value;
    }

    if (Type.DEFERRED.equals(toType)) {
      return value; // No conversion of value when expected type is deferred (meaning the type is unknown)
    }

    // TODO: check that value is indeed fromType, at least in development mode
    if (Type.DEFERRED.equals(fromType)) {
      return Data.validate(toType, value);
    }

    // External types only accept null values, and this is checked before any bulk wrapping or
    // unwrapping.
    disallowExternalCast(toType, fromType, value);
    if (toType.isBulk()) {
      if (fromType.isBulk()) {
        return castBulk(toType.nonBulk(), fromType.nonBulk(), value, session);
      }

      // This wraps each item into a one-element array of the target type, in place in the caller's
      // array, so that a non-bulk source can be cast as bulk rows.
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++) {
        Object item = Array.get(value, i);
        Object result = toType.newArray(1);
        Array.set(result, 0, item);
        Array.set(value, i, result);
      }

      return castBulk(toType.nonBulk(), fromType, value, session);
    }

    if (fromType.isBulk()) {
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++) {
        Object item = Array.get(value, i);
        // A bulk source going to a non-bulk target keeps only the first element of each row. For
        // [[1, 2], [], null] the result is [1, [], null], so empty and null rows stay as they
        // were.
        if (item != null && Array.getLength(item) > 0) {
          Object subitem = Array.get(item, 0);
          Array.set(value, i, subitem);
        }
      }

      fromType = fromType.nonBulk();
      if (toType.equals(fromType)) {
        return value;
      }

      // In the case of an EXTERNAL drill-down, there will be null values that now need to be handled.
      disallowExternalCast(toType, fromType, value);
    }

    Type[] fromBaseChain = fromType.getBaseChain();
    int fromLength = fromBaseChain.length;
    // The last entry of the base chain is the root type. An empty chain counts as DEFERRED.
    Type fromBase = fromLength > 0 ? fromBaseChain[fromLength - 1] : Type.DEFERRED;
    // Password is checked before the variant, union and cast-function paths so that no path can
    // convert a password value.
    if (Type.PASSWORD.equals(fromBase)) {
      return castPassword(toType, fromType, value);
    }

    Type[] toBaseChain = toType.getBaseChain();
    int toLength = toBaseChain.length;
    Type toBase = toLength > 0 ? toBaseChain[toLength - 1] : Type.DEFERRED;

    // Special handling for VARIANT and UNION drill-down. We will use a nested cast to convert the
    // inner values
    if (Type.VARIANT.equals(fromBase) || Type.UNION.equals(fromBase)) {
      if (Type.VARIANT.equals(toBase)) {
        int length = Array.getLength(value);
        for (int i = 0; i < length; i++) {
          Object item = Array.get(value, i);
          Variant v = (Variant)item;
          Array.set(value, i, new Variant(fromType.valueOf(v)));
        }
        return value;
      }
      if (Type.UNION.equals(toBase)) {
        Type[] unionTypes = toType.unionTypes();
        int length = Array.getLength(value);
        // special case test if union contains the type so we can empty preserve
        for (Type t : unionTypes) {
          // When the union already lists the source type, values stay wrapped as variants of that
          // type instead of being converted, which keeps empty values as they are.
          if (t.equals(fromType)) {
            for (int i = 0; i < length; i++) {
              Object item = Array.get(value, i);
              Variant v = (Variant)item;
              Array.set(value, i, new Variant(fromType.valueOf(v)));
            }
            return value;
          }
        }
        // manually convert null,null variants into nulls
        if (length == 0) {
          return toType.newArray(0);
        }

        // Null items, and variants with no type or no value, become null. Only the rest are
        // counted, so the gather arrays below are sized exactly.
        int count = 0;
        for (int i = 0; i < length; i++) {
          Object item = Array.get(value, i);
          if (item == null) {
            continue;
          }
          Variant v = (Variant)item;
          if (v.getType() == null) {
            Array.set(value, i, (Object)null);
          } else if (v.getValue() == null) {
            Array.set(value, i, (Object)null);
          } else {
            count++;
            Array.set(value, i, TypeCast.cast(toType, v.getType(), v.getValue(), session));
          }
        }
        Object[] result = new Object[count];
        Type[] from = new Type[count];
        count = 0;
        for (int i = 0; i < length; i++) {
          Object item = Array.get(value, i);
          if (item == null) {
            continue;
          }
          Variant v = (Variant)item;
          from[count] = v.getType();
          result[count] = v.getValue();
          count++;
        }
        // The gathered values are cast in one grouped call by their own inner types, then put back
        // into the non-null positions in their original order.
        Object castResult = TypeCast.cast(toType, from, result, session);
        count = 0;
        for (int i = 0; i < length; i++) {
          Object item = Array.get(value, i);
          if (item == null) {
            continue;
          }

          Object store = Array.get(castResult, count);
          Array.set(value, i, store);
          count++;
        }
        return value;
      }
    }

    // A null or empty vector returns the target's empty value without looking up a cast function.
    if (value == null || Array.getLength(value) == 0) {
      return toType.typeOf().emptyOf();
    }

    Cast fn = Cast.castFunction(toBaseChain, fromBaseChain);
    return fn.castVector(toType, fromType, value, session);
  }

  /**
   * Used to fast-path repeat casts of the same class.
   */
  private static class MostRecentCast {
    private Type to;
    private Type from;
    private Cast fn;

    public MostRecentCast(Type to, Type from, Cast fn) {
      this.to = to;
      this.from = from;
      this.fn = fn;
    }

    public Object cast(Object value, Session session) throws InvalidTypeException {
      return fn.cast(to, from, value, session);
    }

    public boolean matches(Type to, Type from) {
      return this.to.equals(to) && this.from.equals(from);
    }

    /**
     * Just the name of the cast used for most recent cast.
     */
    @Override
    public String toString() {
      // Only the cast function's class name is shown. describeMostRecentCast gives "null" before
      // any cast has been cached.
      return fn.getClass().getName();
    }
  }

  /**
   * Describes the most recent cast, useful to see how the hot code path uses caching.
   */
  public static String describeMostRecentCast() {
    return String.valueOf(mostRecentCast);
  }

  /**
   * Structural cast; a null result for text targets becomes the empty string.
   */
  public static <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // A null result for STRING or ENCRYPTED_TEXT targets is turned into the empty string,
    // including a null from a variant that has no type.
    T castValue = actualCast(to, from, value, session);
    if (castValue == null && (Type.STRING.equals(to) || Type.ENCRYPTED_TEXT.equals(to))) {
      return (T)"";
    }
    return castValue;
  }
  
  private static <T> T actualCast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (to.equals(from)) {
      return (T)value;
    }

    if (Type.DEFERRED.equals(to)) {
      return (T)value; // No conversion of value when expected type is deferred (meaning the type is unknown)
    }

    // TODO: check that value is indeed fromType, at least in development mode
    if (Type.DEFERRED.equals(from)) {
      return Data.validate(to, value);
    }

	// A cast defined on the script context takes precedence over the shared cache and the default
	// function, and it is never stored in the cache.
	if (session instanceof AppianScriptContext) {
		AppianScriptContext context = ((AppianScriptContext) session);
		Cast override = context.getCast(to, from);
		if (override != null) {
			return override.cast(to, from, value, session);
		}
	}
	
    // Reading the volatile field once means matches and cast use the same entry even if another
    // thread replaces it in between.
    MostRecentCast cache = mostRecentCast; // optimize into local variable one-time volatile read
    // An entry is only written below, after the password and variant/union branches have returned,
    // so a pair that matches here never needed those branches.
    if (cache != null && cache.matches(to, from)) {
      return (T)cache.cast(value, session);
    }

    Type[] fromBaseChain = from.getBaseChain();
    int fromLength = fromBaseChain.length;
    Type fromBase = fromLength > 0 ? fromBaseChain[fromLength - 1] : Type.DEFERRED;
    if (Type.PASSWORD.equals(fromBase)) {
      return (T)castPassword(to, from, value);
    }
    

    Type[] toBaseChain = to.getBaseChain();
    int toLength = toBaseChain.length;
    // For a variant or union source, the value is wrapped as a Variant when the target is VARIANT,
    // or when the target is a union listing the source type. Otherwise it is unwrapped and cast
    // again by its inner type.
    if (Type.VARIANT.equals(fromBase) || Type.UNION.equals(fromBase)) {
      Type toBase = toLength > 0 ? toBaseChain[toLength - 1] : Type.DEFERRED;
      if (Type.VARIANT.equals(toBase)) {
        return (T)new Variant(from.valueOf(value));
      }
      if (Type.UNION.equals(toBase)) {
        Type[] unionTypes = to.unionTypes();
        for (Type t : unionTypes) {
          if (t.equals(from)) {
            // If the value is something not convertible to a union, create the variant 
        	  // which will throw the proper exception
        	  return (T)new Variant(from.valueOf(value)); 
          }
        }
      }
 
      // NOTE: for variant casting into anything else, we trust that the value is a variant
      if (value == null) {
        // A null value or a typeless variant gives null here, which cast() may then turn into "".
        return null;
      }
      Variant v = (Variant)value;
      if (v.getType() == null) {
        return null;
      }
      return TypeCast.cast(to, v.getType(), v.getValue(), session);
    }

    Cast fn = Cast.castFunction(toBaseChain, fromBaseChain);
    // Every cache miss overwrites the single entry, so the last writer wins.
    mostRecentCast = new MostRecentCast(to, from, fn);
    return fn.cast(to, from, value, session);
  }

  private static void disallowExternalCast(Type toType, Type fromType, Object value) throws InvalidTypeException {
    if (toType.isExternal() || fromType.isExternal()) {
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++) {
        Object v = Array.get(value, i);
        // Nullness is judged per fromType. The first non-null value fails the whole cast.
        if (!Data.isNull(fromType, v)) {
          throw new TypeCastException(toType, fromType);
        }
      }
    }
  }

  /**
   * Cast each entry in the Object[] to a non-bulk version of to.
   * value is an Objectified array of fromType values.
   */
  public static Object castBulk(Type toType, Type fromType, Object value, Session session) throws InvalidTypeException {
    if (toType.equals(fromType)) {
      return value;
    }

    if (Type.DEFERRED.equals(toType)) {
      return value; // No conversion of value when expected type is deferred (meaning the type is unknown)
    }

    // TODO: check that value is indeed bulk[fromType], at least in development mode
    Type to = toType;
    int length = Array.getLength(value);
    // One output row is allocated per input row, typed by the non-bulk target.
    Object rows = to.newArray(length);
    if (Type.DEFERRED.equals(fromType)) {
      // A DEFERRED source is only validated against the target for each row; no cast function is
      // used.
      for (int i = 0; i < length; i++) {
        Object item = Array.get(value, i);
        item = Data.validate(toType, item);
        Array.set(rows, i, item);
      }
      return rows;
    }

    disallowExternalCast(toType, fromType, value);
    for (int i = 0; i < length; i++) {
      Object item = Array.get(value, i);
      // Each row is cast as a whole vector, so a row of length n stays length n.
      item = castBulkInner(toType, fromType, item, session);
      Array.set(rows, i, item);
    }
    return rows;
  }

  private static Object castBulkInner(Type toType, Type fromType, Object value, Session session) throws InvalidTypeException {
    Type[] fromBaseChain = fromType.getBaseChain();
    int fromLength = fromBaseChain.length;
    Type fromBase = fromLength > 0 ? fromBaseChain[fromLength - 1] : Type.DEFERRED;
    if (Type.PASSWORD.equals(fromBase)) {
      return castPassword(toType, fromType, value);
    }

    Type[] toBaseChain = toType.getBaseChain();
    int toLength = toBaseChain.length;
    Type toBase = toLength > 0 ? toBaseChain[toLength - 1] : Type.DEFERRED;

    // Bundle all variants into type and cast to it. We will redistribute into place.
    Type to = toType;
    if (Type.VARIANT.equals(fromBase) || Type.UNION.equals(fromBase)) {
      if (Type.VARIANT.equals(toBase)) {
        int length = Array.getLength(value);
        for (int i = 0; i < length; i++) {
          Object item = Array.get(value, i);
          Variant v = (Variant)item;
          Array.set(value, i, new Variant(fromType.valueOf(v)));
        }
        return value;
      }
      if (Type.UNION.equals(toBase)) {
        Type[] unionTypes = toType.unionTypes();
        int length = Array.getLength(value);
        // special case test if union contains the type so we can empty preserve
        for (Type t : unionTypes) {
          if (t.equals(fromType)) {
            Object rows = to.newArray(length);
            for (int i = 0; i < length; i++) {
              Variant v = (Variant)Array.get(value, i);
              Array.set(rows, i, new Variant(fromType.valueOf(v)));
            }
            return rows;
          }
        }

        // manually convert null,null variants into nulls
        if (length == 0) {
          // An empty row returns an untyped empty array here, not one created by the target type.
          return new Object[0];
        }

        int count = 0;
        for (int i = 0; i < length; i++) {
          Object item = Array.get(value, i);
          if (item == null) {
            continue;
          }
          Variant v = (Variant)item;
          if (v.getType() == null) {
            Array.set(value, i, (Object)null);
          } else if (v.getValue() == null) {
            Array.set(value, i, (Object)null);
          } else {
            count++;
            try {
              Object subitem = TypeCast.cast(toType, v.getType(), v.getValue(), session);
              Array.set(value, i, subitem);
            } catch (Exception e) {
              Array.set(value, i, (Object)null);
              throw e;
            }            
          }
        }

        Object result = new Object[count];
        Type[] from = new Type[count];
        count = 0;
        for (int i = 0; i < length; i++) {
          Object item = Array.get(value, i);
          if (item == null) {
            continue;
          }
          Variant v = (Variant)item;
          from[count] = v.getType();
          Array.set(result, count, v.getValue());
          count++;
        }

        result = TypeCast.cast(toType, from, result, session);
        count = 0;
        for (int i = 0; i < length; i++) {
          Object item = Array.get(value, i);
          if (item == null) {
            continue;
          }

          Object subitem = Array.get(result, count);
          Array.set(value, i, subitem);
          count++;
        }

        return value;
      }
    }

    if (Array.getLength(value) == 0) {
      // An empty row returns before a cast function is looked up.
      return new Object[0];
    }

    Cast fn = Cast.castFunction(toBaseChain, fromBaseChain);
    return fn.castBulk(toType, fromType, value, session);
  }
}
