package com.torneno.environments.core;

import com.torneno.core.type.PortableDatatype;
import com.torneno.core.type.PortableDatatypeImpl;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the built-in datatype descriptors and, for each record-like type, the name and position of
 * every field. The class is never instantiated, and the warning suppression covers descriptors
 * that nothing in this class reads.
 */
@SuppressWarnings("unused")
public final class BuiltInDatatypes {

    /**
     * Private so the class serves only as a holder of constants.
     */
    private BuiltInDatatypes() {
    }

    /**
     * Initialized at its declaration rather than later. Static initialization runs in textual
     * order, so this value is already set before any initializer that appears after it.
     */
    static final PortableDatatypeImpl ANY_DEFERRED_TYPE = new PortableDatatypeImpl();
    static final PortableDatatypeImpl USER_ID;
    static final PortableDatatypeImpl NUMBER_INTEGER;
    static final PortableDatatypeImpl NUMBER_DECIMAL;
    static final PortableDatatypeImpl TEXT;
    static final PortableDatatypeImpl USER;
    static final PortableDatatypeImpl GROUP;
    static final PortableDatatypeImpl CURRENCY;
    static final PortableDatatypeImpl DATE;
    static final PortableDatatypeImpl TIME;
    static final PortableDatatypeImpl DATE_AND_TIME;
    static final PortableDatatypeImpl BINARY_DATA;
    static final PortableDatatypeImpl FOLDER;
    static final PortableDatatypeImpl DOCUMENT;
    static final PortableDatatypeImpl PORTLET;
    static final PortableDatatypeImpl PAGE;
    static final PortableDatatypeImpl FORUM;
    static final PortableDatatypeImpl DISCUSSION_THREAD;
    static final PortableDatatypeImpl MESSAGE;
    static final PortableDatatypeImpl KNOWLEDGE_CENTER;
    static final PortableDatatypeImpl COMMUNITY;
    static final PortableDatatypeImpl TASK;
    static final PortableDatatypeImpl PROCESS;
    static final PortableDatatypeImpl PROCESS_DELETED;
    static final PortableDatatypeImpl PROCESS_MODEL;
    static final PortableDatatypeImpl ATTACHMENT;
    static final PortableDatatypeImpl BOOLEAN;
    static final PortableDatatypeImpl USER_OR_GROUP;
    static final PortableDatatypeImpl DOCUMENT_OR_FOLDER;
    static final PortableDatatypeImpl INTERVAL_DAY_TO_SECOND;
    static final PortableDatatypeImpl NOTE;
    static final PortableDatatypeImpl PASSWORD;
    static final PortableDatatypeImpl EVENT;
    static final PortableDatatypeImpl EMAIL_ADDRESS;
    static final PortableDatatypeImpl EMAIL_RECIPIENT;
    static final PortableDatatypeImpl CONTENT_RULE;
    static final PortableDatatypeImpl CONTENT;
    static final PortableDatatypeImpl CONTENT_CUSTOM;
    static final PortableDatatypeImpl CONTENT_RULE_FREEFORM;
    static final PortableDatatypeImpl CONTENT_CONSTANT;
    static final PortableDatatypeImpl GROUP_TYPE;
    static final PortableDatatypeImpl REACTION_TREE;
    static final PortableDatatypeImpl INTERVAL_YEAR_TO_MONTH;
    static final PortableDatatypeImpl NUMBER_FIXED_POINT;
    static final PortableDatatypeImpl KEY_INTEGER;
    static final PortableDatatypeImpl KEY_STRING;
    static final PortableDatatypeImpl DATE_WITH_TIMEZONE;
    static final PortableDatatypeImpl DATE_AND_TIME_WITH_TIMEZONE;
    static final PortableDatatypeImpl BINARY_LARGE_OBJECT;
    static final PortableDatatypeImpl NULL;
    static final PortableDatatypeImpl SECURE_DATA;
    static final PortableDatatypeImpl KEY_INTEGER_OPAQUE;
    static final PortableDatatypeImpl CONTENT_DOCUMENT;
    static final PortableDatatypeImpl CONTENT_FOLDER;
    static final PortableDatatypeImpl CONTENT_KNOWLEDGE_CENTER;
    static final PortableDatatypeImpl CONTENT_COMMUNITY;
    static final PortableDatatypeImpl KEY_STRING_OPAQUE;
    static final PortableDatatypeImpl OPAQUE_PROCESS;
    static final PortableDatatypeImpl NUMBER_COMPLEX;
    static final PortableDatatypeImpl NUMBER_FRACTION;
    static final PortableDatatypeImpl CHARACTER_STRING;
    static final PortableDatatypeImpl TEXT_INTERNATIONAL;
    static final PortableDatatypeImpl REFERENCE;
    static final PortableDatatypeImpl NUMBER_RANGE;
    static final PortableDatatypeImpl ANNOTATION;
    static final PortableDatatypeImpl LIST_OF_ANNOTATION;
    static final PortableDatatypeImpl ACTOR_REQUEST;
    /**
     * Each field of ACTOR_REQUEST has a name constant paired with an index constant. The index is
     * the field's position, counted from 0. Reordering, inserting or removing a field means
     * renumbering every index after it and updating the matching count, or position-based reads
     * will pick up the wrong field.
     */
    public static final String ACTOR_REQUEST_FIELD_ANNOTATIONS = "annotations";
    public static final int ACTOR_REQUEST_FIELD_ANNOTATIONS_INDEX = 0;
    public static final String ACTOR_REQUEST_FIELD_UUID = "uuid";
    public static final int ACTOR_REQUEST_FIELD_UUID_INDEX = 1;
    public static final String ACTOR_REQUEST_FIELD_PARAMS = "params";
    public static final int ACTOR_REQUEST_FIELD_PARAMS_INDEX = 2;
    public static final String ACTOR_REQUEST_FIELD_DOMAIN = "domain";
    public static final int ACTOR_REQUEST_FIELD_DOMAIN_INDEX = 3;
    public static final String ACTOR_REQUEST_FIELD_SUFFIX = "suffix";
    public static final int ACTOR_REQUEST_FIELD_SUFFIX_INDEX = 4;
    /**
     * Equals the number of ACTOR_REQUEST fields. The indices run 0 to 4, so the count is 5 and one
     * more than the highest index.
     */
    public static final int ACTOR_REQUEST_COUNT = 5;
    static final PortableDatatypeImpl LIST_OF_ACTOR_REQUEST;
    static final PortableDatatypeImpl ACTOR_RESULT;
    /**
     * Indices are per type, not global. "map" is index 6 here, 7 in ACTOR_REQUEST_EVAL and 4 in
     * EVENT_CONFIGURATION. Always use the constant that belongs to the type being read.
     */
    public static final String ACTOR_RESULT_FIELD_VALUE = "value";
    public static final int ACTOR_RESULT_FIELD_VALUE_INDEX = 0;
    public static final String ACTOR_RESULT_FIELD_ERROR = "error";
    public static final int ACTOR_RESULT_FIELD_ERROR_INDEX = 1;
    public static final String ACTOR_RESULT_FIELD_SYNCHRONOUS = "synchronous";
    public static final int ACTOR_RESULT_FIELD_SYNCHRONOUS_INDEX = 2;
    public static final String ACTOR_RESULT_FIELD_CONTINUATION = "continuation";
    public static final int ACTOR_RESULT_FIELD_CONTINUATION_INDEX = 3;
    public static final String ACTOR_RESULT_FIELD_TERMINATE = "terminate";
    public static final int ACTOR_RESULT_FIELD_TERMINATE_INDEX = 4;
    public static final String ACTOR_RESULT_FIELD_FINAL_ELEMENT = "finalElement";
    public static final int ACTOR_RESULT_FIELD_FINAL_ELEMENT_INDEX = 5;
    public static final String ACTOR_RESULT_FIELD_MAP = "map";
    public static final int ACTOR_RESULT_FIELD_MAP_INDEX = 6;
    /**
     * Seven fields, numbered 0 ("value") to 6 ("map").
     */
    public static final int ACTOR_RESULT_COUNT = 7;
    static final PortableDatatypeImpl LIST_OF_ACTOR_RESULT;
    static final PortableDatatypeImpl INVOKING_USER_SESSION;
    /**
     * Four fields, numbered 0 to 3, with INVOKING_USER_SESSION_COUNT at 4. ACTOR_REQUEST_EVAL
     * refers to this type by name at its index 1.
     */
    public static final String INVOKING_USER_SESSION_FIELD_USERNAME = "username";
    public static final int INVOKING_USER_SESSION_FIELD_USERNAME_INDEX = 0;
    public static final String INVOKING_USER_SESSION_FIELD_CALENDAR_ID = "calendarId";
    public static final int INVOKING_USER_SESSION_FIELD_CALENDAR_ID_INDEX = 1;
    public static final String INVOKING_USER_SESSION_FIELD_LOCALE = "locale";
    public static final int INVOKING_USER_SESSION_FIELD_LOCALE_INDEX = 2;
    public static final String INVOKING_USER_SESSION_FIELD_TIME_ZONE = "timeZone";
    public static final int INVOKING_USER_SESSION_FIELD_TIME_ZONE_INDEX = 3;
    public static final int INVOKING_USER_SESSION_COUNT = 4;
    static final PortableDatatypeImpl LIST_OF_INVOKING_USER_SESSION;
    static final PortableDatatypeImpl ACTOR_FRAME;
    /**
     * The ACTOR_FRAME fields run from index 0 to index 7, which makes eight fields. "suffix" and
     * "domain" appear here at 5 and 6 but at 4 and 3 in ACTOR_REQUEST, so the two types cannot
     * share index constants.
     */
    public static final String ACTOR_FRAME_FIELD_DEFINITION_UUID = "definitionUuid";
    public static final int ACTOR_FRAME_FIELD_DEFINITION_UUID_INDEX = 0;
    public static final String ACTOR_FRAME_FIELD_RUNTIME_SCOPE_UUID = "runtimeScopeUuid";
    public static final int ACTOR_FRAME_FIELD_RUNTIME_SCOPE_UUID_INDEX = 1;
    public static final String ACTOR_FRAME_FIELD_EXCEPTION_ACTOR_UUID = "exceptionActorUuid";
    public static final int ACTOR_FRAME_FIELD_EXCEPTION_ACTOR_UUID_INDEX = 2;
    public static final String ACTOR_FRAME_FIELD_CONTINUE_AT = "continueAt";
    public static final int ACTOR_FRAME_FIELD_CONTINUE_AT_INDEX = 3;
    public static final String ACTOR_FRAME_FIELD_DATAFRAME_ONLY = "dataFrameOnly";
    public static final int ACTOR_FRAME_FIELD_DATAFRAME_ONLY_INDEX = 4;
    public static final String ACTOR_FRAME_FIELD_SUFFIX = "suffix";
    public static final int ACTOR_FRAME_FIELD_SUFFIX_INDEX = 5;
    public static final String ACTOR_FRAME_FIELD_DOMAIN = "domain";
    public static final int ACTOR_FRAME_FIELD_DOMAIN_INDEX = 6;
    public static final String ACTOR_FRAME_FIELD_TIMEOUT = "timeout";
    public static final int ACTOR_FRAME_FIELD_TIMEOUT_INDEX = 7;
    static final PortableDatatypeImpl LIST_OF_ACTOR_FRAME;
    static final PortableDatatypeImpl ACTOR_REQUEST_EVAL;
    /**
     * ACTOR_REQUEST_EVAL holds fourteen fields, indexed 0 to 13. "actorRequest" at index 0 and
     * "invokingUserSession" at index 1 name the types declared above, and "actorFrameStack" at
     * index 2 names the frame type. The invoking-session constants follow an
     * ACTOR_REQUEST_FIELD_EVAL_ prefix rather than ACTOR_REQUEST_EVAL_FIELD_, so search for both
     * spellings when renaming.
     */
    public static final String ACTOR_REQUEST_EVAL_FIELD_ACTOR_REQUEST = "actorRequest";
    public static final int ACTOR_REQUEST_EVAL_FIELD_ACTOR_REQUEST_INDEX = 0;
    public static final String ACTOR_REQUEST_FIELD_EVAL_INVOKING_USER_SESSION = "invokingUserSession";
    public static final int ACTOR_REQUEST_FIELD_EVAL_INVOKING_USER_SESSION_INDEX = 1;
    public static final String ACTOR_REQUEST_EVAL_FIELD_ACTOR_FRAME_STACK = "actorFrameStack";
    public static final int ACTOR_REQUEST_EVAL_FIELD_ACTOR_FRAME_STACK_INDEX = 2;
    public static final String ACTOR_REQUEST_EVAL_FIELD_RUNTIME_SCOPE_UUID = "runtimeScopeUuid";
    public static final int ACTOR_REQUEST_EVAL_FIELD_RUNTIME_SCOPE_UUID_INDEX = 3;
    public static final String ACTOR_REQUEST_EVAL_FIELD_APPIAN_VERSION = "appianVersion";
    public static final int ACTOR_REQUEST_EVAL_FIELD_APPIAN_VERSION_INDEX = 4;
    public static final String ACTOR_REQUEST_EVAL_FIELD_CONTINUATION_VALUE = "continuationValue";
    public static final int ACTOR_REQUEST_EVAL_FIELD_CONTINUATION_VALUE_INDEX = 5;
    /**
     * The field string is "continueAt", the same as the frame field. The _VALUE suffix exists only
     * in the constant's name.
     */
    public static final String ACTOR_REQUEST_EVAL_FIELD_CONTINUE_AT_VALUE = "continueAt";
    public static final int ACTOR_REQUEST_EVAL_FIELD_CONTINUE_AT_VALUE_INDEX = 6;
    public static final String ACTOR_REQUEST_EVAL_FIELD_MAP = "map";
    public static final int ACTOR_REQUEST_EVAL_FIELD_MAP_INDEX = 7;
    public static final String ACTOR_REQUEST_EVAL_FIELD_INCOMING_DEFINITION = "incomingDefinition";
    public static final int ACTOR_REQUEST_EVAL_FIELD_INCOMING_DEFINITION_INDEX = 8;
    public static final String ACTOR_REQUEST_EVAL_FIELD_INCOMING = "incoming";
    public static final int ACTOR_REQUEST_EVAL_FIELD_INCOMING_INDEX = 9;
    public static final String ACTOR_REQUEST_EVAL_FIELD_DEPTH = "depth";
    public static final int ACTOR_REQUEST_EVAL_FIELD_DEPTH_INDEX = 10;
    public static final String ACTOR_REQUEST_EVAL_FIELD_TIMEOUT = "timeout";
    public static final int ACTOR_REQUEST_EVAL_FIELD_TIMEOUT_INDEX = 11;
    public static final String ACTOR_REQUEST_EVAL_FIELD_INCOMING_PARENT_RUNTIME_UUID = "incomingParentRuntimeUuid";
    public static final int ACTOR_REQUEST_EVAL_FIELD_INCOMING_PARENT_RUNTIME_UUID_INDEX = 12;
    public static final String ACTOR_REQUEST_EVAL_FIELD_TRACING_SPAN_CONTEXT = "tracingSpanContext";
    public static final int ACTOR_REQUEST_EVAL_FIELD_TRACING_SPAN_CONTEXT_INDEX = 13;
    /**
     * One more than the highest index, 13 ("tracingSpanContext"). Extend this count together with
     * any new trailing field.
     */
    public static final int ACTOR_REQUEST_EVAL_COUNT = 14;
    static final PortableDatatypeImpl LIST_OF_ACTOR_REQUEST_EVAL;
    static final PortableDatatypeImpl EVENT_CONFIGURATION;
    /**
     * "typeMap" is the field name, even though the constant's name says EVENT_TYPE_MAP.
     */
    public static final String EVENT_CONFIGURATION_FIELD_TYPE = "type";
    public static final int EVENT_CONFIGURATION_FIELD_TYPE_INDEX = 0;
    public static final String EVENT_CONFIGURATION_FIELD_EVENT_TYPE_MAP = "typeMap";
    public static final int EVENT_CONFIGURATION_FIELD_EVENT_TYPE_MAP_INDEX = 1;
    public static final String EVENT_CONFIGURATION_FIELD_TRIGGER = "trigger";
    public static final int EVENT_CONFIGURATION_FIELD_TRIGGER_INDEX = 2;
    public static final String EVENT_CONFIGURATION_FIELD_PARTITION = "partition";
    public static final int EVENT_CONFIGURATION_FIELD_PARTITION_INDEX = 3;
    public static final String EVENT_CONFIGURATION_FIELD_MAP = "map";
    public static final int EVENT_CONFIGURATION_FIELD_MAP_INDEX = 4;
    /**
     * Five fields, numbered 0 to 4. The count constant carries an _L_ that the other types' count
     * constants lack.
     */
    public static final int EVENT_CONFIGURATION_L_COUNT = 5;
    static final PortableDatatypeImpl LIST_OF_EVENT_CONFIGURATION;
    static final PortableDatatypeImpl EXTERNAL_KEY;
    static final PortableDatatypeImpl INTERNAL_TYPE_OPERATION;
    static final PortableDatatypeImpl EXTERNAL_KEY_UNBOUND;
    static final PortableDatatypeImpl INTERNAL_TYPE_INTERNAL_KEY;
    static final PortableDatatypeImpl IGNORE;
    static final PortableDatatypeImpl INTERNAL_TYPE_EXTERNAL_REFERENCE;
    static final PortableDatatypeImpl INTERNAL_TYPE_EXTERNAL_REFERENCE_WITH_INDICES;
    static final PortableDatatypeImpl DATA_TYPE;
    static final PortableDatatypeImpl DATA_STORE_ENTITY;
    static final PortableDatatypeImpl DATA_STORE;
    static final PortableDatatypeImpl QUERY_RULE;
    static final PortableDatatypeImpl DECISION_TABLE;
    static final PortableDatatypeImpl RULE_FOLDER;
    static final PortableDatatypeImpl APPLICATION;
    static final PortableDatatypeImpl FEED;
    static final PortableDatatypeImpl RULE_OR_FUNCTION_REFERENCE;
    static final PortableDatatypeImpl LIST_OF_RULES_OR_FUNCTIONS_REFERENCES;
    static final PortableDatatypeImpl ALIAS;
    static final PortableDatatypeImpl ARRAY;
    static final PortableDatatypeImpl LIST;
    static final PortableDatatypeImpl DICTIONARY;
    static final PortableDatatypeImpl RECORD;
    static final PortableDatatypeImpl UNION;
    static final PortableDatatypeImpl ANY_TYPE;
    static final PortableDatatypeImpl TREE;
    static final PortableDatatypeImpl WEAK;
    /**
     * LIST_OF_* descriptors are separate instances from their element descriptors. Declaring one
     * does not declare the other.
     */
    static final PortableDatatypeImpl LIST_OF_DEFERRED;
    static final PortableDatatypeImpl LIST_OF_NUMBER_INTEGER;
    static final PortableDatatypeImpl LIST_OF_NUMBER_FLOATING_POINT;
    static final PortableDatatypeImpl LIST_OF_TEXT_STRING;
    static final PortableDatatypeImpl LIST_OF_USERNAME;
    static final PortableDatatypeImpl LIST_OF_GROUP;
    static final PortableDatatypeImpl LIST_OF_CURRENCY;
    static final PortableDatatypeImpl LIST_OF_DATE;
    static final PortableDatatypeImpl LIST_OF_TIME_OF_DAY;
    static final PortableDatatypeImpl LIST_OF_TIMESTAMP;
    static final PortableDatatypeImpl LIST_OF_BINARY_DATA;
    static final PortableDatatypeImpl LIST_OF_FOLDER;
    static final PortableDatatypeImpl LIST_OF_DOCUMENT;
    static final PortableDatatypeImpl LIST_OF_PORTLET;
    static final PortableDatatypeImpl LIST_OF_PAGE;
    static final PortableDatatypeImpl LIST_OF_FORUM;
    static final PortableDatatypeImpl LIST_OF_DISCUSSION_THREAD;

  /**
   * A datatype object for the null type held in a field. The field itself is expected to be
   * non-null once the class is initialized.
   */
  // Special type that identifies an OPAQUE key integer type
  // Special type that identifies an CONTENT CONTENT_DOCUMENT type
  // Special type that identifies an CONTENT CONTENT_FOLDER type
  // Special type that identifies an CONTENT CONTENT_KNOWLEDGE_CENTER type
  // Special type that identifies an CONTENT CONTENT_COMMUNITY type
  // Special type that identifies an OPAQUE key string type.
  // Special type that identifies an OPAQUE process type.

  /**
   * Each of these is a blank final as well and follows the same single-assignment rule as the
   * fields above.
   */

  /**
   * From here the fields come in pairs: a type, then its list form. getDatatypes() keeps each pair
   * next to each other in the same order, so an added type should get its list form right after
   * it.
   */





  /**
   * Declared without a list form here, but getDatatypes() still follows it with
   * LIST_OF_ACTOR_REQUEST_EVAL. The list's contents are not limited to the fields declared in this
   * class.
   */

  /**
   * Builds a new list on every call, so callers get distinct list objects that all hold the same
   * datatype instances. Element order comes from the argument order below, not from field
   * declaration order. For example, PROCESS_DELETED is declared right after PROCESS but sits near
   * the end of the list, next to its list form. Code that relies on positions must follow the
   * argument order.
   */
  private static List<PortableDatatype> getDatatypes() {
    // Arrays.asList already rejects add and remove, and the unmodifiable wrapper also rejects set,
    // so callers cannot change any slot. Neither call checks for null or for duplicates. An entry
    // still unassigned when this runs appears as a null element, and a type passed twice appears
    // twice.
    return Collections.unmodifiableList(Arrays.asList(ANY_DEFERRED_TYPE,
        USER_ID,
        NUMBER_INTEGER,
        NUMBER_DECIMAL,
        TEXT,
        USER,
        GROUP,
        CURRENCY,
        DATE,
        TIME,
        DATE_AND_TIME,
        BINARY_DATA,
        FOLDER,
        DOCUMENT,
        PORTLET,
        PAGE,
        FORUM,
        DISCUSSION_THREAD,
        MESSAGE,
        KNOWLEDGE_CENTER,
        COMMUNITY,
        TASK,
        PROCESS,
        PROCESS_MODEL,
        ATTACHMENT,
        BOOLEAN,
        USER_OR_GROUP,
        DOCUMENT_OR_FOLDER,
        INTERVAL_DAY_TO_SECOND,
        NOTE,
        PASSWORD,
        EVENT,
        EMAIL_ADDRESS,
        EMAIL_RECIPIENT,
        CONTENT_RULE,
        CONTENT,
        CONTENT_CUSTOM,
        CONTENT_RULE_FREEFORM,
        CONTENT_CONSTANT,
        GROUP_TYPE,
        REACTION_TREE,
        INTERVAL_YEAR_TO_MONTH,
        NUMBER_FIXED_POINT,
        KEY_INTEGER,
        KEY_STRING,
        DATE_WITH_TIMEZONE,
        DATE_AND_TIME_WITH_TIMEZONE,
        BINARY_LARGE_OBJECT,
        NULL,
        SECURE_DATA,
        KEY_INTEGER_OPAQUE,
        CONTENT_DOCUMENT,
        CONTENT_FOLDER,
        CONTENT_KNOWLEDGE_CENTER,
        CONTENT_COMMUNITY,
        KEY_STRING_OPAQUE,
        OPAQUE_PROCESS,
        NUMBER_COMPLEX,
        NUMBER_FRACTION,
        CHARACTER_STRING,
        TEXT_INTERNATIONAL,
        REFERENCE,
        NUMBER_RANGE,
        EXTERNAL_KEY,
        INTERNAL_TYPE_OPERATION,
        EXTERNAL_KEY_UNBOUND,
        INTERNAL_TYPE_INTERNAL_KEY,
        IGNORE,
        INTERNAL_TYPE_EXTERNAL_REFERENCE,
        INTERNAL_TYPE_EXTERNAL_REFERENCE_WITH_INDICES,
        DATA_TYPE,
        DATA_STORE_ENTITY,
        DATA_STORE,
        QUERY_RULE,
        DECISION_TABLE,
        RULE_FOLDER,
        APPLICATION,
        FEED,
        RULE_OR_FUNCTION_REFERENCE,
        LIST_OF_RULES_OR_FUNCTIONS_REFERENCES,
        ALIAS,
        ARRAY,
        LIST,
        DICTIONARY,
        RECORD,
        UNION,
        ANY_TYPE,
        TREE,
        WEAK,
        LIST_OF_DEFERRED,
        LIST_OF_NUMBER_INTEGER,
        LIST_OF_NUMBER_FLOATING_POINT,
        LIST_OF_TEXT_STRING,
        LIST_OF_USERNAME,
        LIST_OF_GROUP,
        LIST_OF_CURRENCY,
        LIST_OF_DATE,
        LIST_OF_TIME_OF_DAY,
        LIST_OF_TIMESTAMP,
        LIST_OF_BINARY_DATA,
        LIST_OF_FOLDER,
        LIST_OF_DOCUMENT,
        LIST_OF_PORTLET,
        LIST_OF_PAGE,
        LIST_OF_FORUM,
        LIST_OF_DISCUSSION_THREAD,
        LIST_OF_MESSAGE,
        LIST_OF_KNOWLEDGE_CENTER,
        LIST_OF_COMMUNITY,
        LIST_OF_TASK,
        LIST_OF_PROCESS,
        LIST_OF_PROCESS_MODEL,
        LIST_OF_ATTACHMENT,
        LIST_OF_BOOLEAN,
        LIST_OF_USER_OR_GROUP,
        LIST_OF_DOCUMENT_OR_FOLDER,
        LIST_OF_INTERVAL_DAY_TO_SECOND,
        LIST_OF_NOTE,
        LIST_OF_PASSWORD,
        LIST_OF_EVENT,
        LIST_OF_EMAIL_ADDRESS,
        LIST_OF_EMAIL_RECIPIENT,
        LIST_OF_CONTENT_RULE,
        LIST_OF_CONTENT,
        LIST_OF_CONTENT_CUSTOM,
        LIST_OF_CONTENT_RULE_FREEFORM,
        LIST_OF_CONTENT_CONSTANT,
        LIST_OF_GROUP_TYPE,
        LIST_OF_REACTION_TREE,
        LIST_OF_INTERVAL_YEAR_TO_MONTH,
        LIST_OF_NUMBER_FIXED_POINT,
        LIST_OF_KEY_INTEGER,
        LIST_OF_KEY_STRING,
        LIST_OF_DATE_WITH_TIMEZONE,
        LIST_OF_TIMESTAMP_WITH_TIMEZONE,
        LIST_OF_BINARY_LARGE_OBJECT,
        LIST_OF_NULL,
        LIST_OF_SECURE_DATA,
        LIST_OF_OPAQUE_INTEGER_KEY,
        LIST_OF_CONTENT_DOCUMENT,
        LIST_OF_CONTENT_FOLDER,
        LIST_OF_CONTENT_KNOWLEDGE_CENTER,
        LIST_OF_CONTENT_COMMUNITY,
        LIST_OF_OPAQUE_STRING_KEY,
        LIST_OF_OPAQUE_PROCESS,
        LIST_OF_NUMBER_COMPLEX,
        LIST_OF_NUMBER_FRACTION,
        LIST_OF_CHARACTER_STRING,
        LIST_OF_USER_ID,
        LIST_OF_TEXT_STRING_INTERNATIONAL,
        LIST_OF_REFERENCE,
        LIST_OF_NUMBER_RANGE,
        INTERNAL_TYPE_LIST_OF_EXTERNAL_KEY,
        INTERNAL_TYPE_LIST_OF_OPERATION,
        INTERNAL_TYPE_LIST_OF_EXTERNAL_KEY_UNBOUND,
        INTERNAL_TYPE_LIST_OF_INTERNAL_KEY,
        LIST_OF_IGNORE,
        INTERNAL_TYPE_LIST_OF_EXTERNAL_REFERENCE,
        INTERNAL_TYPE_LIST_OF_EXTERNAL_REFERENCE_WITH_INDICES,
        LIST_OF_DATA_TYPE,
        LIST_OF_DATA_STORE_ENTITY,
        LIST_OF_DATA_STORE,
        LIST_OF_QUERY_RULE,
        LIST_OF_DECISION_TABLE,
        LIST_OF_RULE_FOLDER,
        LIST_OF_APPLICATION,
        LIST_OF_FEEDS,
        SAVE,
        LIST_OF_SAVE,
        LIST_OF_DICTIONARY,
        LIST_OF_RECORD,
        LIST_OF_UNION,
        LIST_OF_VARIANT,
        DECIMAL,
        LIST_OF_DECIMAL,
        FOLDER_PROCESS_MODEL,
        FOLDER_LINKS_CHANNEL,
        INTERNAL_TYPE_LIST_OF_PROCESSMODEL_FOLDER,
        INTERNAL_TYPE_LIST_OF_LINKS_CHANNEL_FOLDER,
        TYPE,
        LIST_OF_TYPE,
        CONTEXT_REFERENCE,
        LIST_OF_CONTEXT_REFERENCE,
        SAFE_URI,
        LIST_OF_SAFE_URI,
        CHART_COLOR,
        LIST_OF_CHART_COLOR,
        RECORD_IDENTIFIER,
        LIST_OF_RECORD_IDENTIFIER,
        TASK_REPORT,
        LIST_OF_TASK_REPORT,
        REPORT,
        LIST_OF_REPORT,
        ENCRYPTED_TEXT,
        LIST_OF_ENCRYPTED_TEXT,
        RECORDTYPE_UUID,
        LIST_OF_RECORDTYPE_UUID,
        DECRYPTED_TEXT,
        LIST_OF_DECRYPTED_TEXT,
        RECORD_TYPE,
        LIST_OF_RECORD_TYPE,
        SIGNAL,
        LIST_OF_SIGNAL,
        WEBAPIENDPOINTDESIGNOBJECT,
        LIST_OF_WEBAPIENDPOINTDESIGNOBJECT,
        EVALUATION_ERROR,
        LIST_OF_EVALUATION_ERROR,
        SITE,
        LIST_OF_SITE,
        EXPRESSION,
        EXPRESSION_LIST,
        ADMINISTERED_PROPERTY,
        LIST_OF_ADMINISTERED_PROPERTY,
        QUICK_APP,
        LIST_OF_QUICK_APP,
        EXTERNAL_SYSTEM,
        LIST_OF_EXTERNAL_SYSTEM,
        DATA_SOURCE,
        LIST_OF_DATA_SOURCE,
        DECISION,
        LIST_OF_DECISION,
        OUTBOUND_INTEGRATION,
        LIST_OF_OUTBOUND_INTEGRATION,
        MAP,
        LIST_OF_MAP,
        EMBEDDED_SAIL_THEME,
        LIST_OF_EMBEDDED_SAIL_THEME,
        CONNECTED_SYSTEM,
        LIST_OF_CONNECTED_SYSTEM,
        PROCESS_ERROR,
        LIST_OF_PROCESS_ERROR,
        INTERFACE,
        LIST_OF_INTERFACE,
        UNIFORM_FOLDER,
        LIST_OF_UNIFORM_FOLDER,
        RICH_TEXT,
        LIST_OF_RICH_TEXT,
        RECORDTYPE,
        LIST_OF_RECORDTYPE,
        RECORD_ACTION,
        LIST_OF_RECORD_ACTION,
        KEYWORD,
        LIST_OF_KEYWORD,
        USER_FILTER,
        LIST_OF_USER_FILTER,
        FEATURE_FLAG,
        LIST_OF_FEATURE_FLAG,
        RECORD_FIELD,
        LIST_OF_RECORD_FIELD,
        RECORD_MAP,
        LIST_OF_RECORD_MAP,
        DEPLOYMENT,
        LIST_OF_DEPLOYMENT,
        PLUGIN,
        INTERNAL_LIST_OF_PLUGIN,
        DIFF,
        LIST_OF_DIFF,
        PROCESS_HISTORY_ROW,
        LIST_OF_PROCESS_HISTORY_ROW,
        PROCESS_DELETED,
        LIST_OF_PROCESS_DELETED,
        RECORD_RELATIONSHIP,
        LIST_OF_RECORD_RELATIONSHIP,
        TAGGED_VALUE,
        LIST_OF_TAGGED_VALUE,
        TASK_MODEL,
        LIST_OF_TASK_MODEL,
        DESIGN_OBJECT_REFERENCE_IMPLEMENTATION,
        LIST_OF_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION,
        PORTAL,
        LIST_OF_PORTAL,
        AI_SKILL,
        LIST_OF_AI_SKILL,
        SENTINEL,
        LIST_OF_SENTINEL,
        ROBOTIC_TASK_DESIGN_OBJECT,
        LIST_OF_ROBOTIC_TASK_DESIGN_OBJECT,
        ROBOT_POOL_DESIGN_OBJECT,
        LIST_OF_ROBOT_POOL_DESIGN_OBJECT,
        ANNOTATION,
        LIST_OF_ANNOTATION,
        ACTOR_REQUEST,
        LIST_OF_ACTOR_REQUEST,
        ACTOR,
        LIST_OF_ACTOR,
        ACTOR_DEFINITION,
        LIST_OF_ACTOR_DEFINITION,
        FORMAL_PARAM,
        LIST_OF_FORMAL_PARAM,
        TRANSLATION_SET_DESIGN_OBJECT,
        LIST_OF_TRANSLATION_SET_DESIGN_OBJECT,
        TRANSLATION_STRING_DESIGN_OBJECT,
        LIST_OF_TRANSLATION_STRING_DESIGN_OBJECT,
        TRANSLATION_STRING_REFERENCE,
        LIST_OF_TRANSLATION_STRING_REFERENCE,
        TRANSLATION_VARIABLE_REFERENCE,
        LIST_OF_TRANSLATION_VARIABLE_REFERENCE,
        TRANSLATION_VARIABLE_DESIGN_OBJECT,
        LIST_OF_TRANSLATION_VARIABLE_DESIGN_OBJECT,
        ACTOR_REQUEST_EVAL,
        LIST_OF_ACTOR_REQUEST_EVAL,
        EVENT_CONFIGURATION,
        LIST_OF_EVENT_CONFIGURATION,
        INVOKING_USER_SESSION,
        LIST_OF_INVOKING_USER_SESSION,
        ACTOR_FRAME,
        LIST_OF_ACTOR_FRAME,
        PORTAL_REFERENCE,
        LIST_OF_PORTAL_REFERENCE,
        PORTAL_PAGE_REFERENCE,
        LIST_OF_PORTAL_PAGE_REFERENCE,
        SITE_REFERENCE,
        LIST_OF_SITE_REFERENCE,
        SITE_PAGE_REFERENCE,
        LIST_OF_SITE_PAGE_REFERENCE,
        ACTOR_RESULT,
        LIST_OF_ACTOR_RESULT,
        RECORD_SEARCH_RESULT,
        LIST_OF_RECORD_SEARCH_RESULT
    ));
  }
}
