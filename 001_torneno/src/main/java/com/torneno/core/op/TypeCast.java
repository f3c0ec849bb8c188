package com.torneno.core.op;

import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.vector.SortIndexList;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.PasswordCastException;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Casts from one type to another.
 */
public final class TypeCast {

  private TypeCast() {
  }

  /**
   * @param to           The list of types to cast into.
   * @param from         The list of types to cast from.
   * @param value        The array of values to cast.
   * @param session      The session to cast under.
   * @throws InvalidTypeException
   */
  public static Object cast(Type[] to, Type[] from, Object value, Session session) throws InvalidTypeException {
    // Positions must line up: to[i] and from[i] describe value[i].
    if (to.length != from.length) {
      throw new IllegalArgumentException("to(" + to.length + ") and from(" + from.length
          + ") lengths must match");
    }
    int valueLength = PortableArray.getLength(value);
    if (to.length != valueLength) {
      throw new IllegalArgumentException("to(" + to.length + "), from(" + from.length + ") and value("
          + valueLength + ") lengths must match");
    }
    Object[] result = new Object[to.length];
    // An empty input returns an empty Object[] before any grouping.
    if (to.length == 0) {
      return result;
    }

    // Values are grouped by target type and each group is cast in one call, then written back to
    // its original positions. For example, to = [Integer, Text, Integer] gives groups {0,2} and
    // {1}, and result[1] still holds the Text value.
    SortIndexList<Type> list = new SortIndexList<>(to);
    SortIndexList<SortIndexList<Number>> idx = list.group();
    for (SortIndexList<Number> indicesOfSameToType : idx) {
      // Every index in a group shares the same type, so the first one stands for the whole group.
      Type toType = list.get(indicesOfSameToType.get(0).intValue());
      int[] indices = indicesOfSameToType.toIntArray();

      int length = indices.length;
      Type[] fromSlice = new Type[length];
      Object[] valueSlice = new Object[length];
      for (int i = 0; i < length; i++) {
        int indirectIndex = indices[i];
        fromSlice[i] = from[indirectIndex];
        valueSlice[i] = PortableArray.get(value, indirectIndex);
      }

      Object castResult = cast(toType, fromSlice, valueSlice, session);
      for (int i = 0; i < length; i++) {
        Object item = PortableArray.get(castResult, i);
        result[indices[i]] = item;
      }
    }

    return (Object) result;
  }

  /**
   * Casts values of the given source types to a single target type.
   * @throws InvalidTypeException
   */
  public static <T> T[] cast(Type<T> toType, Type[] from, Object value, Session session) throws InvalidTypeException {
    if (from.length != PortableArray.getLength(value)) {
      throw new IllegalArgumentException("from(" + from.length + ") and value("
          + PortableArray.getLength(value) + ") lengths must match");
    }

    // The result array is created by the target type, so a typed array comes back even when the
    // input is empty.
    Object[] result = toType.newArray(from.length);
    if (result.length == 0) {
      return (T[]) result;
    }

    // This groups by source type because castVector needs every value in a slice to be of one
    // fromType.
    SortIndexList<Type> list = new SortIndexList<>(from);
    SortIndexList<SortIndexList<Number>> idx = list.group();
    for (SortIndexList<Number> indicesOfSameToType : idx) {
      Type fromType = list.get(indicesOfSameToType.get(0).intValue());
      int[] indices = indicesOfSameToType.toIntArray();

      int length = indices.length;
      Object[] sourceSlice = new Object[length];
      for (int i = 0; i < length; i++) {
        int index = indices[i];
        Object item = PortableArray.get(value, index);
        sourceSlice[i] = item;
      }

      Object slice = castVector(toType, fromType, sourceSlice, session);
      for (int i = 0; i < length; i++) {
        Object item = PortableArray.get(slice, i);
        int index = indices[i];
        PortableArray.set(result, index, item);
      }
    }

    return (T[]) result;
  }

  /**
   * @param to           The list of types to cast into.
   * @param value        The array of values to cast.
   * @param session      The session to cast under.
   * @throws InvalidTypeException
   */
  public static Object cast(Type[] to, Type fromType, Object value, Session session) throws InvalidTypeException {
    int valueLength = PortableArray.getLength(value);
    if (to.length != valueLength) {
      throw new IllegalArgumentException("to(" + to.length + ") and value("
          + valueLength + ") lengths must match");
    }

    Object[] result = new Object[to.length];
    if (result.length == 0) {
      return (Object) result;
    }

    SortIndexList<Type> list = new SortIndexList<>(to);
    SortIndexList<SortIndexList<Number>> idx = list.group();
    for (SortIndexList<Number> indicesOfSameToType : idx) {
      Type toType = list.get(indicesOfSameToType.get(0).intValue());
      int[] indices = indicesOfSameToType.toIntArray();

      // Create a source array of only the src values that correspond to toType
      int length = indices.length;
      // The slice is a plain array filled with the raw source values before the group cast.
      Object valueSlice = new Object[length];
      for (int i = 0; i < length; i++) {
        int indirectIndex = indices[i];
        Object item = PortableArray.get(value, indirectIndex);
        PortableArray.set(valueSlice, i, item);
      }

      // Cast them all at once
      valueSlice = castVector(toType, fromType, valueSlice, session);

      // Put them back in the appropriate indices
      for (int i = 0; i < length; i++) {
        Object item = PortableArray.get(valueSlice, i);
        result[indices[i]] = item;
      }
    }

    return (Object) result;
  }

  /**
   * Only null or "" may leave a password. The result is always null, whatever the target type.
   */
  private static Object castPassword(Type toType, Type fromType, Object value) {
    // passwords can only be cast to null
    if (value != null && !"".equals(value)) {
      // Always throw the same error, without revealing what actual source type or value.
      throw new PasswordCastException(toType);
    }
    return null;
  }

  /**
   * Cast a vector. All samples in {@code value} must be of type {@code fromType}.
   */
  public static Object castVector(Type toType, Type fromType, Object value, Session session)
      throws InvalidTypeException {

    // Same type, nothing to do.
    if (toType.equals(fromType)) {
      return value;
    }

    // Can cast anything to a deferred, don't verify anything about the value
    if (Type.DEFERRED.equals(toType)) {
      return value;
    }

    // Validation of deferred types; can't cast from a deferred type, but can deserialize & validate.
    if (Type.DEFERRED.equals(fromType)) {
      return Data.validate(toType, value); // TODO: change validate to not return a copy, and ignore return value here
    }

    // This runs before any bulk or base-type handling. An external type on either side is allowed
    // only when every value is already null.
    disallowExternalCast(toType, fromType, value);

    // cast a bulk value to a bulk type
    if (toType.isBulk()) {
      if (fromType.isBulk()) {
        return castBulk(toType.nonBulk(), fromType.nonBulk(), value, session);
      }

      // go from a list of values to a list of lists
      // ensure they are non-bulk values before the cast.
      int length = PortableArray.getLength(value);
      // The caller's array is overwritten in place. Each element becomes a one-element array of
      // the source type, so the list can go through castBulk as a list of lists.
      for (int i = 0; i < length; i++) {
        Object item = PortableArray.get(value, i);
        Object[] result = fromType.newArray(1);
        result[0] = item;
        PortableArray.set(value, i, result);
      }
      return castBulk(toType.nonBulk(), fromType, value, session);
    }

    // cast a bulk value
    if (fromType.isBulk()) {
      // cast from a "list of lists" to a single value
      // ensure they are non-bulk values before the cast.
      // Specifically, change the list of lists to a list of only the first element of each list.
      int length = PortableArray.getLength(value);
      // Only non-null, non-empty inner lists are replaced by their first element, in place. For
      // example, [[3,4],[5]] becomes [3,5]. Null and empty entries are left as they are.
      for (int i = 0; i < length; i++) {
        Object item = PortableArray.get(value, i);
        if (item != null && PortableArray.getLength(item) > 0) {
          Object subitem = PortableArray.get(item, 0);
          PortableArray.set(value, i, subitem);
        }
      }
      // now make it a non-bulk cast
      fromType = fromType.nonBulk();
      if (toType.equals(fromType)) {
        return value;
      }
      disallowExternalCast(toType, fromType, value);
    }

    // The last entry of the base chain is the root type that decides the cast function. An empty
    // chain is treated as DEFERRED.
    Type[] fromBaseChain = fromType.getBaseChain();
    int fromLength = fromBaseChain.length;
    Type fromBase = fromLength > 0 ? fromBaseChain[fromLength - 1] : Type.DEFERRED;

    if (Type.PASSWORD.equals(fromBase)) {
      int passwordLength = value == null ? 0 : PortableArray.getLength(value);
      for (int i = 0; i < passwordLength; i++) {
        castPassword(toType, fromType, PortableArray.get(value, i));
      }
      return toType.newArray(passwordLength);
    }

    // Other magic types implemented by doing cast one value at a time, don't handle vectors.
    Type[] toBaseChain = toType.getBaseChain();
    int toLength = toBaseChain.length;
    Type toBase = toLength > 0 ? toBaseChain[toLength - 1] : Type.DEFERRED;

    if (Type.VARIANT.equals(fromBase) || Type.UNION.equals(fromBase)) {
      if (Type.VARIANT.equals(toBase)) { // Presumably either else returns below.
        // No change to variants, which are always a possible type.
        int length = PortableArray.getLength(value);
        for (int i = 0; i < length; i++) {
          Object item = PortableArray.get(value, i);
          Variant v = (Variant) item;
          PortableArray.set(value, i, v);
        }

        return value;
      }
      else if (Type.UNION.equals(toBase)) {
        Type[] unionTypes = toType.unionTypes();
        int length = PortableArray.getLength(value);

        // If the source type is itself a member of the target union, each element is rewrapped as
        // a Variant of that source type and no conversion happens.
        for (Type unionType : unionTypes) {
          if (unionType.equals(fromType)) {
            for (int i = 0; i < length; i++) {
              Object item = PortableArray.get(value, i);
              Variant v = (Variant) item;
              PortableArray.set(value, i, new Variant(fromType.valueOf(v)));
            }

            return value;
          }
        }

        if (length == 0) { // Fast exit for empty list.
          return toType.newArray(0);
        }

        // Mark the variants that can't be converted
        int count = 0;
        for (int i = 0; i < length; i++) {
          Object item = PortableArray.get(value, i);
          if (item != null) {
            Variant v = (Variant) item;
            if (v.getType() == null) {
              PortableArray.set(value, i, null);
            } else {
              if (v.getValue() == null) {
                PortableArray.set(value, i, null);
              } else
              {
                ++count;
                Object store = cast(toType, v.getType(), v.getValue(), session);
                PortableArray.set(value, i, store);
              }
            }
          }
        }

        // Cast the variants that can be converted
        Object[] result = new Object[count];
        Type[] from = new Type[count];
        count = 0;
        for (int i = 0; i < length; i++) {
          Object item = PortableArray.get(value, i);
          if (item != null) {
            Variant v = (Variant) item;
            from[count] = v.getType();
            result[count] = v.getValue();
            ++count;
          }
        }

        Object castResult = cast(toType, from, result, session);

        // Put the converted values back into the Variant
        count = 0;
        for (int i = 0; i < length; i++) {
          Object item = PortableArray.get(value, i);
          if (item != null) {
            Object store = PortableArray.get(castResult, count);
            PortableArray.set(value, i, store);
            ++count;
          }
        }
        return value;
      }
    }

    // All other types try to cast.
    if (value == null || PortableArray.getLength(value) == 0) { // Fast exit for null or empty input.
      return toType.typeOf().emptyOf();
    }

    // The cast function is chosen from the two root types, not from the exact types.
    Cast fn = Cast.castFunction(toBaseChain, fromBaseChain);

    return fn.castVector(toType, fromType, value, session);
  }

  /**
   * Remembers one (to, from) pair and the Cast resolved for it, so repeated casts between the same
   * pair skip the lookup.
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

    public Object cast(Object value, Session session)
      throws InvalidTypeException {
      return fn.cast(this.to, this.from, value, session);
    }

    @SuppressWarnings("rawtypes")
    public boolean matches(Type to, Type from) {
      return this.to.equals(to) && this.from.equals(from);
    }

    @Override public String toString() {
      return fn.getClass().getName();
    }

  }

  /**
   * This is a single-entry cache shared by every thread and session. Each lookup on the generic
   * path replaces it, so alternating type pairs keep evicting each other.
   */
  private static volatile MostRecentCast mostRecentCast = null;

  /**
   * Returns "null" when nothing has been cached; otherwise it returns the class name of the cached
   * Cast function.
   */
  public static String describeMostRecentCast() {
    return String.valueOf(mostRecentCast);
  }

  /**
   * Cast a single value.
   * @throws InvalidTypeException if the value cannot be cast
   */
  @SuppressWarnings("unchecked")
  public static <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    T castValue = actualCast(to, from, value, session);

    // This runs after every path. A permitted password cast, which yields null, to Text therefore
    // yields "".
    if (castValue == null) {
      if (Type.STRING.equals(to) || Type.ENCRYPTED_TEXT.equals(to)) {
        // Text(null) and EncryptedText(null) cast to the empty string
        castValue = (T) "";
      }
    }
    return castValue;
  }

  /**
   * Cast a single value.
   */
  @SuppressWarnings("unchecked")
  private static <T> T actualCast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {

    // Same type, nothing to do.
    if (to.equals(from)) {
      return (T) value;
    }

    // Can cast anything to a deferred, don't verify anything about the value
    if (Type.DEFERRED.equals(to)) {
      return (T) value;
    }

    // Validation of deferred types; can't cast from a deferred type, but can deserialize & validate
    if (Type.DEFERRED.equals(from)) {
      return Data.validate(to, value);
    }

    // Check to see if there is a special cast implementation for these types for this particular engine
    if (session instanceof AppianScriptContext) {
      AppianScriptContext context = (AppianScriptContext) session;
      Cast override = context.getCast(to, from);
      if (override != null) {
        return override.cast(to, from, value, session);
      }
    }

    // Usually, the same cast gets used multiple times in sequence, so remember & reuse the most recent result.
    MostRecentCast cache = mostRecentCast;
    // The volatile field is read once into a local, so the match test and the cast use the same
    // entry even if another thread replaces the field in between.
    if (cache != null && cache.matches(to, from)) {
      return (T) cache.cast(value, session);
    }

    Type[] fromBaseChain = from.getBaseChain();
    int fromLength = fromBaseChain.length;
    Type fromBase = fromLength > 0 ? fromBaseChain[fromLength - 1] : Type.DEFERRED;

    if (Type.PASSWORD.equals(fromBase)) {
      return (T) castPassword(to, from, value);
    }

    // Other magic types implemented by doing cast one value at a time
    Type[] toBaseChain = to.getBaseChain();
    int toLength = toBaseChain.length;

    if (Type.VARIANT.equals(fromBase) || Type.UNION.equals(fromBase)) {
      Type toBase = toLength > 0 ? toBaseChain[toLength - 1] : Type.DEFERRED;
      if (Type.VARIANT.equals(toBase)) { // Presumably either else returns below.
        // Any Variant or Union source becomes a Variant holding the value under the source type.
        return (T) new Variant(from.valueOf(value));
      }
      else if (Type.UNION.equals(toBase)) {
        Type[] unionTypes = to.unionTypes();
        for (Type unionType : unionTypes) {
          if (unionType.equals(from)) {
            return (T) new Variant(from.valueOf(value));
          }
        }
      }

      // Otherwise the variant is unwrapped and cast from its own runtime type. A null or untyped
      // variant gives null, which cast() turns into "" for text targets.
      if (value == null) {
        return null;
      }
      Variant variant = (Variant) value;
      if (variant.getType() == null) {
        return null;
      }
      return cast(to, variant.getType(), variant.getValue(), session);
    }

    // All other types try to cast.
    Cast fn = Cast.castFunction(toBaseChain, fromBaseChain);
    // Only the generic path fills the cache. Engine overrides, password, variant and union casts
    // never enter it, and the override check above runs first, so a session-specific cast is never
    // shadowed by a cached entry.
    mostRecentCast = new MostRecentCast(to, from, fn);
    return fn.cast(to, from, value, session);
  }


  private static void disallowExternalCast(Type toType, Type fromType, Object value) throws InvalidTypeException {
    // You can only cast away things that are ALREADY null. ie, you can only cast from external type to null (and
    // potentially deferred type but that will be resolved in the Data.isNull branch)
    if (toType.isExternal() || fromType.isExternal()) {
      // An empty value has no elements to test, so it always passes.
      int length = PortableArray.getLength(value);
      for (int i = 0; i < length; i++) {
        Object v = PortableArray.get(value, i);
        if (!Data.isNull(fromType, v)) {
          throw new TypeCastException(toType, fromType);
        }
      }
    }
  }

  /**
   * Both types are element (non-bulk) types, and value is an array of inner lists. The outer array
   * is never modified; the result is a new array of one cast inner list per row.
   */
  public static Object castBulk(Type toType, Type fromType, Object value, Session session)
    throws InvalidTypeException {

    // Same type, nothing to do.
    if (toType.equals(fromType)) {
      return value;
    }

    // Can cast anything to a deferred, don't verify anything about the value
    if (Type.DEFERRED.equals(toType)) {
      return value;
    }

    Object result;
    int length = PortableArray.getLength(value);
    @SuppressWarnings("unchecked") Type<Object> _toType = (Type<Object>) toType;
    Object[] rows = _toType.newArray(length);
    result = rows;

    // Validation of deferred types; can't cast from a deferred type, but can deserialize & validate.
    if (Type.DEFERRED.equals(fromType)) {
      // A deferred source cannot be cast, so each row is validated against the target type
      // instead.
      for (int i = 0; i < length; i++) {
        Object item = PortableArray.get(value, i);
        item = Data.validate(toType, item);
        rows[i] = item;
      }

      return result;
    }

    disallowExternalCast(toType, fromType, value);
    // all inner types must be non-bulk, so cast 'em on 1by1 basis

    for (int i = 0; i < length; i++) {
      Object item = PortableArray.get(value, i);
      item = castBulkInner(toType, fromType, item, session);
      rows[i] = item;
    }

    return result;
  }

  /**
   * This casts a single inner list, with the same type rules as castVector.
   */
  private static Object castBulkInner(Type toType, Type fromType, Object value, Session session)
    throws InvalidTypeException {
    Type[] fromBaseChain = fromType.getBaseChain();
    int fromLength = fromBaseChain.length;
    Type fromBase = fromLength > 0 ? fromBaseChain[fromLength - 1] : Type.DEFERRED;

    if (Type.PASSWORD.equals(fromBase)) {
      return castPassword(toType, fromType, value);
    }

    Type[] toBaseChain = toType.getBaseChain();
    int toLength = toBaseChain.length;
    Type toBase = toLength > 0 ? toBaseChain[toLength - 1] : Type.DEFERRED;

    if (Type.VARIANT.equals(fromBase) || Type.UNION.equals(fromBase)) {
      @SuppressWarnings("unchecked") Type<Object> _toType = (Type<Object>) toType;
      if (Type.VARIANT.equals(toBase)) { // Presumably either else returns below.
        // No change to variants, which are always a possible type.
        int length = PortableArray.getLength(value);
        for (int i = 0; i < length; i++) {
          Object item = PortableArray.get(value, i);
          Variant v = (Variant) item;
          PortableArray.set(value, i, new Variant(fromType.valueOf(v)));
        }
        return value;
      }
      else if (Type.UNION.equals(toBase)) {
        Type[] unionTypes = toType.unionTypes();
        int length = PortableArray.getLength(value);

        for (Type unionType : unionTypes) {
          if (unionType.equals(fromType)) {
            Object[] rows = _toType.newArray(length);
            for (int i = 0; i < length; i++) {
              Variant v = (Variant) PortableArray.get(value, i);
              rows[i] = new Variant(fromType.valueOf(v));
            }
            return rows;
          }
        }

        if (length == 0) { // Fast exit for empty list.
          return new Object[0];
        }

        // Mark the variants that can't be converted
        int count = 0;
        for (int i = 0; i < length; i++) {
          Object item = PortableArray.get(value, i);
          if (item != null) {
            Variant v = (Variant) item;
            if (v.getType() == null) {
              PortableArray.set(value, i, null);
            } else {
              if (v.getValue() == null) {
                PortableArray.set(value, i, null);
              }
              else
              {
                ++count;
                // Unlike castVector, a failing element cast turns that element into null instead
                // of failing the whole list.
                try{
                  Object subitem = cast(toType, v.getType(), v.getValue(), session);
                  PortableArray.set(value, i, subitem);
                } catch (Exception e) {
                  PortableArray.set(value, i, null);
                }
              }
            }
          }
        }

        // Cast the variants that can be converted
        Object[] result = new Object[count];
        Type[] from = new Type[count];
        count = 0;
        for (int i = 0; i < length; i++) {
          Object item = PortableArray.get(value, i);
          if (item != null) {
            Variant v = (Variant) item;
            from[count] = v.getType();
            result[count] = v.getValue(); // packed; positions of the inner list are restored below
            ++count;
          }
        }

        Object[] castResult = cast(toType, from, result, session);
        Object[] rows = _toType.newArray(length);

        // Put the converted values back into the Variant
        count = 0;
        for (int i = 0; i < length; i++) {
          Object item = PortableArray.get(value, i);
          if (item != null) {
            rows[i] = castResult[count++];
          }
        }
        return rows;
      }
    }

    // An empty inner list returns a plain Object[0], not an array of the target type.
    if(PortableArray.getLength(value) == 0) { // Fast exit for empty input
      return new Object[0];
    }

    Cast fn = Cast.castFunction(toBaseChain, fromBaseChain);
    return fn.castBulk(toType, fromType, value, session);
  }
}
