/*
 * Converts values between the types of com.torneno.core.expr.portable.Type through Cast objects
 * kept in a 500 by 500 table indexed [target id][source id], with a concurrent map of maps for any
 * pair where either id is 500 or more. The table is built once, when the nested holder class first
 * initializes, by init followed by five registerInvalidDateTime calls. castFunction then searches
 * it along both types' base chains, falling back to type id 0. Subclasses implement cast for a
 * single value, while castVector and castBulk apply casts across arrays. Static helpers parse
 * loose numeric text and convert between epoch milliseconds and day counts offset by 23741 days.
 */
package com.torneno.core.type;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.DateTimeUtils;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.expr.portable.common.WarningDetection;
import com.torneno.core.type.bool.CastNumberFloor;
import com.torneno.core.type.bool.CastNumberTrue;
import com.torneno.core.type.common.CastHead;
import com.torneno.core.type.common.CastIdentity;
import com.torneno.core.type.common.CastInvalid;
import com.torneno.core.type.common.CastLiteral;
import com.torneno.core.type.common.CastNull;
import com.torneno.core.type.common.CastTo;
import com.torneno.core.type.common.CastToOrNull;
import com.torneno.core.type.complex.CastViaDouble;
import com.torneno.core.type.datapointer.CastString;
import com.torneno.core.type.dictionary.CastEmptyListOrInvalid;
import com.torneno.core.type.encrypted.CastToDecryptedTextDataType;
import com.torneno.core.type.encrypted.CastToEncryptedTextDataType;
import com.torneno.core.type.integer.CastNumber;
import com.torneno.core.type.integer.CastNumberRound;
import com.torneno.core.type.integer.CastRecordTypeReference;
import com.torneno.core.type.integer.CastType;
import com.torneno.core.type.integer.CastUnsafeCounterToString;
import com.torneno.core.type.integer.CastUserId;
import com.torneno.core.type.integer_key.CastCompatible;
import com.torneno.core.type.lambda.CastLambdaToIdReference;
import com.torneno.core.type.lambda.CastLambdaToString;
import com.torneno.core.type.list.CastEmpty;
import com.torneno.core.type.list.CastFilterVariant;
import com.torneno.core.type.list.CastInvalidFromGenericList;
import com.torneno.core.type.list.CastInvalidToGenericList;
import com.torneno.core.type.list.CastListDefault;
import com.torneno.core.type.list.CastListOfStringKey;
import com.torneno.core.type.list.CastListStrictDefault;
import com.torneno.core.type.list.CastListToDefault;
import com.torneno.core.type.list.CastNullList;
import com.torneno.core.type.list_of_bigrational.CastListOfNumber;
import com.torneno.core.type.list_of_bigrational.CastListOfString;
import com.torneno.core.type.list_of_bool.CastListOfNumberFloor;
import com.torneno.core.type.list_of_bool.CastListOfNumberTrue;
import com.torneno.core.type.list_of_doublefp.CastDoubleFilterVariant;
import com.torneno.core.type.list_of_integer.CastRange;
import com.torneno.core.type.list_of_integer_key.CastIntegerKeyList;
import com.torneno.core.type.list_of_integer_key.CastNumberList;
import com.torneno.core.type.list_of_integer_key.CastStringList;
import com.torneno.core.type.list_of_recordmap.CastFieldAddressableList;
import com.torneno.core.type.list_of_string.CastListOfIntegerKey;
import com.torneno.core.type.list_of_string.CastListOfPassword;
import com.torneno.core.type.map.CastRecordMapList;
import com.torneno.core.type.record_type_reference.CastDictionaryToRecordTypeReference;
import com.torneno.core.type.record_type_reference.CastListDictionaryToRecordTypeReferenceList;
import com.torneno.core.type.record_type_reference.CastToRecordReferenceType;
import com.torneno.core.type.record_type_reference.CastToRecordTypeReferenceList;
import com.torneno.core.type.recordtype.CastRecordTypeUuid;
import com.torneno.core.type.save.CastReactionTree;
import com.torneno.core.type.string.CastActor;
import com.torneno.core.type.string.CastBean;
import com.torneno.core.type.string.CastBigRational;
import com.torneno.core.type.string.CastBoolean;
import com.torneno.core.type.string.CastComplex;
import com.torneno.core.type.string.CastContextReference;
import com.torneno.core.type.string.CastControlPanelReference;
import com.torneno.core.type.string.CastDataPointer;
import com.torneno.core.type.string.CastDate;
import com.torneno.core.type.string.CastDateWithTimezone;
import com.torneno.core.type.string.CastDefault;
import com.torneno.core.type.string.CastDouble;
import com.torneno.core.type.string.CastEvaluationError;
import com.torneno.core.type.string.CastFieldAddressable;
import com.torneno.core.type.string.CastFraction;
import com.torneno.core.type.string.CastIdReference;
import com.torneno.core.type.string.CastImmutableParseModel;
import com.torneno.core.type.string.CastInteger;
import com.torneno.core.type.string.CastIntegerKey;
import com.torneno.core.type.string.CastIntervalDS;
import com.torneno.core.type.string.CastIntervalYM;
import com.torneno.core.type.string.CastKeyword;
import com.torneno.core.type.string.CastList;
import com.torneno.core.type.string.CastListOfBean;
import com.torneno.core.type.string.CastLocaleString;
import com.torneno.core.type.string.CastPassword;
import com.torneno.core.type.string.CastPortalPageReference;
import com.torneno.core.type.string.CastPortalReference;
import com.torneno.core.type.string.CastRecord;
import com.torneno.core.type.string.CastRecordAction;
import com.torneno.core.type.string.CastRecordField;
import com.torneno.core.type.string.CastRecordMap;
import com.torneno.core.type.string.CastRecordRelationship;
import com.torneno.core.type.string.CastRecordSearchResult;
import com.torneno.core.type.string.CastSentinelToString;
import com.torneno.core.type.string.CastSitePageReference;
import com.torneno.core.type.string.CastSiteReference;
import com.torneno.core.type.string.CastStringKey;
import com.torneno.core.type.string.CastTime;
import com.torneno.core.type.string.CastTimestamp;
import com.torneno.core.type.string.CastTimestampWithTimezone;
import com.torneno.core.type.string.CastUserFilter;
import com.torneno.core.type.string.CastUsername;
import com.torneno.core.type.string.CastVariableConfigToString;
import com.torneno.core.type.string.CastVariant;
import com.torneno.core.type.variant.CastAny;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torneno.core.expr.portable.Type.*;

/**
 * Implicit casts between internal types in {@link com.torneno.core.expr.portable.Type}.
 */
public abstract class Cast {
  /**
   * Used only by registerDynamicCast, to trace dynamic registrations when debug logging is
   * enabled.
   */
  private static final Logger LOG = LoggerFactory.getLogger(Cast.class);
  /**
   * Never thrown; an instance is created only as the Throwable argument of the log call in
   * registerDynamicCast, so that log entry carries the call stack of whoever registered the cast.
   */
  private static class DynamicCastRegistrationProbe extends RuntimeException {}

  /** Offset such that 0 represents Jan 1 2035 */
  private static final int EPOCH = 23741;

  /** Offset such that 0 represents Jan 1 2035 */
  private static final long LONG_EPOCH = 23741L;

  /** Minimum allowed date for casting (Jan 1 1000 AD) */
  protected static final int MIN_K_DATE = -378026;

  /** Maximum allowed date for casting (Dec 31 9999 AD) */
  protected static final int MAX_K_DATE = 2909155;

  /**
   * Computed when Cast itself initializes, through toJavaTimestamp, which adds the 23741-day
   * offset, applies Tolerance.prepareToFloor and multiplies by 86,400,000 ms per day. Before that
   * tolerance step, MIN_K_DATE gives (-378026 + 23741) * 86,400,000 = -30,610,224,000,000 ms. The
   * call also runs WarningDetection.date on the bound.
   */
  protected static final long MIN_DATE_MS = toJavaTimestamp(MIN_K_DATE);
  /**
   * Same path as MIN_DATE_MS: (2909155 + 23741) * 86,400,000 = 253,402,214,400,000 ms before the
   * tolerance step, so this bound is the start of the last allowed day, not its end.
   */
  protected static final long MAX_DATE_MS = toJavaTimestamp(MAX_K_DATE);

  /**
   * Passed as the fallback value to the TIME casts registered for DEFERRED and TIMESTAMP_WITH_TZ
   * sources and to most LIST_OF_TIME default casts in init; it is an Integer so it can go straight
   * into those constructors.
   */
  protected final static Integer NULL_TIME = 12516352;

  /**
   * Holds the static cast table and the dynamic cast map; both are filled on first use.
   */
  private static final class CastTableHolder {
    /**
     * First index is the target type id, second the source type id. The array length of 500 is the
     * bound that castFunction and registerDynamicCast use to choose between this table and
     * CDT_CASTS. An empty slot is null, and register lets each slot receive only one object.
     */
    private static final Cast[][] CAST;

    /**
     * Outer key is the target type id and inner key the source type id; only registerDynamicCast
     * writes here, and only for pairs where at least one id is 500 or more. Both levels are
     * ConcurrentHashMaps, so registrations can happen at runtime while castFunction reads, and
     * forTests_clearOutDynamicCasts can empty it.
     */
    private static final Map<Integer, Map<Integer, Cast>> CDT_CASTS;

    static {
      // Both fields must be assigned before init runs, because every register call inside init
      // reads CastTableHolder.CAST. Java runs this block once, on the first access to either
      // field, and other threads asking for the holder wait until it completes.
      CAST = new Cast[500][500];
      CDT_CASTS = new ConcurrentHashMap<>();
      init();

      // Runs after init, so every slot these calls touch must still be empty: each call builds a
      // new CastInvalid, and register throws IllegalArgumentException when a slot already holds a
      // different object. Thrown here, the exception aborts the holder's static initialization,
      // after which no lookup in the table can succeed.
      registerInvalidDateTime(TIME, LIST_OF_TIME);
      registerInvalidDateTime(DATE, LIST_OF_DATE);
      registerInvalidDateTime(DATE_WITH_TZ, LIST_OF_DATE_WITH_TZ);
      registerInvalidDateTime(TIMESTAMP, LIST_OF_TIMESTAMP);
      registerInvalidDateTime(TIMESTAMP_WITH_TZ, LIST_OF_TIMESTAMP_WITH_TZ);
    }
  }

  /**
   * Empties only the dynamic map. Casts that registerDynamicCast placed in the static table,
   * because both ids were below 500, stay registered, and registering a different object for such
   * a pair afterward still throws.
   */
  public static void forTests_clearOutDynamicCasts() {
      CastTableHolder.CDT_CASTS.clear();
  }

  /**
   * Registers the cast if the from QName resolves to a system type; does nothing otherwise.
   *
   * @param to type registered in {@link Type}
   * @param from A {@link QName} for the from type
   * @param fn supplier of {@link Cast} for the cast
   */
  protected static void registerDynamicCastSafe(Type to, QName from, Supplier<Cast> fn) {
    // The supplier is invoked only when the QName resolves, so no Cast object is built for a
    // source type that getSystemTypeSafe cannot find; a null result is treated as nothing to
    // register.
    Type<?> fromType = Type.getSystemTypeSafe(from);
    if (fromType != null) {
      registerDynamicCast(to, fromType, fn.get());
    }
  }

  /**
   * Registers the cast if the to QName resolves to a system type; does nothing otherwise.
   *
   * @param to dynamic type
   * @param from any type
   * @param fn supplier of {@link Cast} for the cast
   */
  protected static void registerDynamicCastSafe(QName to, Type from, Supplier<Cast> fn) {
    // Same rule with the target resolved from its QName: an unresolved target means the supplier
    // is never called and nothing is registered.
    Type<?> toType = Type.getSystemTypeSafe(to);
    if (toType != null) {
      registerDynamicCast(toType, from, fn.get());
    }
  }

  /**
   * Pairs with both ids below 500 go to the static table through register, which throws on a
   * conflicting object. Any other pair goes to CDT_CASTS, where the first cast stored for a pair
   * wins and later ones are silently ignored. For example ids (to 12, from 40) land in
   * CAST[12][40], while (to 12, from 600) land under key 12 and (to 600, from 40) under key 600 of
   * CDT_CASTS.
   */
  protected static void registerDynamicCast(Type to, Type from, Cast cast) {
    int toTypeId = to.getTypeId().intValue();
    int fromTypeId = from.getTypeId().intValue();
    if (fromTypeId < CastTableHolder.CAST.length && toTypeId < CastTableHolder.CAST.length) {
      Cast.register(to, from, cast);
    } else {
      // init the map we need to store the runtime cast for the "to" type
      Map<Integer, Cast> toMap;
      // computeIfAbsent creates the inner map atomically, so two threads registering for the same
      // target end up writing into one shared inner map rather than one replacing the other.
      toMap = CastTableHolder.CDT_CASTS.computeIfAbsent(toTypeId, x -> new ConcurrentHashMap<>());
      // putIfAbsent returns null only when this call stored the cast; a non-null result is the
      // cast already held for the pair, which stays in place, and the new object is dropped.
      Cast putIfAbsent = toMap.putIfAbsent(fromTypeId, cast); // saved so we can log success
      // The whole block, including the error-level entry below, runs only with debug logging
      // enabled, so nothing about dynamic registration is logged when debug is off.
      if (LOG.isDebugEnabled()) {
          QName toQname = to.getQName();
          QName fromQname = from.getQName();
          LOG.debug("Cast#registerDynamicCast: to is " + toQname + " (" + to.toString() + ") typeId is " + toTypeId);
          LOG.debug("Cast#registerDynamicCast: from is " + fromQname + " (" + from.toString() + ") typeId is " + fromTypeId);
          LOG.debug("Cast#registerDynamicCast: Cast class is " + cast.getClass().getCanonicalName());
          if (putIfAbsent == null) {
              // Logged only when this call stored a new pair; the probe exception makes the logger
              // print the stack leading to the registration.
              LOG.error("Cast#registerDynamicCast: New dynamic cast successfully registered at ", new DynamicCastRegistrationProbe());
          }
      }
    }
  }

  /**
   * Casts a value from one type to another.
   *
   * @param <T> The type of the to Type
   * @param to Result type
   * @param from Input type
   * @param value The object to convert
   * @param session The thread-local {@link Session}
   * @return The result of casting value to the to type
   * @see Type
   */
  public abstract <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException;

  /**
   * Casts a vector of input objects into to a vector of to types
   *
   * @param <T> The type of the to Type
   * @param to Result type
   * @param from Input type
   * @param vector Vector of input vectors
   * @param session The thread-local {@link Session}
   * @return Result vector
   */
  public <T> T[] castVector(Type<T> to, Type from, Object vector, Session session) throws InvalidTypeException {
      // Casts element by element with this object's own cast, so the caller must already have
      // chosen this Cast for the (to, from) pair, and every element is treated as the same from
      // type. A null vector gives null, while null elements are passed to cast unchanged. A
      // three-element source yields a three-slot array from to.newArray(3), filled in order.
      if (vector == null) {
          return null;
      }
      int length = PortableArray.getLength(vector);
      Object[] result = to.newArray(length);
      for (int i = 0; i < length; ++i) {
          Object source = PortableArray.get(vector, i);
          Object target = cast(to, from, source, session);
          result[i] = target;
      }
      return (T[]) result;
  }

  /** Casts each element of value, wrapping into or unwrapping from single-element lists where the types require it. */
  public <T> T[] castBulk(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {

      // Four cases, tried in order. First, the target is exactly the list form of the source: each
      // element is put unchanged into its own one-slot array from to.newArray(1), with no element
      // cast at all. For example source values [1, 2, 3] with to equal to from.listOf() become
      // [[1], [2], [3]].
      if (to.equals(from.listOf())) {
          int n = PortableArray.getLength(value);
          Object[] result = new Object[n];
          for (int i = 0; i < n; i++) {
              result[i] = to.newArray(1);
              ((Object[]) result[i])[0] = PortableArray.get(value, i);
          }
          return (T[]) result;
      } else if (to.isListType() && !from.isListType()) {
          // Second case, a list target whose element type differs from a scalar source: elements
          // are first bulk-cast to to.typeOf() by the Cast found on the two base chains, then each
          // result is wrapped in a one-slot array, so [a, b] becomes [[a'], [b']] where a' is a
          // cast to the element type.
          Type toTypeId = to.typeOf();
          Cast fn = castFunction(toTypeId.getBaseChain(), from.getBaseChain());
          // This call goes to the looked-up Cast, not to this one, and its result must have one
          // entry per element of value, because the loop below reads r with the same count n.
          Object[] r = fn.castBulk(toTypeId, from, value, session);
          int n = PortableArray.getLength(value);
          Object[] result = new Object[n];
          for (int i = 0; i < n; i++) {
              result[i] = to.newArray(1);
              ((Object[]) result[i])[0] = r[i];
          }
          return (T[]) result;
      } else if (from.isListType()
              && !to.isListType()
              && !Type.STRING.equals(to)
              && !Type.CHARSTRING.equals(to)) {
          // Third case, a list source and a scalar target other than STRING or CHARSTRING. The
          // loop below overwrites the caller's value array in place, so the caller cannot use it
          // as the original lists afterward. Text targets skip this case and fall to the last one,
          // where each whole list reaches cast.
          int n = PortableArray.getLength(value);
          // Replace each list item in place by its first element, or null if it is empty
          for (int i = 0; i < n; i++) {
              // For example [[5, 6], [], null] becomes [5, null, null] before any element cast
              // runs; only the first item of each list survives.
              Object o = PortableArray.get(value, i);
              if (o != null && PortableArray.getLength(o) != 0) {
                  PortableArray.set(value, i, PortableArray.get(o, 0));
              } else {
                  PortableArray.set(value, i, null);
              }
          }
          // After unwrapping, the elements have the list's element type, so from is switched to
          // from.typeOf() before choosing the Cast; without this the lookup would use the list
          // type's base chain and pick a list cast.
          from = from.typeOf();
          Cast fn = castFunction(to.getBaseChain(), from.getBaseChain());
          // Delegates to the Cast for element type to target, found on the base chains, so the
          // unwrapped array is converted by that object's castBulk, which may take any of the four
          // cases again.
          return fn.castBulk(to, from, value, session);
      } else {
          // Last case covers list-to-list pairs, scalar-to-scalar pairs and list sources with a
          // STRING or CHARSTRING target: each element is cast by this object with the unchanged
          // from type into an array from to.newArray(n).
          int n = PortableArray.getLength(value);
          Object[] result = to.newArray(n);
          for (int i = 0; i < n; i++) {
              Object o = PortableArray.get(value, i);
              result[i] = cast(to, from, o, session);
          }
          return (T[]) result;
      }
  }

  /**
   * Implicitly cast the contents of value into the to object and return the object.
   *
   * @param to Result type
   * @param from Input type
   * @param value Object to do implicit cast from
   * @param session The thread-local {@link Session}
   * @return Result
   */
  @SuppressWarnings("unchecked")
  static <T> T castValue(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
      // Reads the exact slot with none of castFunction's base-chain search or fallbacks, and never
      // consults CDT_CASTS. Both ids must be below 500 and the slot must be filled; otherwise the
      // array access throws ArrayIndexOutOfBoundsException or the call on an empty slot throws
      // NullPointerException.
      return CastTableHolder.CAST[to.getTypeId().intValue()][from.getTypeId().intValue()].cast(to, from, value, session);
  }

  /**
   * Get cast function for the given to and from base chains
   *
   * @param toBaseChain the base chain of the to type
   * @param fromBaseChain the base chain of the from type
   * @return A function to implicitly cast from the from type to
   *    the to type.
   */
  public static Cast castFunction(Type[] toBaseChain, Type[] fromBaseChain) {
    // The target chain is the outer loop. For toBaseChain [A, B] and fromBaseChain [X, Y] the
    // slots tried are (A,X), (A,Y), (A,0), (B,X), (B,Y), (B,0), then (0,X), (0,Y) and finally
    // (0,0), where 0 means type id 0. So a fallback at column 0 of A wins over an exact (B,X)
    // entry, and the first non-null hit is returned.
    for (Type toBase : toBaseChain) {
      int to = toBase.getTypeId().intValue();
      if (to < CastTableHolder.CAST.length) { // to.getTypeId() < 500
        for (Type fromBase : fromBaseChain) {
          int from = fromBase.getTypeId().intValue();
          if (from < CastTableHolder.CAST.length) { // within the bounds of the static cast table
            Cast cast = CastTableHolder.CAST[to][from]; // lookup in table of static casts
            if (cast != null) {
              return cast;
            }
          } else { // from type is outside the static cast table, look it up in the dynamic map
            // getOrDefault with an empty map lets a target with no dynamic entries fall through to
            // the next source type instead of failing on a missing inner map.
            Map<Integer, Cast> toMap = CastTableHolder.CDT_CASTS.getOrDefault(to, Collections.emptyMap());
            Cast cast = toMap.get(from);
            if (cast != null) {
              return cast;
            }
          }
        }
        // none of the fromBaseChain types were registered, use the cast from type 0
        Cast cast = CastTableHolder.CAST[to][0];
        // This per-target fallback at column 0 is checked before moving on to the next, more
        // general target in toBaseChain.
        if (cast != null) {
          return cast;
        }
      } else { // to type is outside the static cast table, look it up in the dynamic map
        // Dynamic targets have no column-0 fallback: when none of the source ids has an entry
        // under this target id, the search moves straight to the next target. Source ids below 500
        // are also looked up here, since registerDynamicCast stores every pair with a large target
        // id in the map.
        for (Type fromBase : fromBaseChain) {
          int from = fromBase.getTypeId().intValue();
          Cast cast = CastTableHolder.CDT_CASTS.getOrDefault(to, Collections.emptyMap()).get(from);
          if (cast != null) {
            return cast;
          }
        }
      }
    }
    // none of the pairs were registered, try the casts to type 0
    for (Type fromBase : fromBaseChain) {
      int from = fromBase.getTypeId().intValue();
      // Sources with ids of 500 or more are skipped in this last fallback, because row 0 exists
      // only in the static table.
      if (from < CastTableHolder.CAST.length) {
        Cast cast = CastTableHolder.CAST[0][from];
        if (cast != null) {
          return cast;
        }
      }
    }
    // Final fallback with no null check: whatever CAST[0][0] holds, including null if nothing was
    // registered there, is returned as is.
    return CastTableHolder.CAST[0][0];
  }

  /**
   * Each slot takes one object for good. Calling this twice with the very same object for one slot
   * is a no-op, but a different object, even an equal one since the test is ==, throws
   * IllegalArgumentException naming both ids. There is no bounds check, so ids of 500 or more
   * throw ArrayIndexOutOfBoundsException; registerDynamicCast sends those pairs to CDT_CASTS
   * instead.
   */
  private static void register(int to, int from, Cast cast) {
    if (CastTableHolder.CAST[to][from] != null) {
      if (CastTableHolder.CAST[to][from] == cast) {
        return; // Repeated registration of the same cast is allowed
      } else {
        throw new IllegalArgumentException("Already registered to(" + to + ") from(" + from + ")");
      }
    }
    CastTableHolder.CAST[to][from] = cast;
  }

  /**
   * Converts both types to their ids and applies the same one-object-per-slot rule.
   */
  private static void register(Type to, Type from, Cast cast) {
    register(to.getTypeId().intValue(), from.getTypeId().intValue(), cast);
  }

  /** Copies every cast registered for fromType into the empty slots of toType. */
  private static void inheritType(Type toType, Type fromType) {
      // A one-time snapshot: slots the target row already filled keep their own cast, and anything
      // registered in the source row after this call is not copied, so later casts must be
      // registered for both rows. The copied entries are the same objects, so register accepts a
      // later registration of that object in the target row and rejects any other.
      int to = toType.getTypeId().intValue();
      int from = fromType.getTypeId().intValue();

      for (int i = 0; i < CastTableHolder.CAST.length; ++i) {
          if (CastTableHolder.CAST[to][i] == null) {
              CastTableHolder.CAST[to][i] = CastTableHolder.CAST[from][i];
          }
      }
  }

  /**
   * Order matters in three ways: register rejects a second, different object for a filled slot;
   * inheritType copies only what the source row holds at that moment; and locals such as string,
   * castDateNumber, identityWarn, castListOfStringKey and castListDefault are reassigned midway,
   * so rows registered before and after a reassignment hold different objects.
   */
  private static void init(){
      //** Special Casts **//
      CastInvalid invalid = new CastInvalid();
      // These five objects, invalid, nil, identity, head and empty, are each shared by many slots
      // below; registering a fresh instance of the same class in a slot that already holds one of
      // them would make register throw.
      CastNull nil = new CastNull();
      CastIdentity identity = new CastIdentity();
      CastHead head = new CastHead();
      CastEmpty empty = new CastEmpty();

      register(DEFERRED, DEFERRED, invalid);

      // Data Pointer
      CastString castDataPointerFromString = new CastString();
      register(DATA_POINTER, STRING, castDataPointerFromString);

      //** Integer **//
      CastNumberRound doubleRound = new CastNumberRound();
      CastNumber castNumber = new CastNumber();
      // This CastString object serves INTEGER from STRING, CHARSTRING and EMAIL_ADDRESS; the
      // variable is pointed at a new instance before the INTEGER_KEY rows, so those rows hold a
      // separate object.
      com.torneno.core.type.integer.CastString string = new com.torneno.core.type.integer.CastString();
      // Used for INTEGER from INTERVAL_D_S, TIMESTAMP and TIMESTAMP_WITH_TZ, while DATE_WITH_TZ
      // goes through castNumber; the variable is reassigned before the DATE rows, which therefore
      // hold another instance.
      com.torneno.core.type.date.CastNumber castDateNumber = new com.torneno.core.type.date.CastNumber();
      CastType castType = new CastType();
      CastRecordTypeReference castRecordTypeReference = new CastRecordTypeReference();
      register(INTEGER,   NULL,      nil);
      register(INTEGER,   INTEGER,   identity);
      register(INTEGER,   INTEGER_KEY, identity);
      register(INTEGER, TIME, identity);
      register(INTEGER,   DATE,      identity);
      register(INTEGER,   INTERVAL_Y_M,      identity);
      register(INTEGER,   BOOLEAN,      identity);
      // DOUBLE sources go through the rounding cast, unlike the integer-like sources above that
      // share identity; INTEGER_KEY gets its own CastNumberRound instance for the same source.
      register(INTEGER,   DOUBLE,      doubleRound);
      register(INTEGER,   USERNAME,      invalid);
      register(INTEGER,   STRING_KEY,      invalid);
      register(INTEGER,   COMPLEX,     castNumber);
      register(INTEGER,   FRACTION,    castNumber);
      register(INTEGER,   BIG_RATIONAL,    castNumber);
      register(INTEGER,   INTERVAL_D_S,   castDateNumber);
      register(INTEGER,   TIMESTAMP,    castDateNumber);
      register(INTEGER,   STRING,         string);
      register(INTEGER,   CHARSTRING,     string);
      register(INTEGER,   EMAIL_ADDRESS,     string);
      register(INTEGER,   DATE_WITH_TZ,   castNumber);
      register(INTEGER,   TIMESTAMP_WITH_TZ,     castDateNumber);
      register(INTEGER,   DEPRECATED_USERID,      new CastUserId());
      // Generic LIST sources use the shared CastHead object here, as in most scalar rows below.
      register(INTEGER,   LIST,          head);
      register(INTEGER,   TYPE,          castType);
      register(INTEGER,   UNSAFE_COUNTER,       castNumber);
      register(INTEGER,   RECORD_TYPE_REFERENCE,         castRecordTypeReference);

      //** List of Integer **//
      CastFilterVariant castFilterVariant = new CastFilterVariant(Type.GROUP);
      register(LIST_OF_INTEGER,   RANGE,    new CastRange());
      register(LIST_OF_INTEGER,   LIST_OF_INTEGER,  identity);
      register(LIST_OF_INTEGER,   LIST_OF_INTERVAL_Y_M,  identity);
      register(LIST_OF_INTEGER,   LIST_OF_BOOLEAN,  identity);
      register(LIST_OF_INTEGER,   LIST_OF_DATE,  identity);
      register(LIST_OF_INTEGER,   LIST_OF_TIME,  identity);
      register(LIST_OF_INTEGER,   LIST_OF_INTEGER_KEY, identity);
      register(LIST_OF_INTEGER,   LIST_OF_USERNAME,  invalid);
      register(LIST_OF_INTEGER,   LIST_OF_USER_OR_GROUP,    castFilterVariant);
      register(LIST_OF_INTEGER,   LIST_OF_EMAIL_RECIPIENT,   castFilterVariant);
      register(LIST_OF_INTEGER,   LIST_OF_DOCUMENT_OR_FOLDER,   new CastFilterVariant(null, false));
      register(LIST_OF_INTEGER,   LIST_OF_STRING_KEY,   empty);

      // Opaque
      register(PROCESS,                 OPAQUE_PROCESS,identity);

      //** INTEGER completed, INTEGER_KEY started **//
      string = new com.torneno.core.type.integer.CastString();
      register(INTEGER_KEY,      NULL,      nil);
      register(INTEGER_KEY,      INTEGER,   identity);
      register(INTEGER_KEY,      DOUBLE,   (new CastNumberRound()));
      register(INTEGER_KEY,      STRING,    string);
      register(INTEGER_KEY,      CHARSTRING,        string);
      register(INTEGER_KEY,      BOOLEAN,       identity);
      register(INTEGER_KEY,      LIST,         head);
      // INTEGER_KEY to itself uses CastCompatible instead of the shared identity that most
      // same-type pairs use.
      register(INTEGER_KEY,      INTEGER_KEY,   new CastCompatible());
      register(INTEGER_KEY,      DEPRECATED_USERID,      new CastUserId());
      register(INTEGER_KEY,       STRING_KEY,      invalid);
      register(INTEGER_KEY,       EVENT,      invalid);
      register(INTEGER_KEY,       USERNAME,      invalid);
      register(INTEGER_KEY,    INTERVAL_D_S,   invalid);
      register(INTEGER_KEY,    INTERVAL_Y_M,   invalid);
      register(INTEGER_KEY,    TIMESTAMP,    invalid);
      register(INTEGER_KEY, TIMESTAMP_WITH_TZ, invalid);
      register(INTEGER_KEY,    DATE,      invalid);
      register(INTEGER_KEY,    DATE_WITH_TZ,      invalid);
      register(INTEGER_KEY,    TIME,          invalid);
      register(INTEGER_KEY,    PASSWORD, invalid);

      // List<Integer>s.
      CastNumberList castNumberListToIntegerKeyList = new CastNumberList();
      CastIntegerKeyList  integerKeyListToIntegerKeyList = new CastIntegerKeyList();
      CastStringList castStringList = new CastStringList();
      CastNullList nullList = new CastNullList();
      register(LIST_OF_INTEGER_KEY, LIST_OF_INTEGER, identity);
      register(LIST_OF_INTEGER_KEY, LIST_OF_DOUBLE, castNumberListToIntegerKeyList);
      register(LIST_OF_INTEGER_KEY, LIST_OF_STRING, castStringList);
      register(LIST_OF_INTEGER_KEY, LIST_OF_BOOLEAN, identity);
      register(LIST_OF_INTEGER_KEY, LIST_OF_STRING_KEY, nullList);
      register(LIST_OF_INTEGER_KEY, LIST_OF_EVENT, nullList);
      register(LIST_OF_INTEGER_KEY, LIST_OF_USERNAME, nullList);
      register(LIST_OF_INTEGER_KEY, LIST_OF_NULL, nullList);
      register(LIST_OF_INTEGER_KEY, LIST_OF_INTEGER_KEY, integerKeyListToIntegerKeyList);
      register(LIST_OF_INTEGER_KEY, LIST_OF_INTERVAL_D_S, invalid);
      register(LIST_OF_INTEGER_KEY, LIST_OF_INTERVAL_Y_M, invalid);
      register(LIST_OF_INTEGER_KEY, LIST_OF_TIMESTAMP, invalid);
      register(LIST_OF_INTEGER_KEY, LIST_OF_TIMESTAMP_WITH_TZ, invalid);
      register(LIST_OF_INTEGER_KEY, LIST_OF_DATE, invalid);
      register(LIST_OF_INTEGER_KEY, LIST_OF_DATE_WITH_TZ, invalid);
      register(LIST_OF_INTEGER_KEY, LIST_OF_TIME, invalid);
      register(LIST_OF_INTEGER_KEY, LIST_OF_PASSWORD, invalid);
      register(LIST_OF_INTEGER_KEY, LIST, new CastInvalidFromGenericList());

      //** LIST_OF_GROUP **//
      register(LIST_OF_GROUP,               LIST_OF_USER_OR_GROUP,    new CastFilterVariant(Type.GROUP));
      register(LIST_OF_GROUP,               LIST_OF_EMAIL_RECIPIENT,    new CastFilterVariant(Type.GROUP));

      //** LIST_OF_DOCUMENT_OR_FOLDER **//
      register(LIST_OF_DOCUMENT,               LIST_OF_DOCUMENT_OR_FOLDER,    new CastFilterVariant(Type.DOCUMENT));
      register(LIST_OF_FOLDER,                 LIST_OF_DOCUMENT_OR_FOLDER,    new CastFilterVariant(Type.FOLDER));

      //** STRING **//
      CastTo string2 = new CastTo(CHARSTRING);
      CastLiteral ignoredValue = new CastLiteral("[IGNORED VALUE]");
      CastUsername castUsername = new CastUsername();
      CastDataPointer castDataPointer = new CastDataPointer();
      register(STRING, DATA_POINTER, castDataPointer);
      register(STRING,    CHARSTRING,     identity);
      register(STRING,    USERNAME,     castUsername);
      register(CHARSTRING,    USERNAME,     castUsername);
      register(STRING,    DEFERRED,       string2);
      register(CHARSTRING,    DEFERRED,       new CastDefault());
      register(STRING,    IGNORE,       ignoredValue);
      register(CHARSTRING,    IGNORE,       ignoredValue);
      register(STRING,    SAVE,       identity);
      register(CHARSTRING,    SAVE,       identity);
      register(STRING,    REACTION_TREE,       new CastLiteral("[Reaction Tree]"));
      register(CHARSTRING,    REACTION_TREE,       new CastLiteral("[Reaction Tree]"));
      register(STRING,    VARIABLE_CONFIG,       new CastVariableConfigToString());
      register(CHARSTRING,    VARIABLE_CONFIG,       new CastVariableConfigToString());
      register(STRING,    SENTINEL,       new CastSentinelToString());
      register(CHARSTRING,    SENTINEL,       new CastSentinelToString());
      register(STRING,    UNSAFE_COUNTER,       new CastUnsafeCounterToString());
      register(CHARSTRING,    UNSAFE_COUNTER,       new CastUnsafeCounterToString());
      CastKeyword castKeyword = new CastKeyword();
      register(STRING,    KEYWORD,  castKeyword);
      register(CHARSTRING,    KEYWORD,  castKeyword);
      CastActor castActor = new CastActor();
      register(STRING,    ACTOR,  castActor);
      register(CHARSTRING,    ACTOR,  castActor);
      register(STRING,    LAMBDA,       new CastLambdaToString());
      register(CHARSTRING,    LAMBDA,       new CastLambdaToString());

      // List of Strings
      register(LIST_OF_STRING,        LIST_OF_CHARSTRING,        identity);
      register(LIST_OF_STRING,        LIST_OF_USERNAME,        identity);
      register(LIST_OF_STRING,        DEFERRED,        new CastToOrNull(LIST_OF_CHARSTRING));

      // Locale Strings
      CastLocaleString localeString = new CastLocaleString();
      register(LOCALE_STRING, DEFERRED, new com.torneno.core.type.locale_string.CastString());

      //** PASSWORD **//
      CastTo passwordString = new CastTo(CHARSTRING);
      register(PASSWORD,    CHARSTRING,     identity);
      register(PASSWORD,    USERNAME,     identity);
      register(PASSWORD,    STRING,     identity);
      register(PASSWORD,    BOOLEAN,     invalid);
      register(PASSWORD,    INTEGER_KEY,     invalid);
      register(PASSWORD,    DEFERRED,       passwordString);

      // List of Password
      CastListOfStringKey castListOfStringKey = new CastListOfStringKey();
      register(LIST_OF_PASSWORD,    LIST_OF_CHARSTRING,     identity);
      register(LIST_OF_PASSWORD,    LIST_OF_USERNAME,     identity);
      register(LIST_OF_PASSWORD,    LIST_OF_STRING,     identity);
      register(LIST_OF_PASSWORD,    LIST_OF_BOOLEAN,     invalid);
      register(LIST_OF_PASSWORD,    LIST_OF_INTEGER_KEY,     invalid);
      register(LIST_OF_PASSWORD,    LIST_OF_STRING_KEY,     castListOfStringKey);
      register(LIST_OF_PASSWORD,    DEFERRED,       new CastToOrNull(LIST_OF_CHARSTRING));

      //** CHARSTRING **//
      CastInteger castInteger = new CastInteger();
      CastDouble castDouble = new CastDouble();
      CastBigRational castBigRational = new CastBigRational();
      CastIntegerKey castIntegerKey = new CastIntegerKey();
      CastStringKey castStringKey = new CastStringKey();
      CastBoolean castBoolean = new CastBoolean();
      CastIntervalYM castIntervalYM = new CastIntervalYM();
      CastIntervalDS castIntervalDS = new CastIntervalDS();
      CastComplex castComplex = new CastComplex();
      CastFraction castFraction = new CastFraction();
      CastPassword castPassword = new CastPassword();
      CastVariant castVariant = new CastVariant();
      CastDate castDate = new CastDate();
      com.torneno.core.type.string.CastNull castNull = new com.torneno.core.type.string.CastNull();
      com.torneno.core.type.string.CastRange castRange = new com.torneno.core.type.string.CastRange();
      CastDefault castDefault = new CastDefault();
      CastFieldAddressable castFieldAddressable = new CastFieldAddressable();
      CastRecord castRecord = new CastRecord();
      CastRecordMap castRecordMap = new CastRecordMap();
      CastTimestamp castTimestamp = new CastTimestamp();
      CastTime castTime = new CastTime();
      CastDateWithTimezone castDateWithTimezone = new CastDateWithTimezone();
      CastTimestampWithTimezone castTimestampWithTimezone = new CastTimestampWithTimezone();

      // Most scalar sources get a text conversion in this row, and opaque or binary-like sources
      // map to fixed CastLiteral labels. Every slot filled here before the inheritType call below
      // is copied into STRING wherever STRING has no cast of its own.
      register(CHARSTRING,    CHARSTRING,        identity);
      register(CHARSTRING,    STRING,        identity);
      register(CHARSTRING,    LOCALE_STRING, localeString);
      register(CHARSTRING,    INTEGER,       castInteger);
      register(CHARSTRING,    DOUBLE,     castDouble);
      register(CHARSTRING,    BIG_RATIONAL,     castBigRational);
      register(CHARSTRING,    INTEGER_KEY,         castIntegerKey);
      // REFERENCE sources reuse the INTEGER_KEY text cast, and EVENT sources reuse the STRING_KEY
      // one.
      register(CHARSTRING,    REFERENCE,         castIntegerKey);
      register(CHARSTRING,    STRING_KEY,         castStringKey);
      register(CHARSTRING,    EVENT,         castStringKey);
      register(CHARSTRING,    EMAIL_ADDRESS,    identity);
      register(CHARSTRING, BOOLEAN,         castBoolean);
      register(CHARSTRING, NULL,         castNull);
      register(CHARSTRING, INTERVAL_Y_M, castIntervalYM);
      register(CHARSTRING, INTERVAL_D_S, castIntervalDS);
      register(CHARSTRING, COMPLEX, castComplex);
      register(CHARSTRING, FRACTION, castFraction);
      register(CHARSTRING, PASSWORD, castPassword);
      register(CHARSTRING, DEPRECATED_USERID, new com.torneno.core.type.string.CastUserId());
      // The variant-like sources VARIANT, UNION, USER_OR_GROUP, DOCUMENT_OR_FOLDER and
      // EMAIL_RECIPIENT share one CastVariant object.
      register(CHARSTRING, VARIANT, castVariant);
      register(CHARSTRING, UNION, castVariant);
      register(CHARSTRING, USER_OR_GROUP, castVariant);
      register(CHARSTRING, DOCUMENT_OR_FOLDER, castVariant);
      register(CHARSTRING, EMAIL_RECIPIENT, castVariant);
      register(CHARSTRING, RANGE, castRange);
      register(CHARSTRING, EXTERNAL_KEY, castDefault);
      register(CHARSTRING, EXTERNAL_KEY_UNBOUND, castDefault);
      register(CHARSTRING, DICTIONARY, castFieldAddressable);
      register(CHARSTRING, MAP, castFieldAddressable);
      register(CHARSTRING, RECORD, castRecord);
      register(CHARSTRING, RECORD_MAP, castRecordMap);
      register(CHARSTRING, DATE, castDate);
      register(CHARSTRING, TIMESTAMP, castTimestamp);
      register(CHARSTRING, TIME, castTime);
      register(CHARSTRING, DATE_WITH_TZ, castDateWithTimezone);
      register(CHARSTRING, TIMESTAMP_WITH_TZ, castTimestampWithTimezone);
      register(CHARSTRING, LIST, new CastList());
      register(CHARSTRING, BEAN, new CastBean());
      register(CHARSTRING, LIST_OF_BEAN, new CastListOfBean());
      register(CHARSTRING, CURRENCY, new CastLiteral("[Currency]"));
      register(CHARSTRING, BINARY, new CastLiteral("[Binary]"));
      register(CHARSTRING, ALIAS, new CastLiteral("[Alias]"));
      register(CHARSTRING, ARRAY, new CastLiteral("[Array]"));
      register(CHARSTRING, OPAQUE_PROCESS, new CastLiteral("[Opaque Process]"));
      register(CHARSTRING, OPAQUE_STRING_KEY, new CastLiteral("[Opaque String Key]"));
      register(CHARSTRING, OPAQUE_INTEGER_KEY, new CastLiteral("[Opaque Integer Key]"));
      register(CHARSTRING, FIXED, new CastLiteral("[Fixed Point]"));
      register(CHARSTRING, BLOB, new CastLiteral("[BLOB]"));
      register(CHARSTRING, SECURE_DATA, new CastLiteral("[Secure Data]"));
      register(CHARSTRING, ID_REFERENCE, new CastIdReference());
      register(CHARSTRING, CONTEXT_REFERENCE, new CastContextReference());
      register(CHARSTRING, TYPE, new com.torneno.core.type.string.CastType());
      register(CHARSTRING, PARSE_TREE, new CastLiteral("[Parse Tree]"));
      register(CHARSTRING,    RECORD_ACTION,       new CastRecordAction());
      register(CHARSTRING,    USER_FILTER,       new CastUserFilter());
      register(CHARSTRING,    RECORD_FIELD,       new CastRecordField());
      register(CHARSTRING,    RECORD_RELATIONSHIP,       new CastRecordRelationship());
      register(CHARSTRING,    RECORD_SEARCH_RESULT,       new CastRecordSearchResult());
      register(CHARSTRING,    PORTAL_REFERENCE, new CastPortalReference());
      register(CHARSTRING,    PORTAL_PAGE_REFERENCE, new CastPortalPageReference());
      register(CHARSTRING,    SITE_REFERENCE, new CastSiteReference());
      register(CHARSTRING,    SITE_PAGE_REFERENCE, new CastSitePageReference());
      // These calls run inside init, while CastTableHolder is still initializing; whatever they
      // add to the CHARSTRING row before the inheritType call below is also copied into STRING.
      CastControlPanelReference.registerCasts();
      CastImmutableParseModel.registerCasts();

      // LIST_OF_CHARSTRING converts integer-key, password and string-key lists with one new object
      // each, not with the shared instances of the scalar rows.
      register(LIST_OF_CHARSTRING,  LIST_OF_CHARSTRING,    identity);
      register(LIST_OF_CHARSTRING,  LIST_OF_INTEGER_KEY,   new CastListOfIntegerKey());
      register(LIST_OF_CHARSTRING,  LIST_OF_PASSWORD,      new CastListOfPassword());
      register(LIST_OF_CHARSTRING,  LIST_OF_STRING_KEY,    new CastListOfStringKey());

      //** List of Event **//
      castListOfStringKey = new CastListOfStringKey();
      register(LIST_OF_EVENT,  LIST_OF_STRING_KEY,    castListOfStringKey);

      // Fills every empty STRING slot from the CHARSTRING row as it stands now. For example STRING
      // from INTEGER becomes the castInteger object, while STRING from DEFERRED keeps string2.
      // Casts added to CHARSTRING after this line are not copied, so the RECORD_REFERENCE,
      // ENCRYPTED_TEXT, EVALUATION_ERROR and RECORD_TYPE_REFERENCE sources below each need a
      // STRING line of their own.
      inheritType(STRING, CHARSTRING);

      //** BIG_RATIONAL **/
      com.torneno.core.type.bigrational.CastNumber bigRationalNumber = new com.torneno.core.type.bigrational.CastNumber();
      com.torneno.core.type.bigrational.CastString bigRationalString = new com.torneno.core.type.bigrational.CastString();

      // DOUBLE and INTEGER sources share one bigrational.CastNumber, and both text types share one
      // bigrational.CastString.
      register(BIG_RATIONAL,   BIG_RATIONAL,           identity);
      register(BIG_RATIONAL,   DOUBLE,            bigRationalNumber);
      register(BIG_RATIONAL,   INTEGER,            bigRationalNumber);
      register(BIG_RATIONAL,   STRING,                bigRationalString);
      register(BIG_RATIONAL,   CHARSTRING,            bigRationalString);
      register(BIG_RATIONAL,   LIST,            head);

      // List of BigRational
      CastListOfNumber castListOfNumber = new CastListOfNumber();
      CastListOfString castListOfString = new CastListOfString();
      // List casts to LIST_OF_BIG_RATIONAL follow the scalar row: one CastListOfNumber for double
      // and integer lists, one CastListOfString for string lists.
      register(LIST_OF_BIG_RATIONAL,   LIST_OF_BIG_RATIONAL,            identity);
      register(LIST_OF_BIG_RATIONAL,   LIST_OF_DOUBLE,            castListOfNumber);
      register(LIST_OF_BIG_RATIONAL,   LIST_OF_INTEGER,            castListOfNumber);
      register(LIST_OF_BIG_RATIONAL,   LIST_OF_STRING,            castListOfString);

      //** DOUBLE **//
      com.torneno.core.type.doublefp.CastNumber doubleNumber = new com.torneno.core.type.doublefp.CastNumber();
      com.torneno.core.type.doublefp.CastTime castTime1 = new com.torneno.core.type.doublefp.CastTime();
      com.torneno.core.type.doublefp.CastString string3 = new com.torneno.core.type.doublefp.CastString();
      com.torneno.core.type.doublefp.CastDateWithTimezone doubleCastDateWithTimezone = new com.torneno.core.type.doublefp.CastDateWithTimezone();
      // Date-like and integer-like sources mostly share doubleNumber, TIME has doublefp.CastTime
      // and DATE_WITH_TZ doublefp.CastDateWithTimezone, while INTERVAL_D_S and TIMESTAMP pass
      // through identity. This row is copied into INTERVAL_D_S by inheritType further down, so its
      // slots also define INTERVAL_D_S casts.
      register(DOUBLE,   DOUBLE,           identity);
      register(DOUBLE,   INTEGER,            doubleNumber);
      register(DOUBLE,   BIG_RATIONAL,            doubleNumber);
      register(DOUBLE,   INTERVAL_Y_M,           doubleNumber);
      register(DOUBLE,   BOOLEAN,            doubleNumber);
      register(DOUBLE,   DATE,            doubleNumber);
      register(DOUBLE,   INTEGER_KEY,            doubleNumber);
      register(DOUBLE,   NULL,             nil);
      register(DOUBLE,   USERNAME,             invalid);
      register(DOUBLE,   INTERVAL_D_S,          identity);
      register(DOUBLE,   TIMESTAMP,           identity);
      register(DOUBLE,   COMPLEX,            doubleNumber);
      register(DOUBLE,   DEPRECATED_USERID,            new com.torneno.core.type.doublefp.CastUserId());
      register(DOUBLE,   TIME,           castTime1);
      register(DOUBLE,   STRING_KEY,           invalid);
      register(DOUBLE,   STRING,           string3);
      register(DOUBLE,   EMAIL_ADDRESS,           string3);
      register(DOUBLE,   CHARSTRING,           string3);
      register(DOUBLE,   DATE_WITH_TZ,           doubleCastDateWithTimezone);
      register(DOUBLE,   TIMESTAMP_WITH_TZ,           doubleNumber);
      register(DOUBLE,   FRACTION,    doubleNumber);
      register(DOUBLE,   LIST,             head);

      // List of Double
      com.torneno.core.type.list_of_doublefp.CastListOfNumber castListOfDoubleNumber = new com.torneno.core.type.list_of_doublefp.CastListOfNumber();
      com.torneno.core.type.list_of_doublefp.CastListOfString castListOfDoubleString = new com.torneno.core.type.list_of_doublefp.CastListOfString();
      CastDoubleFilterVariant castDoubleFilterVariant = new CastDoubleFilterVariant(Type.GROUP);
      // This row is later copied into LIST_OF_INTERVAL_D_S, so every entry here also applies there
      // unless that row sets its own.
      register(LIST_OF_DOUBLE, LIST_OF_DOUBLE,            identity);
      register(LIST_OF_DOUBLE, LIST_OF_USERNAME,           invalid);
      register(LIST_OF_DOUBLE,   LIST_OF_INTERVAL_D_S,            identity);
      register(LIST_OF_DOUBLE,   LIST_OF_TIMESTAMP,            identity);
      register(LIST_OF_DOUBLE,   LIST_OF_INTEGER,            castListOfDoubleNumber);
      register(LIST_OF_DOUBLE,   LIST_OF_BIG_RATIONAL,            castListOfDoubleNumber);
      register(LIST_OF_DOUBLE,   LIST_OF_INTEGER_KEY,            castListOfDoubleNumber);
      register(LIST_OF_DOUBLE,   LIST_OF_USER_OR_GROUP,    castDoubleFilterVariant);
      register(LIST_OF_DOUBLE,   LIST_OF_EMAIL_RECIPIENT,   castDoubleFilterVariant);
      register(LIST_OF_DOUBLE,   LIST_OF_DOCUMENT_OR_FOLDER,   new CastDoubleFilterVariant(null, true));
      register(LIST_OF_DOUBLE,   LIST_OF_STRING_KEY,   empty);
      register(LIST_OF_DOUBLE,   LIST_OF_STRING,   castListOfDoubleString);
      register(LIST_OF_DOUBLE,   LIST_OF_CHARSTRING,   castListOfDoubleString);
      register(LIST_OF_DOUBLE,   LIST_OF_EMAIL_ADDRESS,   castListOfDoubleString);

      //** FRACTION **//
      com.torneno.core.type.fraction.CastString castFractionString = new com.torneno.core.type.fraction.CastString();
      com.torneno.core.type.fraction.CastNumber castFractionNumber = new com.torneno.core.type.fraction.CastNumber();
      // FRACTION takes numbers through one fraction.CastNumber and text through one
      // fraction.CastString.
      register(FRACTION,  FRACTION,          identity);
      register(FRACTION,  NULL,           nil);
      register(FRACTION,  INTEGER,          castFractionNumber);
      register(FRACTION,  STRING,          castFractionString);
      register(FRACTION,  CHARSTRING,          castFractionString);
      register(FRACTION,  DOUBLE,          castFractionNumber);
      register(FRACTION,  LIST,           head);

      //** INTERVAL_Y_M **/
      CastNumberRound roundCastNumber = new CastNumberRound();
      com.torneno.core.type.integer.CastString string4 = new com.torneno.core.type.integer.CastString();
      CastNumber castNumber4 = new CastNumber();
      // INTERVAL_Y_M uses its own CastNumberRound, integer CastString and CastNumber objects,
      // distinct from those in the INTEGER row, though the classes match.
      register(INTERVAL_Y_M,  INTERVAL_Y_M,           identity);
      register(INTERVAL_Y_M,  INTEGER,           identity);
      register(INTERVAL_Y_M,  BOOLEAN,           identity);
      register(INTERVAL_Y_M,  NULL,           nil);
      register(INTERVAL_Y_M,  LIST,           head);
      register(INTERVAL_Y_M,  DOUBLE,           roundCastNumber);
      register(INTERVAL_Y_M,  STRING,               string4);
      register(INTERVAL_Y_M,  CHARSTRING,               string4);
      register(INTERVAL_Y_M,  DATE_WITH_TZ,           castNumber4);
      register(INTERVAL_Y_M,  TIMESTAMP_WITH_TZ,            castNumber4);

      //**List of INTERVAL_Y_M**/
      register(LIST_OF_INTERVAL_Y_M,  LIST_OF_INTEGER,            identity);
      register(LIST_OF_INTERVAL_Y_M,  LIST_OF_INTERVAL_Y_M,            identity);
      register(LIST_OF_INTERVAL_Y_M,  LIST_OF_BOOLEAN,            identity);

      //**INTERVAL_D_S inherits from Double**/
      inheritType(INTERVAL_D_S, DOUBLE);

      //**LIST_OF_INTERVAL_D_S**/
      inheritType(LIST_OF_INTERVAL_D_S, LIST_OF_DOUBLE);

      //**COMPLEX**/
      com.torneno.core.type.complex.CastNumber castComplexNumber = new com.torneno.core.type.complex.CastNumber();
      com.torneno.core.type.complex.CastString castComplexString = new com.torneno.core.type.complex.CastString();
      register(COMPLEX, NULL, nil);
      register(COMPLEX, COMPLEX, identity);
      register(COMPLEX, DOUBLE, castComplexNumber);
      register(COMPLEX, INTEGER, castComplexNumber);
      register(COMPLEX, LIST, head);
      // DEFERRED sources to COMPLEX go through CastViaDouble; the other COMPLEX sources use the
      // complex package's number and string casts.
      register(COMPLEX, DEFERRED, new CastViaDouble());
      register(COMPLEX, STRING, castComplexString);
      register(COMPLEX, CHARSTRING, castComplexString);

      //** DEPRECATED_USERID **//
      register(DEPRECATED_USERID, NULL,  nil);
      // Text and username sources pass through identity, while each numeric source gets its own
      // userid.CastNumber object.
      register(DEPRECATED_USERID, DEPRECATED_USERID,  identity);
      register(DEPRECATED_USERID, USERNAME,  identity);
      register(DEPRECATED_USERID, STRING,            identity);
      register(DEPRECATED_USERID, CHARSTRING,            identity);
      register(DEPRECATED_USERID, INTEGER,  new com.torneno.core.type.userid.CastNumber());
      register(DEPRECATED_USERID, INTEGER_KEY,  new com.torneno.core.type.userid.CastNumber());
      register(DEPRECATED_USERID, DOUBLE,  new com.torneno.core.type.userid.CastNumber());

      // LIST_OF_DEPRECATED_USERID
      register(LIST_OF_DEPRECATED_USERID, LIST_OF_DEPRECATED_USERID,  identity);

      //** OPAQUE_INTEGER_KEY **//
      register(OPAQUE_INTEGER_KEY, NULL,           nil);
      // Opaque integer keys accept only NULL, a LIST head and themselves as a list; DEFERRED is
      // invalid.
      register(OPAQUE_INTEGER_KEY, DEFERRED,       invalid);
      register(OPAQUE_INTEGER_KEY, LIST,           head);

      // LIST_OF_OPAQUE_INTEGER_KEY
      register(LIST_OF_OPAQUE_INTEGER_KEY, LIST,            new CastInvalidFromGenericList());
      register(LIST_OF_OPAQUE_INTEGER_KEY, LIST_OF_OPAQUE_INTEGER_KEY,            identity);

      // LIST_OF_OPAQUE_PROCESS
      register(LIST_OF_OPAQUE_PROCESS, LIST,            new CastInvalidFromGenericList());

      //** REFERENCE **//
      register(REFERENCE, NULL,           nil);
      register(REFERENCE, REFERENCE,        identity);
      register(REFERENCE, LIST,        head);
      register(REFERENCE, DEFERRED,        invalid);

      // LIST_OF_REFERENCE
      register(LIST_OF_REFERENCE, LIST_OF_REFERENCE,        identity);
      // LIST_OF_REFERENCE from DEFERRED uses a CastLiteral built with an empty Integer array
      // created once here.
      register(LIST_OF_REFERENCE, LIST,        new com.torneno.core.type.list_of_reference.CastList());
      register(LIST_OF_REFERENCE, DEFERRED,        new CastLiteral(new Integer[0]));

      //** STRING_KEY **//
      register(STRING_KEY, NULL,      nil);
      // STRING_KEY takes text and username values through identity, USERID through the string
      // package's CastUserId, and rejects date-time, password, boolean and INTEGER_KEY sources.
      register(STRING_KEY, STRING, identity);
      register(STRING_KEY, USERNAME, identity);
      register(STRING_KEY, CHARSTRING, identity);
      register(STRING_KEY, PASSWORD, invalid);
      register(STRING_KEY, INTERVAL_D_S,   invalid);
      register(STRING_KEY, INTERVAL_Y_M,   invalid);
      register(STRING_KEY, TIME,   invalid);
      register(STRING_KEY, TIMESTAMP,    invalid);
      register(STRING_KEY, TIMESTAMP_WITH_TZ, invalid);
      register(STRING_KEY, DATE,    invalid);
      register(STRING_KEY, DATE_WITH_TZ,    invalid);
      register(STRING_KEY, INTEGER_KEY, invalid);
      register(STRING_KEY, DEPRECATED_USERID, new com.torneno.core.type.string.CastUserId());
      register(STRING_KEY, BOOLEAN, invalid);
      register(STRING_KEY, LIST, head);

      // One CastInvalidToGenericList shared by the integer, opaque-integer-key, opaque-process and
      // double list sources below.
      CastInvalidToGenericList castInvalidToGenericList = new CastInvalidToGenericList();

      register(LIST_OF_STRING_KEY, LIST_OF_STRING_KEY, identity);
      register(LIST_OF_STRING_KEY, LIST_OF_USERNAME, identity);
      register(LIST_OF_STRING_KEY, LIST_OF_PASSWORD, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_INTERVAL_D_S, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_INTERVAL_Y_M, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_TIMESTAMP, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_TIMESTAMP_WITH_TZ, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_DATE_WITH_TZ, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_INTEGER_KEY, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_DATE, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_TIME, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_BOOLEAN, invalid);
      register(LIST_OF_STRING_KEY, LIST_OF_INTEGER,   castInvalidToGenericList);
      register(LIST_OF_STRING_KEY, LIST_OF_OPAQUE_INTEGER_KEY,   castInvalidToGenericList);
      register(LIST_OF_STRING_KEY, LIST_OF_OPAQUE_PROCESS,   castInvalidToGenericList);
      register(LIST_OF_STRING_KEY, LIST_OF_DOUBLE,   castInvalidToGenericList);
      // Generic LIST and LIST_OF_EVENT sources each get their own CastToOrNull aimed at
      // LIST_OF_STRING.
      register(LIST_OF_STRING_KEY, LIST,   new CastToOrNull(LIST_OF_STRING));
      register(LIST_OF_STRING_KEY, LIST_OF_EVENT,   new CastToOrNull(LIST_OF_STRING));

      //** USERNAME **//
      register(USERNAME, CHARSTRING, identity);
      // EVENT sources map to nil here, while numeric, boolean, date-time, document-or-folder and
      // opaque integer or process sources are invalid.
      register(USERNAME, USERNAME, identity);
      register(USERNAME, STRING, identity);
      register(USERNAME, DEPRECATED_USERID, new com.torneno.core.type.string.CastUserId());
      register(USERNAME,  LIST,      head);
      register(USERNAME,  STRING_KEY,      identity);
      register(USERNAME,  OPAQUE_STRING_KEY,      identity);
      register(USERNAME,  NULL,      nil);
      register(USERNAME,  EVENT,      nil);
      register(USERNAME,  OPAQUE_INTEGER_KEY,      invalid);
      register(USERNAME,  OPAQUE_PROCESS,      invalid);
      register(USERNAME,  INTEGER_KEY,    invalid);
      register(USERNAME,  INTEGER,        invalid);
      register(USERNAME,  DOUBLE,         invalid);
      register(USERNAME,  BOOLEAN,        invalid);
      register(USERNAME, DOCUMENT_OR_FOLDER, invalid);
      register(USERNAME,  DATE,           invalid);
      register(USERNAME, DATE_WITH_TZ,          invalid);
      register(USERNAME,  INTERVAL_D_S,   invalid);
      register(USERNAME,  INTERVAL_Y_M,   invalid);
      register(USERNAME,  TIME,           invalid);
      register(USERNAME,  TIMESTAMP,      invalid);
      register(USERNAME,  TIMESTAMP_WITH_TZ,       invalid);

      // SAFE_URI
      register(SAFE_URI, SAFE_URI, identity);
      // SAFE_URI accepts text through two separate safe_uri.CastString objects; the list row below
      // has the same shape with CastListOfString and CastListStrictDefault for DEFERRED.
      register(SAFE_URI, STRING, new com.torneno.core.type.safe_uri.CastString());
      register(SAFE_URI, CHARSTRING, new com.torneno.core.type.safe_uri.CastString());
      register(SAFE_URI, LIST,  head);
      register(SAFE_URI, DEFERRED, invalid);

      //List of SAFE_URI
      register(LIST_OF_SAFE_URI, LIST_OF_SAFE_URI, identity);
      register(LIST_OF_SAFE_URI, LIST_OF_STRING, new com.torneno.core.type.safe_uri.CastListOfString());
      register(LIST_OF_SAFE_URI, LIST_OF_CHARSTRING, new com.torneno.core.type.safe_uri.CastListOfString());
      register(LIST_OF_SAFE_URI, DEFERRED, new CastListStrictDefault());

      //** Records **//
      register(DEFERRED, RECORD_REFERENCE, invalid);
      register(RECORD_REFERENCE, DEFERRED, invalid);
      register(RECORD_REFERENCE, STRING, invalid);
      register(RECORD_REFERENCE, CHARSTRING, invalid);
      register(RECORD_REFERENCE, STRING_KEY, invalid);
      register(STRING, RECORD_REFERENCE, identity);
      register(CHARSTRING, RECORD_REFERENCE, identity);
      register(STRING_KEY, RECORD_REFERENCE, identity);
      register(RECORD_REFERENCE, RECORD_REFERENCE, identity);
      register(RECORD_REFERENCE, LIST_OF_RECORD_REFERENCE,   head);
      register(RECORD_REFERENCE, NULL, nil);
      register(DEFERRED, LIST_OF_RECORD_REFERENCE, invalid);
      // Unlike the scalar form, LIST_OF_RECORD_REFERENCE accepts DEFERRED and LIST_OF_VARIANT
      // sources through CastListStrictDefault objects.
      register(LIST_OF_RECORD_REFERENCE, DEFERRED,   new CastListStrictDefault());
      register(LIST_OF_DEFERRED, LIST_OF_RECORD_REFERENCE, invalid);
      register(LIST_OF_RECORD_REFERENCE, LIST_OF_DEFERRED, invalid);
      register(LIST, LIST_OF_RECORD_REFERENCE, invalid);
      register(LIST_OF_RECORD_REFERENCE, LIST, invalid);

      register(LIST_OF_RECORD_REFERENCE, STRING, invalid);
      register(LIST_OF_RECORD_REFERENCE, CHARSTRING, invalid);
      register(LIST_OF_RECORD_REFERENCE, STRING_KEY, invalid);

      register(LIST_OF_STRING, LIST_OF_RECORD_REFERENCE, identity);
      register(LIST_OF_CHARSTRING, LIST_OF_RECORD_REFERENCE, identity);
      register(LIST_OF_STRING_KEY, LIST_OF_RECORD_REFERENCE, identity);
      register(LIST_OF_RECORD_REFERENCE, RECORD_REFERENCE, new CastListDefault());
      register(LIST_OF_RECORD_REFERENCE, LIST_OF_RECORD_REFERENCE, identity);

      register(LIST_OF_RECORD_REFERENCE, LIST_OF_VARIANT, new CastListStrictDefault());
      register(LIST_OF_RECORD_REFERENCE, NULL,  nil);

      // DEFERRED
      CastRecordTypeUuid castRecordUuid = new CastRecordTypeUuid();
      // One CastRecordTypeUuid serves DEFERRED from both the single and the list UUID type.
      register(DEFERRED,   RECORDTYPE_UUID,      castRecordUuid);
      register(DEFERRED,   LIST_OF_RECORDTYPE_UUID,    castRecordUuid);

      /* Lists */
      CastFilterVariant castUsernameFilterVariant = new CastFilterVariant(Type.USERNAME);
      // LIST_OF_USERNAME takes string-like lists through identity, filters variant lists through
      // one CastFilterVariant built with USERNAME, and sends numeric, boolean, document-or-folder,
      // date-time and event lists to the shared empty cast.
      register(LIST_OF_USERNAME,   LIST_OF_USERNAME,    identity);
      register(LIST_OF_USERNAME,   LIST_OF_STRING,    identity);
      register(LIST_OF_USERNAME,   LIST_OF_STRING_KEY,    identity);
      register(LIST_OF_USERNAME,   LIST_OF_OPAQUE_STRING_KEY,    identity);
      register(LIST_OF_USERNAME,   LIST_OF_USER_OR_GROUP,    castUsernameFilterVariant);
      register(LIST_OF_USERNAME,   LIST_OF_EMAIL_RECIPIENT,   castUsernameFilterVariant);
      register(LIST_OF_USERNAME,   LIST_OF_INTEGER,   empty);
      register(LIST_OF_USERNAME,   LIST_OF_DOUBLE,   empty);
      register(LIST_OF_USERNAME,   LIST_OF_OPAQUE_INTEGER_KEY,   empty);
      register(LIST_OF_USERNAME,   LIST_OF_OPAQUE_PROCESS,   empty);
      register(LIST_OF_USERNAME,   LIST_OF_INTEGER_KEY,   empty);
      register(LIST_OF_USERNAME,   LIST_OF_BOOLEAN,   empty);
      register(LIST_OF_USERNAME,   LIST_OF_DOCUMENT_OR_FOLDER,   empty);
      register(LIST_OF_USERNAME, LIST_OF_DATE, empty);
      register(LIST_OF_USERNAME, LIST_OF_DATE_WITH_TZ, empty);
      register(LIST_OF_USERNAME, LIST_OF_INTERVAL_D_S, empty);
      register(LIST_OF_USERNAME, LIST_OF_INTERVAL_Y_M, empty);
      register(LIST_OF_USERNAME, LIST_OF_TIME, empty);
      register(LIST_OF_USERNAME, LIST_OF_TIMESTAMP, empty);
      register(LIST_OF_USERNAME, LIST_OF_TIMESTAMP_WITH_TZ, empty);
      register(LIST_OF_USERNAME, LIST_OF_EVENT, empty);

      //** OPAQUE_STRING_KEY **//
      register(OPAQUE_STRING_KEY, NULL,           nil);
      register(OPAQUE_STRING_KEY, LIST,           head);
      register(OPAQUE_STRING_KEY, DEFERRED,       invalid);

      // LIST_OF_OPAQUE_STRING_KEY
      register(LIST_OF_OPAQUE_STRING_KEY, LIST_OF_OPAQUE_STRING_KEY,            identity);


      //** BOOLEAN **//
      com.torneno.core.type.bool.CastNumber booleanNumber = new com.torneno.core.type.bool.CastNumber();
      CastNumberTrue truthyNumber = new CastNumberTrue();
      CastNumberFloor floorNumber = new CastNumberFloor();
      com.torneno.core.type.bool.CastString boolString = new com.torneno.core.type.bool.CastString();

      // Three strategies: booleanNumber for plain numeric sources, floorNumber for INTERVAL_D_S,
      // and truthyNumber for the date and timestamp types, while TIME uses booleanNumber. Text
      // sources share one bool.CastString.
      register(BOOLEAN,   NULL,           nil);
      register(BOOLEAN,   BOOLEAN,           identity);
      register(BOOLEAN,   INTEGER,           booleanNumber);
      register(BOOLEAN,   DOUBLE,           booleanNumber);
      register(BOOLEAN,   INTERVAL_Y_M,           booleanNumber);
      register(BOOLEAN,   INTERVAL_D_S,            floorNumber);
      register(BOOLEAN,   DATE,            truthyNumber);
      register(BOOLEAN,   TIMESTAMP,            truthyNumber);
      register(BOOLEAN,   TIME,            booleanNumber);
      register(BOOLEAN,   INTEGER_KEY,            booleanNumber);
      register(BOOLEAN,   LIST,       head);
      register(BOOLEAN,   COMPLEX,       booleanNumber);
      register(BOOLEAN,   FRACTION,       booleanNumber);
      register(BOOLEAN,   DATE_WITH_TZ,       truthyNumber);
      register(BOOLEAN,   TIMESTAMP_WITH_TZ,        truthyNumber);

      register(BOOLEAN, STRING,         boolString);
      register(BOOLEAN, CHARSTRING,         boolString);

      //** List of BOOLEAN **//
      com.torneno.core.type.list_of_bool.CastListOfNumber listOfBoolNumber = new com.torneno.core.type.list_of_bool.CastListOfNumber();
      CastListOfNumberTrue listOfNumberTrue = new CastListOfNumberTrue();
      CastListOfNumberFloor listOfNumberFloor = new CastListOfNumberFloor();
      com.torneno.core.type.list_of_bool.CastListOfString listOfBoolString = new com.torneno.core.type.list_of_bool.CastListOfString();

      // Number casts
      register(LIST_OF_BOOLEAN,   LIST_OF_BOOLEAN,           identity);
      register(LIST_OF_BOOLEAN,   LIST_OF_INTEGER,           listOfBoolNumber);
      register(LIST_OF_BOOLEAN,   LIST_OF_DOUBLE,           listOfBoolNumber);
      register(LIST_OF_BOOLEAN,   LIST_OF_INTERVAL_Y_M,           listOfBoolNumber);
      register(LIST_OF_BOOLEAN,   LIST_OF_INTERVAL_D_S,            listOfNumberFloor);
      register(LIST_OF_BOOLEAN,   LIST_OF_DATE,            listOfNumberTrue);
      register(LIST_OF_BOOLEAN,   LIST_OF_TIMESTAMP,            listOfNumberTrue);
      register(LIST_OF_BOOLEAN,   LIST_OF_TIME,            listOfBoolNumber);
      register(LIST_OF_BOOLEAN,   LIST_OF_INTEGER_KEY,            listOfBoolNumber);
      register(LIST_OF_BOOLEAN,   LIST_OF_FRACTION,            listOfBoolNumber);
      register(LIST_OF_BOOLEAN,   LIST_OF_DATE_WITH_TZ,            listOfNumberTrue);
      register(LIST_OF_BOOLEAN,   LIST_OF_TIMESTAMP_WITH_TZ,             listOfNumberTrue);

      // String casts
      register(LIST_OF_BOOLEAN,   LIST_OF_STRING, listOfBoolString);
      register(LIST_OF_BOOLEAN,   LIST_OF_CHARSTRING, listOfBoolString);

      // NULL from DEFERRED is the only NULL-target entry in init apart from EVALUATION_ERROR.
      register(NULL, DEFERRED, nil);

      com.torneno.core.type.variant.CastString castUsernameString = new com.torneno.core.type.variant.CastString(Type.USERNAME);

      // USER_OR_GROUP and EMAIL_RECIPIENT each get their own variant.CastString built with
      // USERNAME, shared across their STRING, USERNAME and CHARSTRING sources.
      register(USER_OR_GROUP, STRING,                  castUsernameString);
      register(USER_OR_GROUP, USERNAME,                  castUsernameString);
      register(USER_OR_GROUP, CHARSTRING,                  castUsernameString);

      //LIST_OF USER_OR_GROUP
      register(LIST_OF_USER_OR_GROUP, LIST_OF_STRING, new com.torneno.core.type.list_of_variant.CastListOfString(Type.USERNAME));
      // Numeric lists into LIST_OF_USER_OR_GROUP go through list_of_union.CastNumber built with
      // GROUP, one object per source.
      register(LIST_OF_USER_OR_GROUP,   LIST_OF_INTEGER, new com.torneno.core.type.list_of_union.CastNumber(Type.GROUP));
      register(LIST_OF_USER_OR_GROUP,   LIST_OF_DOUBLE, new com.torneno.core.type.list_of_union.CastNumber(Type.GROUP));

      com.torneno.core.type.variant.CastString castEmailRecipientString = new com.torneno.core.type.variant.CastString(Type.USERNAME);
      register(EMAIL_RECIPIENT, STRING,              castEmailRecipientString);
      register(EMAIL_RECIPIENT, USERNAME,              castEmailRecipientString);
      register(EMAIL_RECIPIENT, CHARSTRING,              castEmailRecipientString);

      //LIST_OF EMAIL_RECIPIENT
      register(LIST_OF_EMAIL_RECIPIENT, LIST_OF_GROUP, new com.torneno.core.type.list_of_union.CastNumber(Type.GROUP));
      register(LIST_OF_EMAIL_RECIPIENT, LIST_OF_STRING, new com.torneno.core.type.list_of_email_recipient.CastListOfString());
      register(LIST_OF_EMAIL_RECIPIENT, LIST,  new com.torneno.core.type.list_of_email_recipient.CastList());

      // VARIANT accepts DEFERRED through CastAny and UNION through the union package's
      // CastDefault.
      register(VARIANT, DEFERRED, new CastAny());

      register(UNION, DEFERRED, new com.torneno.core.type.union.CastDefault());

      //LIST_OF_DOCUMENT_OR_FOLDER
      register(LIST_OF_DOCUMENT_OR_FOLDER,   LIST_OF_INTEGER, new com.torneno.core.type.list_of_union.CastNumber(Type.DOCUMENT));
      register(LIST_OF_DOCUMENT_OR_FOLDER,   LIST_OF_DOUBLE, new com.torneno.core.type.list_of_union.CastNumber(Type.DOCUMENT));
      register(LIST_OF_DOCUMENT_OR_FOLDER,   LIST_OF_DOCUMENT, new com.torneno.core.type.list_of_union.CastNumber(Type.DOCUMENT));
      register(LIST_OF_DOCUMENT_OR_FOLDER,   LIST_OF_FOLDER, new com.torneno.core.type.list_of_union.CastNumber(Type.FOLDER));
      register(LIST_OF_DOCUMENT_OR_FOLDER,   LIST_OF_USER_OR_GROUP, new com.torneno.core.type.list.CastList());

      //** DATE **//
      castDateNumber = new com.torneno.core.type.date.CastNumber();
      // castDateNumber was just pointed at a new date.CastNumber, so the DATE row holds a
      // different object from the INTEGER row; INTEGER sources go through identityWarn instead of
      // plain identity.
      com.torneno.core.type.date.CastString castDateString = new com.torneno.core.type.date.CastString();
      com.torneno.core.type.date.CastIdentity identityWarn = new com.torneno.core.type.date.CastIdentity();

      register(DATE, NULL,      nil);
      register(DATE, DATE,      identity);
      register(DATE, INTEGER,      identityWarn);
      register(DATE, INTERVAL_D_S,       invalid);
      // Opaque
      register(DATE, OPAQUE_PROCESS, invalid);
      register(DATE, OPAQUE_STRING_KEY, invalid);
      register(DATE, LIST,        head);
      register(DATE, DOUBLE, castDateNumber);
      register(DATE, TIMESTAMP, castDateNumber);
      register(DATE, DATE_WITH_TZ, castDateNumber);
      register(DATE, TIMESTAMP_WITH_TZ,       castDateNumber);
      register(DATE, STRING, castDateString);
      register(DATE, CHARSTRING, castDateString);

      //** List of Date **//
      identityWarn = new com.torneno.core.type.date.CastIdentity();

      // identityWarn was just replaced, so LIST_OF_DATE from LIST_OF_INTEGER holds its own
      // date.CastIdentity object.
      register(LIST_OF_DATE,   LIST_OF_DATE,    identity);
      register(LIST_OF_DATE,   LIST_OF_INTEGER, identityWarn);
      register(LIST_OF_DATE,   LIST_OF_TIME, invalid);
      register(LIST_OF_DATE,   LIST_OF_INTERVAL_D_S,  invalid);
      register(LIST_OF_DATE,   LIST_OF_OPAQUE_PROCESS,       empty);
      register(LIST_OF_DATE,   LIST_OF_OPAQUE_STRING_KEY, empty);

      //** TIME **//
      com.torneno.core.type.time.CastNumberRound castTimeRound = new com.torneno.core.type.time.CastNumberRound();
      // TIME from DATE and DATE_WITH_TZ uses CastLiteral built with 0, while DEFERRED and
      // TIMESTAMP_WITH_TZ pass NULL_TIME into their casts; DOUBLE, TIMESTAMP and INTERVAL_D_S
      // share castTimeRound.
      register(TIME,  TIME, identity);
      register(TIME,   NULL,       nil);
      register(TIME, DEFERRED, new CastInvalid(NULL_TIME));
      register(TIME,   LIST,       head);
      register(TIME,   DOUBLE,   castTimeRound);
      register(TIME,   TIMESTAMP,    castTimeRound);
      register(TIME,   TIMESTAMP_WITH_TZ,       new com.torneno.core.type.time.CastNumberRound(NULL_TIME, NULL_TIME));
      register(TIME,   INTERVAL_D_S,  castTimeRound);
      register(TIME,   DATE,    new CastLiteral(0));
      register(TIME,   DATE_WITH_TZ,    new CastLiteral(0));

      com.torneno.core.type.time.CastString castTimeString = new com.torneno.core.type.time.CastString();

      com.torneno.core.type.time.CastNumber castTimeBase = new com.torneno.core.type.time.CastNumber();
      register(TIME,   INTEGER,    castTimeBase);

      register(TIME,   STRING, castTimeString);
      register(TIME,   CHARSTRING, castTimeString);

      // List of Time
      register(LIST_OF_TIME, LIST_OF_TIME, identity);
      register(LIST_OF_TIME,   LIST,       new com.torneno.core.type.list.CastList());
      register(LIST_OF_TIME,   NULL,       nil);

      // Three CastListDefault objects pass through this variable: one built with 0 for DATE, one
      // with NULL_TIME for the long run of sources after it, and one with Integer.MIN_VALUE for
      // DEFERRED.
      com.torneno.core.type.time.CastListDefault castListDefault = new com.torneno.core.type.time.CastListDefault(Integer.valueOf(0));
      register(LIST_OF_TIME,   DATE,       castListDefault);
      castListDefault = new com.torneno.core.type.time.CastListDefault(NULL_TIME);
      register(LIST_OF_TIME,   INTEGER,       castListDefault);
      register(LIST_OF_TIME,   CURRENCY,       castListDefault);
      register(LIST_OF_TIME,   BINARY,       castListDefault);
      register(LIST_OF_TIME,   BEAN,       castListDefault);
      register(LIST_OF_TIME,   FIXED,       castListDefault);
      register(LIST_OF_TIME,   TIMESTAMP_WITH_TZ,       castListDefault);
      register(LIST_OF_TIME,   BLOB,       castListDefault);
      register(LIST_OF_TIME,   SECURE_DATA,       castListDefault);
      register(LIST_OF_TIME,   OPAQUE_INTEGER_KEY,       castListDefault);
      register(LIST_OF_TIME,   OPAQUE_STRING_KEY,       castListDefault);
      register(LIST_OF_TIME,   OPAQUE_PROCESS,       castListDefault);
      register(LIST_OF_TIME,   COMPLEX,       castListDefault);
      register(LIST_OF_TIME,   FRACTION,       castListDefault);
      register(LIST_OF_TIME,   REFERENCE,       castListDefault);
      register(LIST_OF_TIME,   RANGE,       castListDefault);
      register(LIST_OF_TIME,   EXTERNAL_KEY,       castListDefault);
      register(LIST_OF_TIME,   EXTERNAL_KEY_UNBOUND,       castListDefault);
      register(LIST_OF_TIME,   INTEGER_KEY,       castListDefault);
      register(LIST_OF_TIME,   IGNORE,       castListDefault);
      register(LIST_OF_TIME,   ID_REFERENCE,       castListDefault);
      register(LIST_OF_TIME,   ALIAS,       castListDefault);
      register(LIST_OF_TIME,   DICTIONARY,       castListDefault);
      register(LIST_OF_TIME,   MAP,       castListDefault);
      register(LIST_OF_TIME,   RECORD,       castListDefault);
      register(LIST_OF_TIME,   PROCESS_MODEL_FOLDER, castListDefault);
      register(LIST_OF_TIME,   LINKS_CHANNEL_FOLDER, castListDefault);

      castListDefault = new com.torneno.core.type.time.CastListDefault(Integer.MIN_VALUE);
      register(LIST_OF_TIME,   DEFERRED,       castListDefault);

      // Disallow list of bean from being cast to Time
      register(LIST_OF_TIME, LIST_OF_BEAN, new CastInvalidToGenericList());

      // TIMESTAMP
      com.torneno.core.type.timestamp.CastNumber castTimestampNumber = new com.torneno.core.type.timestamp.CastNumber();
      com.torneno.core.type.timestamp.CastString castTimestamp2 = new com.torneno.core.type.timestamp.CastString();
      com.torneno.core.type.timestamp.CastIdentity identityTimeWarn = new com.torneno.core.type.timestamp.CastIdentity();
      // TIMESTAMP to itself and from DOUBLE use timestamp.CastIdentity instead of the shared
      // identity; the variable is reassigned before the list row, which gets its own instance.
      register(TIMESTAMP,   NULL,         nil);
      register(TIMESTAMP,   LIST,         head);
      register(TIMESTAMP,   TIMESTAMP,    identityTimeWarn);
      register(TIMESTAMP,   DOUBLE,       identityTimeWarn);
      register(TIMESTAMP,   INTERVAL_D_S, invalid);
      register(TIMESTAMP,   DATE,         castTimestampNumber);
      register(TIMESTAMP,   INTEGER,      castTimestampNumber);
      register(TIMESTAMP,   TIMESTAMP_WITH_TZ,    castTimestampNumber);
      register(TIMESTAMP,   DATE_WITH_TZ,    castTimestampNumber);
      register(TIMESTAMP,   STRING, castTimestamp2);
      register(TIMESTAMP,   CHARSTRING, castTimestamp2);

      // List of Timestamp
      identityTimeWarn = new com.torneno.core.type.timestamp.CastIdentity();
      register(LIST_OF_TIMESTAMP,  LIST_OF_DOUBLE,  identityTimeWarn);
      register(LIST_OF_TIMESTAMP,  LIST_OF_INTERVAL_D_S,  invalid);

      register(LIST_OF_TIMESTAMP,  LIST_OF_TIME,  invalid);

      // Date With Time Zone
      com.torneno.core.type.date_with_tz.CastNumber castDateWithTimezoneNumber = new com.torneno.core.type.date_with_tz.CastNumber();
      com.torneno.core.type.date_with_tz.CastTimestamp castTimestamp1 = new com.torneno.core.type.date_with_tz.CastTimestamp();
      com.torneno.core.type.date_with_tz.CastTimestampWithTimezone castTimestampWithTimezone1 = new com.torneno.core.type.date_with_tz.CastTimestampWithTimezone();
      com.torneno.core.type.date_with_tz.CastString castDateWithTimezoneString = new com.torneno.core.type.date_with_tz.CastString();
      // DATE_WITH_TZ takes numbers through one date_with_tz.CastNumber and timestamps through two
      // dedicated casts; INTERVAL_D_S is invalid.
      register(DATE_WITH_TZ,   NULL,         nil);
      register(DATE_WITH_TZ,   DATE_WITH_TZ,    identity);

      register(DATE_WITH_TZ,   LIST,         head);
      register(DATE_WITH_TZ,   INTERVAL_D_S,         invalid);
      register(DATE_WITH_TZ,   DATE,         castDateWithTimezoneNumber);
      register(DATE_WITH_TZ,   INTEGER,         castDateWithTimezoneNumber);
      register(DATE_WITH_TZ,   DOUBLE,         castDateWithTimezoneNumber);
      register(DATE_WITH_TZ,   STRING, castDateWithTimezoneString);
      register(DATE_WITH_TZ,   CHARSTRING, castDateWithTimezoneString);
      register(DATE_WITH_TZ,   TIMESTAMP,    castTimestamp1);
      register(DATE_WITH_TZ,   TIMESTAMP_WITH_TZ,    castTimestampWithTimezone1);
      register(LIST_OF_DATE_WITH_TZ,  LIST_OF_INTERVAL_D_S,  invalid);
      register(LIST_OF_DATE_WITH_TZ,  LIST_OF_TIME,  invalid);

      // Timestamp With Time Zone
      com.torneno.core.type.timestamp_with_tz.CastNumber castTimestampWithTimezoneNumber = new com.torneno.core.type.timestamp_with_tz.CastNumber();
      com.torneno.core.type.timestamp_with_tz.CastDateWithTimezone castDateWithTimezone2 = new com.torneno.core.type.timestamp_with_tz.CastDateWithTimezone();
      com.torneno.core.type.timestamp_with_tz.CastString castTimestampWithTimezoneString = new com.torneno.core.type.timestamp_with_tz.CastString();
      // TIMESTAMP_WITH_TZ mirrors DATE_WITH_TZ: one CastNumber for date, timestamp, integer and
      // double sources and a dedicated cast for DATE_WITH_TZ.
      register(TIMESTAMP_WITH_TZ,   NULL,         nil);
      register(TIMESTAMP_WITH_TZ,   TIMESTAMP_WITH_TZ,    identity);
      register(TIMESTAMP_WITH_TZ,   INTERVAL_D_S,    invalid);
      register(TIMESTAMP_WITH_TZ,   LIST,         head);
      register(TIMESTAMP_WITH_TZ,   DATE,         castTimestampWithTimezoneNumber);
      register(TIMESTAMP_WITH_TZ,   TIMESTAMP,         castTimestampWithTimezoneNumber);
      register(TIMESTAMP_WITH_TZ,   INTEGER,         castTimestampWithTimezoneNumber);
      register(TIMESTAMP_WITH_TZ, DOUBLE,         castTimestampWithTimezoneNumber);
      register(TIMESTAMP_WITH_TZ,   DATE_WITH_TZ,  castDateWithTimezone2);
      register(TIMESTAMP_WITH_TZ, STRING,  castTimestampWithTimezoneString);
      register(TIMESTAMP_WITH_TZ, CHARSTRING,  castTimestampWithTimezoneString);
      register(LIST_OF_TIMESTAMP_WITH_TZ,  LIST_OF_TIME,   invalid);
      register(LIST_OF_TIMESTAMP_WITH_TZ,  LIST_OF_INTERVAL_D_S,  invalid);

      // LIST
      register(LIST, LIST, new com.torneno.core.type.list.CastList());
      register(LIST, NULL, nil);
      register(LIST, DEFERRED, new CastListDefault());
      register(LIST, LIST_OF_INTEGER_KEY, new CastInvalidToGenericList());
      register(LIST, LIST_OF_BEAN, new CastInvalidToGenericList());

      // Types of DICTIONARY
      com.torneno.core.type.dictionary.CastFieldAddressable dictionaryFieldAddressable = new com.torneno.core.type.dictionary.CastFieldAddressable();
      Cast dictionaryRecord = new com.torneno.core.type.dictionary.CastRecord();
      Cast dictionaryRecordMap = new com.torneno.core.type.map.CastRecordMap();
      // DICTIONARY and MAP mirror each other with their own package's casts, except that
      // DICTIONARY from RECORD_MAP borrows map.CastRecordMap; generic LIST sources go through an
      // empty-list-or-invalid cast and DEFERRED is invalid.
      register(DICTIONARY, DICTIONARY,     dictionaryFieldAddressable);
      register(DICTIONARY, MAP,     dictionaryFieldAddressable);
      register(DICTIONARY, RECORD,           dictionaryRecord);
      register(DICTIONARY, RECORD_MAP,       dictionaryRecordMap);
      register(DICTIONARY, LIST,          new CastEmptyListOrInvalid());
      register(DICTIONARY, DEFERRED,        invalid);

      // Types of MAP
      com.torneno.core.type.map.CastFieldAddressable mapFieldAddressable = new com.torneno.core.type.map.CastFieldAddressable();
      Cast castRecord2 = new com.torneno.core.type.map.CastRecord();
      Cast castRecordMap2 = new com.torneno.core.type.map.CastRecordMap();
      register(MAP, MAP,     mapFieldAddressable);
      register(MAP, DICTIONARY,     mapFieldAddressable);
      register(MAP, RECORD,           castRecord2);
      register(MAP, RECORD_MAP,       castRecordMap2);
      register(MAP, LIST,          new com.torneno.core.type.map.CastEmptyListOrInvalid());
      register(MAP, LIST_OF_MAP,    head);
      register(MAP, DEFERRED,        invalid);

      // Types of RECORD_MAP
      Cast castDictionary = new com.torneno.core.type.recordmap.CastFieldAddressable();
      // One recordmap.CastFieldAddressable serves RECORD_MAP from MAP, DICTIONARY and RECORD.
      register(RECORD_MAP, MAP,     castDictionary);
      register(RECORD_MAP, DICTIONARY,     castDictionary);
      register(RECORD_MAP, RECORD,           castDictionary);
      CastRecordMapList castRecordMapToList = new CastRecordMapList();
      register(RECORD_MAP, LIST,       castRecordMapToList);
      register(RECORD_MAP, DEFERRED,        invalid);

      // List of fields of DICTIONARY
      CastFieldAddressableList castFieldAddressableList = new CastFieldAddressableList();
      // One CastFieldAddressableList turns dictionary, map and record lists into LIST; DEFERRED
      // from LIST uses CastListToDefault.
      register(LIST,   LIST_OF_DICTIONARY, castFieldAddressableList);
      register(LIST,   LIST_OF_MAP,        castFieldAddressableList);
      register(LIST,   LIST_OF_RECORD,     castFieldAddressableList);
      register(DEFERRED, LIST,          new CastListToDefault());

      // Types of RECORD
      Cast castRecordList = new com.torneno.core.type.record.CastList();
      Cast castDictionary2 = new com.torneno.core.type.record.CastFieldAddressable(false);
      Cast castDictionary3 = new com.torneno.core.type.record.CastFieldAddressable(true);
      // RECORD to itself uses record.CastFieldAddressable built with false, while DICTIONARY, MAP
      // and RECORD_MAP sources share one built with true.
      register(RECORD, LIST,   castRecordList);
      register(RECORD, RECORD, castDictionary2);
      register(RECORD, DICTIONARY, castDictionary3);
      register(RECORD, MAP, castDictionary3);
      register(RECORD, RECORD_MAP, castDictionary3);

      // CONTEXT_REFERENCE
      register(CONTEXT_REFERENCE, ID_REFERENCE, new com.torneno.core.type.context_reference.CastIdReference());
      register(ID_REFERENCE, CONTEXT_REFERENCE, new com.torneno.core.type.context_reference.CastIdReference());
      register(ID_REFERENCE, LAMBDA, new CastLambdaToIdReference());
      register(ID_REFERENCE, ID_REFERENCE, identity);
      register(CONTEXT_REFERENCE, CONTEXT_REFERENCE, identity);
      register(DEFERRED, CONTEXT_REFERENCE, new com.torneno.core.type.context_reference.CastContextReference());

      // IGNORE
      register(IGNORE, DEFERRED, invalid);


      //** BEAN **//
      register(BEAN, BEAN, identity);
      register(BEAN, DEFERRED, invalid);

      //** TYPE **//
      com.torneno.core.type.type.CastNumber typeNumber = new com.torneno.core.type.type.CastNumber();
      register(TYPE,   TYPE,   identity);
      register(TYPE,   INTEGER, typeNumber);

      register(LIST_OF_BEAN, LIST, new CastInvalidFromGenericList());

      // ** SAVE Allow implicit casting to string **
      register(SAVE, STRING, identity);
      register(SAVE, CONTEXT_REFERENCE, invalid);
      register(SAVE, LIST_OF_SAVE, invalid);
      register(SAVE, LIST, head);
      register(SAVE, REACTION_TREE, new CastReactionTree());

      // LIST_OF_SAVE from REACTION_TREE
      register(LIST_OF_SAVE, REACTION_TREE, new com.torneno.core.type.list_of_save.CastReactionTree());

      register(LIST_OF_SAVE, LIST_OF_REACTION_TREE, invalid);
      register(SAVE, LIST_OF_REACTION_TREE, invalid);

      // CHART_COLOR
      register(CHART_COLOR, CHART_COLOR, identity);
      register(CHART_COLOR, STRING, new com.torneno.core.type.chart_color.CastString());
      register(CHART_COLOR, CHARSTRING, new com.torneno.core.type.chart_color.CastString());
      register(CHART_COLOR, LIST,  head);
      register(CHART_COLOR, DEFERRED, invalid);

      // LIST OF CHART_COLOR
      register(LIST_OF_CHART_COLOR, LIST_OF_CHART_COLOR, identity);
      register(LIST_OF_CHART_COLOR, LIST_OF_STRING, new com.torneno.core.type.chart_color.CastListOfString());
      register(LIST_OF_CHART_COLOR, LIST_OF_CHARSTRING, new com.torneno.core.type.chart_color.CastListOfString());
      register(LIST_OF_CHART_COLOR, DEFERRED,   new CastListStrictDefault());

      //**ENCRYPTED_TEXT
      register(ENCRYPTED_TEXT, CHARSTRING,           invalid); //does not attempt casting to non secure types.
      register(ENCRYPTED_TEXT, STRING,           invalid);
      register(ENCRYPTED_TEXT, LOCALE_STRING,           invalid);
      register(ENCRYPTED_TEXT, INTEGER,           invalid);
      register(ENCRYPTED_TEXT, DOUBLE,           invalid);
      register(ENCRYPTED_TEXT, INTEGER_KEY,           invalid);
      register(ENCRYPTED_TEXT, REFERENCE,           invalid);
      register(ENCRYPTED_TEXT, STRING_KEY,           invalid);
      register(ENCRYPTED_TEXT, EVENT,           invalid);
      register(ENCRYPTED_TEXT, EMAIL_ADDRESS,           invalid);
      register(ENCRYPTED_TEXT, BOOLEAN,           invalid);
      register(ENCRYPTED_TEXT, NULL,           new CastNull());
      register(ENCRYPTED_TEXT, INTERVAL_Y_M,           invalid);
      register(ENCRYPTED_TEXT, INTERVAL_D_S,           invalid);
      register(ENCRYPTED_TEXT, COMPLEX,           invalid);
      register(ENCRYPTED_TEXT, FRACTION,           invalid);
      register(ENCRYPTED_TEXT, PASSWORD,           invalid);
      register(ENCRYPTED_TEXT, DEPRECATED_USERID,           invalid);
      register(ENCRYPTED_TEXT, VARIANT,           invalid);
      register(ENCRYPTED_TEXT, UNION,           invalid);
      register(ENCRYPTED_TEXT, USER_OR_GROUP,           invalid);
      register(ENCRYPTED_TEXT, DOCUMENT_OR_FOLDER,           invalid);
      register(ENCRYPTED_TEXT, EMAIL_RECIPIENT,           invalid);
      register(ENCRYPTED_TEXT, RANGE,           invalid);
      register(ENCRYPTED_TEXT, EXTERNAL_KEY,           invalid);
      register(ENCRYPTED_TEXT, EXTERNAL_KEY_UNBOUND,           invalid);
      register(ENCRYPTED_TEXT, DICTIONARY,           invalid);
      register(ENCRYPTED_TEXT, MAP,           invalid);
      register(ENCRYPTED_TEXT, RECORD,           invalid);
      register(ENCRYPTED_TEXT, DATE,           invalid);
      register(ENCRYPTED_TEXT, TIMESTAMP,           invalid);
      register(ENCRYPTED_TEXT, TIME,           invalid);
      register(ENCRYPTED_TEXT, DATE_WITH_TZ,           invalid);
      register(ENCRYPTED_TEXT, TIMESTAMP_WITH_TZ,           invalid);
      register(ENCRYPTED_TEXT, LIST,           invalid);
      register(ENCRYPTED_TEXT, BEAN,           invalid);
      register(ENCRYPTED_TEXT, LIST_OF_BEAN,           invalid);
      register(ENCRYPTED_TEXT, CURRENCY,           invalid);
      register(ENCRYPTED_TEXT, BINARY,           invalid);
      register(ENCRYPTED_TEXT, ALIAS,           invalid);
      register(ENCRYPTED_TEXT, ARRAY,           invalid);
      register(ENCRYPTED_TEXT, OPAQUE_PROCESS,           invalid);
      register(ENCRYPTED_TEXT, OPAQUE_STRING_KEY,           invalid);
      register(ENCRYPTED_TEXT, OPAQUE_INTEGER_KEY,           invalid);
      register(ENCRYPTED_TEXT, FIXED,           invalid);
      register(ENCRYPTED_TEXT, BLOB,           invalid);
      register(ENCRYPTED_TEXT, SECURE_DATA,           invalid);
      register(ENCRYPTED_TEXT, ID_REFERENCE,           invalid);
      register(ENCRYPTED_TEXT, CONTEXT_REFERENCE,           invalid);
      register(ENCRYPTED_TEXT, TYPE,           invalid);
      register(ENCRYPTED_TEXT, DEFERRED,           invalid);
      // The reverse direction: the text, number, integer-key and DEFERRED rows reject
      // ENCRYPTED_TEXT sources. CHARSTRING is registered after inheritType, so STRING needs its
      // own line.
      register(CHARSTRING, ENCRYPTED_TEXT,           invalid); //no implicit casts to encrypted_text
      register(STRING, ENCRYPTED_TEXT,           invalid);
      register(INTEGER, ENCRYPTED_TEXT,           invalid);
      register(DOUBLE, ENCRYPTED_TEXT,           invalid);
      register(INTEGER_KEY, ENCRYPTED_TEXT,           invalid);
      register(DEFERRED, ENCRYPTED_TEXT,           invalid);
      register(ENCRYPTED_TEXT, ENCRYPTED_TEXT,           identity);
      register(ENCRYPTED_TEXT, DECRYPTED_TEXT,           new CastToEncryptedTextDataType());

      // List rows reject string-like, date-time and variant lists into LIST_OF_ENCRYPTED_TEXT, and
      // LIST_OF_STRING rejects the encrypted list in return.
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_USERNAME, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_DATE, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_TIMESTAMP, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_USER_OR_GROUP, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_DOCUMENT_OR_FOLDER, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_INTERVAL_D_S, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_EVENT_ID, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_EMAIL_ADDRESS, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_EMAIL_RECIPIENT, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_STRING_KEY, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_STRING, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_CHARSTRING, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_NULL, invalid);
      register(LIST_OF_STRING, LIST_OF_ENCRYPTED_TEXT, invalid);
      register(LIST_OF_ENCRYPTED_TEXT, LIST_OF_ENCRYPTED_TEXT, identity);

      //**DECRYPTED_TEXT
      register(DECRYPTED_TEXT, CHARSTRING,           invalid); //does not attempt casting to non secure types.
      register(DECRYPTED_TEXT, STRING,           invalid);
      register(DECRYPTED_TEXT, LOCALE_STRING,           invalid);
      register(DECRYPTED_TEXT, INTEGER,           invalid);
      register(DECRYPTED_TEXT, DOUBLE,           invalid);
      register(DECRYPTED_TEXT, INTEGER_KEY,           invalid);
      register(DECRYPTED_TEXT, REFERENCE,           invalid);
      register(DECRYPTED_TEXT, STRING_KEY,           invalid);
      register(DECRYPTED_TEXT, EVENT,           invalid);
      register(DECRYPTED_TEXT, EMAIL_ADDRESS,           invalid);
      register(DECRYPTED_TEXT, BOOLEAN,           invalid);
      register(DECRYPTED_TEXT, NULL,           new CastNull());
      register(DECRYPTED_TEXT, INTERVAL_Y_M,           invalid);
      register(DECRYPTED_TEXT, INTERVAL_D_S,           invalid);
      register(DECRYPTED_TEXT, COMPLEX,           invalid);
      register(DECRYPTED_TEXT, FRACTION,           invalid);
      register(DECRYPTED_TEXT, PASSWORD,           invalid);
      register(DECRYPTED_TEXT, DEPRECATED_USERID,           invalid);
      register(DECRYPTED_TEXT, VARIANT,           invalid);
      register(DECRYPTED_TEXT, UNION,           invalid);
      register(DECRYPTED_TEXT, USER_OR_GROUP,           invalid);
      register(DECRYPTED_TEXT, DOCUMENT_OR_FOLDER,           invalid);
      register(DECRYPTED_TEXT, EMAIL_RECIPIENT,           invalid);
      register(DECRYPTED_TEXT, RANGE,           invalid);
      register(DECRYPTED_TEXT, EXTERNAL_KEY,           invalid);
      register(DECRYPTED_TEXT, EXTERNAL_KEY_UNBOUND,           invalid);
      register(DECRYPTED_TEXT, DICTIONARY,           invalid);
      register(DECRYPTED_TEXT, MAP,           invalid);
      register(DECRYPTED_TEXT, RECORD,           invalid);
      register(DECRYPTED_TEXT, DATE,           invalid);
      register(DECRYPTED_TEXT, TIMESTAMP,           invalid);
      register(DECRYPTED_TEXT, TIME,           invalid);
      register(DECRYPTED_TEXT, DATE_WITH_TZ,           invalid);
      register(DECRYPTED_TEXT, TIMESTAMP_WITH_TZ,           invalid);
      register(DECRYPTED_TEXT, LIST,           invalid);
      register(DECRYPTED_TEXT, BEAN,           invalid);
      register(DECRYPTED_TEXT, LIST_OF_BEAN,           invalid);
      register(DECRYPTED_TEXT, CURRENCY,           invalid);
      register(DECRYPTED_TEXT, BINARY,           invalid);
      register(DECRYPTED_TEXT, ALIAS,           invalid);
      register(DECRYPTED_TEXT, ARRAY,           invalid);
      register(DECRYPTED_TEXT, OPAQUE_PROCESS,           invalid);
      register(DECRYPTED_TEXT, OPAQUE_STRING_KEY,           invalid);
      register(DECRYPTED_TEXT, OPAQUE_INTEGER_KEY,           invalid);
      register(DECRYPTED_TEXT, FIXED,           invalid);
      register(DECRYPTED_TEXT, BLOB,           invalid);
      register(DECRYPTED_TEXT, SECURE_DATA,           invalid);
      register(DECRYPTED_TEXT, ID_REFERENCE,           invalid);
      register(DECRYPTED_TEXT, CONTEXT_REFERENCE,           invalid);
      register(DECRYPTED_TEXT, TYPE,           invalid);
      register(DECRYPTED_TEXT, DEFERRED,           invalid);
      register(DECRYPTED_TEXT, DECRYPTED_TEXT,           identity);
      register(DECRYPTED_TEXT, ENCRYPTED_TEXT,           new CastToDecryptedTextDataType());

      // List rows mirror the LIST_OF_ENCRYPTED_TEXT block for LIST_OF_DECRYPTED_TEXT.
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_USERNAME, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_DATE, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_TIMESTAMP, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_USER_OR_GROUP, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_DOCUMENT_OR_FOLDER, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_INTERVAL_D_S, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_EVENT_ID, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_EMAIL_ADDRESS, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_EMAIL_RECIPIENT, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_STRING_KEY, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_STRING, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_CHARSTRING, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_NULL, invalid);
      register(LIST_OF_STRING, LIST_OF_DECRYPTED_TEXT, invalid);
      register(LIST_OF_DECRYPTED_TEXT, LIST_OF_DECRYPTED_TEXT, identity);




      // EVALUATION_ERROR Type
      CastEvaluationError castEvalError = new CastEvaluationError();
      // One CastEvaluationError object serves EVALUATION_ERROR sources for every target listed
      // here; register accepts the repeated object, and each target slot must still have been
      // empty.
      register(CHARSTRING, EVALUATION_ERROR, castEvalError);
      register(STRING, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.LOCALE_STRING, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.INTEGER, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.DOUBLE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.INTEGER_KEY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.REFERENCE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.STRING_KEY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.EVENT, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.EMAIL_ADDRESS, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.BOOLEAN, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.NULL, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.INTERVAL_Y_M, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.INTERVAL_D_S, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.COMPLEX, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.FRACTION, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.PASSWORD, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.DEPRECATED_USERID, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.VARIANT, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.UNION, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.USER_OR_GROUP, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.DOCUMENT_OR_FOLDER, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.EMAIL_RECIPIENT, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.RANGE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.EXTERNAL_KEY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.EXTERNAL_KEY_UNBOUND, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.DICTIONARY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.MAP, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.RECORD, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.DATE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.TIMESTAMP, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.TIME, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.DATE_WITH_TZ, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.TIMESTAMP_WITH_TZ, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.LIST, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.BEAN, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.LIST_OF_BEAN, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.CURRENCY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.BINARY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.ALIAS, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.ARRAY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.OPAQUE_PROCESS, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.OPAQUE_STRING_KEY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.OPAQUE_INTEGER_KEY, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.FIXED, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.BLOB, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.SECURE_DATA, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.ID_REFERENCE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.CONTEXT_REFERENCE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.TYPE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.DEFERRED, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.PARSE_TREE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.RECORD_ACTION, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.USER_FILTER, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.RECORD_FIELD, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.RECORD_SEARCH_RESULT, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.PORTAL_REFERENCE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.PORTAL_PAGE_REFERENCE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.SITE_REFERENCE, EVALUATION_ERROR, castEvalError);
      register(com.torneno.core.expr.portable.Type.SITE_PAGE_REFERENCE, EVALUATION_ERROR, castEvalError);


      // EVALUATION_ERROR to itself passes through identity, the only entry in that row.
      register(EVALUATION_ERROR, EVALUATION_ERROR, identity);

      // Rich Text
      register(RICH_TEXT, RICH_TEXT, identity);
      register(RICH_TEXT, LIST,  head);
      register(RICH_TEXT, DEFERRED, new com.torneno.core.type.rich_text.CastDefault());

      // List of Rich Text
      register(LIST_OF_RICH_TEXT, LIST_OF_RICH_TEXT, identity);
      register(LIST_OF_RICH_TEXT, RICH_TEXT, new CastListDefault());
      register(LIST_OF_RICH_TEXT, DEFERRED, new CastListDefault());

      // RECORD_TYPE_REFERENCE
      register(RECORD_TYPE_REFERENCE,  RECORD_TYPE_REFERENCE,    identity);
      register(RECORD_TYPE_REFERENCE,  RECORDTYPE_UUID, new com.torneno.core.type.record_type_reference.CastRecordTypeUuid());
      register(RECORD_TYPE_REFERENCE,  DEFERRED, CastToRecordReferenceType.ATTEMPT_RECORD_TYPE_REFERENCE_CAST);
      register(RECORD_TYPE_REFERENCE,  LIST_OF_RECORD_TYPE_REFERENCE, CastToRecordReferenceType.RECORD_TYPE_REFERENCE_LIST_CAST);
      register(STRING, RECORD_TYPE_REFERENCE, new com.torneno.core.type.string.CastRecordTypeReference());
      register(CHARSTRING, RECORD_TYPE_REFERENCE, new com.torneno.core.type.string.CastRecordTypeReference());
      register(DEFERRED, RECORD_TYPE_REFERENCE, CastToRecordReferenceType.ATTEMPT_RECORD_TYPE_REFERENCE_CAST);
      register(RECORD_TYPE_REFERENCE,  DICTIONARY, new CastDictionaryToRecordTypeReference());

      // LIST_OF_RECORD_TYPE_REFERENCE
      register(LIST_OF_RECORD_TYPE_REFERENCE, LIST_OF_RECORD_TYPE_REFERENCE,    identity);
      register(LIST, LIST_OF_RECORD_TYPE_REFERENCE, CastToRecordTypeReferenceList.ATTEMPT_RECORD_TYPE_REFERENCE_LIST_CAST);
      register(DEFERRED, LIST_OF_RECORD_TYPE_REFERENCE, CastToRecordTypeReferenceList.ATTEMPT_RECORD_TYPE_REFERENCE_LIST_CAST);
      register(LIST_OF_RECORD_TYPE_REFERENCE, LIST,  CastToRecordTypeReferenceList.ATTEMPT_RECORD_TYPE_REFERENCE_LIST_CAST);
      register(LIST_OF_RECORD_TYPE_REFERENCE, DEFERRED,  CastToRecordTypeReferenceList.ATTEMPT_RECORD_TYPE_REFERENCE_LIST_CAST);
      register(LIST_OF_RECORD_TYPE_REFERENCE, LIST_OF_DICTIONARY,  new CastListDictionaryToRecordTypeReferenceList());
      register(LIST_OF_RECORD_TYPE_REFERENCE, DICTIONARY,  new CastListDictionaryToRecordTypeReferenceList());


      //** KEYWORD **//
      register(KEYWORD, KEYWORD, identity);

      //List of Keyword
      register(LIST_OF_KEYWORD, LIST_OF_KEYWORD, identity);
  }

  /**
   * Pairs each date-time type with its list type and rejects ten key, password, user, boolean,
   * interval-year-month and variant sources for both. Each call makes one new CastInvalid, so
   * these twenty slots must be empty when it runs, or register throws.
   */
  private static void registerInvalidDateTime(Type type, Type listType) {
      CastInvalid invalid = new CastInvalid();
      register(type, INTEGER_KEY, invalid);
      register(listType, LIST_OF_INTEGER_KEY, invalid);

      register(type, STRING_KEY, invalid);
      register(listType, LIST_OF_STRING_KEY, invalid);

      register(type, PASSWORD, invalid);
      register(listType, LIST_OF_PASSWORD, invalid);

      register(type, USERNAME, invalid);
      register(listType, LIST_OF_USERNAME, invalid);

      register(type, DEPRECATED_USERID, invalid);
      register(listType, LIST_OF_DEPRECATED_USERID, invalid);

      register(type, BOOLEAN, invalid);
      register(listType, LIST_OF_BOOLEAN, invalid);

      register(type, INTERVAL_Y_M, invalid);
      register(listType, LIST_OF_INTERVAL_Y_M, invalid);

      register(type, EMAIL_RECIPIENT, invalid);
      register(listType, LIST_OF_EMAIL_RECIPIENT, invalid);

      register(type, USER_OR_GROUP, invalid);
      register(listType, LIST_OF_USER_OR_GROUP, invalid);

      register(type, DOCUMENT_OR_FOLDER, invalid);
      register(listType, LIST_OF_DOCUMENT_OR_FOLDER, invalid);
  }

  /* Helper Parsing Functions */
  public static Integer parseInteger(String str){
    // Keeps only the digits; a '-' anywhere before the first '.' makes the result negative, the
    // first '.' stops the scan, and every other character is skipped. For example "1,234.56" gives
    // 1234, "12-3" gives -123 and "abc", ".5" or null give null.
    StringBuilder sb = new StringBuilder();
    boolean negative = false;
    boolean decimal = false;
    boolean digit = false;

    if (str != null) {
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
                digit = true;
            } else if (ch == '-') {
                negative = true;
            } else if (ch == '.' && !decimal) {
                decimal = true;
                break;
            }
        }
    }

      // The sign is prepended once, however many '-' characters appeared.
      if (negative) {
          sb = new StringBuilder("-").append(sb);
      }

      if (digit) {
          // Only reached with at least one digit; a digit run outside the int range, such as
          // "99999999999", makes Integer.parseInt throw NumberFormatException.
          return Integer.parseInt(sb.toString());
      }

      return null;
  }

  /**
   * Unlike parseInteger, str must not be null, the first '.' is kept and later dots are skipped,
   * and the scan covers the whole string. For example "1.2.3" gives 1.23, "$-4.5" gives -4.5 and
   * "-" or "." give null.
   */
  public static Double parseDouble(String str) {
        StringBuilder sb = new StringBuilder();
        boolean negative = false;
        boolean decimal = false;
        boolean digit = false;

        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
                digit = true;
            } else if (ch == '-') {
                negative = true;
            } else if (ch == '.' && !decimal) {
                decimal = true;
                sb.append('.');
            }
        }

        if (negative) {
            sb = new StringBuilder("-").append(sb);
        }

      if (digit) {
        return Double.parseDouble(sb.toString());
      }

    return null;
  }

  /** Returns null for null, Integer.MIN_VALUE integer values and NaN doubles; otherwise returns the value unchanged. */
  protected static Number valueOf(Number value){
    // Integer.MIN_VALUE and NaN act as null sentinels here. The Integer, Long and DateWithTimezone
    // test compares intValue(), so a Long whose low 32 bits equal Integer.MIN_VALUE, such as
    // 2147483648L, also maps to null.
    if(value == null)
      return null;
    if(value instanceof Integer || value instanceof Long || value instanceof DateWithTimezone){
    	if(Integer.MIN_VALUE == value.intValue())
          return null;
    }else if(value instanceof Double && Double.isNaN(value.doubleValue())){
      return null;
    }
    return value;
  }

  /** For converting Number to Double. Converts NaN and Integer.MIN_VALUE to null and the largest integer magnitudes to infinities. */
  protected static Double valueOfDouble(Number value){
    // Other Number types go straight to doubleValue at the end, so 5 gives 5.0 and a NaN Double
    // gives null.
    if(value == null)
      return null;
    if(value instanceof Double){
      if(Double.isNaN(value.doubleValue()))
        return null;
      return (Double) value;
    }else if(value instanceof Integer || value instanceof Long){
        // Integer.MAX_VALUE maps to positive infinity, -Integer.MAX_VALUE to negative infinity and
        // Integer.MIN_VALUE to null; any other integer is converted as is.
        int ivalue = value.intValue();
        if(Integer.MIN_VALUE == ivalue){
              return null;
        }else if(Integer.MAX_VALUE == ivalue){
              return Double.POSITIVE_INFINITY;
        }else if(-Integer.MAX_VALUE == ivalue){
              return Double.NEGATIVE_INFINITY;
        }
    }
    return value.doubleValue();
  }

  /*********************************************************************************
   * Important Cast Functions
   *********************************************************************************/

  /**
   * Converts a time of day in milliseconds to a normalized Java {@link Time}.
   */
  public static Time toJavaTime(Integer itime) {
      // A null time of day gives null.
      if (itime == null) {
          return null;
      }
      long ms = itime.longValue();
      // Negative times of day are moved forward by 86,400,000 ms, one day, before rounding
      // and normalizing. For example, -1000 becomes 86,399,000.
      if (ms < 0) {
          ms = ms + 86400000L;
      }

      // The range check sees the shifted value. A value below -86,400,000 stays negative after the
      // single shift, for example -90,000,000 becomes -3,600,000 and goes to rounding as is.
      WarningDetection.ms(ms);

      return new Time(DateTimeUtils.normalizeTime(DateTimeUtils.roundToHundredthMillisecond(ms)));
  }

  /**
   * Converts a {@link Date} to its normalized time of day in milliseconds.
  */
  public static Integer toKTime(Date time) {
      // A null Date gives null; otherwise its epoch milliseconds go to the private overload.
      if (time == null) {
          return null;
      }
      long ms = time.getTime();
      WarningDetection.ms(ms);
      return toKTime(ms);
  }

  /**
   * Converts milliseconds to the normalized time of day in milliseconds.
   */
  private static int toKTime(long ms){
      // The time of day comes from DateTimeUtils.normalizeTime alone; unlike toJavaTime, no
      // one-day shift or rounding happens first.
      WarningDetection.ms(ms);

      return DateTimeUtils.normalizeTime(ms);
  }

  /**
   * Check whether timestamp is within the range MIN_K_DATE to MAX_K_DATE.
   */
  public static boolean validateKTimeStamp(double timestamp){
    // Both bounds are inclusive and compared as day numbers, so -378026 and 2909155 pass while
    // -378027 or 2909155.5 fail.
    return MIN_K_DATE <= timestamp && MAX_K_DATE >= timestamp;
  }

  /**
   * Check whether date is within the range MIN_K_DATE to MAX_K_DATE.
   */
  public static boolean validateKTimeStamp(int date){
    return MIN_K_DATE <= date && MAX_K_DATE >= date;
  }

  /**
   * @param idate date as days relative to the epoch offset
   * @param overflowToNull if the date is out of range, return null instead
   * @return a {@link java.sql.Date} object from the 'K' notion Date.
   */
  private static java.sql.Date toJavaDate(Integer idate, boolean overflowToNull) {
      // Null and Integer.MIN_VALUE, the sentinel toKDate returns for a null Date, both give null.
      if (idate == null) {
          return null;
      }

      int date = idate;
      if(date == Integer.MIN_VALUE ){
          return null;
      }

      // WarningDetection.date reports whether the day is in range; an out-of-range day still
      // produces a Date unless overflowToNull is set.
      boolean valid = WarningDetection.date(date);
      if(!valid && overflowToNull){
        return null;
      }

      // Day d is d + 23741 whole days after the epoch: day 0 gives 2,051,222,400,000 ms and day
      // -23741 gives 0 ms.
      return new java.sql.Date(86400000L * (date + LONG_EPOCH));
  }

  /**
   * Out-of-range days still produce a Date.
   */
  public static java.sql.Date toJavaDate(Integer idate) {
      return toJavaDate(idate, false);
  }

  /**
   * Out-of-range days give null instead of a Date.
   */
  public static java.sql.Date toJavaDateNullOverflow(Integer idate) {
      return toJavaDate(idate, true);
  }


  /**
   * A null Date gives Integer.MIN_VALUE, which toJavaDate and valueOf turn back into null.
   */
  public static int toKDate(Date date){
    if( date == null )
      return Integer.MIN_VALUE;

    long ms = date.getTime();
    WarningDetection.ms(ms);

    return toKDate(ms);
  }

  /**
   * The fractional day count from toKTimestamp is reduced to a whole day by Tolerance.floor; ms 0
   * gives -23741.0 before that step.
   */
  public static int toKDate(long ms) {
      WarningDetection.ms(ms);

      return Tolerance.floor(toKTimestamp(ms));
  }

  /**
   * A null Date gives NaN, which toTimestamp, the Double toJavaTimestamp and valueOf all treat as
   * null.
   */
  public static double toKTimestamp(Date timestamp){
    if( timestamp == null )
      return Double.NaN;

    long ms = timestamp.getTime();
    WarningDetection.ms(ms);

    return toKTimestamp(ms);
  }

  /**
   * Days since the epoch as a double, minus the 23741-day offset: 2,051,222,400,000 ms gives 0.0
   * and 2,051,265,600,000 ms gives 0.5.
   */
  public static double toKTimestamp(long ms){
      WarningDetection.ms(ms);

      return ms / 8.64E07 - LONG_EPOCH;
  }

    /**
     * Converts a 'K' timestamp to a Java {@link Timestamp}; null or NaN give null.
     */
    @Deprecated
    public static Timestamp toJavaTimestamp(Double kTimestamp) {
        // Null and NaN both give null; any other value goes through the primitive toJavaTimestamp
        // with a range check on the resulting milliseconds.
        if (kTimestamp == null) {
            return null;
        }
        if (kTimestamp.isNaN()) {
            return null;
        }

        double ts = kTimestamp;
        WarningDetection.date(ts);

        long ms = toJavaTimestamp(ts);
        WarningDetection.ms(ms);

        return new Timestamp(ms);
    }

    /**
     * Primitive form of the boxed method above: NaN gives null, otherwise the same
     * day-to-milliseconds path and checks.
     */
    public static Timestamp toTimestamp(double kTimestamp) {
        if (Double.isNaN(kTimestamp)) {
            return null;
        }
        WarningDetection.date(kTimestamp);

        long ms = toJavaTimestamp(kTimestamp);
        WarningDetection.ms(ms);

        return new Timestamp(ms);
    }

    /**
     * Converts a 'K' timestamp (days relative to the epoch offset) to epoch milliseconds.
     */
    public static long toJavaTimestamp(double kTimestamp) {
        // Adds the 23741-day offset, applies Tolerance.prepareToFloor, then multiplies by
        // 86,400,000 ms; the long cast drops any fraction of a millisecond toward zero. For
        // example 0.5 gives 23741.5 days, about 2,051,265,600,000 ms.
        WarningDetection.date(kTimestamp);

        double ts = kTimestamp + LONG_EPOCH;
        ts = Tolerance.prepareToFloor(ts);

        return (long) (8.64E07 * ts);
    }

    /**
     * Set once by disallowCastsFromDecryptedText so later calls return early; without it the
     * second call would meet the first call's CastInvalid objects in the same slots and register
     * would throw IllegalArgumentException.
     */
    private static boolean decryptedTextCastInvalidated = false;

    /**
     * disallow all casts from DecryptedText anywhere during runtime
     */
    public static void disallowCastsFromDecryptedText() {
        // Adds invalid casts from DECRYPTED_TEXT to six targets that none of init's own register
        // lines fill; STRING's slot also stayed empty because CHARSTRING had nothing there when
        // inheritType ran. The first register call here also triggers the table's initialization
        // if nothing has used it yet.
        if(decryptedTextCastInvalidated)
            return;

        CastInvalid invalid = new CastInvalid();
        register(CHARSTRING,  DECRYPTED_TEXT, invalid);
        register(STRING,      DECRYPTED_TEXT, invalid);
        register(INTEGER,     DECRYPTED_TEXT, invalid);
        register(DOUBLE,      DECRYPTED_TEXT, invalid);
        register(INTEGER_KEY, DECRYPTED_TEXT, invalid);
        register(DEFERRED,    DECRYPTED_TEXT, invalid);
        decryptedTextCastInvalidated = true;
    }
}
