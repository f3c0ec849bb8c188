package com.torneno.core.type;

import com.google.common.annotations.GwtCompatible;

/**
 * Main server available supported contained values types
 */
@GwtCompatible
public class CoreTypeLong {
  // Offset between a type and its list type
  private static final long MULTIPLE = 100L;

  // 0-499: CoreTypes
  /**
   * Interval of years / months
   */
  public static final Long INTERVAL_Y_M = 50L;

  /**
   * Appian / XSD DateTime with timezone
   */
  public static final Long DATE_WITH_TZ = 54L;

  /**
   * Appian / XSD Timestamp with timezone
   */
  public static final Long TIMESTAMP_WITH_TZ = 55L;
  
  /**
   * String in CharString encoding
   */
  public static final Long CHARSTRING = 68L;

  /**
   * Opaque integer key ie. PK in context of which table unknown
   */
  public static final Long OPAQUE_INTEGER_KEY = 59L;

  /**
   * Opaque string key ie. PK in context of which table unknown
   */
  public static final Long OPAQUE_STRING_KEY = 64L;

  /**
   * Process related opaque types
   */
  public static final Long OPAQUE_PROCESS = 65L;

  /**
   * Complex (hierarchical) value
   */
  public static final Long COMPLEX = 66L;

  /**
   * Fractional value = Integer portion + Fractional portion
   */
  public static final Long FRACTION = 67L;

  /**
   * Userid identifier
   */
  public static final Long USERID = 69L;
  
  /**
   * Locale string
   */
  public static final Long LOCALE_STRING = 70L;
  
  /**
   * Reference to another value of type CharString
   */
  public static final Long REFERENCE = 71L;

  /**
   * External key - KS ID and column value
   */
  public static final Long EXTERNAL_KEY = 73L;

  /**
   * External key unbounded - specific key bound to specific KS CdT does not apply
   */
  public static final Long EXTERNAL_KEY_UNBOUND = 75L;

  /**
   * Ignored type for tolerant parsing
   */
  public static final Long IGNORE = 77L;
  
  /**
   * A Blob value
   */
  public static final Long BLOB = 56L;

  // Misc

  /**
   * Contained secure data
   */
  public static final Long SECURE_DATA = 58L;

  /**
   * Reference to user
   */
  public static final Long USER = 69L;
  
  /**
   * Reference to operation
   */
  public static final Long OPERATION = 74L;

  /**
   * Internal key - record id and column value
   */
  public static final Long INTERNAL_KEY = 76L;

  /**
   * Enumeration of values related to parent
   */
  public static final Long ENUM = 91L;

  /**
   * Tree data structure
   */
  public static final Long TREE = 98L;

  /**
   * Next Reserved for future core usage
   */
  public static final Long WEAK = 99L;

  // Unassigned General types
  public static final Long MAX = 500L;
  /**
   * Equal to MAX (500), so the two constants are interchangeable.
   */
  public static final Long RESERVED = MAX; // For future core / ext type usage
  
  /**
   * A list of beans
   */
  public static final Long LIST_OF_BEAN = 111L;
  
  /**
   * Each list type is its base type plus 100. For example, INTERVAL_Y_M 50 gives 150 and
   * CHARSTRING 68 gives 168. New pairs should keep this offset.
   */
  public static final Long LIST_OF_INTERVAL_Y_M = INTERVAL_Y_M + MULTIPLE;
  public static final Long LIST_OF_DATE_WITH_TZ = DATE_WITH_TZ + MULTIPLE;
  public static final Long LIST_OF_TIMESTAMP_WITH_TZ = TIMESTAMP_WITH_TZ + MULTIPLE;
  public static final Long LIST_OF_CHARSTRING = CHARSTRING + MULTIPLE;
  public static final Long LIST_OF_OPAQUE_INTEGER_KEY = OPAQUE_INTEGER_KEY + MULTIPLE;
  public static final Long LIST_OF_OPAQUE_STRING_KEY = OPAQUE_STRING_KEY + MULTIPLE;
  public static final Long LIST_OF_OPAQUE_PROCESS = OPAQUE_PROCESS + MULTIPLE;
  public static final Long LIST_OF_COMPLEX = COMPLEX + MULTIPLE;
  public static final Long LIST_OF_FRACTION = FRACTION + MULTIPLE;
  public static final Long LIST_OF_USERID = USERID + MULTIPLE;
  public static final Long LIST_OF_LOCALE_STRING = LOCALE_STRING + MULTIPLE;
  public static final Long LIST_OF_REFERENCE = REFERENCE + MULTIPLE;
  public static final Long LIST_OF_EXTERNAL_KEY = EXTERNAL_KEY + MULTIPLE;
  public static final Long LIST_OF_EXTERNAL_KEY_UNBOUND = EXTERNAL_KEY_UNBOUND + MULTIPLE;
  public static final Long LIST_OF_IGNORE = IGNORE + MULTIPLE;
  
  /**
   * USER has the same code as USERID (69), so LIST_OF_USER equals LIST_OF_USERID at 169.
   */
  public static final Long LIST_OF_USER = USER + MULTIPLE;
  public static final Long LIST_OF_OPERATION = OPERATION + MULTIPLE;
  public static final Long LIST_OF_INTERNAL_KEY = INTERNAL_KEY + MULTIPLE;

  public static final Long LIST_OF_ENUM = ENUM + MULTIPLE;
  public static final Long LIST_OF_TREE = TREE + MULTIPLE;
  public static final Long LIST_OF_WEAK = WEAK + MULTIPLE;
  /**
   * MAX has no list type of its own. Both list constants reuse 500.
   */
  public static final Long LIST_OF_MAX = MAX;
  public static final Long LIST_OF_RESERVED = MAX;
  
  /**
   * The int forms can serve as switch case labels, which Long constants cannot. Here the list code
   * is the base plus 1 (206 and 207), not plus 100.
   */
  private static final int INTEGER_CONTEXT_REFERENCE = 206;
  private static final int INTEGER_LIST_OF_CONTEXT_REFERENCE = 207;
  
  public static final Long CONTEXT_REFERENCE = (long) INTEGER_CONTEXT_REFERENCE;
  public static final Long LIST_OF_CONTEXT_REFERENCE = (long) INTEGER_LIST_OF_CONTEXT_REFERENCE;

  /**
   * Also paired by adding 1: 224 and 225.
   */
  public static final Long RECORDTYPE_UUID = 224L;
  public static final Long LIST_OF_RECORDTYPE_UUID = 225L;

  /**
   * These must stay equal to TIMESTAMP_WITH_TZ and DATE_WITH_TZ. The list forms follow the
   * plus-100 rule, for example 55 to 155.
   */
  public static final int INTEGER_TIMESTAMP_WITH_TZ = 55;
  public static final int INTEGER_DATE_WITH_TZ = 54;
  public static final int INTEGER_LIST_OF_TIMESTAMP_WITH_TZ = 155;
  public static final int INTEGER_LIST_OF_DATE_WITH_TZ = 154;

  /**
   * 49 and 149 follow the plus-100 rule. Each Long wraps its int, so the two forms cannot differ.
   */
  public static final int REACTION_TREE_INTEGER = 49;
  public static final Long REACTION_TREE = Long.valueOf(REACTION_TREE_INTEGER);

  public static final int LIST_OF_REACTION_TREE_INTEGER = 149;
  public static final Long LIST_OF_REACTION_TREE = Long.valueOf(LIST_OF_REACTION_TREE_INTEGER);
  
  /**
   * These pair by adding 1: 230/231 here and 234/235 below.
   */
  public static final Long SIGNAL = 230L;
  public static final Long LIST_OF_SIGNAL = 231L;
  
  public static final Long EVALUATION_ERROR = 234L;
  public static final Long LIST_OF_EVALUATION_ERROR = 235L;
  
}
