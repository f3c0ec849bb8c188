/*
 * Holds numeric type codes as Long constants, some with int twins. Most low codes are built from
 * MULTIPLE, 100, and a list code there adds one hundred to its element's code, so DATE_WITH_TZ is
 * 0*100+54 = 54 and LIST_OF_DATE_WITH_TZ is 1*100+54 = 154. From 206 up, codes come in pairs: an
 * even element code followed by the odd list code. Apart from the four names that hold 500, no two
 * Long constants here share a value.
 */
package com.torneno.core.type;

public final class CoreTypeLong {

  /**
   * Base of the positional scheme, where the hundreds digit separates element codes (0xx), list
   * codes (1xx) and the 2xx and 3xx ranges.
   */
  private static final long MULTIPLE = 100;

  /**
   * Private, so the class is never instantiated and is used only through its static codes.
   */
  private CoreTypeLong() {
  }

  /**
   * Written as a literal but fits the same scheme: 50, with its list form at 150.
   */
  public static final Long INTERVAL_Y_M = 50L;
  /**
   * Each expression such as MULTIPLE * 0 + 54 folds to 54; compare these Long codes with equals,
   * since boxing guarantees a shared instance only for values from -128 to 127, and many codes
   * here are larger.
   */
  public static final Long DATE_WITH_TZ = MULTIPLE * 0 + 54;
  public static final Long TIMESTAMP_WITH_TZ = MULTIPLE * 0 + 55;
  public static final Long BLOB = MULTIPLE * 0 + 56;
  public static final Long SECURE_DATA = MULTIPLE * 0 + 58;
  public static final Long OPAQUE_INTEGER_KEY = MULTIPLE * 0 + 59;
  public static final Long OPAQUE_STRING_KEY = MULTIPLE * 0 + 64;
  public static final Long OPAQUE_PROCESS = MULTIPLE * 0 + 65;
  public static final Long COMPLEX = MULTIPLE * 0 + 66;
  public static final Long FRACTION = MULTIPLE * 0 + 67;
  public static final Long CHARSTRING = MULTIPLE * 0 + 68;
  /**
   * Marked deprecated, but its value 69 stays taken, and LIST_OF_DEPRECATED_USERID holds 169.
   */
  @Deprecated
  public static final Long DEPRECATED_USERID = MULTIPLE * 0 + 69;
  public static final Long LOCALE_STRING = MULTIPLE * 0 + 70;
  public static final Long REFERENCE = MULTIPLE * 0 + 71;
  public static final Long EXTERNAL_KEY = MULTIPLE * 0 + 73;
  public static final Long EXTERNAL_KEY_UNBOUND = MULTIPLE * 0 + 75;
  /**
   * Declared out of numeric order: OPERATION is 74, between EXTERNAL_KEY at 73 and
   * EXTERNAL_KEY_UNBOUND at 75, so declaration order says nothing about value.
   */
  public static final Long OPERATION = MULTIPLE * 0 + 74;
  public static final Long INTERNAL_KEY = MULTIPLE * 0 + 76;
  /**
   * ENUM, TREE and WEAK, at 91, 98 and 99, have no LIST_OF_ counterpart in this class.
   */
  public static final Long ENUM = MULTIPLE * 0 + 91;
  public static final Long IGNORE = MULTIPLE * 0 + 77;
  public static final Long TREE = MULTIPLE * 0 + 98;
  public static final Long WEAK = MULTIPLE * 0 + 99;
  /**
   * RESERVED is assigned the MAX object itself, so the two compare equal even with ==.
   */
  public static final Long MAX = MULTIPLE * 0 + 500;
  public static final Long RESERVED = MAX;

  /**
   * The int form is a compile-time constant and can serve as a switch case label, which the Long
   * field cannot; the Long is boxed from it with Long.valueOf, so both hold 3*100+12 = 312.
   */
  public static final int ANNOTATION_INTEGER = (int) (MULTIPLE * 3 + 12);
  public static final Long ANNOTATION = Long.valueOf(ANNOTATION_INTEGER);

  /**
   * In the 3xx range the list code is the element code plus one, here 313, not plus one hundred.
   */
  public static final int LIST_OF_ANNOTATION_INTEGER = (int) (MULTIPLE * 3 + 13);
  public static final Long LIST_OF_ANNOTATION = Long.valueOf(LIST_OF_ANNOTATION_INTEGER);

  public static final int ACTOR_REQUEST_INTEGER = (int) (MULTIPLE * 3 + 14);
  public static final Long ACTOR_REQUEST = Long.valueOf(ACTOR_REQUEST_INTEGER);

  public static final int LIST_OF_ACTOR_REQUEST_INTEGER = (int) (MULTIPLE * 3 + 15);
  public static final Long LIST_OF_ACTOR_REQUEST = Long.valueOf(LIST_OF_ACTOR_REQUEST_INTEGER);

  // lists

  public static final Long LIST_OF_BEAN = MULTIPLE * 1 + 11;
  /**
   * Through LIST_OF_IGNORE each list code is its element code plus 100; for example BLOB at 56
   * gives LIST_OF_BLOB at 1*100+56 = 156.
   */
  public static final Long LIST_OF_INTERVAL_Y_M = MULTIPLE * 1 + 50;
  public static final Long LIST_OF_DATE_WITH_TZ = MULTIPLE * 1 + 54;
  public static final Long LIST_OF_TIMESTAMP_WITH_TZ = MULTIPLE * 1 + 55;
  public static final Long LIST_OF_BLOB = MULTIPLE * 1 + 56;
  public static final Long LIST_OF_SECURE_DATA = MULTIPLE * 1 + 58;
  public static final Long LIST_OF_OPAQUE_INTEGER_KEY = MULTIPLE * 1 + 59;
  public static final Long LIST_OF_OPAQUE_STRING_KEY = MULTIPLE * 1 + 64;
  public static final Long LIST_OF_OPAQUE_PROCESS = MULTIPLE * 1 + 65;
  public static final Long LIST_OF_COMPLEX = MULTIPLE * 1 + 66;
  public static final Long LIST_OF_FRACTION = MULTIPLE * 1 + 67;
  public static final Long LIST_OF_CHARSTRING = MULTIPLE * 1 + 68;
  @Deprecated
  public static final Long LIST_OF_DEPRECATED_USERID = MULTIPLE * 1 + 69;
  public static final Long LIST_OF_LOCALE_STRING = MULTIPLE * 1 + 70;
  public static final Long LIST_OF_REFERENCE = MULTIPLE * 1 + 71;
  public static final Long LIST_OF_EXTERNAL_KEY = MULTIPLE * 1 + 73;
  public static final Long LIST_OF_OPERATION = MULTIPLE * 1 + 74;
  public static final Long LIST_OF_EXTERNAL_KEY_UNBOUND = MULTIPLE * 1 + 75;
  public static final Long LIST_OF_INTERNAL_KEY = MULTIPLE * 1 + 76;
  public static final Long LIST_OF_IGNORE = MULTIPLE * 1 + 77;
  /**
   * LIST_OF_MAX is 0*100+500 = 500 and LIST_OF_RESERVED is the MAX object, so MAX, RESERVED,
   * LIST_OF_MAX and LIST_OF_RESERVED are all equal.
   */
  public static final Long LIST_OF_MAX = MULTIPLE * 0 + 500;
  public static final Long LIST_OF_RESERVED = MAX;

  // CONTEXT_REFERENCE
  private static final int INTEGER_CONTEXT_REFERENCE = (int)(2 * MULTIPLE + 6);
  /**
   * The public Long codes are boxed from these private int forms, 2*100+6 = 206 and 2*100+7 = 207.
   */
  private static final int INTEGER_LIST_OF_CONTEXT_REFERENCE = (int)(2 * MULTIPLE + 7);
  public static final Long CONTEXT_REFERENCE = Long.valueOf(INTEGER_CONTEXT_REFERENCE);
  public static final Long LIST_OF_CONTEXT_REFERENCE = Long.valueOf(INTEGER_LIST_OF_CONTEXT_REFERENCE);

  /**
   * From this range on, the element code is even and its list code is the next odd number, as with
   * 224 and 225 here.
   */
  public static final Long RECORDTYPE_UUID = MULTIPLE * 2 + 24;
  public static final Long LIST_OF_RECORDTYPE_UUID = MULTIPLE * 2 + 25;

  /**
   * Public int twins of the date and timestamp codes, equal to the Long constants above: 55, 54,
   * 155 and 154.
   */
  public static final int INTEGER_TIMESTAMP_WITH_TZ = (int) (MULTIPLE * 0 + 55);
  public static final int INTEGER_DATE_WITH_TZ = (int) (MULTIPLE * 0 + 54);

  public static final int INTEGER_LIST_OF_TIMESTAMP_WITH_TZ = (int) (MULTIPLE * 1 + 55);
  public static final int INTEGER_LIST_OF_DATE_WITH_TZ = (int) (MULTIPLE * 1 + 54);

  /**
   * REACTION_TREE is 0*100+49 = 49 and its list form 1*100+49 = 149, following the
   * plus-one-hundred rule of the low codes.
   */
  public static final int REACTION_TREE_INTEGER = (int) (0 * MULTIPLE + 49);
  public static final Long REACTION_TREE = Long.valueOf(REACTION_TREE_INTEGER);
  public static final int LIST_OF_REACTION_TREE_INTEGER = (int) (MULTIPLE * 1 + 49);
  public static final Long LIST_OF_REACTION_TREE = Long.valueOf(LIST_OF_REACTION_TREE_INTEGER);

  public static final Long SIGNAL = MULTIPLE * 2 + 30;
  public static final Long LIST_OF_SIGNAL = MULTIPLE * 2 + 31;

  public static final Long EVALUATION_ERROR = MULTIPLE * 2 + 34;
  public static final Long LIST_OF_EVALUATION_ERROR = MULTIPLE * 2 + 35;

  public static final Long PARSE_TREE = MULTIPLE * 2 + 10;
  public static final Long LIST_OF_PARSE_TREE = MULTIPLE * 2 + 11;

  /**
   * Values from here are plain literals rather than MULTIPLE expressions, still in unbroken
   * even/odd pairs from 266 to 311.
   */
  public static final Long VARIABLE_CONFIG = 266L;
  public static final Long LIST_OF_VARIABLE_CONFIG = 267L;

  public static final Long SENTINEL = 268L;
  public static final Long LIST_OF_SENTINEL = 269L;

  public static final Long UNSAFE_COUNTER = 270L;
  public static final Long LIST_OF_UNSAFE_COUNTER = 271L;

  public static final Long RECORD_TYPE_REFERENCE = 272L;
  public static final Long LIST_OF_RECORD_TYPE_REFERENCE = 273L;

  public static final Long RECORD_ACTION = 274L;
  public static final Long LIST_OF_RECORD_ACTION = 275L;

  public static final Long KEYWORD = 276L;
  public static final Long LIST_OF_KEYWORD = 277L;

  public static final Long LAMBDA = 278L;
  public static final Long LIST_OF_LAMBDA = 279L;

  public static final Long USER_FILTER = 280L;
  public static final Long LIST_OF_USER_FILTER = 281L;

  public static final Long FEATURE_FLAG = 282L;
  public static final Long LIST_OF_FEATURE_FLAG = 283L;

  public static final Long RECORD_FIELD = 284L;
  public static final Long LIST_OF_RECORD_FIELD = 285L;

  public static final Long RECORD_MAP = 286L;
  public static final Long LIST_OF_RECORD_MAP = 287L;

  public static final Long DEPLOYMENT = 288L;
  public static final Long LIST_OF_DEPLOYMENT = 289L;

  public static final Long PLUGIN = 290L;
  public static final Long LIST_OF_PLUGIN = 291L;

  public static final Long DIFF = 292L;
  public static final Long LIST_OF_DIFF = 293L;

  public static final Long PROCESS_HISTORY_ROW = 294L;
  public static final Long LIST_OF_PROCESS_HISTORY_ROW = 295L;

  public static final Long PROCESS_DELETED = 296L;
  public static final Long LIST_OF_PROCESS_DELETED = 297L;

  public static final Long RECORD_RELATIONSHIP = 298L;
  public static final Long LIST_OF_RECORD_RELATIONSHIP = 299L;

  public static final Long TAGGED_VALUE = 300L;
  public static final Long LIST_OF_TAGGED_VALUE = 301L;

  public static final Long TASK_MODEL = 302L;
  public static final Long LIST_OF_TASK_MODEL = 303L;

  /**
   * Nothing in the code ties the int twin to its Long, so changing one leaves the other at 304.
   */
  public static final int INTEGER_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION = 304;
  public static final Long DESIGN_OBJECT_REFERENCE_IMPLEMENTATION = 304L;
  public static final Long LIST_OF_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION = 305L;

  public static final Long PORTAL = 306L;
  public static final Long LIST_OF_PORTAL = 307L;

  public static final int INTEGER_AI_SKILL = 308;
  public static final Long AI_SKILL = 308L;
  public static final Long LIST_OF_AI_SKILL = 309L;

  public static final int INTEGER_ROBOTIC_TASK_DESIGN_OBJECT = 310;
  public static final Long ROBOTIC_TASK_DESIGN_OBJECT = 310L;
  public static final Long LIST_OF_ROBOTIC_TASK_DESIGN_OBJECT = 311L;

  /**
   * Codes jump from 311 to 316 because 312 to 315 are already held by ANNOTATION, ACTOR_REQUEST
   * and their list forms.
   */
  public static final Long TRANSLATION_SET_DESIGN_OBJECT = 316L;
  public static final Long LIST_OF_TRANSLATION_SET_DESIGN_OBJECT = 317L;

  public static final Long TRANSLATION_STRING_DESIGN_OBJECT = 318L;
  public static final Long LIST_OF_TRANSLATION_STRING_DESIGN_OBJECT = 319L;

  public static final Long TRANSLATION_STRING_REFERENCE = 320L;
  public static final Long LIST_OF_TRANSLATION_STRING_REFERENCE = 321L;

  public static final Long ACTOR = 322L;
  public static final Long LIST_OF_ACTOR = 323L;

  public static final Long ROBOT_POOL_DESIGN_OBJECT = 324L;
  public static final Long LIST_OF_ROBOT_POOL_DESIGN_OBJECT = 325L;

  public static final Long ACTOR_DEFINITION = 326L;
  public static final Long LIST_OF_ACTOR_DEFINITION = 327L;
  public static final Long FORMAL_PARAM = 328L;
  public static final Long LIST_OF_FORMAL_PARAM = 329L;

  public static final Long INVOKING_USER_SESSION = 330L;
  public static final Long LIST_OF_INVOKING_USER_SESSION = 331L;

  public static final Long ACTOR_FRAME = 332L;
  public static final Long LIST_OF_ACTOR_FRAME = 333L;

  public static final Long ACTOR_REQUEST_EVAL = 334L;
  public static final Long LIST_OF_ACTOR_REQUEST_EVAL = 335L;

  // For Sites
  public static final Long PORTAL_REFERENCE = 336L;
  /**
   * The site reference codes continue the even/odd pairs from 336 through 343.
   */
  public static final Long LIST_OF_PORTAL_REFERENCE = 337L;
  public static final Long PORTAL_PAGE_REFERENCE = 338L;
  public static final Long LIST_OF_PORTAL_PAGE_REFERENCE = 339L;
  public static final Long SITE_REFERENCE = 340L;
  public static final Long LIST_OF_SITE_REFERENCE = 341L;
  public static final Long SITE_PAGE_REFERENCE = 342L;
  public static final Long LIST_OF_SITE_PAGE_REFERENCE = 343L;

  // For translation
  public static final Long TRANSLATION_VARIABLE_REFERENCE = 344L;
  public static final Long LIST_OF_TRANSLATION_VARIABLE_REFERENCE = 345L;
  public static final Long TRANSLATION_VARIABLE_DESIGN_OBJECT = 346L;
  public static final Long LIST_OF_TRANSLATION_VARIABLE_DESIGN_OBJECT = 347L;

  public static final Long EVENT_CONFIGURATION = 348L;
  public static final Long LIST_OF_EVENT_CONFIGURATION = 349L;

  public static final Long ACTOR_RESULT = 350L;
  public static final Long LIST_OF_ACTOR_RESULT = 351L;

  public static final Long RECORD_SEARCH_RESULT = 352L;
  public static final Long LIST_OF_RECORD_SEARCH_RESULT = 353L;

  public static final Long DATA_POINTER = 354L;
  public static final Long LIST_OF_DATA_POINTER = 355L;

  /**
   * ASYNC_VALUE and its list form, 356 and 357, are the highest codes here below the 500 shared by
   * MAX.
   */
  public static final Long ASYNC_VALUE = 356L;
  public static final Long LIST_OF_ASYNC_VALUE = 357L;
}
