/*
 * Converts values from one expression Type to another by dispatching to small Cast objects kept in
 * a static 500 by 500 table indexed by target type id, then source type id. The static initializer
 * fills that table once through init and registerInvalidDateTime; order matters, since a cell can
 * be set only once and inheritType copies a row as it stands at that moment. castFunction picks
 * the Cast for two base chains with row 0 and column 0 as fallbacks, and castVector and castBulk
 * apply a Cast across arrays. Static helpers parse digits from loose strings and convert a day
 * count offset by EPOCH to and from Java date and time objects.
 */
package com.torneno.core.type;

import com.torneno.core.Constants;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.Type;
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
import com.torneno.core.type.dictionary.CastEmptyListOrInvalid;
import com.torneno.core.type.encrypted.CastToDecryptedTextDataType;
import com.torneno.core.type.encrypted.CastToEncryptedTextDataType;
import com.torneno.core.type.encrypted.EncryptionServiceProvider;
import com.torneno.core.type.integer.CastNumber;
import com.torneno.core.type.integer.CastNumberRound;
import com.torneno.core.type.integer.CastString;
import com.torneno.core.type.integer.CastType;
import com.torneno.core.type.integer.CastUserId;
import com.torneno.core.type.integer_key.CastCompatible;
import com.torneno.core.type.list.CastEmpty;
import com.torneno.core.type.list.CastFilterVariant;
import com.torneno.core.type.list.CastInvalidFromGenericList;
import com.torneno.core.type.list.CastInvalidToGenericList;
import com.torneno.core.type.list.CastListDefault;
import com.torneno.core.type.list.CastListOfStringKey;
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
import com.torneno.core.type.list_of_string.CastListOfIntegerKey;
import com.torneno.core.type.list_of_string.CastListOfPassword;
import com.torneno.core.type.record.CastFieldAddressable;
import com.torneno.core.type.save.CastReactionTree;
import com.torneno.core.type.string.CastBean;
import com.torneno.core.type.string.CastBigRational;
import com.torneno.core.type.string.CastBoolean;
import com.torneno.core.type.string.CastComplex;
import com.torneno.core.type.string.CastContextReference;
import com.torneno.core.type.string.CastDate;
import com.torneno.core.type.string.CastDateWithTimezone;
import com.torneno.core.type.string.CastDefault;
import com.torneno.core.type.string.CastDictionary;
import com.torneno.core.type.string.CastDouble;
import com.torneno.core.type.string.CastEvaluationError;
import com.torneno.core.type.string.CastFraction;
import com.torneno.core.type.string.CastIdReference;
import com.torneno.core.type.string.CastInteger;
import com.torneno.core.type.string.CastIntegerKey;
import com.torneno.core.type.string.CastIntervalDS;
import com.torneno.core.type.string.CastIntervalYM;
import com.torneno.core.type.string.CastList;
import com.torneno.core.type.string.CastListOfBean;
import com.torneno.core.type.string.CastLocaleString;
import com.torneno.core.type.string.CastPassword;
import com.torneno.core.type.string.CastReactionTreeToString;
import com.torneno.core.type.string.CastRecord;
import com.torneno.core.type.string.CastSignal;
import com.torneno.core.type.string.CastStringKey;
import com.torneno.core.type.string.CastTime;
import com.torneno.core.type.string.CastTimestamp;
import com.torneno.core.type.string.CastTimestampWithTimezone;
import com.torneno.core.type.string.CastUsername;
import com.torneno.core.type.string.CastVariant;
import com.torneno.core.type.variant.CastAny;
import com.torneno.record.domain.CastRecordTypeUuid;
import com.torneno.record.domain.RecordTypeManager;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.util.DateTimeUtils;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.expr.portable.common.WarningDetection;

import java.lang.reflect.Array;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public abstract class Cast implements Constants {

  /**
   * Day offset between the numeric date form and Java milliseconds: toKTimestamp subtracts it
   * after dividing by 86,400,000, while toJavaDate and toJavaTimestamp add it before multiplying.
   * Tracing day 0, toJavaDate gives 86,400,000 × 23,741 = 2,051,222,400,000 ms, and toKTimestamp
   * of that value returns 0 again. Changing it shifts every converted date as well as MIN_DATE_MS
   * and MAX_DATE_MS, so all helpers below must keep using this one constant.
   */
  private static final int EPOCH = 23741;

  /**
   * Inclusive bounds of the numeric date form, checked by both validateKTimeStamp overloads and
   * turned into millisecond bounds just below; a value equal to either bound counts as valid.
   */
  protected static final int MIN_K_DATE = -378026;
  protected static final int MAX_K_DATE = 2909155;

  /**
   * Computed while the class initializes, in declaration order, so these fields exist before the
   * CAST table is allocated and before the static block runs; EPOCH and the two bounds are
   * compile-time constants and are already set. They go through toJavaTimestamp(double), which
   * returns a long, and that call also loads WarningDetection and Tolerance at this point. Before
   * Tolerance.prepareToFloor adjusts the sum, the minimum works out to (−378,026 + 23,741) ×
   * 86,400,000 = −30,610,224,000,000 ms.
   */
  protected static final long MIN_DATE_MS = toJavaTimestamp((double) MIN_K_DATE);
  /**
   * The maximum traces to (2,909,155 + 23,741) × 86,400,000 = 253,402,214,400,000 ms before the
   * same adjustment.
   */
  protected static final long MAX_DATE_MS = toJavaTimestamp((double) MAX_K_DATE);

  /**
   * Boxed once, so every cast built with it below receives the same Integer object: the TIME from
   * DEFAULT CastInvalid, both arguments of the TIME from TIMESTAMP_WITH_TZ rounding cast, and the
   * list default shared by most LIST_OF_TIME sources.
   */
  protected static final Integer NULL_TIME = Integer.valueOf(12516352);

  /**
   * Each cell holds the Cast for a target id (first index) and a source id (second index); an
   * empty cell means no direct registration, and row 0 and column 0 are the fallbacks castFunction
   * reads. Every type id used in a registration must be below 500, otherwise register throws
   * ArrayIndexOutOfBoundsException during class initialization and Cast fails to load. Many cells
   * point at one shared Cast instance.
   */
  private static final Cast[][] CAST = new Cast[500][500];

  static {
    // init has to run before registerInvalidDateTime: those later calls each create a fresh
    // CastInvalid, so any of their cells that init had already filled would make register throw
    // IllegalArgumentException, which surfaces as ExceptionInInitializerError on first use of
    // Cast.
    init();

    // Applied to each date or time type together with its list type, so the same key, user,
    // boolean, interval and variant sources are registered to a CastInvalid for TIME, DATE,
    // DATE_WITH_TZ, TIMESTAMP and TIMESTAMP_WITH_TZ alike.
    registerInvalidDateTime(Type.TIME, Type.LIST_OF_TIME);
    registerInvalidDateTime(Type.DATE, Type.LIST_OF_DATE);
    registerInvalidDateTime(Type.DATE_WITH_TZ, Type.LIST_OF_DATE_WITH_TZ);
    registerInvalidDateTime(Type.TIMESTAMP, Type.LIST_OF_TIMESTAMP);
    registerInvalidDateTime(Type.TIMESTAMP_WITH_TZ, Type.LIST_OF_TIMESTAMP_WITH_TZ);
  }

  /**
   * Converts one value from fromType to toType; castVector and castBulk call it once per element
   * with the same pair of types, and this class passes the session through untouched. It may throw
   * InvalidTypeException, which both array helpers let propagate, abandoning the partly filled
   * result.
   */
  public abstract <T> T cast(Type<T> toType, Type fromType, Object object, Session session) throws InvalidTypeException;

  /**
   * Builds a new array of toType with one slot per input element and fills it by calling this
   * instance's cast for each element in order; a null input array gives null, while null elements
   * are handed to cast as they are. Because reflection is used, the input can be any array,
   * including a primitive one whose elements Array.get boxes.
   */
  public <T> T[] castVector(Type<T> toType, Type fromType, Object object, Session session) throws InvalidTypeException {
    if (object == null)
      return null;

    // Array.getLength throws IllegalArgumentException when object is not an array, so callers must
    // pass an array or null.
    int len = Array.getLength(object);
    Object toObject = toType.newArray(len);
    for (int i = 0; i < len; i++) {
      Object fromObject = Array.get(object, i);
      // Uses this Cast rather than a table lookup, so the caller must have chosen this instance
      // for exactly this toType and fromType pair.
      Object toElement = cast(toType, fromType, fromObject, session);
      Array.set(toObject, i, toElement);
    }
    return (T[]) toObject;
  }

  /**
   * Converts an array of values in one pass and picks one of four shapes by comparing the types:
   * wrapping scalars into one-element lists, casting scalars then wrapping them, unwrapping lists
   * to their first element, or casting each value whole. Branch order matters: a scalar whose list
   * type equals toType is wrapped without any element conversion before the second test is
   * reached. The unwrap branch hands its whole result over to another Cast; the others build one
   * result slot per input element.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public <T> T[] castBulk(Type<T> toType, Type fromType, Object object, Session session) throws InvalidTypeException {
    Object[] toValue;
    // Example: INTEGER values [5, 7] cast to INTEGER's listOf become [[5], [7]]; the values are
    // stored unchanged and the outer result is a plain Object[] holding the wrappers.
    if (toType.equals(fromType.listOf())) { // Wrap a single element
      int size = Array.getLength(object);
      toValue = new Object[size];
      for (int i = 0; i < size; i++) {
        // Each wrapper comes from toType.newArray(1) and is written through an Object[] cast, so
        // newArray must return an Object[] subtype for list types.
        toValue[i] = toType.newArray(1);
        ((Object[]) toValue[i])[0] = Array.get(object, i);
      }

    } else if (toType.isListType() && !fromType.isListType()) { // Cast each element, then wrap it in a single-element list
      // The target is a list but the source is a scalar that is not its direct element type, so
      // the element conversion is looked up fresh from the table through both base chains instead
      // of using this instance.
      Type elementType = toType.typeOf();
      Cast toCast = Cast.castFunction(elementType.getBaseChain(), fromType.getBaseChain());
      // The nested bulk call converts every element to the target's element type first, and its
      // result t is read below at the same index as the input. Example: DOUBLE values bulk-cast to
      // LIST_OF_INTEGER first go through whatever castFunction finds for the INTEGER and DOUBLE
      // base chains, such as the cell registered for INTEGER from DOUBLE, and each converted value
      // is then wrapped alone.
      T[] t = (T[]) toCast.castBulk(elementType, fromType, object, session);

      // Wrapping mirrors the first branch, but each slot now holds the converted value t[i] rather
      // than the input element.
      int size = Array.getLength(object);
      toValue = new Object[size];
      for (int i = 0; i < size; i++) {
        toValue[i] = toType.newArray(1);
        ((Object[]) toValue[i])[0] = t[i];
      }

    } else if (fromType.isListType() && !toType.isListType() && !Type.STRING.equals(toType) && !Type.CHARSTRING.equals(toType)) {
      // Bulk scalar case, unwrap first element of each list value.
      int size = Array.getLength(object);
      // The source holds lists and the target is a scalar other than STRING or CHARSTRING, so the
      // input array is overwritten in place and the caller's array afterwards holds first elements
      // rather than lists. STRING and CHARSTRING targets skip this branch and reach the last one,
      // where each whole list is cast at once.
      for (int i = 0; i < size; i++) {
        Object element = Array.get(object, i);
        // Null and empty lists both become null. Example: [[3, 4], [], null] turns into [3, null,
        // null] before the scalar cast runs.
        if (element == null || Array.getLength(element) == 0)
          Array.set(object, i, null);
        else
          Array.set(object, i, Array.get(element, 0));
      }
      // fromType is narrowed to the element type so that both the table lookup and the recursive
      // castBulk see the unwrapped values; the result of that call is returned directly.
      fromType = fromType.typeOf();
      Cast toCast = Cast.castFunction(toType.getBaseChain(), fromType.getBaseChain());
      return (T[]) toCast.castBulk(toType, fromType, object, session);

    } else { // Bulk list case
      // Remaining cases, such as list to list or scalar to scalar, cast each value whole with this
      // instance into an array made by toType.newArray.
      int size = Array.getLength(object);
      toValue = toType.newArray(size);
      for (int i = 0; i < size; i++) {
        Object fromValue = Array.get(object, i);
        // An element that fails throws InvalidTypeException out of castBulk, and the partly filled
        // array is never returned.
        toValue[i] = (T) cast(toType, fromType, fromValue, session);
      }
    }
    return (T[]) toValue;
  }

  /**
   * Direct lookup with no base-chain search: both ids must be below 500 and the exact pair must be
   * registered, otherwise indexing throws ArrayIndexOutOfBoundsException or the empty cell gives a
   * NullPointerException. Unlike castFunction, row 0 and column 0 are never consulted.
   */
  @SuppressWarnings("unchecked")
  static <T> T castValue(Type<T> toType, Type fromType, Object object, Session session) throws InvalidTypeException {
    return (T) CAST[toType.getTypeId().intValue()][fromType.getTypeId().intValue()].cast(toType, fromType, object, session);
  }

  /**
   * Searches the table in a fixed order and returns the first non-null cell. Each target base is
   * tried against every source base and then against column 0 before the next target base; only
   * when every target base fails is row 0 tried against each source base, and cell [0][0] comes
   * last. Example with target bases [A, B] and source bases [X, Y]: cells A/X, A/Y, A/0, B/X, B/Y,
   * B/0, 0/X, 0/Y and 0/0 are read in that order, so earlier bases in each chain win.
   */
  public static Cast castFunction(Type[] toBases, Type[] fromBases) {
    Cast cast = null;
    for (Type toBase : toBases) {
      int toId = toBase.getTypeId().intValue();
      // Ids of 500 or more have no row or column in the table, so such bases are skipped instead
      // of indexing out of bounds.
      if (toId < 500) {
        for (Type fromBase : fromBases) {
          int fromId = fromBase.getTypeId().intValue();
          if (fromId < 500) {
            cast = CAST[toId][fromId];
            if (cast != null)
              return cast;
          }
        }
        // Try fromType 0
        cast = CAST[toId][0];
        // Column 0 is tried per target base, so a column-0 cell for an earlier target base beats
        // an exact match for a later one.
        if (cast != null)
          return cast;
      }
    }
    // Reached only when no target base matched anything, column 0 included.
    for (Type fromBase : fromBases) {
      int fromId = fromBase.getTypeId().intValue();
      if (fromId < 500) {
        // Try toType 0
        cast = CAST[0][fromId];
        if (cast != null)
          return cast;
      }
    }
    // May still be null when no registration filled cell [0][0].
    return CAST[0][0];
  }

  /**
   * Each cell can be set once: registering the very same instance again is ignored, while a
   * different instance for a filled cell throws IllegalArgumentException, which during class
   * initialization stops Cast from loading at all. Reusing one instance for many cells therefore
   * never clashes, but separately created instances, such as the five CastInvalid objects from
   * registerInvalidDateTime, must land only on empty cells.
   */
  private static void register(int toType, int fromType, Cast cast) {
    if (CAST[toType][fromType] != null) {
      if (CAST[toType][fromType] != cast) {
        throw new IllegalArgumentException("Already registered to(" + toType + ") from(" + fromType + ")");
      }
      return;
    }
    CAST[toType][fromType] = cast;
  }

  /**
   * Resolves both Types to their integer ids and applies the same once-only rule.
   */
  private static void register(Type toType, Type fromType, Cast cast) {
    register(toType.getTypeId().intValue(), fromType.getTypeId().intValue(), cast);
  }

  /**
   * Fills each empty cell of the toType row with the Cast in the same column of the fromType row,
   * so the target takes over the source's conversions as a snapshot. Cells already set on the
   * target are kept, and registrations made on fromType afterwards are not copied. Writes go
   * straight to the array, bypassing the duplicate check in register, and the copied cells share
   * the same Cast objects as the source row.
   */
  private static void inheritType(Type toType, Type fromType) {
    int toId = toType.getTypeId().intValue();
    int fromId = fromType.getTypeId().intValue();

    for (int i = 0; i < 500; i++) {
      // Example: when INTERVAL_D_S copies the DOUBLE row, its DOUBLE and INTERVAL_D_S columns both
      // receive identity, because DOUBLE had registered identity for both of those sources earlier
      // in init.
      if (CAST[toId][i] == null) {
        CAST[toId][i] = CAST[fromId][i];
      }
    }
  }

  /**
   * Registers the conversion pairs as a series of groups, one per target type, each creating its
   * Cast objects and then mapping sources to them. Order is significant twice over: register
   * refuses a second, different Cast for a filled cell, and inheritType copies only what exists
   * when it runs, so pairs added to CHARSTRING, DOUBLE or LIST_OF_DOUBLE after their inheritType
   * calls have to be registered on STRING, INTERVAL_D_S or LIST_OF_INTERVAL_D_S separately.
   */
  private static void init() {
    // These five instances are reused across many groups below; since register compares by
    // identity, reusing one object for several cells never triggers the duplicate check, whereas a
    // new object for an already filled cell would.
    CastInvalid invIdentity = new CastInvalid();
    CastNull castNull = new CastNull();
    CastIdentity identity = new CastIdentity();
    CastHead head = new CastHead();
    CastEmpty castEmpty = new CastEmpty();
    // One provider instance is handed to both the encrypting and the decrypting cast registered
    // near the end of init.
    EncryptionServiceProvider encryptionServiceProvider = new EncryptionServiceProvider();

    // DEFERRED from DEFAULT is the first cell set; the DEFERRED row later also receives the record
    // type UUID casts and the encrypted and evaluation error cells.
    register(Type.DEFERRED, Type.DEFAULT, invIdentity);

    // Integer -> *
    CastNumberRound castNumberRound = new CastNumberRound();
    CastNumber castNumber = new CastNumber();
    CastString castString = new CastString();
    // Fully qualified because classes with the simple name CastNumber exist in several packages
    // and Java allows one single-type import per simple name; the imported CastNumber is the
    // integer-package one. The same applies to the many qualified names below.
    com.torneno.core.type.date.CastNumber castDateNumber = new com.torneno.core.type.date.CastNumber();
    CastType castType = new CastType();
    // For INTEGER, INTEGER_KEY, TIME, DATE, INTERVAL_Y_M and BOOLEAN sources map to identity,
    // numeric and string sources to dedicated casts, and USERNAME and STRING_KEY to the shared
    // invIdentity; sources left out of this group are resolved by castFunction's search.
    register(Type.INTEGER, Type.NULL, castNull);
    register(Type.INTEGER, Type.INTEGER, identity);
    register(Type.INTEGER, Type.INTEGER_KEY, identity);
    register(Type.INTEGER, Type.TIME, identity);
    register(Type.INTEGER, Type.DATE, identity);
    register(Type.INTEGER, Type.INTERVAL_Y_M, identity);
    register(Type.INTEGER, Type.BOOLEAN, identity);
    register(Type.INTEGER, Type.DOUBLE, castNumberRound);
    register(Type.INTEGER, Type.USERNAME, invIdentity);
    register(Type.INTEGER, Type.STRING_KEY, invIdentity);
    register(Type.INTEGER, Type.COMPLEX, castNumber);
    register(Type.INTEGER, Type.FRACTION, castNumber);
    register(Type.INTEGER, Type.BIG_RATIONAL, castNumber);
    // One date-package CastNumber serves both INTERVAL_D_S and TIMESTAMP sources, while
    // DATE_WITH_TZ and TIMESTAMP_WITH_TZ use the integer-package castNumber.
    register(Type.INTEGER, Type.INTERVAL_D_S, castDateNumber);
    register(Type.INTEGER, Type.TIMESTAMP, castDateNumber);
    register(Type.INTEGER, Type.STRING, castString);
    register(Type.INTEGER, Type.CHARSTRING, castString);
    register(Type.INTEGER, Type.EMAIL_ADDRESS, castString);
    register(Type.INTEGER, Type.DATE_WITH_TZ, castNumber);
    register(Type.INTEGER, Type.TIMESTAMP_WITH_TZ, castNumber);
    register(Type.INTEGER, Type.USERID, new CastUserId());
    // The same head instance is registered for LIST sources on many scalar targets, such as
    // INTEGER_KEY, DOUBLE, DATE, TIME and BOOLEAN.
    register(Type.INTEGER, Type.LIST, head);
    register(Type.INTEGER, Type.TYPE, castType);

    // List<Integer> -> *
    CastFilterVariant castUserOrGroup = new CastFilterVariant(Type.GROUP);
    // LIST_OF_INTEGER takes identity from exactly the list types whose element types the INTEGER
    // row maps to identity, namely intervals by year and month, booleans, dates, times and integer
    // keys; RANGE goes through its own CastRange.
    register(Type.LIST_OF_INTEGER, Type.RANGE, new CastRange());
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_INTEGER, identity);
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_INTERVAL_Y_M, identity);
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_BOOLEAN, identity);
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_DATE, identity);
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_TIME, identity);
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_INTEGER_KEY, identity);
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_USERNAME, invIdentity);
    // castUserOrGroup is built with Type.GROUP and shared by two list sources, while the
    // DOCUMENT_OR_FOLDER source gets its own filter built with null and false.
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_USER_OR_GROUP, castUserOrGroup);
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_EMAIL_RECIPIENT, castUserOrGroup);
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_DOCUMENT_OR_FOLDER, new CastFilterVariant(null, false));
    // castEmpty is the same instance later registered on the LIST_OF_DOUBLE, LIST_OF_USERNAME and
    // LIST_OF_DATE rows.
    register(Type.LIST_OF_INTEGER, Type.LIST_OF_STRING_KEY, castEmpty);

    // Process -> *
    register(Type.PROCESS, Type.OPAQUE_PROCESS, identity);

    // Integer_Key -> *
    CastString castStringV1 = new CastString();
    // INTEGER_KEY gets its own CastString and CastNumberRound instances rather than INTEGER's;
    // either choice passes register because the cells differ. INTEGER_KEY from itself uses
    // CastCompatible, not identity.
    register(Type.INTEGER_KEY, Type.NULL, castNull);
    register(Type.INTEGER_KEY, Type.INTEGER, identity);
    register(Type.INTEGER_KEY, Type.DOUBLE, new CastNumberRound());
    register(Type.INTEGER_KEY, Type.STRING, castStringV1);
    register(Type.INTEGER_KEY, Type.CHARSTRING, castStringV1);
    register(Type.INTEGER_KEY, Type.BOOLEAN, identity);
    register(Type.INTEGER_KEY, Type.LIST, head);
    register(Type.INTEGER_KEY, Type.INTEGER_KEY, new CastCompatible());
    register(Type.INTEGER_KEY, Type.USERID, new CastUserId());

    // => invalid
    register(Type.INTEGER_KEY, Type.STRING_KEY, invIdentity);
    // These date, time and interval sources go to invIdentity here, while registerInvalidDateTime
    // later covers the opposite direction with its own instances, so the two sets of cells do not
    // overlap.
    register(Type.INTEGER_KEY, Type.EVENT, invIdentity);
    register(Type.INTEGER_KEY, Type.USERNAME, invIdentity);
    register(Type.INTEGER_KEY, Type.INTERVAL_D_S, invIdentity);
    register(Type.INTEGER_KEY, Type.INTERVAL_Y_M, invIdentity);
    register(Type.INTEGER_KEY, Type.TIMESTAMP, invIdentity);
    register(Type.INTEGER_KEY, Type.TIMESTAMP_WITH_TZ, invIdentity);
    register(Type.INTEGER_KEY, Type.DATE, invIdentity);
    register(Type.INTEGER_KEY, Type.DATE_WITH_TZ, invIdentity);
    register(Type.INTEGER_KEY, Type.TIME, invIdentity);
    register(Type.INTEGER_KEY, Type.PASSWORD, invIdentity);

    // List<Integer_key> -> *
    CastNumberList castNumberListToIntegerKeyList = new CastNumberList();
    // Three dedicated list casts plus castNullList, which serves four different list sources
    // below.
    CastIntegerKeyList castIntegerKeyListToIntegerKeyList = new CastIntegerKeyList();
    CastStringList castStringList = new CastStringList();
    CastNullList castNullList = new CastNullList();
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_INTEGER, identity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_DOUBLE, castNumberListToIntegerKeyList);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_STRING, castStringList);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_BOOLEAN, identity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_STRING_KEY, castNullList);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_EVENT, castNullList);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_USERNAME, castNullList);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_NULL, castNullList);
    // The same-type list uses CastIntegerKeyList rather than identity, in parallel with the scalar
    // row's CastCompatible.
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_INTEGER_KEY, castIntegerKeyListToIntegerKeyList);
    // => invalid
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_INTERVAL_D_S, invIdentity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_INTERVAL_Y_M, invIdentity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_TIMESTAMP, invIdentity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_TIMESTAMP_WITH_TZ, invIdentity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_DATE, invIdentity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_DATE_WITH_TZ, invIdentity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_TIME, invIdentity);
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST_OF_PASSWORD, invIdentity);
    // Catch all
    register(Type.LIST_OF_INTEGER_KEY, Type.LIST, new CastInvalidFromGenericList());

    // List<Group> -> *
    register(Type.LIST_OF_GROUP, Type.LIST_OF_USER_OR_GROUP, new CastFilterVariant(Type.GROUP));
    // Each of these cells gets its own CastFilterVariant, built with the element Type of the
    // target list: GROUP, DOCUMENT or FOLDER.
    register(Type.LIST_OF_GROUP, Type.LIST_OF_EMAIL_RECIPIENT, new CastFilterVariant(Type.GROUP));

    // List<Document> -> *
    register(Type.LIST_OF_DOCUMENT, Type.LIST_OF_DOCUMENT_OR_FOLDER, new CastFilterVariant(Type.DOCUMENT));

    // List<Folder> -> *
    register(Type.LIST_OF_FOLDER, Type.LIST_OF_DOCUMENT_OR_FOLDER, new CastFilterVariant(Type.FOLDER));

    // String/Charstring -> *
    CastTo castToCharString = new CastTo(Type.CHARSTRING);
    // One CastLiteral built with the text "[IGNORED VALUE]" is registered for IGNORE sources on
    // both STRING and CHARSTRING.
    CastLiteral castLiteralConstant = new CastLiteral("[IGNORED VALUE]");
    CastUsername castUsername = new CastUsername();
    // STRING and CHARSTRING are registered in pairs here because these cells are set before the
    // later inheritType call, which keeps any STRING cell already filled.
    register(Type.STRING, Type.CHARSTRING, identity);
    register(Type.STRING, Type.USERNAME, castUsername);
    register(Type.CHARSTRING, Type.USERNAME, castUsername);
    register(Type.STRING, Type.DEFAULT, castToCharString);
    register(Type.CHARSTRING, Type.DEFAULT, castToCharString);
    register(Type.STRING, Type.IGNORE, castLiteralConstant);
    register(Type.CHARSTRING, Type.IGNORE, castLiteralConstant);
    register(Type.STRING, Type.SAVE, identity);
    register(Type.CHARSTRING, Type.SAVE, identity);
    register(Type.STRING, Type.REACTION_TREE, new CastReactionTreeToString());
    register(Type.CHARSTRING, Type.REACTION_TREE, new CastReactionTreeToString());

    // List<String><Charstring> -> *
    register(Type.LIST_OF_STRING, Type.LIST_OF_CHARSTRING, identity);
    register(Type.LIST_OF_STRING, Type.LIST_OF_USERNAME, identity);
    // LIST_OF_STRING from DEFAULT gets a new CastToOrNull for LIST_OF_CHARSTRING; LIST_OF_PASSWORD
    // from DEFAULT later gets another instance built the same way.
    register(Type.LIST_OF_STRING, Type.DEFAULT, new CastToOrNull(Type.LIST_OF_CHARSTRING));

    // Locale_String -> *
    com.torneno.core.type.locale_string.CastString castLocaleString = new com.torneno.core.type.locale_string.CastString();
    // LOCALE_STRING from DEFAULT uses the locale_string CastString, whereas CHARSTRING from
    // LOCALE_STRING is registered further down with the string-package CastLocaleString.
    register(Type.LOCALE_STRING, Type.DEFAULT, castLocaleString);

    // Password -> *
    CastTo castToString = new CastTo(Type.CHARSTRING);
    // PASSWORD from DEFAULT is given castToString, which is built with Type.CHARSTRING like
    // castToCharString above but is a separate instance.
    register(Type.PASSWORD, Type.CHARSTRING, identity);
    register(Type.PASSWORD, Type.USERNAME, identity);
    register(Type.PASSWORD, Type.STRING, identity);
    register(Type.PASSWORD, Type.BOOLEAN, invIdentity);
    register(Type.PASSWORD, Type.INTEGER_KEY, invIdentity);
    register(Type.PASSWORD, Type.DEFAULT, castToString);

    // List<Password> -> *
    CastListOfStringKey castListOfStringKeyToList = new CastListOfStringKey();
    register(Type.LIST_OF_PASSWORD, Type.LIST_OF_CHARSTRING, identity);
    register(Type.LIST_OF_PASSWORD, Type.LIST_OF_USERNAME, identity);
    register(Type.LIST_OF_PASSWORD, Type.LIST_OF_STRING, identity);
    register(Type.LIST_OF_PASSWORD, Type.LIST_OF_BOOLEAN, invIdentity);
    register(Type.LIST_OF_PASSWORD, Type.LIST_OF_INTEGER_KEY, invIdentity);
    register(Type.LIST_OF_PASSWORD, Type.LIST_OF_STRING_KEY, castListOfStringKeyToList);
    register(Type.LIST_OF_PASSWORD, Type.DEFAULT, new CastToOrNull(Type.LIST_OF_CHARSTRING));

    // CharString -> *
    CastLocaleString castLocaleStringv1 = new CastLocaleString();
    // These instances form the CHARSTRING row, which inheritType later copies into STRING's empty
    // cells; a cell registered only on CHARSTRING after that copy is not seen by STRING.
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
    com.torneno.core.type.string.CastNull castNullString = new com.torneno.core.type.string.CastNull();
    com.torneno.core.type.string.CastRange castRange = new com.torneno.core.type.string.CastRange();
    CastDefault castDefault = new CastDefault();
    CastDictionary castDictionary = new CastDictionary();
    CastRecord castRecord = new CastRecord();
    CastTimestamp castTimestamp = new CastTimestamp();
    CastTime castTime = new CastTime();
    CastDateWithTimezone castDateWithTimezone = new CastDateWithTimezone();
    CastTimestampWithTimezone castTimestampWithTimezone = new CastTimestampWithTimezone();
    // CHARSTRING from itself and from STRING are identity; REFERENCE shares castIntegerKey with
    // INTEGER_KEY, and EVENT shares castStringKey with STRING_KEY.
    register(Type.CHARSTRING, Type.CHARSTRING, identity);
    register(Type.CHARSTRING, Type.STRING, identity);
    register(Type.CHARSTRING, Type.LOCALE_STRING, castLocaleStringv1);
    register(Type.CHARSTRING, Type.INTEGER, castInteger);
    register(Type.CHARSTRING, Type.DOUBLE, castDouble);
    register(Type.CHARSTRING, Type.BIG_RATIONAL, castBigRational);
    register(Type.CHARSTRING, Type.INTEGER_KEY, castIntegerKey);
    register(Type.CHARSTRING, Type.REFERENCE, castIntegerKey);
    register(Type.CHARSTRING, Type.STRING_KEY, castStringKey);
    register(Type.CHARSTRING, Type.EVENT, castStringKey);
    register(Type.CHARSTRING, Type.EMAIL_ADDRESS, identity);
    register(Type.CHARSTRING, Type.BOOLEAN, castBoolean);
    register(Type.CHARSTRING, Type.NULL, castNullString);
    register(Type.CHARSTRING, Type.INTERVAL_Y_M, castIntervalYM);
    register(Type.CHARSTRING, Type.INTERVAL_D_S, castIntervalDS);
    register(Type.CHARSTRING, Type.COMPLEX, castComplex);
    register(Type.CHARSTRING, Type.FRACTION, castFraction);
    register(Type.CHARSTRING, Type.PASSWORD, castPassword);
    register(Type.CHARSTRING, Type.USERID, new com.torneno.core.type.string.CastUserId());
    // Types without a text conversion in this row map to a CastLiteral holding a fixed bracketed
    // label, such as "[Internal Key]" or "[Binary]", with one instance per label.
    register(Type.CHARSTRING, Type.INTERNAL_KEY, new CastLiteral("[Internal Key]"));
    register(Type.CHARSTRING, Type.VARIANT, castVariant);
    register(Type.CHARSTRING, Type.UNION, castVariant);
    register(Type.CHARSTRING, Type.USER_OR_GROUP, castVariant);
    register(Type.CHARSTRING, Type.DOCUMENT_OR_FOLDER, castVariant);
    register(Type.CHARSTRING, Type.EMAIL_RECIPIENT, castVariant);
    register(Type.CHARSTRING, Type.RANGE, castRange);
    register(Type.CHARSTRING, Type.EXTERNAL_KEY, castDefault);
    register(Type.CHARSTRING, Type.EXTERNAL_KEY_UNBOUND, castDefault);
    register(Type.CHARSTRING, Type.DICTIONARY, castDictionary);
    register(Type.CHARSTRING, Type.RECORD, castRecord);
    register(Type.CHARSTRING, Type.DATE, castDate);
    register(Type.CHARSTRING, Type.TIMESTAMP, castTimestamp);
    register(Type.CHARSTRING, Type.TIME, castTime);
    register(Type.CHARSTRING, Type.DATE_WITH_TZ, castDateWithTimezone);
    register(Type.CHARSTRING, Type.TIMESTAMP_WITH_TZ, castTimestampWithTimezone);
    // LIST, BEAN and LIST_OF_BEAN sources each get their own string-package cast.
    register(Type.CHARSTRING, Type.LIST, new CastList());
    register(Type.CHARSTRING, Type.BEAN, new CastBean());
    register(Type.CHARSTRING, Type.LIST_OF_BEAN, new CastListOfBean());
    register(Type.CHARSTRING, Type.CURRENCY, new CastLiteral("[Currency]"));
    register(Type.CHARSTRING, Type.BINARY, new CastLiteral("[Binary]"));
    register(Type.CHARSTRING, Type.ALIAS, new CastLiteral("[Alias]"));
    register(Type.CHARSTRING, Type.ARRAY, new CastLiteral("[Array]"));
    register(Type.CHARSTRING, Type.TREE, new CastLiteral("[Tree]"));
    register(Type.CHARSTRING, Type.WEAK, new CastLiteral("[Weak]"));
    register(Type.CHARSTRING, Type.OPAQUE_PROCESS, new CastLiteral("[Opaque Process]"));
    register(Type.CHARSTRING, Type.OPAQUE_STRING_KEY, new CastLiteral("[Opaque String Key]"));
    register(Type.CHARSTRING, Type.OPAQUE_INTEGER_KEY, new CastLiteral("[Opaque Integer Key]"));
    register(Type.CHARSTRING, Type.FIXED, new CastLiteral("[Fixed Point]"));
    register(Type.CHARSTRING, Type.BLOB, new CastLiteral("[BLOB]"));
    register(Type.CHARSTRING, Type.SECURE_DATA, new CastLiteral("[Secure Data]"));
    register(Type.CHARSTRING, Type.ID_REFERENCE, new CastIdReference());
    register(Type.CHARSTRING, Type.CONTEXT_REFERENCE, new CastContextReference());
    register(Type.CHARSTRING, Type.TYPE, new com.torneno.core.type.string.CastType());

    // List<Charstring> -> *
    register(Type.LIST_OF_CHARSTRING, Type.LIST_OF_CHARSTRING, identity);
    // This CastListOfStringKey is a third instance of that class, separate from the one for
    // LIST_OF_PASSWORD and from castListCsvId for LIST_OF_EVENT.
    register(Type.LIST_OF_CHARSTRING, Type.LIST_OF_INTEGER_KEY, new CastListOfIntegerKey());
    register(Type.LIST_OF_CHARSTRING, Type.LIST_OF_PASSWORD, new CastListOfPassword());
    register(Type.LIST_OF_CHARSTRING, Type.LIST_OF_STRING_KEY, new CastListOfStringKey());

    // List<Event> -> *
    CastListOfStringKey castListCsvId = new CastListOfStringKey();
    register(Type.LIST_OF_EVENT, Type.LIST_OF_STRING_KEY, castListCsvId);

    // String -> *: takes over every CharString cast not registered for String yet
    inheritType(Type.STRING, Type.CHARSTRING);

    // BigRational -> *
    com.torneno.core.type.bigrational.CastNumber castBigRationalToNumber = new com.torneno.core.type.bigrational.CastNumber();
    com.torneno.core.type.bigrational.CastString castBigRationalToString = new com.torneno.core.type.bigrational.CastString();
    // DOUBLE and INTEGER sources share one bigrational number cast, both string types share one
    // string cast, and LIST reuses head.
    register(Type.BIG_RATIONAL, Type.BIG_RATIONAL, identity);
    register(Type.BIG_RATIONAL, Type.DOUBLE, castBigRationalToNumber);
    register(Type.BIG_RATIONAL, Type.INTEGER, castBigRationalToNumber);
    register(Type.BIG_RATIONAL, Type.STRING, castBigRationalToString);
    register(Type.BIG_RATIONAL, Type.CHARSTRING, castBigRationalToString);
    register(Type.BIG_RATIONAL, Type.LIST, head);

    // List<BigRational> -> *
    CastListOfNumber castListBigRationalToListOfNumber = new CastListOfNumber();
    CastListOfString castListBigRationalToListOfString = new CastListOfString();
    register(Type.LIST_OF_BIG_RATIONAL, Type.LIST_OF_BIG_RATIONAL, identity);
    register(Type.LIST_OF_BIG_RATIONAL, Type.LIST_OF_DOUBLE, castListBigRationalToListOfNumber);
    register(Type.LIST_OF_BIG_RATIONAL, Type.LIST_OF_INTEGER, castListBigRationalToListOfNumber);
    register(Type.LIST_OF_BIG_RATIONAL, Type.LIST_OF_STRING, castListBigRationalToListOfString);

    // Double -> *
    com.torneno.core.type.doublefp.CastNumber castDoubleNumber = new com.torneno.core.type.doublefp.CastNumber();
    com.torneno.core.type.doublefp.CastTime castDoubleTime = new com.torneno.core.type.doublefp.CastTime();
    com.torneno.core.type.doublefp.CastString castDoubleString = new com.torneno.core.type.doublefp.CastString();
    com.torneno.core.type.doublefp.CastDateWithTimezone castDoubleDateWithTimezone = new com.torneno.core.type.doublefp.CastDateWithTimezone();
    // DOUBLE is the row later copied onto INTERVAL_D_S, so each cell registered here up to that
    // call also becomes the INTERVAL_D_S conversion for the same source.
    register(Type.DOUBLE, Type.DOUBLE, identity);
    register(Type.DOUBLE, Type.INTEGER, castDoubleNumber);
    register(Type.DOUBLE, Type.BIG_RATIONAL, castDoubleNumber);
    register(Type.DOUBLE, Type.INTERVAL_Y_M, castDoubleNumber);
    register(Type.DOUBLE, Type.BOOLEAN, castDoubleNumber);
    register(Type.DOUBLE, Type.DATE, castDoubleNumber);
    register(Type.DOUBLE, Type.INTEGER_KEY, castDoubleNumber);
    register(Type.DOUBLE, Type.NULL, castNull);
    register(Type.DOUBLE, Type.USERNAME, invIdentity);
    // Identity for INTERVAL_D_S and TIMESTAMP sources; through the copy, INTERVAL_D_S then also
    // gets identity from DOUBLE and from itself.
    register(Type.DOUBLE, Type.INTERVAL_D_S, identity);
    register(Type.DOUBLE, Type.TIMESTAMP, identity);
    register(Type.DOUBLE, Type.COMPLEX, castDoubleNumber);
    register(Type.DOUBLE, Type.USERID, new com.torneno.core.type.doublefp.CastUserId());
    // TIME uses its own doublefp CastTime, unlike DATE and the other numeric sources that share
    // castDoubleNumber.
    register(Type.DOUBLE, Type.TIME, castDoubleTime);
    register(Type.DOUBLE, Type.STRING_KEY, invIdentity);
    register(Type.DOUBLE, Type.STRING, castDoubleString);
    register(Type.DOUBLE, Type.EMAIL_ADDRESS, castDoubleString);
    register(Type.DOUBLE, Type.CHARSTRING, castDoubleString);
    register(Type.DOUBLE, Type.DATE_WITH_TZ, castDoubleDateWithTimezone);
    register(Type.DOUBLE, Type.TIMESTAMP_WITH_TZ, castDoubleNumber);
    register(Type.DOUBLE, Type.FRACTION, castDoubleNumber);
    register(Type.DOUBLE, Type.LIST, head);

    // List<Double> -> *
    com.torneno.core.type.list_of_doublefp.CastListOfNumber castListDoubleToListNumber = new com.torneno.core.type.list_of_doublefp.CastListOfNumber();
    com.torneno.core.type.list_of_doublefp.CastListOfString castListDoubleToListString = new com.torneno.core.type.list_of_doublefp.CastListOfString();
    CastDoubleFilterVariant castDoubleUserOrGroup = new CastDoubleFilterVariant(Type.GROUP);
    // This row is copied to LIST_OF_INTERVAL_D_S by inheritType further down, so every cell
    // registered here before that call also applies to lists of intervals.
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_DOUBLE, identity);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_USERNAME, invIdentity);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_INTERVAL_D_S, identity);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_TIMESTAMP, identity);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_INTEGER, castListDoubleToListNumber);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_BIG_RATIONAL, castListDoubleToListNumber);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_INTEGER_KEY, castListDoubleToListNumber);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_USER_OR_GROUP, castDoubleUserOrGroup);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_EMAIL_RECIPIENT, castDoubleUserOrGroup);
    // The DOCUMENT_OR_FOLDER filter here is a CastDoubleFilterVariant built with null and true,
    // while the integer list row uses a CastFilterVariant built with null and false.
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_DOCUMENT_OR_FOLDER, new CastDoubleFilterVariant(null, true));
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_STRING_KEY, castEmpty);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_STRING, castListDoubleToListString);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_CHARSTRING, castListDoubleToListString);
    register(Type.LIST_OF_DOUBLE, Type.LIST_OF_EMAIL_ADDRESS, castListDoubleToListString);

    // Fraction -> *
    com.torneno.core.type.fraction.CastString castFractionToString = new com.torneno.core.type.fraction.CastString();
    com.torneno.core.type.fraction.CastNumber castFractionToNumber = new com.torneno.core.type.fraction.CastNumber();
    register(Type.FRACTION, Type.FRACTION, identity);
    register(Type.FRACTION, Type.NULL, castNull);
    register(Type.FRACTION, Type.INTEGER, castFractionToNumber);
    register(Type.FRACTION, Type.STRING, castFractionToString);
    register(Type.FRACTION, Type.CHARSTRING, castFractionToString);
    register(Type.FRACTION, Type.DOUBLE, castFractionToNumber);
    register(Type.FRACTION, Type.LIST, head);

    // Interval_Y_M -> *
    CastNumberRound castIntervalYMToNumber = new CastNumberRound();
    CastString castIntervalYMToString = new CastString();
    CastNumber castIntervalYMToDateWithTimezone = new CastNumber();
    // INTERVAL_Y_M reuses the integer-package cast classes as separate instances; INTEGER and
    // BOOLEAN go straight through identity, as in the INTEGER row.
    register(Type.INTERVAL_Y_M, Type.INTERVAL_Y_M, identity);
    register(Type.INTERVAL_Y_M, Type.INTEGER, identity);
    register(Type.INTERVAL_Y_M, Type.BOOLEAN, identity);
    register(Type.INTERVAL_Y_M, Type.NULL, castNull);
    register(Type.INTERVAL_Y_M, Type.LIST, head);
    register(Type.INTERVAL_Y_M, Type.DOUBLE, castIntervalYMToNumber);
    register(Type.INTERVAL_Y_M, Type.STRING, castIntervalYMToString);
    register(Type.INTERVAL_Y_M, Type.CHARSTRING, castIntervalYMToString);
    register(Type.INTERVAL_Y_M, Type.DATE_WITH_TZ, castIntervalYMToDateWithTimezone);
    register(Type.INTERVAL_Y_M, Type.TIMESTAMP_WITH_TZ, castIntervalYMToDateWithTimezone);

    // List<Interval_Y_M> -> *
    register(Type.LIST_OF_INTERVAL_Y_M, Type.LIST_OF_INTEGER, identity);
    register(Type.LIST_OF_INTERVAL_Y_M, Type.LIST_OF_INTERVAL_Y_M, identity);
    register(Type.LIST_OF_INTERVAL_Y_M, Type.LIST_OF_BOOLEAN, identity);

    // Interval_D_S -> *
    inheritType(Type.INTERVAL_D_S, Type.DOUBLE);

    // List<Interval_D_S> -> *
    inheritType(Type.LIST_OF_INTERVAL_D_S, Type.LIST_OF_DOUBLE);

    // Complex -> *
    com.torneno.core.type.complex.CastNumber castComplexToNumber = new com.torneno.core.type.complex.CastNumber();
    // COMPLEX from DEFAULT goes through CastViaDouble rather than either of the two complex casts
    // created here.
    com.torneno.core.type.complex.CastString castComplexToString = new com.torneno.core.type.complex.CastString();
    register(Type.COMPLEX, Type.NULL, castNull);
    register(Type.COMPLEX, Type.COMPLEX, identity);
    register(Type.COMPLEX, Type.DOUBLE, castComplexToNumber);
    register(Type.COMPLEX, Type.INTEGER, castComplexToNumber);
    register(Type.COMPLEX, Type.LIST, head);
    register(Type.COMPLEX, Type.DEFAULT, new CastViaDouble());
    register(Type.COMPLEX, Type.STRING, castComplexToString);
    register(Type.COMPLEX, Type.CHARSTRING, castComplexToString);

    // Userid -> *
    register(Type.USERID, Type.NULL, castNull);
    // USERID takes USERNAME and both string types as identity.
    register(Type.USERID, Type.USERID, identity);
    register(Type.USERID, Type.USERNAME, identity);
    register(Type.USERID, Type.STRING, identity);
    register(Type.USERID, Type.CHARSTRING, identity);
    // The three numeric sources each get a new userid CastNumber; register treats them as
    // unrelated objects, which passes because they sit in different cells.
    register(Type.USERID, Type.INTEGER, new com.torneno.core.type.userid.CastNumber());
    register(Type.USERID, Type.INTEGER_KEY, new com.torneno.core.type.userid.CastNumber());
    register(Type.USERID, Type.DOUBLE, new com.torneno.core.type.userid.CastNumber());

    // List<Userid> -> *
    register(Type.LIST_OF_USERID, Type.LIST_OF_USERID, identity);

    // Opaque Integer -> *
    register(Type.OPAQUE_INTEGER_KEY, Type.NULL, castNull);
    // DEFAULT maps to invIdentity for OPAQUE_INTEGER_KEY, as for REFERENCE and OPAQUE_STRING_KEY
    // below.
    register(Type.OPAQUE_INTEGER_KEY, Type.DEFAULT, invIdentity);
    register(Type.OPAQUE_INTEGER_KEY, Type.LIST, head);

    // List<Opaque Integer> -> *
    register(Type.LIST_OF_OPAQUE_INTEGER_KEY, Type.LIST, new CastInvalidFromGenericList());
    // Only the same-type list is identity; a generic LIST goes through CastInvalidFromGenericList,
    // the class also used for LIST_OF_INTEGER_KEY, LIST_OF_OPAQUE_PROCESS and LIST_OF_BEAN.
    register(Type.LIST_OF_OPAQUE_INTEGER_KEY, Type.LIST_OF_OPAQUE_INTEGER_KEY, identity);
    // List<Opaque Process> -> *
    register(Type.LIST_OF_OPAQUE_PROCESS, Type.LIST, new CastInvalidFromGenericList());

    // Reference -> *
    register(Type.REFERENCE, Type.NULL, castNull);
    // REFERENCE, OPAQUE_INTEGER_KEY and OPAQUE_STRING_KEY follow one shape: castNull for NULL,
    // head for LIST and invIdentity for DEFAULT.
    register(Type.REFERENCE, Type.REFERENCE, identity);
    register(Type.REFERENCE, Type.LIST, head);
    register(Type.REFERENCE, Type.DEFAULT, invIdentity);

    // List<Reference> -> *
    register(Type.LIST_OF_REFERENCE, Type.LIST_OF_REFERENCE, identity);
    // A generic LIST becomes LIST_OF_REFERENCE through list_of_reference CastList, and DEFAULT
    // through the literal below.
    register(Type.LIST_OF_REFERENCE, Type.LIST, new com.torneno.core.type.list_of_reference.CastList());
    // The literal is an empty Integer array created once here.
    register(Type.LIST_OF_REFERENCE, Type.DEFAULT, new CastLiteral(new Integer[] {}));

    // String_key -> *
    register(Type.STRING_KEY, Type.NULL, castNull);
    // STRING_KEY accepts STRING, USERNAME and CHARSTRING as identity, while the password,
    // interval, date, time, integer key and boolean sources map to invIdentity.
    register(Type.STRING_KEY, Type.STRING, identity);
    register(Type.STRING_KEY, Type.USERNAME, identity);
    register(Type.STRING_KEY, Type.CHARSTRING, identity);
    // => invalid
    register(Type.STRING_KEY, Type.PASSWORD, invIdentity);
    register(Type.STRING_KEY, Type.INTERVAL_D_S, invIdentity);
    register(Type.STRING_KEY, Type.INTERVAL_Y_M, invIdentity);
    register(Type.STRING_KEY, Type.TIME, invIdentity);
    register(Type.STRING_KEY, Type.TIMESTAMP, invIdentity);
    register(Type.STRING_KEY, Type.TIMESTAMP_WITH_TZ, invIdentity);
    register(Type.STRING_KEY, Type.DATE, invIdentity);
    register(Type.STRING_KEY, Type.DATE_WITH_TZ, invIdentity);
    register(Type.STRING_KEY, Type.INTEGER_KEY, invIdentity);
    // USERID sources for STRING_KEY and USERNAME each get a new string-package CastUserId, the
    // same class registered for CHARSTRING.
    register(Type.STRING_KEY, Type.USERID, new com.torneno.core.type.string.CastUserId());
    register(Type.STRING_KEY, Type.BOOLEAN, invIdentity);
    register(Type.STRING_KEY, Type.LIST, head);

    // List<String_key> -> *
    CastInvalidToGenericList invalidStringKeyListToList = new CastInvalidToGenericList();
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_STRING_KEY, identity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_USERNAME, identity);
    // => invalid
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_PASSWORD, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_INTERVAL_D_S, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_INTERVAL_Y_M, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_TIMESTAMP, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_TIMESTAMP_WITH_TZ, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_DATE_WITH_TZ, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_INTEGER_KEY, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_DATE, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_TIME, invIdentity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_BOOLEAN, invIdentity);
    // => incompatible list types
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_INTEGER, invalidStringKeyListToList);
    // Integer, opaque and double lists share one CastInvalidToGenericList, while LIST and
    // LIST_OF_EVENT each get a new CastToOrNull aimed at LIST_OF_STRING.
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_OPAQUE_INTEGER_KEY, invalidStringKeyListToList);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_OPAQUE_PROCESS, invalidStringKeyListToList);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_DOUBLE, invalidStringKeyListToList);
    register(Type.LIST_OF_STRING_KEY, Type.LIST, new CastToOrNull(Type.LIST_OF_STRING));
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_EVENT, new CastToOrNull(Type.LIST_OF_STRING));

    // Username -> *
    register(Type.USERNAME, Type.CHARSTRING, identity);
    // EVENT is mapped to castNull, the same instance used for the NULL source.
    register(Type.USERNAME, Type.USERNAME, identity);
    register(Type.USERNAME, Type.STRING, identity);
    register(Type.USERNAME, Type.USERID, new com.torneno.core.type.string.CastUserId());
    register(Type.USERNAME, Type.LIST, head);
    register(Type.USERNAME, Type.STRING_KEY, identity);
    register(Type.USERNAME, Type.OPAQUE_STRING_KEY, identity);
    register(Type.USERNAME, Type.NULL, castNull);
    register(Type.USERNAME, Type.EVENT, castNull);

    // => invalid
    register(Type.USERNAME, Type.OPAQUE_INTEGER_KEY, invIdentity);
    // USERNAME maps each numeric, key, boolean, date and time source in this block to invIdentity.
    register(Type.USERNAME, Type.OPAQUE_PROCESS, invIdentity);
    register(Type.USERNAME, Type.INTEGER_KEY, invIdentity);
    register(Type.USERNAME, Type.INTEGER, invIdentity);
    register(Type.USERNAME, Type.DOUBLE, invIdentity);
    register(Type.USERNAME, Type.BOOLEAN, invIdentity);
    register(Type.USERNAME, Type.DOCUMENT_OR_FOLDER, invIdentity);
    register(Type.USERNAME, Type.DATE, invIdentity);
    register(Type.USERNAME, Type.DATE_WITH_TZ, invIdentity);
    register(Type.USERNAME, Type.INTERVAL_D_S, invIdentity);
    register(Type.USERNAME, Type.INTERVAL_Y_M, invIdentity);
    register(Type.USERNAME, Type.TIME, invIdentity);
    register(Type.USERNAME, Type.TIMESTAMP, invIdentity);
    register(Type.USERNAME, Type.TIMESTAMP_WITH_TZ, invIdentity);

    // SAFE_URI -> *
    register(Type.SAFE_URI, Type.SAFE_URI, identity);
    register(Type.SAFE_URI, Type.STRING, new com.torneno.core.type.safe_uri.CastString());
    register(Type.SAFE_URI, Type.CHARSTRING, new com.torneno.core.type.safe_uri.CastString());
    register(Type.SAFE_URI, Type.LIST, head);
    register(Type.SAFE_URI, Type.DEFAULT, invIdentity);

    // List<SAFE_URI> -> *
    register(Type.LIST_OF_SAFE_URI, Type.LIST_OF_SAFE_URI, identity);
    register(Type.LIST_OF_SAFE_URI, Type.LIST_OF_STRING, new com.torneno.core.type.safe_uri.CastListOfString());
    register(Type.LIST_OF_SAFE_URI, Type.LIST_OF_CHARSTRING, new com.torneno.core.type.safe_uri.CastListOfString());
    register(Type.LIST_OF_SAFE_URI, Type.DEFAULT, invIdentity);

    // RECORD_REFERENCE -> *
    register(Type.DEFAULT, Type.RECORD_REFERENCE, invIdentity);
    // RECORD_REFERENCE is registered both ways with DEFAULT and the string types: cells towards
    // RECORD_REFERENCE use invIdentity, while STRING, CHARSTRING and STRING_KEY from
    // RECORD_REFERENCE are identity.
    register(Type.RECORD_REFERENCE, Type.DEFAULT, invIdentity);
    register(Type.RECORD_REFERENCE, Type.STRING, invIdentity);
    register(Type.RECORD_REFERENCE, Type.CHARSTRING, invIdentity);
    register(Type.RECORD_REFERENCE, Type.STRING_KEY, invIdentity);
    // Registered on STRING as well as CHARSTRING because inheritType copied the CHARSTRING row
    // earlier and does not see later CHARSTRING cells; the same pairing recurs for ENCRYPTED_TEXT
    // and EVALUATION_ERROR below.
    register(Type.STRING, Type.RECORD_REFERENCE, identity);
    register(Type.CHARSTRING, Type.RECORD_REFERENCE, identity);
    register(Type.STRING_KEY, Type.RECORD_REFERENCE, identity);
    register(Type.RECORD_REFERENCE, Type.RECORD_REFERENCE, identity);
    // A LIST_OF_RECORD_REFERENCE source uses head here, whereas LIST_OF_RECORD_REFERENCE from a
    // single RECORD_REFERENCE goes through CastListDefault.
    register(Type.RECORD_REFERENCE, Type.LIST_OF_RECORD_REFERENCE, head);
    register(Type.RECORD_REFERENCE, Type.NULL, castNull);

    // List<RECORD_REFERENCE> -> *
    register(Type.DEFAULT, Type.LIST_OF_RECORD_REFERENCE, invIdentity);
    // Both directions between LIST_OF_RECORD_REFERENCE and DEFAULT, LIST_OF_DEFAULT and LIST use
    // invIdentity, while the three string-like list targets take it as identity.
    register(Type.LIST_OF_RECORD_REFERENCE, Type.DEFAULT, invIdentity);
    register(Type.LIST_OF_DEFAULT, Type.LIST_OF_RECORD_REFERENCE, invIdentity);
    register(Type.LIST_OF_RECORD_REFERENCE, Type.LIST_OF_DEFAULT, invIdentity);
    register(Type.LIST, Type.LIST_OF_RECORD_REFERENCE, invIdentity);
    register(Type.LIST_OF_RECORD_REFERENCE, Type.LIST, invIdentity);
    register(Type.LIST_OF_RECORD_REFERENCE, Type.STRING, invIdentity);
    register(Type.LIST_OF_RECORD_REFERENCE, Type.CHARSTRING, invIdentity);
    register(Type.LIST_OF_RECORD_REFERENCE, Type.STRING_KEY, invIdentity);
    register(Type.LIST_OF_STRING, Type.LIST_OF_RECORD_REFERENCE, identity);
    register(Type.LIST_OF_CHARSTRING, Type.LIST_OF_RECORD_REFERENCE, identity);
    register(Type.LIST_OF_STRING_KEY, Type.LIST_OF_RECORD_REFERENCE, identity);
    register(Type.LIST_OF_RECORD_REFERENCE, Type.RECORD_REFERENCE, new CastListDefault());
    register(Type.LIST_OF_RECORD_REFERENCE, Type.LIST_OF_RECORD_REFERENCE, identity);
    register(Type.LIST_OF_RECORD_REFERENCE, Type.NULL, castNull);

    // RECORDTYPE_UUID -> *
    CastRecordTypeUuid castRecordTypeUuid = new CastRecordTypeUuid(RecordTypeManager.getInstance());
    // RecordTypeManager.getInstance() is called during Cast class initialization, so the manager
    // must be obtainable at that point; one CastRecordTypeUuid serves both the single and the list
    // UUID source, both with DEFERRED as target.
    register(Type.DEFERRED, Type.RECORDTYPE_UUID, castRecordTypeUuid);
    register(Type.DEFERRED, Type.LIST_OF_RECORDTYPE_UUID, castRecordTypeUuid);

    // List<Username> -> *
    CastFilterVariant castUsernameUserOrGroup = new CastFilterVariant(Type.USERNAME);
    // String and string-key lists are identity, and user-or-group or e-mail recipient lists go
    // through one CastFilterVariant built with Type.USERNAME.
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_USERNAME, identity);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_STRING, identity);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_STRING_KEY, identity);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_OPAQUE_STRING_KEY, identity);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_USER_OR_GROUP, castUsernameUserOrGroup);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_EMAIL_RECIPIENT, castUsernameUserOrGroup);

    // castEmpty is registered for the numeric, key, boolean, document, date, time, interval and
    // event list sources, the same instance used in other list rows.
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_INTEGER, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_DOUBLE, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_OPAQUE_INTEGER_KEY, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_OPAQUE_PROCESS, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_INTEGER_KEY, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_BOOLEAN, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_DOCUMENT_OR_FOLDER, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_DATE, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_DATE_WITH_TZ, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_INTERVAL_D_S, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_INTERVAL_Y_M, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_TIME, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_TIMESTAMP, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_TIMESTAMP_WITH_TZ, castEmpty);
    register(Type.LIST_OF_USERNAME, Type.LIST_OF_EVENT, castEmpty);

    // Opaque String -> *
    register(Type.OPAQUE_STRING_KEY, Type.NULL, castNull);
    register(Type.OPAQUE_STRING_KEY, Type.LIST, head);
    register(Type.OPAQUE_STRING_KEY, Type.DEFAULT, invIdentity);

    // List<Opaque String> -> *
    register(Type.LIST_OF_OPAQUE_STRING_KEY, Type.LIST_OF_OPAQUE_STRING_KEY, identity);

    // Boolean -> *
    com.torneno.core.type.bool.CastNumber castBooleanToNumber = new com.torneno.core.type.bool.CastNumber();
    // DATE, TIMESTAMP and both time-zone types use CastNumberTrue, INTERVAL_D_S uses
    // CastNumberFloor, and the other numeric sources, TIME included, share the bool CastNumber;
    // the list row below follows the same split.
    CastNumberTrue castBooleanToNumberTrue = new CastNumberTrue();
    CastNumberFloor castBooleanToNumberFloor = new CastNumberFloor();
    com.torneno.core.type.bool.CastString castBooleanToString = new com.torneno.core.type.bool.CastString();
    register(Type.BOOLEAN, Type.NULL, castNull);
    register(Type.BOOLEAN, Type.BOOLEAN, identity);
    register(Type.BOOLEAN, Type.INTEGER, castBooleanToNumber);
    register(Type.BOOLEAN, Type.DOUBLE, castBooleanToNumber);
    register(Type.BOOLEAN, Type.INTERVAL_Y_M, castBooleanToNumber);
    register(Type.BOOLEAN, Type.INTERVAL_D_S, castBooleanToNumberFloor);
    register(Type.BOOLEAN, Type.DATE, castBooleanToNumberTrue);
    register(Type.BOOLEAN, Type.TIMESTAMP, castBooleanToNumberTrue);
    register(Type.BOOLEAN, Type.TIME, castBooleanToNumber);
    register(Type.BOOLEAN, Type.INTEGER_KEY, castBooleanToNumber);
    register(Type.BOOLEAN, Type.LIST, head);
    register(Type.BOOLEAN, Type.COMPLEX, castBooleanToNumber);
    register(Type.BOOLEAN, Type.FRACTION, castBooleanToNumber);
    register(Type.BOOLEAN, Type.DATE_WITH_TZ, castBooleanToNumberTrue);
    register(Type.BOOLEAN, Type.TIMESTAMP_WITH_TZ, castBooleanToNumberTrue);
    register(Type.BOOLEAN, Type.STRING, castBooleanToString);
    register(Type.BOOLEAN, Type.CHARSTRING, castBooleanToString);

    // List<Boolean> -> *
    com.torneno.core.type.list_of_bool.CastListOfNumber castBooleanListToNumberList = new com.torneno.core.type.list_of_bool.CastListOfNumber();
    CastListOfNumberTrue castBooleanListToNumberListTrue = new CastListOfNumberTrue();
    CastListOfNumberFloor castBooleanListToNumberListFloor = new CastListOfNumberFloor();
    com.torneno.core.type.list_of_bool.CastListOfString castBooleanListToStringList = new com.torneno.core.type.list_of_bool.CastListOfString();
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_BOOLEAN, identity);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_INTEGER, castBooleanListToNumberList);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_DOUBLE, castBooleanListToNumberList);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_INTERVAL_Y_M, castBooleanListToNumberList);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_INTERVAL_D_S, castBooleanListToNumberListFloor);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_DATE, castBooleanListToNumberListTrue);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_TIMESTAMP, castBooleanListToNumberListTrue);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_TIME, castBooleanListToNumberList);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_INTEGER_KEY, castBooleanListToNumberList);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_FRACTION, castBooleanListToNumberList);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_DATE_WITH_TZ, castBooleanListToNumberListTrue);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_TIMESTAMP_WITH_TZ, castBooleanListToNumberListTrue);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_STRING, castBooleanListToStringList);
    register(Type.LIST_OF_BOOLEAN, Type.LIST_OF_CHARSTRING, castBooleanListToStringList);

    // Null -> *
    register(Type.NULL, Type.DEFAULT, castNull);

    // User_or_group -> *
    com.torneno.core.type.variant.CastString castUserOrGroupFromString = new com.torneno.core.type.variant.CastString(Type.USERNAME);
    // One variant CastString built with Type.USERNAME handles all three text sources;
    // EMAIL_RECIPIENT creates a second instance built the same way.
    register(Type.USER_OR_GROUP, Type.STRING, castUserOrGroupFromString);
    register(Type.USER_OR_GROUP, Type.USERNAME, castUserOrGroupFromString);
    register(Type.USER_OR_GROUP, Type.CHARSTRING, castUserOrGroupFromString);

    // List<User_or_group> -> *
    register(Type.LIST_OF_USER_OR_GROUP, Type.LIST_OF_STRING, new com.torneno.core.type.list_of_variant.CastListOfString(Type.USERNAME));
    // Integer and double lists each get a separate list_of_union CastNumber built with Type.GROUP.
    register(Type.LIST_OF_USER_OR_GROUP, Type.LIST_OF_INTEGER, new com.torneno.core.type.list_of_union.CastNumber(Type.GROUP));
    register(Type.LIST_OF_USER_OR_GROUP, Type.LIST_OF_DOUBLE, new com.torneno.core.type.list_of_union.CastNumber(Type.GROUP));

    // Email_recipient -> *
    com.torneno.core.type.variant.CastString castEmailRecipFromString = new com.torneno.core.type.variant.CastString(Type.USERNAME);
    register(Type.EMAIL_RECIPIENT, Type.STRING, castEmailRecipFromString);
    register(Type.EMAIL_RECIPIENT, Type.USERNAME, castEmailRecipFromString);
    register(Type.EMAIL_RECIPIENT, Type.CHARSTRING, castEmailRecipFromString);

    // LIST_OF_GROUP uses a list_of_union CastNumber built with Type.GROUP, the class also used on
    // LIST_OF_USER_OR_GROUP.
    register(Type.LIST_OF_EMAIL_RECIPIENT, Type.LIST_OF_GROUP, new com.torneno.core.type.list_of_union.CastNumber(Type.GROUP));
    register(Type.LIST_OF_EMAIL_RECIPIENT, Type.LIST_OF_STRING, new com.torneno.core.type.list_of_email_recipient.CastListOfString());
    register(Type.LIST_OF_EMAIL_RECIPIENT, Type.LIST, new com.torneno.core.type.list_of_email_recipient.CastList());

    // Variant -> *
    register(Type.VARIANT, Type.DEFAULT, new CastAny());
    // VARIANT and UNION from DEFAULT get CastAny and union CastDefault respectively.
    register(Type.UNION, Type.DEFAULT, new com.torneno.core.type.union.CastDefault());

    // List<DOCUMENT_OR_FOLDER> -> *
    register(Type.LIST_OF_DOCUMENT_OR_FOLDER, Type.LIST_OF_INTEGER, new com.torneno.core.type.list_of_union.CastNumber(Type.DOCUMENT));
    // Integer, double and document lists use Type.DOCUMENT, folder lists Type.FOLDER, and
    // LIST_OF_USER_OR_GROUP the generic list CastList.
    register(Type.LIST_OF_DOCUMENT_OR_FOLDER, Type.LIST_OF_DOUBLE, new com.torneno.core.type.list_of_union.CastNumber(Type.DOCUMENT));
    register(Type.LIST_OF_DOCUMENT_OR_FOLDER, Type.LIST_OF_DOCUMENT, new com.torneno.core.type.list_of_union.CastNumber(Type.DOCUMENT));
    register(Type.LIST_OF_DOCUMENT_OR_FOLDER, Type.LIST_OF_FOLDER, new com.torneno.core.type.list_of_union.CastNumber(Type.FOLDER));
    register(Type.LIST_OF_DOCUMENT_OR_FOLDER, Type.LIST_OF_USER_OR_GROUP, new com.torneno.core.type.list.CastList());

    // Date -> *
    com.torneno.core.type.date.CastNumber castDateToNumber = new com.torneno.core.type.date.CastNumber();
    // The date CastNumber serves DOUBLE, TIMESTAMP and both time-zone sources and CastString both
    // text types; INTERVAL_D_S and the opaque sources map to invIdentity.
    com.torneno.core.type.date.CastString castDateToString = new com.torneno.core.type.date.CastString();
    com.torneno.core.type.date.CastIdentity castDateToIntervalDS = new com.torneno.core.type.date.CastIdentity();
    register(Type.DATE, Type.NULL, castNull);
    register(Type.DATE, Type.DATE, identity);
    // DATE from INTEGER goes through date CastIdentity rather than the shared identity used for
    // DATE from DATE.
    register(Type.DATE, Type.INTEGER, castDateToIntervalDS);
    register(Type.DATE, Type.INTERVAL_D_S, invIdentity);
    register(Type.DATE, Type.OPAQUE_PROCESS, invIdentity);
    register(Type.DATE, Type.OPAQUE_STRING_KEY, invIdentity);
    register(Type.DATE, Type.LIST, head);
    register(Type.DATE, Type.DOUBLE, castDateToNumber);
    register(Type.DATE, Type.TIMESTAMP, castDateToNumber);
    register(Type.DATE, Type.DATE_WITH_TZ, castDateToNumber);
    register(Type.DATE, Type.TIMESTAMP_WITH_TZ, castDateToNumber);
    register(Type.DATE, Type.STRING, castDateToString);
    register(Type.DATE, Type.CHARSTRING, castDateToString);

    // List<Date> -> *
    com.torneno.core.type.date.CastIdentity castDateListToIntervalDSList = new com.torneno.core.type.date.CastIdentity();
    // A separate date CastIdentity instance is used for the list of integers, not
    // castDateToIntervalDS.
    register(Type.LIST_OF_DATE, Type.LIST_OF_DATE, identity);
    register(Type.LIST_OF_DATE, Type.LIST_OF_INTEGER, castDateListToIntervalDSList);
    register(Type.LIST_OF_DATE, Type.LIST_OF_TIME, invIdentity);
    register(Type.LIST_OF_DATE, Type.LIST_OF_INTERVAL_D_S, invIdentity);
    register(Type.LIST_OF_DATE, Type.LIST_OF_OPAQUE_PROCESS, castEmpty);
    register(Type.LIST_OF_DATE, Type.LIST_OF_OPAQUE_STRING_KEY, castEmpty);

    // TIME -> *
    com.torneno.core.type.time.CastNumberRound castTimeToNumber = new com.torneno.core.type.time.CastNumberRound();
    // TIME from TIMESTAMP_WITH_TZ uses a second rounding cast built with NULL_TIME twice, instead
    // of the castTimeToNumber shared by DOUBLE, TIMESTAMP and INTERVAL_D_S.
    com.torneno.core.type.time.CastNumber castTimeToIntervalDS = new com.torneno.core.type.time.CastNumber();
    com.torneno.core.type.time.CastString castTimeToString = new com.torneno.core.type.time.CastString();
    register(Type.TIME, Type.TIME, identity);
    register(Type.TIME, Type.NULL, castNull);
    // A CastInvalid built with NULL_TIME, separate from the argument-less invIdentity used
    // elsewhere.
    register(Type.TIME, Type.DEFAULT, new CastInvalid(NULL_TIME));
    register(Type.TIME, Type.LIST, head);
    register(Type.TIME, Type.DOUBLE, castTimeToNumber);
    register(Type.TIME, Type.TIMESTAMP, castTimeToNumber);
    register(Type.TIME, Type.TIMESTAMP_WITH_TZ, new com.torneno.core.type.time.CastNumberRound(NULL_TIME, NULL_TIME));
    register(Type.TIME, Type.INTERVAL_D_S, castTimeToNumber);
    // DATE and DATE_WITH_TZ sources each get a CastLiteral holding the boxed value 0.
    register(Type.TIME, Type.DATE, new CastLiteral(0));
    register(Type.TIME, Type.DATE_WITH_TZ, new CastLiteral(0));
    register(Type.TIME, Type.INTEGER, castTimeToIntervalDS);
    register(Type.TIME, Type.STRING, castTimeToString);
    register(Type.TIME, Type.CHARSTRING, castTimeToString);
    // These LIST_OF_TIME cells are set in init, before registerInvalidDateTime adds its own
    // LIST_OF_TIME cells, which use different sources.
    register(Type.LIST_OF_TIME, Type.LIST_OF_TIME, identity);
    register(Type.LIST_OF_TIME, Type.LIST, new com.torneno.core.type.list.CastList());
    register(Type.LIST_OF_TIME, Type.NULL, castNull);

    // List<Time> -> *
    register(Type.LIST_OF_TIME, Type.DATE, new com.torneno.core.type.time.CastListDefault(Integer.valueOf(0)));
    // One CastListDefault built with NULL_TIME serves the long run of scalar sources below; DATE
    // gets its own built with 0, and DEFAULT its own built with Integer.MIN_VALUE.
    com.torneno.core.type.time.CastListDefault castTimeListToIntArray = new com.torneno.core.type.time.CastListDefault(NULL_TIME);
    register(Type.LIST_OF_TIME, Type.INTEGER, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.CURRENCY, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.BINARY, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.BEAN, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.FIXED, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.TIMESTAMP_WITH_TZ, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.BLOB, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.SECURE_DATA, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.OPAQUE_INTEGER_KEY, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.OPAQUE_STRING_KEY, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.OPAQUE_PROCESS, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.COMPLEX, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.FRACTION, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.REFERENCE, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.RANGE, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.EXTERNAL_KEY, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.EXTERNAL_KEY_UNBOUND, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.INTEGER_KEY, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.IGNORE, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.ID_REFERENCE, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.ALIAS, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.ENUM, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.DICTIONARY, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.RECORD, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.WEAK, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.PROCESS_MODEL_FOLDER, castTimeListToIntArray);
    register(Type.LIST_OF_TIME, Type.LINKS_CHANNEL_FOLDER, castTimeListToIntArray);
    // DEFAULT gets a CastListDefault built with Integer.MIN_VALUE, while LIST_OF_BEAN maps to
    // CastInvalidToGenericList.
    register(Type.LIST_OF_TIME, Type.DEFAULT, new com.torneno.core.type.time.CastListDefault(Integer.valueOf(Integer.MIN_VALUE)));
    register(Type.LIST_OF_TIME, Type.LIST_OF_BEAN, new CastInvalidToGenericList());

    // Timestamp -> *
    com.torneno.core.type.timestamp.CastNumber castTimestampToNumber = new com.torneno.core.type.timestamp.CastNumber();
    com.torneno.core.type.timestamp.CastString castTimestampToString = new com.torneno.core.type.timestamp.CastString();
    com.torneno.core.type.timestamp.CastIdentity castTimestampToDouble = new com.torneno.core.type.timestamp.CastIdentity();
    register(Type.TIMESTAMP, Type.NULL, castNull);
    register(Type.TIMESTAMP, Type.LIST, head);
    // TIMESTAMP from itself and from DOUBLE use timestamp CastIdentity rather than the shared
    // identity; a second instance of that class serves LIST_OF_TIMESTAMP from LIST_OF_DOUBLE.
    register(Type.TIMESTAMP, Type.TIMESTAMP, castTimestampToDouble);
    register(Type.TIMESTAMP, Type.DOUBLE, castTimestampToDouble);
    register(Type.TIMESTAMP, Type.INTERVAL_D_S, invIdentity);
    register(Type.TIMESTAMP, Type.DATE, castTimestampToNumber);
    register(Type.TIMESTAMP, Type.INTEGER, castTimestampToNumber);
    register(Type.TIMESTAMP, Type.TIMESTAMP_WITH_TZ, castTimestampToNumber);
    register(Type.TIMESTAMP, Type.DATE_WITH_TZ, castTimestampToNumber);
    register(Type.TIMESTAMP, Type.STRING, castTimestampToString);
    register(Type.TIMESTAMP, Type.CHARSTRING, castTimestampToString);

    // List<Timestamp> -> *
    com.torneno.core.type.timestamp.CastIdentity castTimestampToListDouble = new com.torneno.core.type.timestamp.CastIdentity();
    // Only three cells are set for this list here; registerInvalidDateTime adds its sources
    // afterwards.
    register(Type.LIST_OF_TIMESTAMP, Type.LIST_OF_DOUBLE, castTimestampToListDouble);
    register(Type.LIST_OF_TIMESTAMP, Type.LIST_OF_INTERVAL_D_S, invIdentity);
    register(Type.LIST_OF_TIMESTAMP, Type.LIST_OF_TIME, invIdentity);

    // Date_with_tz -> *
    com.torneno.core.type.date_with_tz.CastNumber castDateWithTimezoneToNumber = new com.torneno.core.type.date_with_tz.CastNumber();
    com.torneno.core.type.date_with_tz.CastTimestamp castDateWithTimezoneToTimestamp = new com.torneno.core.type.date_with_tz.CastTimestamp();
    com.torneno.core.type.date_with_tz.CastTimestampWithTimezone castDateWithTimezoneToTimestampWithTimezone = new com.torneno.core.type.date_with_tz.CastTimestampWithTimezone();
    com.torneno.core.type.date_with_tz.CastString castDateWithTimezoneToString = new com.torneno.core.type.date_with_tz.CastString();
    register(Type.DATE_WITH_TZ, Type.NULL, castNull);
    register(Type.DATE_WITH_TZ, Type.DATE_WITH_TZ, identity);
    register(Type.DATE_WITH_TZ, Type.LIST, head);
    register(Type.DATE_WITH_TZ, Type.INTERVAL_D_S, invIdentity);
    // DATE, INTEGER and DOUBLE share one date_with_tz CastNumber, while TIMESTAMP and
    // TIMESTAMP_WITH_TZ each have their own class.
    register(Type.DATE_WITH_TZ, Type.DATE, castDateWithTimezoneToNumber);
    register(Type.DATE_WITH_TZ, Type.INTEGER, castDateWithTimezoneToNumber);
    register(Type.DATE_WITH_TZ, Type.DOUBLE, castDateWithTimezoneToNumber);
    register(Type.DATE_WITH_TZ, Type.STRING, castDateWithTimezoneToString);
    register(Type.DATE_WITH_TZ, Type.CHARSTRING, castDateWithTimezoneToString);
    register(Type.DATE_WITH_TZ, Type.TIMESTAMP, castDateWithTimezoneToTimestamp);
    register(Type.DATE_WITH_TZ, Type.TIMESTAMP_WITH_TZ, castDateWithTimezoneToTimestampWithTimezone);

    // List<DateWithTimezone> -> *
    register(Type.LIST_OF_DATE_WITH_TZ, Type.LIST_OF_INTERVAL_D_S, invIdentity);
    register(Type.LIST_OF_DATE_WITH_TZ, Type.LIST_OF_TIME, invIdentity);

    // TimestampWithTimezone -> *
    com.torneno.core.type.timestamp_with_tz.CastNumber castTimestampWithTimezoneToNumber = new com.torneno.core.type.timestamp_with_tz.CastNumber();
    com.torneno.core.type.timestamp_with_tz.CastDateWithTimezone castTimestampWithTimezoneToDateWithTimezone = new com.torneno.core.type.timestamp_with_tz.CastDateWithTimezone();
    com.torneno.core.type.timestamp_with_tz.CastString castTimestampWithTimezoneToString = new com.torneno.core.type.timestamp_with_tz.CastString();
    register(Type.TIMESTAMP_WITH_TZ, Type.NULL, castNull);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP_WITH_TZ, identity);
    register(Type.TIMESTAMP_WITH_TZ, Type.INTERVAL_D_S, invIdentity);
    register(Type.TIMESTAMP_WITH_TZ, Type.LIST, head);
    register(Type.TIMESTAMP_WITH_TZ, Type.DATE, castTimestampWithTimezoneToNumber);
    register(Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP, castTimestampWithTimezoneToNumber);
    register(Type.TIMESTAMP_WITH_TZ, Type.INTEGER, castTimestampWithTimezoneToNumber);
    register(Type.TIMESTAMP_WITH_TZ, Type.DOUBLE, castTimestampWithTimezoneToNumber);
    register(Type.TIMESTAMP_WITH_TZ, Type.DATE_WITH_TZ, castTimestampWithTimezoneToDateWithTimezone);
    register(Type.TIMESTAMP_WITH_TZ, Type.STRING, castTimestampWithTimezoneToString);
    register(Type.TIMESTAMP_WITH_TZ, Type.CHARSTRING, castTimestampWithTimezoneToString);

    // List<TimestampWithTimezone> -> *
    register(Type.LIST_OF_TIMESTAMP_WITH_TZ, Type.LIST_OF_TIME, invIdentity);
    register(Type.LIST_OF_TIMESTAMP_WITH_TZ, Type.LIST_OF_INTERVAL_D_S, invIdentity);

    // List -> *
    register(Type.LIST, Type.LIST, new com.torneno.core.type.list.CastList());
    // LIST from LIST uses a list CastList instance separate from those registered for LIST_OF_TIME
    // and LIST_OF_DOCUMENT_OR_FOLDER.
    register(Type.LIST, Type.NULL, castNull);
    // A new CastListDefault, separate from the one on LIST_OF_RECORD_REFERENCE.
    register(Type.LIST, Type.DEFAULT, new CastListDefault());
    register(Type.LIST, Type.LIST_OF_INTEGER_KEY, new CastInvalidToGenericList());
    register(Type.LIST, Type.LIST_OF_BEAN, new CastInvalidToGenericList());

    // Dictionary -> *
    register(Type.DICTIONARY, Type.DICTIONARY, new com.torneno.core.type.dictionary.CastDictionary());
    // DICTIONARY from LIST uses CastEmptyListOrInvalid instead of head.
    register(Type.DICTIONARY, Type.RECORD, new com.torneno.core.type.dictionary.CastRecord());
    register(Type.DICTIONARY, Type.LIST, new CastEmptyListOrInvalid());
    register(Type.DICTIONARY, Type.DEFAULT, invIdentity);

    // DEFAULT as a target from LIST uses CastListToDefault.
    register(Type.DEFAULT, Type.LIST, new CastListToDefault());

    // Record -> *
    register(Type.RECORD, Type.LIST, new com.torneno.core.type.record.CastList());
    // RECORD from RECORD and from DICTIONARY use the same class, CastFieldAddressable, built with
    // false and with true respectively.
    register(Type.RECORD, Type.RECORD, new CastFieldAddressable(false));
    register(Type.RECORD, Type.DICTIONARY, new CastFieldAddressable(true));

    // Reference -> *
    register(Type.CONTEXT_REFERENCE, Type.ID_REFERENCE, new com.torneno.core.type.context_reference.CastIdReference());
    // Both directions between ID_REFERENCE and CONTEXT_REFERENCE use context_reference
    // CastIdReference, as two instances.
    register(Type.ID_REFERENCE, Type.CONTEXT_REFERENCE, new com.torneno.core.type.context_reference.CastIdReference());
    register(Type.ID_REFERENCE, Type.ID_REFERENCE, identity);
    register(Type.CONTEXT_REFERENCE, Type.CONTEXT_REFERENCE, identity);
    register(Type.DEFAULT, Type.CONTEXT_REFERENCE, new com.torneno.core.type.context_reference.CastContextReference());

    // Ignore -> *
    register(Type.IGNORE, Type.DEFAULT, invIdentity);

    // Bean -> *
    register(Type.BEAN, Type.BEAN, identity);
    // BEAN accepts itself through identity, and DEFAULT maps to invIdentity.
    register(Type.BEAN, Type.DEFAULT, invIdentity);

    // Type -> *
    com.torneno.core.type.type.CastNumber castTypeToNumber = new com.torneno.core.type.type.CastNumber();
    // TYPE from INTEGER uses the type CastNumber; INTEGER from TYPE was registered earlier with
    // the integer CastType.
    register(Type.TYPE, Type.TYPE, identity);
    register(Type.TYPE, Type.INTEGER, castTypeToNumber);

    // List<Bean> -> *
    register(Type.LIST_OF_BEAN, Type.LIST, new CastInvalidFromGenericList());

    // SAVE -> *
    register(Type.SAVE, Type.STRING, identity);
    register(Type.SAVE, Type.CONTEXT_REFERENCE, invIdentity);
    register(Type.SAVE, Type.LIST_OF_SAVE, invIdentity);
    register(Type.SAVE, Type.LIST, head);
    // A single REACTION_TREE becomes SAVE through save CastReactionTree and LIST_OF_SAVE through
    // list_of_save CastReactionTree, while LIST_OF_REACTION_TREE sources map to invIdentity for
    // both.
    register(Type.SAVE, Type.REACTION_TREE, new CastReactionTree());

    // LIST OF SAVE -> *
    register(Type.LIST_OF_SAVE, Type.REACTION_TREE, new com.torneno.core.type.list_of_save.CastReactionTree());
    register(Type.LIST_OF_SAVE, Type.LIST_OF_REACTION_TREE, invIdentity);
    register(Type.SAVE, Type.LIST_OF_REACTION_TREE, invIdentity);

    // CHART_COLOR -> *
    register(Type.CHART_COLOR, Type.CHART_COLOR, identity);
    register(Type.CHART_COLOR, Type.STRING, new com.torneno.core.type.chart_color.CastString());
    register(Type.CHART_COLOR, Type.CHARSTRING, new com.torneno.core.type.chart_color.CastString());
    register(Type.CHART_COLOR, Type.LIST, head);
    register(Type.CHART_COLOR, Type.DEFAULT, invIdentity);

    // List of Chart Colors -> *
    register(Type.LIST_OF_CHART_COLOR, Type.LIST_OF_CHART_COLOR, identity);
    // Chart color lists follow the scalar rule: same-type identity, both string list types through
    // two chart_color CastListOfString instances, and DEFAULT through invIdentity.
    register(Type.LIST_OF_CHART_COLOR, Type.LIST_OF_STRING, new com.torneno.core.type.chart_color.CastListOfString());
    register(Type.LIST_OF_CHART_COLOR, Type.LIST_OF_CHARSTRING, new com.torneno.core.type.chart_color.CastListOfString());
    register(Type.LIST_OF_CHART_COLOR, Type.DEFAULT, invIdentity);

    // Encrypted to -> *
    register(Type.ENCRYPTED_TEXT, Type.CHARSTRING, invIdentity);
    // ENCRYPTED_TEXT is paired with invIdentity against each scalar source listed, and CHARSTRING,
    // STRING, INTEGER, DOUBLE, INTEGER_KEY and DEFERRED are also registered in the opposite
    // direction. The STRING cells are set explicitly because the earlier copy from CHARSTRING does
    // not include them.
    register(Type.CHARSTRING, Type.ENCRYPTED_TEXT, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.STRING, invIdentity);
    register(Type.STRING, Type.ENCRYPTED_TEXT, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.LOCALE_STRING, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.INTEGER, invIdentity);
    register(Type.INTEGER, Type.ENCRYPTED_TEXT, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.DOUBLE, invIdentity);
    register(Type.DOUBLE, Type.ENCRYPTED_TEXT, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.INTEGER_KEY, invIdentity);
    register(Type.INTEGER_KEY, Type.ENCRYPTED_TEXT, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.REFERENCE, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.STRING_KEY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.EVENT, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.EMAIL_ADDRESS, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.BOOLEAN, invIdentity);
    // NULL uses a new CastNull rather than the shared castNull; the cell is otherwise empty, so
    // register accepts it.
    register(Type.ENCRYPTED_TEXT, Type.NULL, new CastNull());
    register(Type.ENCRYPTED_TEXT, Type.INTERVAL_Y_M, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.INTERVAL_D_S, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.COMPLEX, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.FRACTION, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.PASSWORD, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.USERID, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.INTERNAL_KEY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.VARIANT, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.UNION, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.USER_OR_GROUP, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.DOCUMENT_OR_FOLDER, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.EMAIL_RECIPIENT, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.RANGE, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.EXTERNAL_KEY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.EXTERNAL_KEY_UNBOUND, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.DICTIONARY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.RECORD, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.DATE, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.TIMESTAMP, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.TIME, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.DATE_WITH_TZ, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.TIMESTAMP_WITH_TZ, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.LIST, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.BEAN, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.LIST_OF_BEAN, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.CURRENCY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.BINARY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.ALIAS, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.ARRAY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.TREE, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.WEAK, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.OPAQUE_PROCESS, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.OPAQUE_STRING_KEY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.OPAQUE_INTEGER_KEY, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.FIXED, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.BLOB, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.SECURE_DATA, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.ID_REFERENCE, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.CONTEXT_REFERENCE, invIdentity);
    register(Type.ENCRYPTED_TEXT, Type.TYPE, invIdentity);
    // DEFERRED is paired with ENCRYPTED_TEXT in both directions.
    register(Type.ENCRYPTED_TEXT, Type.DEFERRED, invIdentity);
    register(Type.DEFERRED, Type.ENCRYPTED_TEXT, invIdentity);

    // Same-type cells use identity, and DECRYPTED_TEXT reaches ENCRYPTED_TEXT only through
    // CastToEncryptedTextDataType with the shared provider.
    register(Type.ENCRYPTED_TEXT, Type.ENCRYPTED_TEXT, identity);
    register(Type.ENCRYPTED_TEXT, Type.DECRYPTED_TEXT, new CastToEncryptedTextDataType(encryptionServiceProvider));

    // List of Encrypted Text -> List of *
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_USERNAME, invIdentity);
    // LIST_OF_STRING from LIST_OF_ENCRYPTED_TEXT is the one reverse cell in this list group.
    register(Type.LIST_OF_STRING, Type.LIST_OF_ENCRYPTED_TEXT, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_DATE, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_TIMESTAMP, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_USER_OR_GROUP, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_DOCUMENT_OR_FOLDER, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_INTERVAL_D_S, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_EVENT_ID, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_EMAIL_ADDRESS, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_EMAIL_RECIPIENT, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_STRING_KEY, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_STRING, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_CHARSTRING, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_NULL, invIdentity);
    register(Type.LIST_OF_ENCRYPTED_TEXT, Type.LIST_OF_ENCRYPTED_TEXT, identity);

    // Decrypted to -> *
    register(Type.DECRYPTED_TEXT, Type.CHARSTRING, invIdentity);
    // Mirrors the ENCRYPTED_TEXT group source by source, without reverse cells, and again uses its
    // own new CastNull for NULL.
    register(Type.DECRYPTED_TEXT, Type.STRING, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.LOCALE_STRING, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.INTEGER, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.DOUBLE, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.INTEGER_KEY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.REFERENCE, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.STRING_KEY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.EVENT, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.EMAIL_ADDRESS, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.BOOLEAN, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.NULL, new CastNull());
    register(Type.DECRYPTED_TEXT, Type.INTERVAL_Y_M, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.INTERVAL_D_S, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.COMPLEX, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.FRACTION, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.PASSWORD, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.USERID, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.INTERNAL_KEY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.VARIANT, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.UNION, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.USER_OR_GROUP, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.DOCUMENT_OR_FOLDER, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.EMAIL_RECIPIENT, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.RANGE, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.EXTERNAL_KEY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.EXTERNAL_KEY_UNBOUND, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.DICTIONARY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.RECORD, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.DATE, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.TIMESTAMP, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.TIME, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.DATE_WITH_TZ, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.TIMESTAMP_WITH_TZ, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.LIST, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.BEAN, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.LIST_OF_BEAN, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.CURRENCY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.BINARY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.ALIAS, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.ARRAY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.TREE, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.WEAK, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.OPAQUE_PROCESS, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.OPAQUE_STRING_KEY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.OPAQUE_INTEGER_KEY, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.FIXED, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.BLOB, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.SECURE_DATA, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.ID_REFERENCE, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.CONTEXT_REFERENCE, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.TYPE, invIdentity);
    register(Type.DECRYPTED_TEXT, Type.DEFERRED, invIdentity);

    register(Type.DECRYPTED_TEXT, Type.DECRYPTED_TEXT, identity);
    // The opposite direction uses CastToDecryptedTextDataType with the same provider instance.
    register(Type.DECRYPTED_TEXT, Type.ENCRYPTED_TEXT, new CastToDecryptedTextDataType(encryptionServiceProvider));
    // List of Decrypted Text -> List of *
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_USERNAME, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_DATE, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_TIMESTAMP, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_USER_OR_GROUP, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_DOCUMENT_OR_FOLDER, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_INTERVAL_D_S, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_EVENT_ID, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_EMAIL_ADDRESS, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_EMAIL_RECIPIENT, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_STRING_KEY, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_STRING, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_CHARSTRING, invIdentity);
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_NULL, invIdentity);
    // Same-type list cell identity, matching the encrypted list group.
    register(Type.LIST_OF_DECRYPTED_TEXT, Type.LIST_OF_DECRYPTED_TEXT, identity);

    // SIGNAL -> *
    register(Type.STRING, Type.SIGNAL, new CastSignal());

    // EVALUATION ERROR -> *
    CastEvaluationError castEvalError = new CastEvaluationError();
    // One CastEvaluationError instance serves EVALUATION_ERROR sources on every target listed,
    // STRING included, since the inherited copy predates this group.
    register(Type.CHARSTRING, Type.EVALUATION_ERROR, castEvalError);
    register(Type.STRING, Type.EVALUATION_ERROR, castEvalError);
    register(Type.LOCALE_STRING, Type.EVALUATION_ERROR, castEvalError);
    register(Type.INTEGER, Type.EVALUATION_ERROR, castEvalError);
    register(Type.DOUBLE, Type.EVALUATION_ERROR, castEvalError);
    register(Type.INTEGER_KEY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.REFERENCE, Type.EVALUATION_ERROR, castEvalError);
    register(Type.STRING_KEY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.EVENT, Type.EVALUATION_ERROR, castEvalError);
    register(Type.EMAIL_ADDRESS, Type.EVALUATION_ERROR, castEvalError);
    register(Type.BOOLEAN, Type.EVALUATION_ERROR, castEvalError);
    register(Type.NULL, Type.EVALUATION_ERROR, castEvalError);
    register(Type.INTERVAL_Y_M, Type.EVALUATION_ERROR, castEvalError);
    // INTERVAL_D_S copied the DOUBLE row before this group ran, so its EVALUATION_ERROR cell is
    // registered separately; neither row held that cell at copy time, so register accepts both.
    register(Type.INTERVAL_D_S, Type.EVALUATION_ERROR, castEvalError);
    register(Type.COMPLEX, Type.EVALUATION_ERROR, castEvalError);
    register(Type.FRACTION, Type.EVALUATION_ERROR, castEvalError);
    register(Type.PASSWORD, Type.EVALUATION_ERROR, castEvalError);
    register(Type.USERID, Type.EVALUATION_ERROR, castEvalError);
    register(Type.INTERNAL_KEY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.VARIANT, Type.EVALUATION_ERROR, castEvalError);
    register(Type.UNION, Type.EVALUATION_ERROR, castEvalError);
    register(Type.USER_OR_GROUP, Type.EVALUATION_ERROR, castEvalError);
    register(Type.DOCUMENT_OR_FOLDER, Type.EVALUATION_ERROR, castEvalError);
    register(Type.EMAIL_RECIPIENT, Type.EVALUATION_ERROR, castEvalError);
    register(Type.RANGE, Type.EVALUATION_ERROR, castEvalError);
    register(Type.EXTERNAL_KEY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.EXTERNAL_KEY_UNBOUND, Type.EVALUATION_ERROR, castEvalError);
    register(Type.DICTIONARY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.RECORD, Type.EVALUATION_ERROR, castEvalError);
    register(Type.DATE, Type.EVALUATION_ERROR, castEvalError);
    register(Type.TIMESTAMP, Type.EVALUATION_ERROR, castEvalError);
    register(Type.TIME, Type.EVALUATION_ERROR, castEvalError);
    register(Type.DATE_WITH_TZ, Type.EVALUATION_ERROR, castEvalError);
    register(Type.TIMESTAMP_WITH_TZ, Type.EVALUATION_ERROR, castEvalError);
    register(Type.LIST, Type.EVALUATION_ERROR, castEvalError);
    register(Type.BEAN, Type.EVALUATION_ERROR, castEvalError);
    register(Type.LIST_OF_BEAN, Type.EVALUATION_ERROR, castEvalError);
    register(Type.CURRENCY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.BINARY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.ALIAS, Type.EVALUATION_ERROR, castEvalError);
    register(Type.ARRAY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.TREE, Type.EVALUATION_ERROR, castEvalError);
    register(Type.WEAK, Type.EVALUATION_ERROR, castEvalError);
    register(Type.OPAQUE_PROCESS, Type.EVALUATION_ERROR, castEvalError);
    register(Type.OPAQUE_STRING_KEY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.OPAQUE_INTEGER_KEY, Type.EVALUATION_ERROR, castEvalError);
    register(Type.FIXED, Type.EVALUATION_ERROR, castEvalError);
    register(Type.BLOB, Type.EVALUATION_ERROR, castEvalError);
    register(Type.SECURE_DATA, Type.EVALUATION_ERROR, castEvalError);
    register(Type.ID_REFERENCE, Type.EVALUATION_ERROR, castEvalError);
    register(Type.CONTEXT_REFERENCE, Type.EVALUATION_ERROR, castEvalError);
    register(Type.TYPE, Type.EVALUATION_ERROR, castEvalError);
    register(Type.DEFERRED, Type.EVALUATION_ERROR, castEvalError);
    // Only the same-type cell uses identity; targets not listed here are left to castFunction's
    // fallbacks for EVALUATION_ERROR sources.
    register(Type.EVALUATION_ERROR, Type.EVALUATION_ERROR, identity);
  }

  /* Marks casts from keys, users, booleans and similar types to a date/time type and its list type as invalid */
  private static void registerInvalidDateTime(Type toType, Type toTypeList) {
    // One CastInvalid per call, reused for all twenty cells of this date or time type and its list
    // type; since each call creates a new object, none of these cells may already be filled.
    CastInvalid castInvalid = new CastInvalid();
    register(toType, Type.INTEGER_KEY, castInvalid);
    register(toTypeList, Type.LIST_OF_INTEGER_KEY, castInvalid);
    register(toType, Type.STRING_KEY, castInvalid);
    register(toTypeList, Type.LIST_OF_STRING_KEY, castInvalid);
    register(toType, Type.PASSWORD, castInvalid);
    register(toTypeList, Type.LIST_OF_PASSWORD, castInvalid);
    register(toType, Type.USERNAME, castInvalid);
    register(toTypeList, Type.LIST_OF_USERNAME, castInvalid);
    register(toType, Type.USERID, castInvalid);
    register(toTypeList, Type.LIST_OF_USERID, castInvalid);
    register(toType, Type.BOOLEAN, castInvalid);
    register(toTypeList, Type.LIST_OF_BOOLEAN, castInvalid);
    register(toType, Type.INTERVAL_Y_M, castInvalid);
    register(toTypeList, Type.LIST_OF_INTERVAL_Y_M, castInvalid);
    register(toType, Type.EMAIL_RECIPIENT, castInvalid);
    register(toTypeList, Type.LIST_OF_EMAIL_RECIPIENT, castInvalid);
    register(toType, Type.USER_OR_GROUP, castInvalid);
    register(toTypeList, Type.LIST_OF_USER_OR_GROUP, castInvalid);
    register(toType, Type.DOCUMENT_OR_FOLDER, castInvalid);
    register(toTypeList, Type.LIST_OF_DOCUMENT_OR_FOLDER, castInvalid);
  }

  /**
   * Builds an integer from the digits of a loose string: digits are kept in order, a '-' anywhere
   * makes the whole result negative, other characters are skipped, and scanning stops at the first
   * '.'. A null string or one without a digit before that point gives null. Examples: "-1.5" gives
   * -1, "a1b2" gives 12, and "5-3" gives -53.
   */
  public static Integer parseInteger(String value) {
    StringBuilder result = new StringBuilder();
    boolean negative = false;
    boolean decimal = false;
    boolean hasDigit = false;
    if (value != null) {
      for (int i = 0; i < value.length(); i++) {
        char ch = value.charAt(i);
        if (ch >= '0' && ch <= '9') {
          result.append(ch);
          hasDigit = true;
        } else if (ch == '-') {
          negative = true;
        } else if (ch == '.' && !decimal) { // Only parse through the first decimal point. Ignore the rest.
          // The break means digits after the first '.' are never read, so "3.99" gives 3,
          // truncating rather than rounding.
          decimal = true;
          break;
        }
      }

    }
    // The sign is prepended after the scan, so several '-' characters still give a single minus.
    if (negative) {
      StringBuilder temp = new StringBuilder("-");
      result = temp.append(result);
    }
    // Integer.parseInt throws NumberFormatException when the digits exceed the int range, for
    // example the eleven digits of "12345678901".
    if (hasDigit) {
      return Integer.parseInt(result.toString());
    }
    return null;
  }

  /**
   * Same lenient scan as parseInteger, but the first '.' is kept as a decimal point and scanning
   * continues, so later dots are dropped: "1.2.3" gives 1.23 and "-.5" gives -0.5. Unlike
   * parseInteger, the string must not be null, since value.length() is called without a check.
   */
  public static Double parseDouble(String value) {
    StringBuilder result = new StringBuilder();
    boolean negative = false;
    boolean decimal = false;
    boolean hasDigit = false;
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch >= '0' && ch <= '9') {
        result.append(ch);
        hasDigit = true;
      } else if (ch == '-') {
        negative = true;
      } else if (ch == '.' && !decimal) { // Only keep the first decimal point. Ignore the rest.
        decimal = true;
        result.append('.');
      }
    }
    if (negative) {
      StringBuilder temp = new StringBuilder("-");
      result = temp.append(result);
    }
    // A string whose only kept character is '.', such as ".", gives null because no digit was
    // seen; very long digit runs do not throw, since Double.parseDouble rounds them or returns
    // infinity.
    if (hasDigit) {
      return Double.parseDouble(result.toString());
    }
    return null;
  }

  // Returns null for Integer.MIN_VALUE and Double.NaN
  protected static Number valueOf(Number numberValue) {
    // Integer, Long and DateWithTimezone values are tested through their truncated int value, so
    // the Integer.MIN_VALUE sentinel is recognized on all three, and the original object is
    // returned otherwise, not a converted one. Other Number types pass through unchanged unless
    // they are a NaN Double.
    if (numberValue == null) {
      return null;
    }
    int value;
    if (numberValue instanceof Integer || numberValue instanceof Long || numberValue instanceof DateWithTimezone) {
      value = numberValue.intValue(); // Always truncate
      if (Integer.MIN_VALUE == value) {
        return null;
      }
      return numberValue;
    } else if (numberValue instanceof Double && Double.isNaN(numberValue.doubleValue())) {
      return null;
    }
    return numberValue;
  }

  /**
   * Widens a Number to Double while mapping the integer sentinels: null, NaN and Integer.MIN_VALUE
   * give null, Integer.MAX_VALUE gives positive infinity and -Integer.MAX_VALUE negative infinity.
   * Examples: Integer 5 gives 5.0, Integer 2147483647 gives Infinity, and a NaN Double gives null.
   */
  protected static Double valueOfDouble(Number numberValue) {
    if (numberValue == null) {
      return null;
    }
    // A Double that is not NaN is returned as the same object.
    if (numberValue instanceof Double) {
      if (Double.isNaN(numberValue.doubleValue())) {
        return null;
      }
      return (Double) numberValue;
    } else if (numberValue instanceof Integer || numberValue instanceof Long) {
      // Only Integer and Long reach these sentinel checks; other Number types, DateWithTimezone
      // included, go straight to doubleValue.
      int value = numberValue.intValue();
      if (Integer.MIN_VALUE == value) {
        return null;
      }
      if (Integer.MAX_VALUE == value) {
        return Double.POSITIVE_INFINITY;
      }
      if (-Integer.MAX_VALUE == value) {
        return Double.NEGATIVE_INFINITY;
      }
    }
    return numberValue.doubleValue();
  }

  /**
   * Converts a millisecond time of day to java.sql.Time; a null input gives null.
   */
  public static Time toJavaTime(Integer kTime) {
    if (kTime == null) {
      return null;
    }

    // Widened to long before the shift, so adding a whole day cannot overflow int.
    long javaTime = kTime.longValue();
    // add 24 hours if time is negative
    if (javaTime < 0) {
      // Example: -1,000 becomes 86,399,000. The shift is applied once, so anything below
      // -86,400,000 is still negative afterwards.
      javaTime += 86400000L;
    }
    // WarningDetection.ms receives the shifted value and its result is not used; the value then
    // goes through DateTimeUtils.roundToHundredthMillisecond and DateTimeUtils.normalizeTime
    // before the Time is built.
    WarningDetection.ms(javaTime);
    return new Time(DateTimeUtils.normalizeTime(DateTimeUtils.roundToHundredthMillisecond(javaTime)));
  }

  /**
   * Returns the boxed result of toKTime(long), or null for a null Date; the milliseconds reach
   * WarningDetection.ms here and again inside the long overload.
   */
  public static Integer toKTime(Date javaTime) {
    if (javaTime == null) {
      return null;
    }
    long ms = javaTime.getTime();
    WarningDetection.ms(ms);
    return toKTime(ms);
  }

  /**
   * The int result is whatever DateTimeUtils.normalizeTime makes of the full millisecond value.
   */
  public static int toKTime(long ms) {
    WarningDetection.ms(ms);
    return DateTimeUtils.normalizeTime(ms);
  }

  /**
   * Inclusive at both ends: 2909155.0 passes, while a fractional value just above MAX_K_DATE, such
   * as 2909155.5, fails.
   */
  public static boolean validateKTimeStamp(double timestamp) {
    return MIN_K_DATE <= timestamp && MAX_K_DATE >= timestamp;
  }

  /**
   * Same inclusive check for whole days: -378026 and 2909155 pass, 2909156 fails.
   */
  public static boolean validateKTimeStamp(int date) {
    return MIN_K_DATE <= date && MAX_K_DATE >= date;
  }

  /**
   * Shared body of toJavaDate and toJavaDateNullOverflow: null and the Integer.MIN_VALUE sentinel
   * give null in both, and overflowToNull decides whether a day that WarningDetection.date reports
   * as not valid still yields a Date.
   */
  private static java.sql.Date toJavaDate(Integer kDate, boolean overflowToNull) {
    if (kDate == null) {
      return null;
    }

    int date = kDate;
    if (date == Integer.MIN_VALUE) {
      return null;
    }
    boolean valid = WarningDetection.date(date);
    if (!valid && overflowToNull) {
      return null;
    }
    // The long literal makes the multiplication 64-bit; in int arithmetic 86,400,000 × 23,741
    // would already overflow. Example: day 1 gives 86,400,000 × 23,742 = 2,051,308,800,000 ms.
    return new java.sql.Date(86400000L * (date + EPOCH));
  }

  /**
   * Keeps days outside the accepted range as Date objects.
   */
  public static java.sql.Date toJavaDate(Integer kDate) {
    return toJavaDate(kDate, false);
  }

  /**
   * Returns null for days that WarningDetection.date rejects.
   */
  public static java.sql.Date toJavaDateNullOverflow(Integer kDate) {
    return toJavaDate(kDate, true);
  }

  /**
   * A null Date maps to Integer.MIN_VALUE, the sentinel that toJavaDate turns back into null.
   */
  public static int toKDate(Date javaDate) {
    if (javaDate == null) {
      return Integer.MIN_VALUE;
    }
    long ms = javaDate.getTime();
    WarningDetection.ms(ms);
    return toKDate(ms);
  }

  /**
   * Goes through the fractional timestamp and then Tolerance.floor to a whole day. Example:
   * 43,200,000 ms is 0.5 − 23,741 = −23,740.5, which a plain floor would put on day −23,741.
   */
  public static int toKDate(long ms) {
    WarningDetection.ms(ms);
    return Tolerance.floor(toKTimestamp(ms));
  }

  /**
   * Null gives NaN, the value that toTimestamp and the deprecated toJavaTimestamp turn back into
   * null.
   */
  public static double toKTimestamp(Date javaTimestamp) {
    if (javaTimestamp == null) {
      return Double.NaN;
    }
    long ms = javaTimestamp.getTime();
    WarningDetection.ms(ms);
    return toKTimestamp(ms);
  }

  /**
   * Divides by the milliseconds in a day and subtracts EPOCH; ms is cast to double first so the
   * fraction survives. Example: 86,400,000 ms gives 1.0 − 23,741 = −23,740.0, and 0 ms gives
   * −23,741.0.
   */
  public static double toKTimestamp(long ms) {
    WarningDetection.ms(ms);
    return (((double) ms) / 8.64E07) - EPOCH;
  }

  /**
   * Boxed variant of toTimestamp: null and NaN both give null, otherwise the same conversion runs
   * through toJavaTimestamp(double), with WarningDetection.date called here and again inside that
   * overload.
   */
  @Deprecated
  public static final Timestamp toJavaTimestamp(Double kTimestamp) {
    if (kTimestamp == null) {
      return null;
    }
    if (kTimestamp.isNaN()) {
      return null;
    }
    double kt = kTimestamp.doubleValue();
    WarningDetection.date(kt);
    long ms = toJavaTimestamp(kt);
    WarningDetection.ms(ms);
    return new Timestamp(ms);
  }

  /**
   * Same as the deprecated boxed method for a primitive argument; NaN gives null.
   */
  public static final Timestamp toTimestamp(double kTimestamp) {
    if (Double.isNaN(kTimestamp)) {
      return null;
    }
    WarningDetection.date(kTimestamp);
    long ms = toJavaTimestamp(kTimestamp);
    WarningDetection.ms(ms);
    return new Timestamp(ms);
  }

  /**
   * Inverse of toKTimestamp(long): adds EPOCH, lets Tolerance.prepareToFloor adjust the day count,
   * then multiplies by 86,400,000. The cast to long truncates toward zero, so a fraction of a
   * millisecond is dropped for either sign. Example: −23,740.5 gives a day count of 0.5 before
   * adjustment and 43,200,000 ms if that adjustment leaves it unchanged. The static initializers
   * of MIN_DATE_MS and MAX_DATE_MS also call it.
   */
  public static final long toJavaTimestamp(double kTimestamp) {
    WarningDetection.date(kTimestamp);
    double julianDate = Tolerance.prepareToFloor(kTimestamp + EPOCH);
    return (long) (8.64E07 * julianDate);
  }

}
