package com.torneno.type;

/**
 * Numeric ids of the server's built-in datatypes, the ids that {@link com.torneno.core.type.CoreTypeLong}
 * leaves to the server. Both classes share one id space: below 200, a list type's id is its element
 * type's id plus MULTIPLE (STRING 3 and LIST_OF_STRING 103); from 200 up, a single type takes an even
 * id and its list takes the next odd one. Some pairs differ: Id reference is 88 with its list at 89,
 * Big rational 198 and 199, and the two folder types 200 and 201 with their lists at 202 and 203.
 * Ids held by CoreTypeLong (49, 50, 54 to 56, 58, 59, 64 to 71, 73 to 77, 98, 99, 206/207,
 * 210/211, 224/225, 230/231, 234/235 and 266 up) are not used here.
 */
public final class AppianTypeLong {

  /**
   * The offset between a type below 200 and its list type.
   */
  private static final long MULTIPLE = 100;

  private AppianTypeLong() {
  }

  /** Not yet known; resolved when the value is evaluated */
  public static final Long DEFERRED = MULTIPLE * 0 + 0;
  /** Number (Integer) */
  public static final Long INTEGER = MULTIPLE * 0 + 1;
  /** Number (Decimal) */
  public static final Long DOUBLE = MULTIPLE * 0 + 2;
  /** Text */
  public static final Long STRING = MULTIPLE * 0 + 3;
  /** User */
  public static final Long USERNAME = MULTIPLE * 0 + 4;
  /** Group */
  public static final Long GROUP = MULTIPLE * 0 + 5;
  /** Currency */
  public static final Long CURRENCY = MULTIPLE * 0 + 6;
  /** Date */
  public static final Long DATE = MULTIPLE * 0 + 7;
  /** Time */
  public static final Long TIME = MULTIPLE * 0 + 8;
  /** Date and Time */
  public static final Long TIMESTAMP = MULTIPLE * 0 + 9;
  /** Binary data */
  public static final Long BINARY = MULTIPLE * 0 + 10;
  /** Java bean */
  public static final Long BEAN = MULTIPLE * 0 + 11;
  /** Folder */
  public static final Long FOLDER = MULTIPLE * 0 + 12;
  /** Document */
  public static final Long DOCUMENT = MULTIPLE * 0 + 13;
  /** Portlet */
  public static final Long PORTLET = MULTIPLE * 0 + 14;
  /** Page */
  public static final Long PAGE = MULTIPLE * 0 + 15;
  /** Forum */
  public static final Long FORUM = MULTIPLE * 0 + 16;
  /** Discussion thread */
  public static final Long DISCUSSION_THREAD = MULTIPLE * 0 + 17;
  /** Message */
  public static final Long MESSAGE = MULTIPLE * 0 + 18;
  /** Knowledge center */
  public static final Long KNOWLEDGE_CENTER = MULTIPLE * 0 + 19;
  /** Community */
  public static final Long COMMUNITY = MULTIPLE * 0 + 20;
  /** Task */
  public static final Long TASK = MULTIPLE * 0 + 21;
  /** Process */
  public static final Long PROCESS = MULTIPLE * 0 + 22;
  /** Process model */
  public static final Long PROCESS_MODEL = MULTIPLE * 0 + 23;
  /** Attachment */
  public static final Long ATTACHMENT = MULTIPLE * 0 + 24;
  /** Boolean */
  public static final Long BOOLEAN = MULTIPLE * 0 + 26;
  /** User or group */
  public static final Long USER_OR_GROUP = MULTIPLE * 0 + 27;
  /** Document or folder */
  public static final Long DOCUMENT_OR_FOLDER = MULTIPLE * 0 + 28;
  /** Interval (day to second) */
  public static final Long INTERVAL_D_S = MULTIPLE * 0 + 29;
  /** Note */
  public static final Long NOTE = MULTIPLE * 0 + 31;
  /** Password */
  public static final Long PASSWORD = MULTIPLE * 0 + 32;
  /** Event */
  public static final Long EVENT = MULTIPLE * 0 + 33;
  /** Email address */
  public static final Long EMAIL_ADDRESS = MULTIPLE * 0 + 34;
  /** Email recipient */
  public static final Long EMAIL_RECIPIENT = MULTIPLE * 0 + 35;
  /** Content rule */
  public static final Long CONTENT_RULE = MULTIPLE * 0 + 36;
  /** Content item */
  public static final Long CONTENT_ITEM = MULTIPLE * 0 + 37;
  /** Custom content */
  public static final Long CONTENT_CUSTOM = MULTIPLE * 0 + 38;
  /** Free-form rule */
  public static final Long CONTENT_FREEFORM_RULE = MULTIPLE * 0 + 39;
  /** Constant */
  public static final Long CONTENT_CONSTANT = MULTIPLE * 0 + 40;
  /** Group type */
  public static final Long GROUP_TYPE = MULTIPLE * 0 + 41;
  /** Process event id */
  public static final Long EVENT_ID = MULTIPLE * 0 + 42;
  /** Process start event id */
  public static final Long START_EVENT_ID = MULTIPLE * 0 + 43;
  /** Save request */
  public static final Long SAVE = MULTIPLE * 0 + 44;
  /** Number (Fixed point) */
  public static final Long FIXED = MULTIPLE * 0 + 51;
  /** Integer key */
  public static final Long INTEGER_KEY = MULTIPLE * 0 + 52;
  /** String key */
  public static final Long STRING_KEY = MULTIPLE * 0 + 53;
  /** Null */
  public static final Long NULL = MULTIPLE * 0 + 57;
  /** Content document */
  public static final Long CONTENT_DOCUMENT = MULTIPLE * 0 + 60;
  /** Content folder */
  public static final Long CONTENT_FOLDER = MULTIPLE * 0 + 61;
  /** Content knowledge center */
  public static final Long CONTENT_KNOWLEDGE_CENTER = MULTIPLE * 0 + 62;
  /** Content community */
  public static final Long CONTENT_COMMUNITY = MULTIPLE * 0 + 63;
  /** Number range */
  public static final Long RANGE = MULTIPLE * 0 + 72;
  /** External reference */
  public static final Long EXTERNAL_REFERENCE = MULTIPLE * 0 + 78;
  /** External reference with indices */
  public static final Long EXTERNAL_REFERENCE_WITH_INDICES = MULTIPLE * 0 + 79;
  /** Datatype */
  public static final Long DATATYPE = MULTIPLE * 0 + 80;
  /** Data store entity */
  public static final Long DATA_STORE_ENTITY = MULTIPLE * 0 + 81;
  /** Data store */
  public static final Long DATA_STORE = MULTIPLE * 0 + 82;
  /** Query rule */
  public static final Long QUERY_RULE = MULTIPLE * 0 + 83;
  /** Decision table */
  public static final Long DECISION_TABLE = MULTIPLE * 0 + 84;
  /** Rule folder */
  public static final Long RULE_FOLDER = MULTIPLE * 0 + 85;
  /** Application */
  public static final Long APPLICATION = MULTIPLE * 0 + 86;
  /** Feed */
  public static final Long TEMPO_FEED = MULTIPLE * 0 + 87;
  /** Rule or function reference */
  public static final Long ID_REFERENCE = MULTIPLE * 0 + 88;
  /** Alias */
  public static final Long ALIAS = MULTIPLE * 0 + 90;
  /** Array */
  public static final Long ARRAY = MULTIPLE * 0 + 92;
  /** List */
  public static final Long LIST = MULTIPLE * 0 + 93;
  /** Dictionary */
  public static final Long DICTIONARY = MULTIPLE * 0 + 94;
  /** Record (structured type) */
  public static final Long RECORD = MULTIPLE * 0 + 95;
  /** Union */
  public static final Long UNION = MULTIPLE * 0 + 96;
  /** Any type */
  public static final Long VARIANT = MULTIPLE * 0 + 97;

  // lists of the types above
  public static final Long LIST_OF_DEFERRED = MULTIPLE * 1 + 0;
  public static final Long LIST_OF_INTEGER = MULTIPLE * 1 + 1;
  public static final Long LIST_OF_DOUBLE = MULTIPLE * 1 + 2;
  public static final Long LIST_OF_STRING = MULTIPLE * 1 + 3;
  public static final Long LIST_OF_USERNAME = MULTIPLE * 1 + 4;
  public static final Long LIST_OF_GROUP = MULTIPLE * 1 + 5;
  public static final Long LIST_OF_CURRENCY = MULTIPLE * 1 + 6;
  public static final Long LIST_OF_DATE = MULTIPLE * 1 + 7;
  public static final Long LIST_OF_TIME = MULTIPLE * 1 + 8;
  public static final Long LIST_OF_TIMESTAMP = MULTIPLE * 1 + 9;
  public static final Long LIST_OF_BINARY = MULTIPLE * 1 + 10;
  public static final Long LIST_OF_BEAN = MULTIPLE * 1 + 11;
  public static final Long LIST_OF_FOLDER = MULTIPLE * 1 + 12;
  public static final Long LIST_OF_DOCUMENT = MULTIPLE * 1 + 13;
  public static final Long LIST_OF_PORTLET = MULTIPLE * 1 + 14;
  public static final Long LIST_OF_PAGE = MULTIPLE * 1 + 15;
  public static final Long LIST_OF_FORUM = MULTIPLE * 1 + 16;
  public static final Long LIST_OF_DISCUSSION_THREAD = MULTIPLE * 1 + 17;
  public static final Long LIST_OF_MESSAGE = MULTIPLE * 1 + 18;
  public static final Long LIST_OF_KNOWLEDGE_CENTER = MULTIPLE * 1 + 19;
  public static final Long LIST_OF_COMMUNITY = MULTIPLE * 1 + 20;
  public static final Long LIST_OF_TASK = MULTIPLE * 1 + 21;
  public static final Long LIST_OF_PROCESS = MULTIPLE * 1 + 22;
  public static final Long LIST_OF_PROCESS_MODEL = MULTIPLE * 1 + 23;
  public static final Long LIST_OF_ATTACHMENT = MULTIPLE * 1 + 24;
  public static final Long LIST_OF_BOOLEAN = MULTIPLE * 1 + 26;
  public static final Long LIST_OF_USER_OR_GROUP = MULTIPLE * 1 + 27;
  public static final Long LIST_OF_DOCUMENT_OR_FOLDER = MULTIPLE * 1 + 28;
  public static final Long LIST_OF_INTERVAL_D_S = MULTIPLE * 1 + 29;
  public static final Long LIST_OF_NOTE = MULTIPLE * 1 + 31;
  public static final Long LIST_OF_PASSWORD = MULTIPLE * 1 + 32;
  public static final Long LIST_OF_EVENT = MULTIPLE * 1 + 33;
  public static final Long LIST_OF_EMAIL_ADDRESS = MULTIPLE * 1 + 34;
  public static final Long LIST_OF_EMAIL_RECIPIENT = MULTIPLE * 1 + 35;
  public static final Long LIST_OF_CONTENT_RULE = MULTIPLE * 1 + 36;
  public static final Long LIST_OF_CONTENT_ITEM = MULTIPLE * 1 + 37;
  public static final Long LIST_OF_CONTENT_CUSTOM = MULTIPLE * 1 + 38;
  public static final Long LIST_OF_CONTENT_FREEFORM_RULE = MULTIPLE * 1 + 39;
  public static final Long LIST_OF_CONTENT_CONSTANT = MULTIPLE * 1 + 40;
  public static final Long LIST_OF_GROUP_TYPE = MULTIPLE * 1 + 41;
  public static final Long LIST_OF_EVENT_ID = MULTIPLE * 1 + 42;
  public static final Long LIST_OF_START_EVENT_ID = MULTIPLE * 1 + 43;
  public static final Long LIST_OF_SAVE = MULTIPLE * 1 + 44;
  public static final Long LIST_OF_FIXED = MULTIPLE * 1 + 51;
  public static final Long LIST_OF_INTEGER_KEY = MULTIPLE * 1 + 52;
  public static final Long LIST_OF_STRING_KEY = MULTIPLE * 1 + 53;
  public static final Long LIST_OF_NULL = MULTIPLE * 1 + 57;
  public static final Long LIST_OF_CONTENT_DOCUMENT = MULTIPLE * 1 + 60;
  public static final Long LIST_OF_CONTENT_FOLDER = MULTIPLE * 1 + 61;
  public static final Long LIST_OF_CONTENT_KNOWLEDGE_CENTER = MULTIPLE * 1 + 62;
  public static final Long LIST_OF_CONTENT_COMMUNITY = MULTIPLE * 1 + 63;
  public static final Long LIST_OF_RANGE = MULTIPLE * 1 + 72;
  public static final Long LIST_OF_EXTERNAL_REFERENCE = MULTIPLE * 1 + 78;
  public static final Long LIST_OF_EXTERNAL_REFERENCE_WITH_INDICES = MULTIPLE * 1 + 79;
  public static final Long LIST_OF_DATATYPE = MULTIPLE * 1 + 80;
  public static final Long LIST_OF_DATA_STORE_ENTITY = MULTIPLE * 1 + 81;
  public static final Long LIST_OF_DATA_STORE = MULTIPLE * 1 + 82;
  public static final Long LIST_OF_QUERY_RULE = MULTIPLE * 1 + 83;
  public static final Long LIST_OF_DECISION_TABLE = MULTIPLE * 1 + 84;
  public static final Long LIST_OF_RULE_FOLDER = MULTIPLE * 1 + 85;
  public static final Long LIST_OF_APPLICATION = MULTIPLE * 1 + 86;
  public static final Long LIST_OF_TEMPO_FEED = MULTIPLE * 1 + 87;
  public static final Long LIST_OF_ID_REFERENCE = MULTIPLE * 0 + 89;
  public static final Long LIST_OF_DICTIONARY = MULTIPLE * 1 + 94;
  public static final Long LIST_OF_RECORD = MULTIPLE * 1 + 95;
  public static final Long LIST_OF_UNION = MULTIPLE * 1 + 96;
  public static final Long LIST_OF_VARIANT = MULTIPLE * 1 + 97;

  // pairs that differ from the two rules
  /** Number (Big rational) */
  public static final Long BIG_RATIONAL = 198L;
  public static final Long LIST_OF_BIG_RATIONAL = 199L;
  /** Process model folder */
  public static final Long PROCESS_MODEL_FOLDER = 200L;
  public static final Long LIST_OF_PROCESS_MODEL_FOLDER = 202L;
  /** Links channel folder */
  public static final Long LINKS_CHANNEL_FOLDER = 201L;
  public static final Long LIST_OF_LINKS_CHANNEL_FOLDER = 203L;

  // from 200 up: a type and its list, paired even and odd
  /** Type */
  public static final Long TYPE = 204L;
  public static final Long LIST_OF_TYPE = 205L;
  /** Safe URI */
  public static final Long SAFE_URI = 208L;
  public static final Long LIST_OF_SAFE_URI = 209L;
  /** Chart color */
  public static final Long CHART_COLOR = 212L;
  public static final Long LIST_OF_CHART_COLOR = 213L;
  /** Record reference */
  public static final Long RECORD_REFERENCE = 214L;
  public static final Long LIST_OF_RECORD_REFERENCE = 215L;
  /** Task report */
  public static final Long TASK_REPORT = 216L;
  public static final Long LIST_OF_TASK_REPORT = 217L;
  /** Report */
  public static final Long TEMPO_REPORT = 218L;
  public static final Long LIST_OF_TEMPO_REPORT = 219L;
  /** Encrypted text */
  public static final Long ENCRYPTED_TEXT = 220L;
  public static final Long LIST_OF_ENCRYPTED_TEXT = 221L;
  /** Decrypted text */
  public static final Long DECRYPTED_TEXT = 226L;
  public static final Long LIST_OF_DECRYPTED_TEXT = 227L;
  /** Record type */
  public static final Long RECORD_TYPE_ID = 228L;
  public static final Long LIST_OF_RECORD_TYPE_ID = 229L;
  /** Web API */
  public static final Long WEB_API = 232L;
  public static final Long LIST_OF_WEB_API = 233L;
  /** Site */
  public static final Long SITE = 236L;
  public static final Long LIST_OF_SITE = 237L;
  /** Expression */
  public static final Long EXPRESSION = 238L;
  public static final Long LIST_OF_EXPRESSION = 239L;
  /** Administered property */
  public static final Long ADMINISTERED_PROPERTY = 240L;
  public static final Long LIST_OF_ADMINISTERED_PROPERTY = 241L;
  /** Quick app */
  public static final Long QUICK_APP = 242L;
  public static final Long LIST_OF_QUICK_APP = 243L;
  /** External system */
  public static final Long EXTERNAL_SYSTEM_ID = 244L;
  public static final Long LIST_OF_EXTERNAL_SYSTEM_ID = 245L;
  /** Data source */
  public static final Long DATA_SOURCE = 246L;
  public static final Long LIST_OF_DATA_SOURCE = 247L;
  /** Decision */
  public static final Long DECISION = 248L;
  public static final Long LIST_OF_DECISION = 249L;
  /** Outbound integration */
  public static final Long OUTBOUND_INTEGRATION = 250L;
  public static final Long LIST_OF_OUTBOUND_INTEGRATION = 251L;
  /** Map */
  public static final Long MAP = 252L;
  public static final Long LIST_OF_MAP = 253L;
  /** Embedded interface theme */
  public static final Long EMBEDDED_SAIL_THEME_ID = 254L;
  public static final Long LIST_OF_EMBEDDED_SAIL_THEME_ID = 255L;
  /** Connected system */
  public static final Long CONNECTED_SYSTEM = 256L;
  public static final Long LIST_OF_CONNECTED_SYSTEM = 257L;
  /** Process error */
  public static final Long PROCESS_ERROR = 258L;
  public static final Long LIST_OF_PROCESS_ERROR = 259L;
  /** Interface */
  public static final Long INTERFACE = 260L;
  public static final Long LIST_OF_INTERFACE = 261L;
  /** Uniform folder */
  public static final Long UNIFORM_FOLDER = 262L;
  public static final Long LIST_OF_UNIFORM_FOLDER = 263L;
  /** Rich text */
  public static final Long RICH_TEXT = 264L;
  public static final Long LIST_OF_RICH_TEXT = 265L;
}
