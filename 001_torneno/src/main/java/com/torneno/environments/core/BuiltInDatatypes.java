/*
 * Builds, once when the class is initialized, a fixed catalogue of PortableDatatypeImpl
 * descriptors for built-in scalar, record and list types, each identified by a Long id taken from
 * AppianTypeLong or CoreTypeLong. The static block creates scalar descriptors through type,
 * record-shaped ones through record, and list forms through listOf, which copies the name,
 * description and id of an element created earlier. After every descriptor exists, keys rewrites
 * the base and foundation of the integer-keyed and string-keyed types, and only then is
 * ALL_DATATYPES filled from getDatatypes. The descriptors stay mutable objects, so a change made
 * through a field is also seen through ALL_DATATYPES, which holds the same references.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.PropertyDescriptorValue;
import com.torneno.core.expr.portable.TypeDataType;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.core.type.PortableDatatype;
import com.torneno.core.type.PortableDatatypeImpl;
import com.torneno.type.AppianTypeLong;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The annotation only affects compiler warnings for the class's members and changes nothing at run
 * time. All access to this class is static: through the package-private descriptor fields, the
 * public name and index constants, and ALL_DATATYPES.
 */
@SuppressWarnings("unused")
public final class BuiltInDatatypes {

    /**
     * Private and empty, so no instance is ever created; every value lives in static fields that
     * the static initializer sets once, in the order written there.
     */
    private BuiltInDatatypes() {
    }

    /**
     * The only descriptor given an object at its declaration; every other descriptor field is
     * blank and assigned in the static block. Because the object already exists, the static block
     * fills it in place with describe rather than type, giving it id DEFERRED, name "Deferred" and
     * list id LIST_OF_DEFERRED. LIST_OF_DEFERRED later reads that name, so its own name becomes
     * "Deferred?list".
     */
    static final PortableDatatypeImpl ANY_DEFERRED_TYPE = new PortableDatatypeImpl();
    /**
     * Built on CoreTypeLong.DEPRECATED_USERID under the name "UserId". Its list form
     * LIST_OF_USER_ID is created much later in the static block, far from this assignment, yet it
     * still takes its name "UserId?list" and its typeof from this object.
     */
    static final PortableDatatypeImpl USER_ID;
    static final PortableDatatypeImpl NUMBER_INTEGER;
    /**
     * Describes AppianTypeLong.DOUBLE under the name "Decimal" and the description "Number
     * (Decimal)". The DECIMAL field further down is a different descriptor, for BIG_RATIONAL named
     * "BigDecimal", with its own list form.
     */
    static final PortableDatatypeImpl NUMBER_DECIMAL;
    /**
     * TEXT is the foundation that the second keys call hands to KEY_STRING and to the string-keyed
     * types. After that call USER, for example, has base STRING_KEY and foundation STRING, while
     * TEXT itself keeps STRING as its base, foundation and typeof.
     */
    static final PortableDatatypeImpl TEXT;
    static final PortableDatatypeImpl USER;
    /**
     * One of the integer-keyed types. type first stores AppianTypeLong.GROUP as both base and
     * foundation; the first keys call then replaces them, so the base becomes the id of
     * KEY_INTEGER, AppianTypeLong.INTEGER_KEY, and the foundation becomes AppianTypeLong.INTEGER.
     * Its typeof and list id stay as type set them.
     */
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
    /**
     * Declared among the process types but assigned late in the static block, beside
     * PROCESS_HISTORY_ROW, and listed there in ALL_DATATYPES as well. It is still rewired as an
     * integer-keyed type, which works because keys runs only after every descriptor has been
     * assigned.
     */
    static final PortableDatatypeImpl PROCESS_DELETED;
    static final PortableDatatypeImpl PROCESS_MODEL;
    static final PortableDatatypeImpl ATTACHMENT;
    static final PortableDatatypeImpl BOOLEAN;
    /**
     * Not passed to keys, so unlike USER and GROUP it keeps its own id as base and foundation;
     * DOCUMENT_OR_FOLDER is likewise left as type built it.
     */
    static final PortableDatatypeImpl USER_OR_GROUP;
    static final PortableDatatypeImpl DOCUMENT_OR_FOLDER;
    static final PortableDatatypeImpl INTERVAL_DAY_TO_SECOND;
    static final PortableDatatypeImpl NOTE;
    static final PortableDatatypeImpl PASSWORD;
    static final PortableDatatypeImpl EVENT;
    static final PortableDatatypeImpl EMAIL_ADDRESS;
    static final PortableDatatypeImpl EMAIL_RECIPIENT;
    /**
     * Named "Rule" rather than after the field, so its list form LIST_OF_CONTENT_RULE is called
     * "Rule?list" and described as "List of Content Rule", the description being copied from this
     * descriptor.
     */
    static final PortableDatatypeImpl CONTENT_RULE;
    static final PortableDatatypeImpl CONTENT;
    static final PortableDatatypeImpl CONTENT_CUSTOM;
    static final PortableDatatypeImpl CONTENT_RULE_FREEFORM;
    static final PortableDatatypeImpl CONTENT_CONSTANT;
    static final PortableDatatypeImpl GROUP_TYPE;
    static final PortableDatatypeImpl REACTION_TREE;
    static final PortableDatatypeImpl INTERVAL_YEAR_TO_MONTH;
    static final PortableDatatypeImpl NUMBER_FIXED_POINT;
    /**
     * Hub of the integer-keyed group: the first keys call gives it NUMBER_INTEGER's id as base and
     * foundation, and gives its own id, INTEGER_KEY, as the base of every type listed after it in
     * that call. Its typeof stays INTEGER_KEY, since keys touches only base and foundation.
     */
    static final PortableDatatypeImpl KEY_INTEGER;
    /**
     * Plays the same role for the string-keyed group in the second keys call, with TEXT's id,
     * STRING, as its base and foundation and its own id as the base of USER, EVENT and the other
     * string-keyed types.
     */
    static final PortableDatatypeImpl KEY_STRING;
    static final PortableDatatypeImpl DATE_WITH_TIMEZONE;
    static final PortableDatatypeImpl DATE_AND_TIME_WITH_TIMEZONE;
    static final PortableDatatypeImpl BINARY_LARGE_OBJECT;
    /**
     * Describes AppianTypeLong.NULL. As with every descriptor built by describe, its default value
     * and its null value are two separate DefaultThunk.MinimalTypedValue objects, each holding
     * this id and a null value.
     */
    static final PortableDatatypeImpl NULL;
    static final PortableDatatypeImpl SECURE_DATA;
    /**
     * Although it is a key type by name, keys treats it as a member of the integer-keyed group, so
     * its base becomes KEY_INTEGER's id rather than NUMBER_INTEGER's, while its foundation becomes
     * INTEGER like the rest of the group.
     */
    static final PortableDatatypeImpl KEY_INTEGER_OPAQUE;
    static final PortableDatatypeImpl CONTENT_DOCUMENT;
    static final PortableDatatypeImpl CONTENT_FOLDER;
    static final PortableDatatypeImpl CONTENT_KNOWLEDGE_CENTER;
    static final PortableDatatypeImpl CONTENT_COMMUNITY;
    /**
     * Handled like KEY_INTEGER_OPAQUE but in the string-keyed group: after keys its base is
     * KEY_STRING's id and its foundation is STRING.
     */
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
    /**
     * A record descriptor made by record with five fields, all typed VARIANT, in the order
     * annotations, uuid, params, domain, suffix. The ACTOR_REQUEST_FIELD index constants below
     * hold those positions, 0 to 4, so they stay correct only while the names passed to record in
     * the static block keep that order.
     */
    static final PortableDatatypeImpl ACTOR_REQUEST;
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
     * Equals the number of names passed to record for ACTOR_REQUEST and so the length of its
     * instance property array; adding a field means adding a name to that record call, adding a
     * name and index constant here, and raising this count, all together.
     */
    public static final int ACTOR_REQUEST_COUNT = 5;
    static final PortableDatatypeImpl LIST_OF_ACTOR_REQUEST;
    /**
     * Record with seven fields at indexes 0 to 6: value, error, synchronous, continuation,
     * terminate, finalElement and map, in the order they are passed to record near the end of the
     * static block; ACTOR_RESULT_COUNT below is 7 to match.
     */
    static final PortableDatatypeImpl ACTOR_RESULT;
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
    public static final int ACTOR_RESULT_COUNT = 7;
    static final PortableDatatypeImpl LIST_OF_ACTOR_RESULT;
    /**
     * Record with four fields: username at 0, calendarId at 1, locale at 2 and timeZone at 3. It
     * is created after ACTOR_REQUEST_EVAL, which has an invokingUserSession field, without any
     * ordering problem, because record types every field as VARIANT instead of pointing at another
     * descriptor.
     */
    static final PortableDatatypeImpl INVOKING_USER_SESSION;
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
    /**
     * Record with eight fields at indexes 0 to 7. Some names recur in other records at other
     * positions: "domain" is index 6 here but 3 in ACTOR_REQUEST, and "suffix" is 5 here but 4
     * there, so each index constant is meaningful only with the record it is named after.
     */
    static final PortableDatatypeImpl ACTOR_FRAME;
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
    /**
     * Record with fourteen fields at indexes 0 to 13. Each constant's value is the position of its
     * name in the record call; for example runtimeScopeUuid is the fourth name passed and so has
     * index 3, and tracingSpanContext, the last, has index 13, one less than
     * ACTOR_REQUEST_EVAL_COUNT.
     */
    static final PortableDatatypeImpl ACTOR_REQUEST_EVAL;
    public static final String ACTOR_REQUEST_EVAL_FIELD_ACTOR_REQUEST = "actorRequest";
    public static final int ACTOR_REQUEST_EVAL_FIELD_ACTOR_REQUEST_INDEX = 0;
    /**
     * Despite the ACTOR_REQUEST_FIELD prefix, this name and index belong to ACTOR_REQUEST_EVAL,
     * where "invokingUserSession" is the second name passed to record.
     */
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
    public static final int ACTOR_REQUEST_EVAL_COUNT = 14;
    static final PortableDatatypeImpl LIST_OF_ACTOR_REQUEST_EVAL;
    /**
     * Record with five fields: type, typeMap, trigger, partition and map, at indexes 0 to 4. The
     * constant ending in EVENT_TYPE_MAP holds the string "typeMap", and
     * EVENT_CONFIGURATION_L_COUNT holds the field count, 5.
     */
    static final PortableDatatypeImpl EVENT_CONFIGURATION;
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
    public static final int EVENT_CONFIGURATION_L_COUNT = 5;
    static final PortableDatatypeImpl LIST_OF_EVENT_CONFIGURATION;
    static final PortableDatatypeImpl EXTERNAL_KEY;
    static final PortableDatatypeImpl INTERNAL_TYPE_OPERATION;
    static final PortableDatatypeImpl EXTERNAL_KEY_UNBOUND;
    static final PortableDatatypeImpl INTERNAL_TYPE_INTERNAL_KEY;
    static final PortableDatatypeImpl IGNORE;
    static final PortableDatatypeImpl INTERNAL_TYPE_EXTERNAL_REFERENCE;
    static final PortableDatatypeImpl INTERNAL_TYPE_EXTERNAL_REFERENCE_WITH_INDICES;
    /**
     * Integer-keyed: after keys its base is INTEGER_KEY and its foundation INTEGER, while its list
     * form LIST_OF_DATA_TYPE is not rewired and keeps LIST as base and foundation.
     */
    static final PortableDatatypeImpl DATA_TYPE;
    static final PortableDatatypeImpl DATA_STORE_ENTITY;
    static final PortableDatatypeImpl DATA_STORE;
    static final PortableDatatypeImpl QUERY_RULE;
    static final PortableDatatypeImpl DECISION_TABLE;
    static final PortableDatatypeImpl RULE_FOLDER;
    static final PortableDatatypeImpl APPLICATION;
    /**
     * Built on AppianTypeLong.TEMPO_FEED under the name "Feed"; its list form is the field
     * LIST_OF_FEEDS, named "Feed?list". It is also one of the integer-keyed types.
     */
    static final PortableDatatypeImpl FEED;
    static final PortableDatatypeImpl RULE_OR_FUNCTION_REFERENCE;
    /**
     * Made by the first listOf call in the static block, right after its element and before the
     * run of list types that starts with LIST_OF_DEFERRED; its id is LIST_OF_ID_REFERENCE and its
     * name "RuleOrFunctionReference?list".
     */
    static final PortableDatatypeImpl LIST_OF_RULES_OR_FUNCTIONS_REFERENCES;
    static final PortableDatatypeImpl ALIAS;
    static final PortableDatatypeImpl ARRAY;
    /**
     * Created with a null list id, as are ALIAS, ARRAY, TREE and WEAK, so no list form of it is
     * built. Its id, AppianTypeLong.LIST, is also what listOf stores as the base and foundation of
     * every list descriptor.
     */
    static final PortableDatatypeImpl LIST;
    /**
     * The only descriptor whose typeof is changed after creation, to VARIANT, so its typeof
     * differs from its id; LIST_OF_DICTIONARY does not take over that change.
     */
    static final PortableDatatypeImpl DICTIONARY;
    /**
     * AppianTypeLong.RECORD, this descriptor's id, is the base and foundation that record gives
     * every record-shaped descriptor, such as ACTOR_REQUEST and ACTOR_FRAME.
     */
    static final PortableDatatypeImpl RECORD;
    static final PortableDatatypeImpl UNION;
    /**
     * Named "Variant" and described as "Any Type". Its id, AppianTypeLong.VARIANT, is the type
     * record gives every field and the typeof DICTIONARY is reset to.
     */
    static final PortableDatatypeImpl ANY_TYPE;
    static final PortableDatatypeImpl TREE;
    static final PortableDatatypeImpl WEAK;
    static final PortableDatatypeImpl LIST_OF_DEFERRED;
    static final PortableDatatypeImpl LIST_OF_NUMBER_INTEGER;
    /**
     * Built from NUMBER_DECIMAL, so it is named "Decimal?list", described as "List of Number
     * (Decimal)" and has typeof DOUBLE.
     */
    static final PortableDatatypeImpl LIST_OF_NUMBER_FLOATING_POINT;
    static final PortableDatatypeImpl LIST_OF_TEXT_STRING;
    static final PortableDatatypeImpl LIST_OF_USERNAME;
    static final PortableDatatypeImpl LIST_OF_GROUP;
    static final PortableDatatypeImpl LIST_OF_CURRENCY;
    static final PortableDatatypeImpl LIST_OF_DATE;
    static final PortableDatatypeImpl LIST_OF_TIME_OF_DAY;
    /**
     * Built from DATE_AND_TIME, whose name is "Datetime", so this list is "Datetime?list" with the
     * description "List of Date and Time".
     */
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

  static final PortableDatatypeImpl LIST_OF_MESSAGE;
  static final PortableDatatypeImpl LIST_OF_KNOWLEDGE_CENTER;
  static final PortableDatatypeImpl LIST_OF_COMMUNITY;
  static final PortableDatatypeImpl LIST_OF_TASK;
  static final PortableDatatypeImpl LIST_OF_PROCESS;
  static final PortableDatatypeImpl LIST_OF_PROCESS_MODEL;
  static final PortableDatatypeImpl LIST_OF_ATTACHMENT;
  static final PortableDatatypeImpl LIST_OF_BOOLEAN;
  static final PortableDatatypeImpl LIST_OF_USER_OR_GROUP;
  static final PortableDatatypeImpl LIST_OF_DOCUMENT_OR_FOLDER;
  static final PortableDatatypeImpl LIST_OF_INTERVAL_DAY_TO_SECOND;
  static final PortableDatatypeImpl LIST_OF_NOTE;
  static final PortableDatatypeImpl LIST_OF_PASSWORD;
  static final PortableDatatypeImpl LIST_OF_EVENT;
  static final PortableDatatypeImpl LIST_OF_EMAIL_ADDRESS;
  static final PortableDatatypeImpl LIST_OF_EMAIL_RECIPIENT;
  static final PortableDatatypeImpl LIST_OF_CONTENT_RULE;
  static final PortableDatatypeImpl LIST_OF_CONTENT;
  static final PortableDatatypeImpl LIST_OF_CONTENT_CUSTOM;
  static final PortableDatatypeImpl LIST_OF_CONTENT_RULE_FREEFORM;
  static final PortableDatatypeImpl LIST_OF_CONTENT_CONSTANT;
  static final PortableDatatypeImpl LIST_OF_GROUP_TYPE;
  static final PortableDatatypeImpl LIST_OF_REACTION_TREE;
  static final PortableDatatypeImpl LIST_OF_INTERVAL_YEAR_TO_MONTH;
  static final PortableDatatypeImpl LIST_OF_NUMBER_FIXED_POINT;
  /**
   * keys changes only scalar descriptors, so this list keeps LIST as its base and foundation and
   * INTEGER_KEY as its typeof, even though its element is the hub of the integer-keyed group.
   */
  static final PortableDatatypeImpl LIST_OF_KEY_INTEGER;
  static final PortableDatatypeImpl LIST_OF_KEY_STRING;
  static final PortableDatatypeImpl LIST_OF_DATE_WITH_TIMEZONE;
  static final PortableDatatypeImpl LIST_OF_TIMESTAMP_WITH_TIMEZONE;
  static final PortableDatatypeImpl LIST_OF_BINARY_LARGE_OBJECT;
  static final PortableDatatypeImpl LIST_OF_NULL;
  static final PortableDatatypeImpl LIST_OF_SECURE_DATA;
  static final PortableDatatypeImpl LIST_OF_OPAQUE_INTEGER_KEY;
  static final PortableDatatypeImpl LIST_OF_CONTENT_DOCUMENT;
  static final PortableDatatypeImpl LIST_OF_CONTENT_FOLDER;
  static final PortableDatatypeImpl LIST_OF_CONTENT_KNOWLEDGE_CENTER;
  static final PortableDatatypeImpl LIST_OF_CONTENT_COMMUNITY;
  static final PortableDatatypeImpl LIST_OF_OPAQUE_STRING_KEY;
  static final PortableDatatypeImpl LIST_OF_OPAQUE_PROCESS;
  static final PortableDatatypeImpl LIST_OF_NUMBER_COMPLEX;
  static final PortableDatatypeImpl LIST_OF_NUMBER_FRACTION;
  static final PortableDatatypeImpl LIST_OF_CHARACTER_STRING;
  /**
   * Made from USER_ID late in the run of list types; a listOf call only has to come after its
   * element's assignment, not next to it.
   */
  static final PortableDatatypeImpl LIST_OF_USER_ID;
  static final PortableDatatypeImpl LIST_OF_TEXT_STRING_INTERNATIONAL;
  static final PortableDatatypeImpl LIST_OF_REFERENCE;
  static final PortableDatatypeImpl LIST_OF_NUMBER_RANGE;
  static final PortableDatatypeImpl INTERNAL_TYPE_LIST_OF_EXTERNAL_KEY;
  static final PortableDatatypeImpl INTERNAL_TYPE_LIST_OF_OPERATION;
  static final PortableDatatypeImpl INTERNAL_TYPE_LIST_OF_EXTERNAL_KEY_UNBOUND;
  static final PortableDatatypeImpl INTERNAL_TYPE_LIST_OF_INTERNAL_KEY;
  static final PortableDatatypeImpl LIST_OF_IGNORE;
  static final PortableDatatypeImpl INTERNAL_TYPE_LIST_OF_EXTERNAL_REFERENCE;
  static final PortableDatatypeImpl INTERNAL_TYPE_LIST_OF_EXTERNAL_REFERENCE_WITH_INDICES;
  static final PortableDatatypeImpl LIST_OF_DATA_TYPE;
  static final PortableDatatypeImpl LIST_OF_DATA_STORE_ENTITY;
  static final PortableDatatypeImpl LIST_OF_DATA_STORE;
  static final PortableDatatypeImpl LIST_OF_QUERY_RULE;
  static final PortableDatatypeImpl LIST_OF_DECISION_TABLE;
  static final PortableDatatypeImpl LIST_OF_RULE_FOLDER;
  static final PortableDatatypeImpl LIST_OF_APPLICATION;
  /**
   * List form of FEED, named "Feed?list" with the id LIST_OF_TEMPO_FEED; everything but the id is
   * copied from FEED.
   */
  static final PortableDatatypeImpl LIST_OF_FEEDS;

  /**
   * From SAVE onward the static block mostly creates each scalar and then at once its list form,
   * and ALL_DATATYPES keeps them in those pairs.
   */
  static final PortableDatatypeImpl SAVE;
  static final PortableDatatypeImpl LIST_OF_SAVE;
  /**
   * Built from DICTIONARY after its typeof was set to VARIANT, but listOf takes typeof from the
   * element's id, so this list's typeof is DICTIONARY, not VARIANT.
   */
  static final PortableDatatypeImpl LIST_OF_DICTIONARY;
  static final PortableDatatypeImpl LIST_OF_RECORD;
  static final PortableDatatypeImpl LIST_OF_UNION;
  static final PortableDatatypeImpl LIST_OF_VARIANT;
  /**
   * AppianTypeLong.BIG_RATIONAL under the name "BigDecimal" and description "Number (Big
   * Decimal)"; a separate descriptor from NUMBER_DECIMAL, which is DOUBLE.
   */
  static final PortableDatatypeImpl DECIMAL;
  static final PortableDatatypeImpl LIST_OF_DECIMAL;
  /**
   * Integer-keyed, like FOLDER_LINKS_CHANNEL; the two folder kinds are created one after the other
   * and their list forms are then made as a pair.
   */
  static final PortableDatatypeImpl FOLDER_PROCESS_MODEL;
  static final PortableDatatypeImpl FOLDER_LINKS_CHANNEL;
  static final PortableDatatypeImpl INTERNAL_TYPE_LIST_OF_PROCESSMODEL_FOLDER;
  static final PortableDatatypeImpl INTERNAL_TYPE_LIST_OF_LINKS_CHANNEL_FOLDER;
  static final PortableDatatypeImpl TYPE;
  static final PortableDatatypeImpl LIST_OF_TYPE;
  static final PortableDatatypeImpl CONTEXT_REFERENCE;
  static final PortableDatatypeImpl LIST_OF_CONTEXT_REFERENCE;
  static final PortableDatatypeImpl SAFE_URI;
  static final PortableDatatypeImpl LIST_OF_SAFE_URI;
  static final PortableDatatypeImpl CHART_COLOR;
  static final PortableDatatypeImpl LIST_OF_CHART_COLOR;
  static final PortableDatatypeImpl RECORD_IDENTIFIER;
  static final PortableDatatypeImpl LIST_OF_RECORD_IDENTIFIER;
  static final PortableDatatypeImpl TASK_REPORT;
  static final PortableDatatypeImpl LIST_OF_TASK_REPORT;
  static final PortableDatatypeImpl REPORT;
  static final PortableDatatypeImpl LIST_OF_REPORT;
  static final PortableDatatypeImpl ENCRYPTED_TEXT;
  static final PortableDatatypeImpl LIST_OF_ENCRYPTED_TEXT;
  static final PortableDatatypeImpl RECORDTYPE_UUID;
  static final PortableDatatypeImpl LIST_OF_RECORDTYPE_UUID;
  static final PortableDatatypeImpl DECRYPTED_TEXT;
  static final PortableDatatypeImpl LIST_OF_DECRYPTED_TEXT;
  /**
   * Built on AppianTypeLong.RECORD_TYPE_ID and integer-keyed. RECORDTYPE further down is a
   * separate descriptor, on CoreTypeLong.RECORD_TYPE_REFERENCE and named "RecordTypeReference",
   * which keys leaves alone.
   */
  static final PortableDatatypeImpl RECORD_TYPE;
  static final PortableDatatypeImpl LIST_OF_RECORD_TYPE;
  static final PortableDatatypeImpl SIGNAL;
  static final PortableDatatypeImpl LIST_OF_SIGNAL;
  /**
   * Built on AppianTypeLong.WEB_API under the name "WebApi", so its list form is "WebApi?list". It
   * is one of the integer-keyed types.
   */
  static final PortableDatatypeImpl WEBAPIENDPOINTDESIGNOBJECT;
  static final PortableDatatypeImpl LIST_OF_WEBAPIENDPOINTDESIGNOBJECT;
  static final PortableDatatypeImpl EVALUATION_ERROR;
  static final PortableDatatypeImpl LIST_OF_EVALUATION_ERROR;
  static final PortableDatatypeImpl SITE;
  static final PortableDatatypeImpl LIST_OF_SITE;
  static final PortableDatatypeImpl EXPRESSION;
  /**
   * List form of EXPRESSION despite the different naming pattern of the field; its name is
   * "Expression?list".
   */
  static final PortableDatatypeImpl EXPRESSION_LIST;
  /**
   * One of the string-keyed types, so after keys its base is STRING_KEY and its foundation STRING.
   */
  static final PortableDatatypeImpl ADMINISTERED_PROPERTY;
  static final PortableDatatypeImpl LIST_OF_ADMINISTERED_PROPERTY;
  static final PortableDatatypeImpl QUICK_APP;
  static final PortableDatatypeImpl LIST_OF_QUICK_APP;
  static final PortableDatatypeImpl EXTERNAL_SYSTEM;
  static final PortableDatatypeImpl LIST_OF_EXTERNAL_SYSTEM;
  static final PortableDatatypeImpl DATA_SOURCE;
  static final PortableDatatypeImpl LIST_OF_DATA_SOURCE;
  static final PortableDatatypeImpl DECISION;
  static final PortableDatatypeImpl LIST_OF_DECISION;
  static final PortableDatatypeImpl OUTBOUND_INTEGRATION;
  static final PortableDatatypeImpl LIST_OF_OUTBOUND_INTEGRATION;
  static final PortableDatatypeImpl MAP;
  static final PortableDatatypeImpl LIST_OF_MAP;
  static final PortableDatatypeImpl EMBEDDED_SAIL_THEME;
  static final PortableDatatypeImpl LIST_OF_EMBEDDED_SAIL_THEME;
  static final PortableDatatypeImpl CONNECTED_SYSTEM;
  static final PortableDatatypeImpl LIST_OF_CONNECTED_SYSTEM;
  static final PortableDatatypeImpl PROCESS_ERROR;
  static final PortableDatatypeImpl LIST_OF_PROCESS_ERROR;
  static final PortableDatatypeImpl INTERFACE;
  static final PortableDatatypeImpl LIST_OF_INTERFACE;
  static final PortableDatatypeImpl UNIFORM_FOLDER;
  static final PortableDatatypeImpl LIST_OF_UNIFORM_FOLDER;
  static final PortableDatatypeImpl RICH_TEXT;
  static final PortableDatatypeImpl LIST_OF_RICH_TEXT;
  static final PortableDatatypeImpl RECORDTYPE;
  static final PortableDatatypeImpl LIST_OF_RECORDTYPE;
  static final PortableDatatypeImpl RECORD_ACTION;
  static final PortableDatatypeImpl LIST_OF_RECORD_ACTION;
  static final PortableDatatypeImpl KEYWORD;
  static final PortableDatatypeImpl LIST_OF_KEYWORD;
  static final PortableDatatypeImpl USER_FILTER;
  static final PortableDatatypeImpl LIST_OF_USER_FILTER;
  static final PortableDatatypeImpl FEATURE_FLAG;
  static final PortableDatatypeImpl LIST_OF_FEATURE_FLAG;
  static final PortableDatatypeImpl RECORD_FIELD;
  static final PortableDatatypeImpl LIST_OF_RECORD_FIELD;
  static final PortableDatatypeImpl RECORD_MAP;
  static final PortableDatatypeImpl LIST_OF_RECORD_MAP;
  static final PortableDatatypeImpl DEPLOYMENT;
  static final PortableDatatypeImpl LIST_OF_DEPLOYMENT;
  static final PortableDatatypeImpl PLUGIN;
  /**
   * List form of PLUGIN, named "Plugin?list" but described "List of Plug-in", since listOf copies
   * the element's description into the description and its name into the name.
   */
  static final PortableDatatypeImpl INTERNAL_LIST_OF_PLUGIN;
  static final PortableDatatypeImpl DIFF;
  static final PortableDatatypeImpl LIST_OF_DIFF;
  static final PortableDatatypeImpl PROCESS_HISTORY_ROW;
  static final PortableDatatypeImpl LIST_OF_PROCESS_HISTORY_ROW;
  static final PortableDatatypeImpl LIST_OF_PROCESS_DELETED;
  static final PortableDatatypeImpl RECORD_RELATIONSHIP;
  static final PortableDatatypeImpl LIST_OF_RECORD_RELATIONSHIP;
  static final PortableDatatypeImpl TAGGED_VALUE;
  static final PortableDatatypeImpl LIST_OF_TAGGED_VALUE;
  static final PortableDatatypeImpl TASK_MODEL;
  static final PortableDatatypeImpl LIST_OF_TASK_MODEL;
  static final PortableDatatypeImpl DESIGN_OBJECT_REFERENCE_IMPLEMENTATION;
  static final PortableDatatypeImpl LIST_OF_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION;
  static final PortableDatatypeImpl PORTAL;
  static final PortableDatatypeImpl LIST_OF_PORTAL;
  static final PortableDatatypeImpl AI_SKILL;
  static final PortableDatatypeImpl LIST_OF_AI_SKILL;
  static final PortableDatatypeImpl SENTINEL;
  static final PortableDatatypeImpl LIST_OF_SENTINEL;
  static final PortableDatatypeImpl ROBOTIC_TASK_DESIGN_OBJECT;
  static final PortableDatatypeImpl LIST_OF_ROBOTIC_TASK_DESIGN_OBJECT;
  static final PortableDatatypeImpl ROBOT_POOL_DESIGN_OBJECT;
  static final PortableDatatypeImpl LIST_OF_ROBOT_POOL_DESIGN_OBJECT;
  /**
   * Created with type, not record, so it has no instance properties and keeps its own id as base
   * and foundation, unlike the ACTOR record descriptors such as ACTOR_REQUEST.
   */
  static final PortableDatatypeImpl ACTOR;
  static final PortableDatatypeImpl LIST_OF_ACTOR;
  static final PortableDatatypeImpl ACTOR_DEFINITION;
  static final PortableDatatypeImpl LIST_OF_ACTOR_DEFINITION;
  static final PortableDatatypeImpl FORMAL_PARAM;
  static final PortableDatatypeImpl LIST_OF_FORMAL_PARAM;
  static final PortableDatatypeImpl TRANSLATION_SET_DESIGN_OBJECT;
  static final PortableDatatypeImpl LIST_OF_TRANSLATION_SET_DESIGN_OBJECT;
  static final PortableDatatypeImpl TRANSLATION_STRING_DESIGN_OBJECT;
  static final PortableDatatypeImpl LIST_OF_TRANSLATION_STRING_DESIGN_OBJECT;
  static final PortableDatatypeImpl TRANSLATION_STRING_REFERENCE;
  static final PortableDatatypeImpl LIST_OF_TRANSLATION_STRING_REFERENCE;
  static final PortableDatatypeImpl TRANSLATION_VARIABLE_REFERENCE;
  static final PortableDatatypeImpl LIST_OF_TRANSLATION_VARIABLE_REFERENCE;
  static final PortableDatatypeImpl TRANSLATION_VARIABLE_DESIGN_OBJECT;
  static final PortableDatatypeImpl LIST_OF_TRANSLATION_VARIABLE_DESIGN_OBJECT;
  /**
   * Not passed to keys, so it keeps its own id as base and foundation, while PORTAL is
   * integer-keyed.
   */
  static final PortableDatatypeImpl PORTAL_REFERENCE;
  static final PortableDatatypeImpl LIST_OF_PORTAL_REFERENCE;
  static final PortableDatatypeImpl PORTAL_PAGE_REFERENCE;
  static final PortableDatatypeImpl LIST_OF_PORTAL_PAGE_REFERENCE;
  static final PortableDatatypeImpl SITE_REFERENCE;
  static final PortableDatatypeImpl LIST_OF_SITE_REFERENCE;
  static final PortableDatatypeImpl SITE_PAGE_REFERENCE;
  static final PortableDatatypeImpl LIST_OF_SITE_PAGE_REFERENCE;
  static final PortableDatatypeImpl RECORD_SEARCH_RESULT;
  static final PortableDatatypeImpl LIST_OF_RECORD_SEARCH_RESULT;
  /**
   * The last descriptor created in the static block and, with its list form, the last element of
   * ALL_DATATYPES.
   */
  static final PortableDatatypeImpl BEAN;
  static final PortableDatatypeImpl LIST_OF_BEAN;






  /**
   * Every built-in datatype, in the order of getDatatypes().
   */
  public static final List<PortableDatatype> ALL_DATATYPES;

  static {
    // Fills the only pre-built descriptor in place. This must happen before LIST_OF_DEFERRED
    // copies its name and before getDatatypes lists it, and the compiler cannot enforce that order
    // because the field is already assigned at its declaration.
    describe(ANY_DEFERRED_TYPE, AppianTypeLong.DEFERRED, "Deferred", "Deferred", AppianTypeLong.LIST_OF_DEFERRED);
    // From here each scalar is created by type, which builds a fresh descriptor whose base,
    // foundation and typeof all equal the first argument and whose list id is the last; for
    // USER_ID that is DEPRECATED_USERID three times and LIST_OF_DEPRECATED_USERID.
    USER_ID = type(CoreTypeLong.DEPRECATED_USERID, "UserId", "User Id", CoreTypeLong.LIST_OF_DEPRECATED_USERID);
    // Worked example: NUMBER_INTEGER gets id, base, foundation and typeof INTEGER, name and
    // localized name "Integer", description "Number (Integer)" and list id LIST_OF_INTEGER; only
    // that list id ties it to LIST_OF_NUMBER_INTEGER, which is built later.
    NUMBER_INTEGER = type(AppianTypeLong.INTEGER, "Integer", "Number (Integer)", AppianTypeLong.LIST_OF_INTEGER);
    NUMBER_DECIMAL = type(AppianTypeLong.DOUBLE, "Decimal", "Number (Decimal)", AppianTypeLong.LIST_OF_DOUBLE);
    TEXT = type(AppianTypeLong.STRING, "Text", "Text", AppianTypeLong.LIST_OF_STRING);
    USER = type(AppianTypeLong.USERNAME, "User", "User", AppianTypeLong.LIST_OF_USERNAME);
    GROUP = type(AppianTypeLong.GROUP, "Group", "Group", AppianTypeLong.LIST_OF_GROUP);
    CURRENCY = type(AppianTypeLong.CURRENCY, "Currency", "Currency", AppianTypeLong.LIST_OF_CURRENCY);
    DATE = type(AppianTypeLong.DATE, "Date", "Date", AppianTypeLong.LIST_OF_DATE);
    TIME = type(AppianTypeLong.TIME, "Time", "Time", AppianTypeLong.LIST_OF_TIME);
    // The name "Datetime" and the description "Date and Time" are stored separately; the list form
    // copies both, so changing either here also changes LIST_OF_TIMESTAMP.
    DATE_AND_TIME = type(AppianTypeLong.TIMESTAMP, "Datetime", "Date and Time", AppianTypeLong.LIST_OF_TIMESTAMP);
    BINARY_DATA = type(AppianTypeLong.BINARY, "Binary", "Binary Data", AppianTypeLong.LIST_OF_BINARY);
    FOLDER = type(AppianTypeLong.FOLDER, "Folder", "Folder", AppianTypeLong.LIST_OF_FOLDER);
    DOCUMENT = type(AppianTypeLong.DOCUMENT, "Document", "Document", AppianTypeLong.LIST_OF_DOCUMENT);
    PORTLET = type(AppianTypeLong.PORTLET, "Portlet", "Portlet", AppianTypeLong.LIST_OF_PORTLET);
    PAGE = type(AppianTypeLong.PAGE, "Page", "Page", AppianTypeLong.LIST_OF_PAGE);
    FORUM = type(AppianTypeLong.FORUM, "Forum", "Forum", AppianTypeLong.LIST_OF_FORUM);
    DISCUSSION_THREAD = type(AppianTypeLong.DISCUSSION_THREAD, "DiscussionThread", "Discussion Thread", AppianTypeLong.LIST_OF_DISCUSSION_THREAD);
    MESSAGE = type(AppianTypeLong.MESSAGE, "Message", "Message", AppianTypeLong.LIST_OF_MESSAGE);
    KNOWLEDGE_CENTER = type(AppianTypeLong.KNOWLEDGE_CENTER, "KnowledgeCenter", "Knowledge Center", AppianTypeLong.LIST_OF_KNOWLEDGE_CENTER);
    COMMUNITY = type(AppianTypeLong.COMMUNITY, "Community", "Community", AppianTypeLong.LIST_OF_COMMUNITY);
    TASK = type(AppianTypeLong.TASK, "Task", "Task", AppianTypeLong.LIST_OF_TASK);
    PROCESS = type(AppianTypeLong.PROCESS, "Process", "Process", AppianTypeLong.LIST_OF_PROCESS);
    PROCESS_MODEL = type(AppianTypeLong.PROCESS_MODEL, "ProcessModel", "Process Model", AppianTypeLong.LIST_OF_PROCESS_MODEL);
    ATTACHMENT = type(AppianTypeLong.ATTACHMENT, "Attachment", "Attachment", AppianTypeLong.LIST_OF_ATTACHMENT);
    BOOLEAN = type(AppianTypeLong.BOOLEAN, "Boolean", "Boolean", AppianTypeLong.LIST_OF_BOOLEAN);
    USER_OR_GROUP = type(AppianTypeLong.USER_OR_GROUP, "UserOrGroup", "User or Group", AppianTypeLong.LIST_OF_USER_OR_GROUP);
    DOCUMENT_OR_FOLDER = type(AppianTypeLong.DOCUMENT_OR_FOLDER, "DocumentOrFolder", "Document or Folder", AppianTypeLong.LIST_OF_DOCUMENT_OR_FOLDER);
    INTERVAL_DAY_TO_SECOND = type(AppianTypeLong.INTERVAL_D_S, "IntervalDS", "Interval (Day to Second)", AppianTypeLong.LIST_OF_INTERVAL_D_S);
    NOTE = type(AppianTypeLong.NOTE, "Note", "Note", AppianTypeLong.LIST_OF_NOTE);
    PASSWORD = type(AppianTypeLong.PASSWORD, "Password", "Password", AppianTypeLong.LIST_OF_PASSWORD);
    EVENT = type(AppianTypeLong.EVENT, "Event", "Event", AppianTypeLong.LIST_OF_EVENT);
    EMAIL_ADDRESS = type(AppianTypeLong.EMAIL_ADDRESS, "EmailAddress", "Email Address", AppianTypeLong.LIST_OF_EMAIL_ADDRESS);
    EMAIL_RECIPIENT = type(AppianTypeLong.EMAIL_RECIPIENT, "EmailRecipient", "Email Recipient", AppianTypeLong.LIST_OF_EMAIL_RECIPIENT);
    CONTENT_RULE = type(AppianTypeLong.CONTENT_RULE, "Rule", "Content Rule", AppianTypeLong.LIST_OF_CONTENT_RULE);
    CONTENT = type(AppianTypeLong.CONTENT_ITEM, "ContentItem", "Content Item", AppianTypeLong.LIST_OF_CONTENT_ITEM);
    CONTENT_CUSTOM = type(AppianTypeLong.CONTENT_CUSTOM, "ContentCustom", "Custom Content", AppianTypeLong.LIST_OF_CONTENT_CUSTOM);
    CONTENT_RULE_FREEFORM = type(AppianTypeLong.CONTENT_FREEFORM_RULE, "FreeformRule", "Free-form Rule", AppianTypeLong.LIST_OF_CONTENT_FREEFORM_RULE);
    CONTENT_CONSTANT = type(AppianTypeLong.CONTENT_CONSTANT, "Constant", "Constant", AppianTypeLong.LIST_OF_CONTENT_CONSTANT);
    GROUP_TYPE = type(AppianTypeLong.GROUP_TYPE, "GroupType", "Group Type", AppianTypeLong.LIST_OF_GROUP_TYPE);
    // Ids come from two classes, AppianTypeLong and CoreTypeLong; REACTION_TREE takes both its own
    // id and its list id from CoreTypeLong.
    REACTION_TREE = type(CoreTypeLong.REACTION_TREE, "ReactionTree", "Reaction Tree", CoreTypeLong.LIST_OF_REACTION_TREE);
    INTERVAL_YEAR_TO_MONTH = type(CoreTypeLong.INTERVAL_Y_M, "IntervalYM", "Interval (Year to Month)", CoreTypeLong.LIST_OF_INTERVAL_Y_M);
    NUMBER_FIXED_POINT = type(AppianTypeLong.FIXED, "Fixed", "Number (Fixed Point)", AppianTypeLong.LIST_OF_FIXED);
    KEY_INTEGER = type(AppianTypeLong.INTEGER_KEY, "IntegerKey", "Integer Key", AppianTypeLong.LIST_OF_INTEGER_KEY);
    KEY_STRING = type(AppianTypeLong.STRING_KEY, "StringKey", "String Key", AppianTypeLong.LIST_OF_STRING_KEY);
    DATE_WITH_TIMEZONE = type(CoreTypeLong.DATE_WITH_TZ, "DateWithTZ", "Date with Timezone", CoreTypeLong.LIST_OF_DATE_WITH_TZ);
    DATE_AND_TIME_WITH_TIMEZONE = type(CoreTypeLong.TIMESTAMP_WITH_TZ, "DatetimeWithTZ", "Date and Time with Timezone", CoreTypeLong.LIST_OF_TIMESTAMP_WITH_TZ);
    BINARY_LARGE_OBJECT = type(CoreTypeLong.BLOB, "Blob", "Binary Large Object", CoreTypeLong.LIST_OF_BLOB);
    NULL = type(AppianTypeLong.NULL, "Null", "Null", AppianTypeLong.LIST_OF_NULL);
    SECURE_DATA = type(CoreTypeLong.SECURE_DATA, "SecureData", "Secure Data", CoreTypeLong.LIST_OF_SECURE_DATA);
    KEY_INTEGER_OPAQUE = type(CoreTypeLong.OPAQUE_INTEGER_KEY, "OpaqueIntegerKey", "Opaque Integer Key", CoreTypeLong.LIST_OF_OPAQUE_INTEGER_KEY);
    CONTENT_DOCUMENT = type(AppianTypeLong.CONTENT_DOCUMENT, "ContentDocument", "Content Document", AppianTypeLong.LIST_OF_CONTENT_DOCUMENT);
    CONTENT_FOLDER = type(AppianTypeLong.CONTENT_FOLDER, "ContentFolder", "Content Folder", AppianTypeLong.LIST_OF_CONTENT_FOLDER);
    CONTENT_KNOWLEDGE_CENTER = type(AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, "ContentKnowledgeCenter", "Content Knowledge Center", AppianTypeLong.LIST_OF_CONTENT_KNOWLEDGE_CENTER);
    CONTENT_COMMUNITY = type(AppianTypeLong.CONTENT_COMMUNITY, "ContentCommunity", "Content Community", AppianTypeLong.LIST_OF_CONTENT_COMMUNITY);
    KEY_STRING_OPAQUE = type(CoreTypeLong.OPAQUE_STRING_KEY, "OpaqueStringKey", "Opaque String Key", CoreTypeLong.LIST_OF_OPAQUE_STRING_KEY);
    OPAQUE_PROCESS = type(CoreTypeLong.OPAQUE_PROCESS, "OpaqueProcess", "Opaque Process", CoreTypeLong.LIST_OF_OPAQUE_PROCESS);
    NUMBER_COMPLEX = type(CoreTypeLong.COMPLEX, "Complex", "Number (Complex)", CoreTypeLong.LIST_OF_COMPLEX);
    NUMBER_FRACTION = type(CoreTypeLong.FRACTION, "Fraction", "Number (Fraction)", CoreTypeLong.LIST_OF_FRACTION);
    CHARACTER_STRING = type(CoreTypeLong.CHARSTRING, "CharString", "Character String", CoreTypeLong.LIST_OF_CHARSTRING);
    TEXT_INTERNATIONAL = type(CoreTypeLong.LOCALE_STRING, "LocaleString", "Text (International)", CoreTypeLong.LIST_OF_LOCALE_STRING);
    REFERENCE = type(CoreTypeLong.REFERENCE, "Reference", "Reference", CoreTypeLong.LIST_OF_REFERENCE);
    NUMBER_RANGE = type(AppianTypeLong.RANGE, "Range", "Number Range", AppianTypeLong.LIST_OF_RANGE);
    EXTERNAL_KEY = type(CoreTypeLong.EXTERNAL_KEY, "ExternalKey", "External Key", CoreTypeLong.LIST_OF_EXTERNAL_KEY);
    INTERNAL_TYPE_OPERATION = type(CoreTypeLong.OPERATION, "Operation", "Operation", CoreTypeLong.LIST_OF_OPERATION);
    EXTERNAL_KEY_UNBOUND = type(CoreTypeLong.EXTERNAL_KEY_UNBOUND, "ExternalKeyUnbound", "External Key (Unbound)", CoreTypeLong.LIST_OF_EXTERNAL_KEY_UNBOUND);
    INTERNAL_TYPE_INTERNAL_KEY = type(CoreTypeLong.INTERNAL_KEY, "InternalKey", "Internal Key", CoreTypeLong.LIST_OF_INTERNAL_KEY);
    IGNORE = type(CoreTypeLong.IGNORE, "Ignore", "Ignore", CoreTypeLong.LIST_OF_IGNORE);
    INTERNAL_TYPE_EXTERNAL_REFERENCE = type(AppianTypeLong.EXTERNAL_REFERENCE, "ExternalReference", "External Reference", AppianTypeLong.LIST_OF_EXTERNAL_REFERENCE);
    INTERNAL_TYPE_EXTERNAL_REFERENCE_WITH_INDICES = type(AppianTypeLong.EXTERNAL_REFERENCE_WITH_INDICES, "ExternalReferenceWithIndices", "External Reference with Indices", AppianTypeLong.LIST_OF_EXTERNAL_REFERENCE_WITH_INDICES);
    DATA_TYPE = type(AppianTypeLong.DATATYPE, "Datatype", "Data Type", AppianTypeLong.LIST_OF_DATATYPE);
    DATA_STORE_ENTITY = type(AppianTypeLong.DATA_STORE_ENTITY, "DataStoreEntity", "Data Store Entity", AppianTypeLong.LIST_OF_DATA_STORE_ENTITY);
    DATA_STORE = type(AppianTypeLong.DATA_STORE, "DataStore", "Data Store", AppianTypeLong.LIST_OF_DATA_STORE);
    QUERY_RULE = type(AppianTypeLong.QUERY_RULE, "QueryRule", "Query Rule", AppianTypeLong.LIST_OF_QUERY_RULE);
    DECISION_TABLE = type(AppianTypeLong.DECISION_TABLE, "DecisionTable", "Decision Table", AppianTypeLong.LIST_OF_DECISION_TABLE);
    RULE_FOLDER = type(AppianTypeLong.RULE_FOLDER, "RuleFolder", "Rule Folder", AppianTypeLong.LIST_OF_RULE_FOLDER);
    APPLICATION = type(AppianTypeLong.APPLICATION, "Application", "Application", AppianTypeLong.LIST_OF_APPLICATION);
    FEED = type(AppianTypeLong.TEMPO_FEED, "Feed", "Feed", AppianTypeLong.LIST_OF_TEMPO_FEED);
    RULE_OR_FUNCTION_REFERENCE = type(AppianTypeLong.ID_REFERENCE, "RuleOrFunctionReference", "Rule or Function Reference", AppianTypeLong.LIST_OF_ID_REFERENCE);
    // listOf reads RULE_OR_FUNCTION_REFERENCE by simple name, and Java rejects reading a blank
    // static final before it is definitely assigned, so moving this line above the previous one
    // would not compile.
    LIST_OF_RULES_OR_FUNCTIONS_REFERENCES = listOf(AppianTypeLong.LIST_OF_ID_REFERENCE, RULE_OR_FUNCTION_REFERENCE);
    // The null list id is stored as given by describe; ALIAS, ARRAY, LIST, TREE and WEAK are
    // created this way, and none of them gets a list form.
    ALIAS = type(AppianTypeLong.ALIAS, "Alias", "Alias", null);
    ARRAY = type(AppianTypeLong.ARRAY, "Array", "Array", null);
    LIST = type(AppianTypeLong.LIST, "List", "List", null);
    // The typeof reset that follows must come after type, because describe sets typeof to the
    // descriptor's own id and would otherwise overwrite VARIANT.
    DICTIONARY = type(AppianTypeLong.DICTIONARY, "Dictionary", "Dictionary", AppianTypeLong.LIST_OF_DICTIONARY);
    // The values of a dictionary are of any type.
    DICTIONARY.setTypeof(AppianTypeLong.VARIANT);
    // RECORD and LIST are ordinary scalar descriptors here, even though their ids are the base and
    // foundation that record and listOf write into other descriptors; those writes use only the
    // ids, not these objects.
    RECORD = type(AppianTypeLong.RECORD, "Record", "Record", AppianTypeLong.LIST_OF_RECORD);
    UNION = type(AppianTypeLong.UNION, "Union", "Union", AppianTypeLong.LIST_OF_UNION);
    ANY_TYPE = type(AppianTypeLong.VARIANT, "Variant", "Any Type", AppianTypeLong.LIST_OF_VARIANT);
    TREE = type(CoreTypeLong.TREE, "Tree", "Tree", null);
    WEAK = type(CoreTypeLong.WEAK, "Weak", "Weak", null);
    // Start of the run of list forms. Each listOf call reads name, description and id from an
    // element assigned above, so the element's own assignment must stay earlier in the block.
    LIST_OF_DEFERRED = listOf(AppianTypeLong.LIST_OF_DEFERRED, ANY_DEFERRED_TYPE);
    // Worked example: the element NUMBER_INTEGER yields name and qualified local name
    // "Integer?list", description "List of Number (Integer)", base and foundation LIST, typeof
    // INTEGER, a default holding an empty Object array and a null value holding null.
    LIST_OF_NUMBER_INTEGER = listOf(AppianTypeLong.LIST_OF_INTEGER, NUMBER_INTEGER);
    LIST_OF_NUMBER_FLOATING_POINT = listOf(AppianTypeLong.LIST_OF_DOUBLE, NUMBER_DECIMAL);
    LIST_OF_TEXT_STRING = listOf(AppianTypeLong.LIST_OF_STRING, TEXT);
    LIST_OF_USERNAME = listOf(AppianTypeLong.LIST_OF_USERNAME, USER);
    LIST_OF_GROUP = listOf(AppianTypeLong.LIST_OF_GROUP, GROUP);
    LIST_OF_CURRENCY = listOf(AppianTypeLong.LIST_OF_CURRENCY, CURRENCY);
    LIST_OF_DATE = listOf(AppianTypeLong.LIST_OF_DATE, DATE);
    LIST_OF_TIME_OF_DAY = listOf(AppianTypeLong.LIST_OF_TIME, TIME);
    LIST_OF_TIMESTAMP = listOf(AppianTypeLong.LIST_OF_TIMESTAMP, DATE_AND_TIME);
    LIST_OF_BINARY_DATA = listOf(AppianTypeLong.LIST_OF_BINARY, BINARY_DATA);
    LIST_OF_FOLDER = listOf(AppianTypeLong.LIST_OF_FOLDER, FOLDER);
    LIST_OF_DOCUMENT = listOf(AppianTypeLong.LIST_OF_DOCUMENT, DOCUMENT);
    LIST_OF_PORTLET = listOf(AppianTypeLong.LIST_OF_PORTLET, PORTLET);
    LIST_OF_PAGE = listOf(AppianTypeLong.LIST_OF_PAGE, PAGE);
    LIST_OF_FORUM = listOf(AppianTypeLong.LIST_OF_FORUM, FORUM);
    LIST_OF_DISCUSSION_THREAD = listOf(AppianTypeLong.LIST_OF_DISCUSSION_THREAD, DISCUSSION_THREAD);
    LIST_OF_MESSAGE = listOf(AppianTypeLong.LIST_OF_MESSAGE, MESSAGE);
    LIST_OF_KNOWLEDGE_CENTER = listOf(AppianTypeLong.LIST_OF_KNOWLEDGE_CENTER, KNOWLEDGE_CENTER);
    LIST_OF_COMMUNITY = listOf(AppianTypeLong.LIST_OF_COMMUNITY, COMMUNITY);
    LIST_OF_TASK = listOf(AppianTypeLong.LIST_OF_TASK, TASK);
    LIST_OF_PROCESS = listOf(AppianTypeLong.LIST_OF_PROCESS, PROCESS);
    LIST_OF_PROCESS_MODEL = listOf(AppianTypeLong.LIST_OF_PROCESS_MODEL, PROCESS_MODEL);
    LIST_OF_ATTACHMENT = listOf(AppianTypeLong.LIST_OF_ATTACHMENT, ATTACHMENT);
    LIST_OF_BOOLEAN = listOf(AppianTypeLong.LIST_OF_BOOLEAN, BOOLEAN);
    LIST_OF_USER_OR_GROUP = listOf(AppianTypeLong.LIST_OF_USER_OR_GROUP, USER_OR_GROUP);
    LIST_OF_DOCUMENT_OR_FOLDER = listOf(AppianTypeLong.LIST_OF_DOCUMENT_OR_FOLDER, DOCUMENT_OR_FOLDER);
    LIST_OF_INTERVAL_DAY_TO_SECOND = listOf(AppianTypeLong.LIST_OF_INTERVAL_D_S, INTERVAL_DAY_TO_SECOND);
    LIST_OF_NOTE = listOf(AppianTypeLong.LIST_OF_NOTE, NOTE);
    LIST_OF_PASSWORD = listOf(AppianTypeLong.LIST_OF_PASSWORD, PASSWORD);
    LIST_OF_EVENT = listOf(AppianTypeLong.LIST_OF_EVENT, EVENT);
    LIST_OF_EMAIL_ADDRESS = listOf(AppianTypeLong.LIST_OF_EMAIL_ADDRESS, EMAIL_ADDRESS);
    LIST_OF_EMAIL_RECIPIENT = listOf(AppianTypeLong.LIST_OF_EMAIL_RECIPIENT, EMAIL_RECIPIENT);
    LIST_OF_CONTENT_RULE = listOf(AppianTypeLong.LIST_OF_CONTENT_RULE, CONTENT_RULE);
    LIST_OF_CONTENT = listOf(AppianTypeLong.LIST_OF_CONTENT_ITEM, CONTENT);
    LIST_OF_CONTENT_CUSTOM = listOf(AppianTypeLong.LIST_OF_CONTENT_CUSTOM, CONTENT_CUSTOM);
    LIST_OF_CONTENT_RULE_FREEFORM = listOf(AppianTypeLong.LIST_OF_CONTENT_FREEFORM_RULE, CONTENT_RULE_FREEFORM);
    LIST_OF_CONTENT_CONSTANT = listOf(AppianTypeLong.LIST_OF_CONTENT_CONSTANT, CONTENT_CONSTANT);
    LIST_OF_GROUP_TYPE = listOf(AppianTypeLong.LIST_OF_GROUP_TYPE, GROUP_TYPE);
    LIST_OF_REACTION_TREE = listOf(CoreTypeLong.LIST_OF_REACTION_TREE, REACTION_TREE);
    LIST_OF_INTERVAL_YEAR_TO_MONTH = listOf(CoreTypeLong.LIST_OF_INTERVAL_Y_M, INTERVAL_YEAR_TO_MONTH);
    LIST_OF_NUMBER_FIXED_POINT = listOf(AppianTypeLong.LIST_OF_FIXED, NUMBER_FIXED_POINT);
    LIST_OF_KEY_INTEGER = listOf(AppianTypeLong.LIST_OF_INTEGER_KEY, KEY_INTEGER);
    LIST_OF_KEY_STRING = listOf(AppianTypeLong.LIST_OF_STRING_KEY, KEY_STRING);
    LIST_OF_DATE_WITH_TIMEZONE = listOf(CoreTypeLong.LIST_OF_DATE_WITH_TZ, DATE_WITH_TIMEZONE);
    LIST_OF_TIMESTAMP_WITH_TIMEZONE = listOf(CoreTypeLong.LIST_OF_TIMESTAMP_WITH_TZ, DATE_AND_TIME_WITH_TIMEZONE);
    LIST_OF_BINARY_LARGE_OBJECT = listOf(CoreTypeLong.LIST_OF_BLOB, BINARY_LARGE_OBJECT);
    LIST_OF_NULL = listOf(AppianTypeLong.LIST_OF_NULL, NULL);
    LIST_OF_SECURE_DATA = listOf(CoreTypeLong.LIST_OF_SECURE_DATA, SECURE_DATA);
    LIST_OF_OPAQUE_INTEGER_KEY = listOf(CoreTypeLong.LIST_OF_OPAQUE_INTEGER_KEY, KEY_INTEGER_OPAQUE);
    LIST_OF_CONTENT_DOCUMENT = listOf(AppianTypeLong.LIST_OF_CONTENT_DOCUMENT, CONTENT_DOCUMENT);
    LIST_OF_CONTENT_FOLDER = listOf(AppianTypeLong.LIST_OF_CONTENT_FOLDER, CONTENT_FOLDER);
    LIST_OF_CONTENT_KNOWLEDGE_CENTER = listOf(AppianTypeLong.LIST_OF_CONTENT_KNOWLEDGE_CENTER, CONTENT_KNOWLEDGE_CENTER);
    LIST_OF_CONTENT_COMMUNITY = listOf(AppianTypeLong.LIST_OF_CONTENT_COMMUNITY, CONTENT_COMMUNITY);
    LIST_OF_OPAQUE_STRING_KEY = listOf(CoreTypeLong.LIST_OF_OPAQUE_STRING_KEY, KEY_STRING_OPAQUE);
    LIST_OF_OPAQUE_PROCESS = listOf(CoreTypeLong.LIST_OF_OPAQUE_PROCESS, OPAQUE_PROCESS);
    LIST_OF_NUMBER_COMPLEX = listOf(CoreTypeLong.LIST_OF_COMPLEX, NUMBER_COMPLEX);
    LIST_OF_NUMBER_FRACTION = listOf(CoreTypeLong.LIST_OF_FRACTION, NUMBER_FRACTION);
    LIST_OF_CHARACTER_STRING = listOf(CoreTypeLong.LIST_OF_CHARSTRING, CHARACTER_STRING);
    LIST_OF_USER_ID = listOf(CoreTypeLong.LIST_OF_DEPRECATED_USERID, USER_ID);
    LIST_OF_TEXT_STRING_INTERNATIONAL = listOf(CoreTypeLong.LIST_OF_LOCALE_STRING, TEXT_INTERNATIONAL);
    LIST_OF_REFERENCE = listOf(CoreTypeLong.LIST_OF_REFERENCE, REFERENCE);
    LIST_OF_NUMBER_RANGE = listOf(AppianTypeLong.LIST_OF_RANGE, NUMBER_RANGE);
    INTERNAL_TYPE_LIST_OF_EXTERNAL_KEY = listOf(CoreTypeLong.LIST_OF_EXTERNAL_KEY, EXTERNAL_KEY);
    INTERNAL_TYPE_LIST_OF_OPERATION = listOf(CoreTypeLong.LIST_OF_OPERATION, INTERNAL_TYPE_OPERATION);
    INTERNAL_TYPE_LIST_OF_EXTERNAL_KEY_UNBOUND = listOf(CoreTypeLong.LIST_OF_EXTERNAL_KEY_UNBOUND, EXTERNAL_KEY_UNBOUND);
    INTERNAL_TYPE_LIST_OF_INTERNAL_KEY = listOf(CoreTypeLong.LIST_OF_INTERNAL_KEY, INTERNAL_TYPE_INTERNAL_KEY);
    LIST_OF_IGNORE = listOf(CoreTypeLong.LIST_OF_IGNORE, IGNORE);
    INTERNAL_TYPE_LIST_OF_EXTERNAL_REFERENCE = listOf(AppianTypeLong.LIST_OF_EXTERNAL_REFERENCE, INTERNAL_TYPE_EXTERNAL_REFERENCE);
    INTERNAL_TYPE_LIST_OF_EXTERNAL_REFERENCE_WITH_INDICES = listOf(AppianTypeLong.LIST_OF_EXTERNAL_REFERENCE_WITH_INDICES, INTERNAL_TYPE_EXTERNAL_REFERENCE_WITH_INDICES);
    LIST_OF_DATA_TYPE = listOf(AppianTypeLong.LIST_OF_DATATYPE, DATA_TYPE);
    LIST_OF_DATA_STORE_ENTITY = listOf(AppianTypeLong.LIST_OF_DATA_STORE_ENTITY, DATA_STORE_ENTITY);
    LIST_OF_DATA_STORE = listOf(AppianTypeLong.LIST_OF_DATA_STORE, DATA_STORE);
    LIST_OF_QUERY_RULE = listOf(AppianTypeLong.LIST_OF_QUERY_RULE, QUERY_RULE);
    LIST_OF_DECISION_TABLE = listOf(AppianTypeLong.LIST_OF_DECISION_TABLE, DECISION_TABLE);
    LIST_OF_RULE_FOLDER = listOf(AppianTypeLong.LIST_OF_RULE_FOLDER, RULE_FOLDER);
    LIST_OF_APPLICATION = listOf(AppianTypeLong.LIST_OF_APPLICATION, APPLICATION);
    LIST_OF_FEEDS = listOf(AppianTypeLong.LIST_OF_TEMPO_FEED, FEED);
    // SAVE and its list are created back to back, the pattern most of the remaining types follow.
    SAVE = type(AppianTypeLong.SAVE, "Save", "Save", AppianTypeLong.LIST_OF_SAVE);
    LIST_OF_SAVE = listOf(AppianTypeLong.LIST_OF_SAVE, SAVE);
    // Gets typeof DICTIONARY, not VARIANT, because listOf uses the element's id and ignores the
    // element's typeof.
    LIST_OF_DICTIONARY = listOf(AppianTypeLong.LIST_OF_DICTIONARY, DICTIONARY);
    LIST_OF_RECORD = listOf(AppianTypeLong.LIST_OF_RECORD, RECORD);
    LIST_OF_UNION = listOf(AppianTypeLong.LIST_OF_UNION, UNION);
    LIST_OF_VARIANT = listOf(AppianTypeLong.LIST_OF_VARIANT, ANY_TYPE);
    // "BigDecimal" on BIG_RATIONAL; it and NUMBER_DECIMAL stay separate descriptors with separate
    // list forms, "BigDecimal?list" and "Decimal?list".
    DECIMAL = type(AppianTypeLong.BIG_RATIONAL, "BigDecimal", "Number (Big Decimal)", AppianTypeLong.LIST_OF_BIG_RATIONAL);
    LIST_OF_DECIMAL = listOf(AppianTypeLong.LIST_OF_BIG_RATIONAL, DECIMAL);
    FOLDER_PROCESS_MODEL = type(AppianTypeLong.PROCESS_MODEL_FOLDER, "ProcessModelFolder", "Process Model Folder", AppianTypeLong.LIST_OF_PROCESS_MODEL_FOLDER);
    FOLDER_LINKS_CHANNEL = type(AppianTypeLong.LINKS_CHANNEL_FOLDER, "LinksChannelFolder", "Links Channel Folder", AppianTypeLong.LIST_OF_LINKS_CHANNEL_FOLDER);
    INTERNAL_TYPE_LIST_OF_PROCESSMODEL_FOLDER = listOf(AppianTypeLong.LIST_OF_PROCESS_MODEL_FOLDER, FOLDER_PROCESS_MODEL);
    INTERNAL_TYPE_LIST_OF_LINKS_CHANNEL_FOLDER = listOf(AppianTypeLong.LIST_OF_LINKS_CHANNEL_FOLDER, FOLDER_LINKS_CHANNEL);
    TYPE = type(AppianTypeLong.TYPE, "Type", "Type", AppianTypeLong.LIST_OF_TYPE);
    LIST_OF_TYPE = listOf(AppianTypeLong.LIST_OF_TYPE, TYPE);
    CONTEXT_REFERENCE = type(CoreTypeLong.CONTEXT_REFERENCE, "ContextReference", "Context Reference", CoreTypeLong.LIST_OF_CONTEXT_REFERENCE);
    LIST_OF_CONTEXT_REFERENCE = listOf(CoreTypeLong.LIST_OF_CONTEXT_REFERENCE, CONTEXT_REFERENCE);
    SAFE_URI = type(AppianTypeLong.SAFE_URI, "SafeURI", "Safe URI", AppianTypeLong.LIST_OF_SAFE_URI);
    LIST_OF_SAFE_URI = listOf(AppianTypeLong.LIST_OF_SAFE_URI, SAFE_URI);
    CHART_COLOR = type(AppianTypeLong.CHART_COLOR, "ChartColor", "Chart Color", AppianTypeLong.LIST_OF_CHART_COLOR);
    LIST_OF_CHART_COLOR = listOf(AppianTypeLong.LIST_OF_CHART_COLOR, CHART_COLOR);
    RECORD_IDENTIFIER = type(AppianTypeLong.RECORD_REFERENCE, "RecordIdentifier", "Record Identifier", AppianTypeLong.LIST_OF_RECORD_REFERENCE);
    LIST_OF_RECORD_IDENTIFIER = listOf(AppianTypeLong.LIST_OF_RECORD_REFERENCE, RECORD_IDENTIFIER);
    TASK_REPORT = type(AppianTypeLong.TASK_REPORT, "TaskReport", "Task Report", AppianTypeLong.LIST_OF_TASK_REPORT);
    LIST_OF_TASK_REPORT = listOf(AppianTypeLong.LIST_OF_TASK_REPORT, TASK_REPORT);
    REPORT = type(AppianTypeLong.TEMPO_REPORT, "Report", "Report", AppianTypeLong.LIST_OF_TEMPO_REPORT);
    LIST_OF_REPORT = listOf(AppianTypeLong.LIST_OF_TEMPO_REPORT, REPORT);
    ENCRYPTED_TEXT = type(AppianTypeLong.ENCRYPTED_TEXT, "EncryptedText", "Encrypted Text", AppianTypeLong.LIST_OF_ENCRYPTED_TEXT);
    LIST_OF_ENCRYPTED_TEXT = listOf(AppianTypeLong.LIST_OF_ENCRYPTED_TEXT, ENCRYPTED_TEXT);
    RECORDTYPE_UUID = type(CoreTypeLong.RECORDTYPE_UUID, "RecordTypeUuid", "Record Type UUID", CoreTypeLong.LIST_OF_RECORDTYPE_UUID);
    LIST_OF_RECORDTYPE_UUID = listOf(CoreTypeLong.LIST_OF_RECORDTYPE_UUID, RECORDTYPE_UUID);
    DECRYPTED_TEXT = type(AppianTypeLong.DECRYPTED_TEXT, "DecryptedText", "Decrypted Text", AppianTypeLong.LIST_OF_DECRYPTED_TEXT);
    LIST_OF_DECRYPTED_TEXT = listOf(AppianTypeLong.LIST_OF_DECRYPTED_TEXT, DECRYPTED_TEXT);
    RECORD_TYPE = type(AppianTypeLong.RECORD_TYPE_ID, "RecordType", "Record Type", AppianTypeLong.LIST_OF_RECORD_TYPE_ID);
    LIST_OF_RECORD_TYPE = listOf(AppianTypeLong.LIST_OF_RECORD_TYPE_ID, RECORD_TYPE);
    SIGNAL = type(CoreTypeLong.SIGNAL, "Signal", "Signal", CoreTypeLong.LIST_OF_SIGNAL);
    LIST_OF_SIGNAL = listOf(CoreTypeLong.LIST_OF_SIGNAL, SIGNAL);
    // The name "WebApi" and description "Web API" both differ from the field name; the list form
    // becomes "WebApi?list", described "List of Web API".
    WEBAPIENDPOINTDESIGNOBJECT = type(AppianTypeLong.WEB_API, "WebApi", "Web API", AppianTypeLong.LIST_OF_WEB_API);
    LIST_OF_WEBAPIENDPOINTDESIGNOBJECT = listOf(AppianTypeLong.LIST_OF_WEB_API, WEBAPIENDPOINTDESIGNOBJECT);
    EVALUATION_ERROR = type(CoreTypeLong.EVALUATION_ERROR, "EvaluationError", "Evaluation Error", CoreTypeLong.LIST_OF_EVALUATION_ERROR);
    LIST_OF_EVALUATION_ERROR = listOf(CoreTypeLong.LIST_OF_EVALUATION_ERROR, EVALUATION_ERROR);
    SITE = type(AppianTypeLong.SITE, "Site", "Site", AppianTypeLong.LIST_OF_SITE);
    LIST_OF_SITE = listOf(AppianTypeLong.LIST_OF_SITE, SITE);
    EXPRESSION = type(AppianTypeLong.EXPRESSION, "Expression", "Expression", AppianTypeLong.LIST_OF_EXPRESSION);
    EXPRESSION_LIST = listOf(AppianTypeLong.LIST_OF_EXPRESSION, EXPRESSION);
    ADMINISTERED_PROPERTY = type(AppianTypeLong.ADMINISTERED_PROPERTY, "AdministeredProperty", "Administered Property", AppianTypeLong.LIST_OF_ADMINISTERED_PROPERTY);
    LIST_OF_ADMINISTERED_PROPERTY = listOf(AppianTypeLong.LIST_OF_ADMINISTERED_PROPERTY, ADMINISTERED_PROPERTY);
    QUICK_APP = type(AppianTypeLong.QUICK_APP, "QuickApp", "Quick App", AppianTypeLong.LIST_OF_QUICK_APP);
    LIST_OF_QUICK_APP = listOf(AppianTypeLong.LIST_OF_QUICK_APP, QUICK_APP);
    EXTERNAL_SYSTEM = type(AppianTypeLong.EXTERNAL_SYSTEM_ID, "ExternalSystem", "External System", AppianTypeLong.LIST_OF_EXTERNAL_SYSTEM_ID);
    LIST_OF_EXTERNAL_SYSTEM = listOf(AppianTypeLong.LIST_OF_EXTERNAL_SYSTEM_ID, EXTERNAL_SYSTEM);
    DATA_SOURCE = type(AppianTypeLong.DATA_SOURCE, "DataSource", "Data Source", AppianTypeLong.LIST_OF_DATA_SOURCE);
    LIST_OF_DATA_SOURCE = listOf(AppianTypeLong.LIST_OF_DATA_SOURCE, DATA_SOURCE);
    DECISION = type(AppianTypeLong.DECISION, "Decision", "Decision", AppianTypeLong.LIST_OF_DECISION);
    LIST_OF_DECISION = listOf(AppianTypeLong.LIST_OF_DECISION, DECISION);
    OUTBOUND_INTEGRATION = type(AppianTypeLong.OUTBOUND_INTEGRATION, "OutboundIntegration", "Outbound Integration", AppianTypeLong.LIST_OF_OUTBOUND_INTEGRATION);
    LIST_OF_OUTBOUND_INTEGRATION = listOf(AppianTypeLong.LIST_OF_OUTBOUND_INTEGRATION, OUTBOUND_INTEGRATION);
    MAP = type(AppianTypeLong.MAP, "Map", "Map", AppianTypeLong.LIST_OF_MAP);
    LIST_OF_MAP = listOf(AppianTypeLong.LIST_OF_MAP, MAP);
    // The name "EmbeddedSailTheme" and the description "Embedded Interface Theme" differ, and the
    // list form copies each into its own place: "EmbeddedSailTheme?list" and "List of Embedded
    // Interface Theme".
    EMBEDDED_SAIL_THEME = type(AppianTypeLong.EMBEDDED_SAIL_THEME_ID, "EmbeddedSailTheme", "Embedded Interface Theme", AppianTypeLong.LIST_OF_EMBEDDED_SAIL_THEME_ID);
    LIST_OF_EMBEDDED_SAIL_THEME = listOf(AppianTypeLong.LIST_OF_EMBEDDED_SAIL_THEME_ID, EMBEDDED_SAIL_THEME);
    CONNECTED_SYSTEM = type(AppianTypeLong.CONNECTED_SYSTEM, "ConnectedSystem", "Connected System", AppianTypeLong.LIST_OF_CONNECTED_SYSTEM);
    LIST_OF_CONNECTED_SYSTEM = listOf(AppianTypeLong.LIST_OF_CONNECTED_SYSTEM, CONNECTED_SYSTEM);
    PROCESS_ERROR = type(AppianTypeLong.PROCESS_ERROR, "ProcessError", "Process Error", AppianTypeLong.LIST_OF_PROCESS_ERROR);
    LIST_OF_PROCESS_ERROR = listOf(AppianTypeLong.LIST_OF_PROCESS_ERROR, PROCESS_ERROR);
    INTERFACE = type(AppianTypeLong.INTERFACE, "Interface", "Interface", AppianTypeLong.LIST_OF_INTERFACE);
    LIST_OF_INTERFACE = listOf(AppianTypeLong.LIST_OF_INTERFACE, INTERFACE);
    UNIFORM_FOLDER = type(AppianTypeLong.UNIFORM_FOLDER, "UniformFolder", "Uniform Folder", AppianTypeLong.LIST_OF_UNIFORM_FOLDER);
    LIST_OF_UNIFORM_FOLDER = listOf(AppianTypeLong.LIST_OF_UNIFORM_FOLDER, UNIFORM_FOLDER);
    RICH_TEXT = type(AppianTypeLong.RICH_TEXT, "RichText", "Rich Text", AppianTypeLong.LIST_OF_RICH_TEXT);
    LIST_OF_RICH_TEXT = listOf(AppianTypeLong.LIST_OF_RICH_TEXT, RICH_TEXT);
    RECORDTYPE = type(CoreTypeLong.RECORD_TYPE_REFERENCE, "RecordTypeReference", "Record Type Reference", CoreTypeLong.LIST_OF_RECORD_TYPE_REFERENCE);
    LIST_OF_RECORDTYPE = listOf(CoreTypeLong.LIST_OF_RECORD_TYPE_REFERENCE, RECORDTYPE);
    RECORD_ACTION = type(CoreTypeLong.RECORD_ACTION, "RecordAction", "Record Action", CoreTypeLong.LIST_OF_RECORD_ACTION);
    LIST_OF_RECORD_ACTION = listOf(CoreTypeLong.LIST_OF_RECORD_ACTION, RECORD_ACTION);
    KEYWORD = type(CoreTypeLong.KEYWORD, "Keyword", "Keyword", CoreTypeLong.LIST_OF_KEYWORD);
    LIST_OF_KEYWORD = listOf(CoreTypeLong.LIST_OF_KEYWORD, KEYWORD);
    USER_FILTER = type(CoreTypeLong.USER_FILTER, "UserFilter", "User Filter", CoreTypeLong.LIST_OF_USER_FILTER);
    LIST_OF_USER_FILTER = listOf(CoreTypeLong.LIST_OF_USER_FILTER, USER_FILTER);
    FEATURE_FLAG = type(CoreTypeLong.FEATURE_FLAG, "FeatureFlag", "Feature Flag", CoreTypeLong.LIST_OF_FEATURE_FLAG);
    LIST_OF_FEATURE_FLAG = listOf(CoreTypeLong.LIST_OF_FEATURE_FLAG, FEATURE_FLAG);
    RECORD_FIELD = type(CoreTypeLong.RECORD_FIELD, "RecordField", "Record Field", CoreTypeLong.LIST_OF_RECORD_FIELD);
    LIST_OF_RECORD_FIELD = listOf(CoreTypeLong.LIST_OF_RECORD_FIELD, RECORD_FIELD);
    RECORD_MAP = type(CoreTypeLong.RECORD_MAP, "RecordMap", "Record Map", CoreTypeLong.LIST_OF_RECORD_MAP);
    LIST_OF_RECORD_MAP = listOf(CoreTypeLong.LIST_OF_RECORD_MAP, RECORD_MAP);
    DEPLOYMENT = type(CoreTypeLong.DEPLOYMENT, "Deployment", "Deployment", CoreTypeLong.LIST_OF_DEPLOYMENT);
    LIST_OF_DEPLOYMENT = listOf(CoreTypeLong.LIST_OF_DEPLOYMENT, DEPLOYMENT);
    // The description "Plug-in" carries a hyphen the name lacks, so the list form's description is
    // "List of Plug-in" while its name is "Plugin?list".
    PLUGIN = type(CoreTypeLong.PLUGIN, "Plugin", "Plug-in", CoreTypeLong.LIST_OF_PLUGIN);
    INTERNAL_LIST_OF_PLUGIN = listOf(CoreTypeLong.LIST_OF_PLUGIN, PLUGIN);
    DIFF = type(CoreTypeLong.DIFF, "Diff", "Diff", CoreTypeLong.LIST_OF_DIFF);
    LIST_OF_DIFF = listOf(CoreTypeLong.LIST_OF_DIFF, DIFF);
    PROCESS_HISTORY_ROW = type(CoreTypeLong.PROCESS_HISTORY_ROW, "ProcessHistoryRow", "Process History Row", CoreTypeLong.LIST_OF_PROCESS_HISTORY_ROW);
    LIST_OF_PROCESS_HISTORY_ROW = listOf(CoreTypeLong.LIST_OF_PROCESS_HISTORY_ROW, PROCESS_HISTORY_ROW);
    PROCESS_DELETED = type(CoreTypeLong.PROCESS_DELETED, "ProcessDeleted", "Deleted Process", CoreTypeLong.LIST_OF_PROCESS_DELETED);
    LIST_OF_PROCESS_DELETED = listOf(CoreTypeLong.LIST_OF_PROCESS_DELETED, PROCESS_DELETED);
    RECORD_RELATIONSHIP = type(CoreTypeLong.RECORD_RELATIONSHIP, "RecordRelationship", "Record Relationship", CoreTypeLong.LIST_OF_RECORD_RELATIONSHIP);
    LIST_OF_RECORD_RELATIONSHIP = listOf(CoreTypeLong.LIST_OF_RECORD_RELATIONSHIP, RECORD_RELATIONSHIP);
    TAGGED_VALUE = type(CoreTypeLong.TAGGED_VALUE, "TaggedValue", "Tagged Value", CoreTypeLong.LIST_OF_TAGGED_VALUE);
    LIST_OF_TAGGED_VALUE = listOf(CoreTypeLong.LIST_OF_TAGGED_VALUE, TAGGED_VALUE);
    TASK_MODEL = type(CoreTypeLong.TASK_MODEL, "TaskModel", "Task Model", CoreTypeLong.LIST_OF_TASK_MODEL);
    LIST_OF_TASK_MODEL = listOf(CoreTypeLong.LIST_OF_TASK_MODEL, TASK_MODEL);
    DESIGN_OBJECT_REFERENCE_IMPLEMENTATION = type(CoreTypeLong.DESIGN_OBJECT_REFERENCE_IMPLEMENTATION, "DesignObjectReference", "Design Object Reference", CoreTypeLong.LIST_OF_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION);
    LIST_OF_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION = listOf(CoreTypeLong.LIST_OF_DESIGN_OBJECT_REFERENCE_IMPLEMENTATION, DESIGN_OBJECT_REFERENCE_IMPLEMENTATION);
    PORTAL = type(CoreTypeLong.PORTAL, "Portal", "Portal", CoreTypeLong.LIST_OF_PORTAL);
    LIST_OF_PORTAL = listOf(CoreTypeLong.LIST_OF_PORTAL, PORTAL);
    AI_SKILL = type(CoreTypeLong.AI_SKILL, "AiSkill", "AI Skill", CoreTypeLong.LIST_OF_AI_SKILL);
    LIST_OF_AI_SKILL = listOf(CoreTypeLong.LIST_OF_AI_SKILL, AI_SKILL);
    SENTINEL = type(CoreTypeLong.SENTINEL, "Sentinel", "Sentinel", CoreTypeLong.LIST_OF_SENTINEL);
    LIST_OF_SENTINEL = listOf(CoreTypeLong.LIST_OF_SENTINEL, SENTINEL);
    ROBOTIC_TASK_DESIGN_OBJECT = type(CoreTypeLong.ROBOTIC_TASK_DESIGN_OBJECT, "RoboticTask", "Robotic Task", CoreTypeLong.LIST_OF_ROBOTIC_TASK_DESIGN_OBJECT);
    LIST_OF_ROBOTIC_TASK_DESIGN_OBJECT = listOf(CoreTypeLong.LIST_OF_ROBOTIC_TASK_DESIGN_OBJECT, ROBOTIC_TASK_DESIGN_OBJECT);
    ROBOT_POOL_DESIGN_OBJECT = type(CoreTypeLong.ROBOT_POOL_DESIGN_OBJECT, "RobotPool", "Robot Pool", CoreTypeLong.LIST_OF_ROBOT_POOL_DESIGN_OBJECT);
    LIST_OF_ROBOT_POOL_DESIGN_OBJECT = listOf(CoreTypeLong.LIST_OF_ROBOT_POOL_DESIGN_OBJECT, ROBOT_POOL_DESIGN_OBJECT);
    // ANNOTATION is created just before ACTOR_REQUEST, but the record does not depend on it: the
    // annotations field is typed VARIANT, not with this descriptor.
    ANNOTATION = type(CoreTypeLong.ANNOTATION, "Annotation", "Annotation", CoreTypeLong.LIST_OF_ANNOTATION);
    LIST_OF_ANNOTATION = listOf(CoreTypeLong.LIST_OF_ANNOTATION, ANNOTATION);
    // record first calls type, so the descriptor starts with the usual self-rooted settings, then
    // gets base and foundation RECORD and one VARIANT property per name; the names come from the
    // constants, so renaming a constant's string also renames the property.
    ACTOR_REQUEST = record(CoreTypeLong.ACTOR_REQUEST, "ActorRequest", "Actor Request", CoreTypeLong.LIST_OF_ACTOR_REQUEST,
        ACTOR_REQUEST_FIELD_ANNOTATIONS, ACTOR_REQUEST_FIELD_UUID, ACTOR_REQUEST_FIELD_PARAMS,
        ACTOR_REQUEST_FIELD_DOMAIN, ACTOR_REQUEST_FIELD_SUFFIX);
    LIST_OF_ACTOR_REQUEST = listOf(CoreTypeLong.LIST_OF_ACTOR_REQUEST, ACTOR_REQUEST);
    ACTOR = type(CoreTypeLong.ACTOR, "Actor", "Actor", CoreTypeLong.LIST_OF_ACTOR);
    LIST_OF_ACTOR = listOf(CoreTypeLong.LIST_OF_ACTOR, ACTOR);
    ACTOR_DEFINITION = type(CoreTypeLong.ACTOR_DEFINITION, "ActorDefinition", "Actor Definition", CoreTypeLong.LIST_OF_ACTOR_DEFINITION);
    LIST_OF_ACTOR_DEFINITION = listOf(CoreTypeLong.LIST_OF_ACTOR_DEFINITION, ACTOR_DEFINITION);
    FORMAL_PARAM = type(CoreTypeLong.FORMAL_PARAM, "FormalParam", "Formal Parameter", CoreTypeLong.LIST_OF_FORMAL_PARAM);
    LIST_OF_FORMAL_PARAM = listOf(CoreTypeLong.LIST_OF_FORMAL_PARAM, FORMAL_PARAM);
    TRANSLATION_SET_DESIGN_OBJECT = type(CoreTypeLong.TRANSLATION_SET_DESIGN_OBJECT, "TranslationSet", "Translation Set", CoreTypeLong.LIST_OF_TRANSLATION_SET_DESIGN_OBJECT);
    LIST_OF_TRANSLATION_SET_DESIGN_OBJECT = listOf(CoreTypeLong.LIST_OF_TRANSLATION_SET_DESIGN_OBJECT, TRANSLATION_SET_DESIGN_OBJECT);
    TRANSLATION_STRING_DESIGN_OBJECT = type(CoreTypeLong.TRANSLATION_STRING_DESIGN_OBJECT, "TranslationString", "Translation String", CoreTypeLong.LIST_OF_TRANSLATION_STRING_DESIGN_OBJECT);
    LIST_OF_TRANSLATION_STRING_DESIGN_OBJECT = listOf(CoreTypeLong.LIST_OF_TRANSLATION_STRING_DESIGN_OBJECT, TRANSLATION_STRING_DESIGN_OBJECT);
    TRANSLATION_STRING_REFERENCE = type(CoreTypeLong.TRANSLATION_STRING_REFERENCE, "TranslationStringReference", "Translation String Reference", CoreTypeLong.LIST_OF_TRANSLATION_STRING_REFERENCE);
    LIST_OF_TRANSLATION_STRING_REFERENCE = listOf(CoreTypeLong.LIST_OF_TRANSLATION_STRING_REFERENCE, TRANSLATION_STRING_REFERENCE);
    TRANSLATION_VARIABLE_REFERENCE = type(CoreTypeLong.TRANSLATION_VARIABLE_REFERENCE, "TranslationVariableReference", "Translation Variable Reference", CoreTypeLong.LIST_OF_TRANSLATION_VARIABLE_REFERENCE);
    LIST_OF_TRANSLATION_VARIABLE_REFERENCE = listOf(CoreTypeLong.LIST_OF_TRANSLATION_VARIABLE_REFERENCE, TRANSLATION_VARIABLE_REFERENCE);
    TRANSLATION_VARIABLE_DESIGN_OBJECT = type(CoreTypeLong.TRANSLATION_VARIABLE_DESIGN_OBJECT, "TranslationVariable", "Translation Variable", CoreTypeLong.LIST_OF_TRANSLATION_VARIABLE_DESIGN_OBJECT);
    LIST_OF_TRANSLATION_VARIABLE_DESIGN_OBJECT = listOf(CoreTypeLong.LIST_OF_TRANSLATION_VARIABLE_DESIGN_OBJECT, TRANSLATION_VARIABLE_DESIGN_OBJECT);
    // Fourteen names passed in index order 0 to 13; inserting a name anywhere but the end shifts
    // every later position, and the matching index constants would then have to be renumbered.
    ACTOR_REQUEST_EVAL = record(CoreTypeLong.ACTOR_REQUEST_EVAL, "ActorRequestEval", "Actor Request Evaluation", CoreTypeLong.LIST_OF_ACTOR_REQUEST_EVAL,
        ACTOR_REQUEST_EVAL_FIELD_ACTOR_REQUEST, ACTOR_REQUEST_FIELD_EVAL_INVOKING_USER_SESSION,
        ACTOR_REQUEST_EVAL_FIELD_ACTOR_FRAME_STACK, ACTOR_REQUEST_EVAL_FIELD_RUNTIME_SCOPE_UUID,
        ACTOR_REQUEST_EVAL_FIELD_APPIAN_VERSION, ACTOR_REQUEST_EVAL_FIELD_CONTINUATION_VALUE,
        ACTOR_REQUEST_EVAL_FIELD_CONTINUE_AT_VALUE, ACTOR_REQUEST_EVAL_FIELD_MAP,
        ACTOR_REQUEST_EVAL_FIELD_INCOMING_DEFINITION, ACTOR_REQUEST_EVAL_FIELD_INCOMING,
        ACTOR_REQUEST_EVAL_FIELD_DEPTH, ACTOR_REQUEST_EVAL_FIELD_TIMEOUT,
        ACTOR_REQUEST_EVAL_FIELD_INCOMING_PARENT_RUNTIME_UUID,
        ACTOR_REQUEST_EVAL_FIELD_TRACING_SPAN_CONTEXT);
    LIST_OF_ACTOR_REQUEST_EVAL = listOf(CoreTypeLong.LIST_OF_ACTOR_REQUEST_EVAL, ACTOR_REQUEST_EVAL);
    // Five names; their order here is what makes EVENT_CONFIGURATION_FIELD_MAP_INDEX equal 4 and
    // EVENT_CONFIGURATION_FIELD_TYPE_INDEX equal 0.
    EVENT_CONFIGURATION = record(CoreTypeLong.EVENT_CONFIGURATION, "EventConfiguration", "Event Configuration", CoreTypeLong.LIST_OF_EVENT_CONFIGURATION,
        EVENT_CONFIGURATION_FIELD_TYPE, EVENT_CONFIGURATION_FIELD_EVENT_TYPE_MAP,
        EVENT_CONFIGURATION_FIELD_TRIGGER, EVENT_CONFIGURATION_FIELD_PARTITION,
        EVENT_CONFIGURATION_FIELD_MAP);
    LIST_OF_EVENT_CONFIGURATION = listOf(CoreTypeLong.LIST_OF_EVENT_CONFIGURATION, EVENT_CONFIGURATION);
    // Four names in the order username, calendarId, locale, timeZone, matching indexes 0 to 3 and
    // INVOKING_USER_SESSION_COUNT of 4.
    INVOKING_USER_SESSION = record(CoreTypeLong.INVOKING_USER_SESSION, "InvokingUserSession", "Invoking User Session", CoreTypeLong.LIST_OF_INVOKING_USER_SESSION,
        INVOKING_USER_SESSION_FIELD_USERNAME, INVOKING_USER_SESSION_FIELD_CALENDAR_ID,
        INVOKING_USER_SESSION_FIELD_LOCALE, INVOKING_USER_SESSION_FIELD_TIME_ZONE);
    LIST_OF_INVOKING_USER_SESSION = listOf(CoreTypeLong.LIST_OF_INVOKING_USER_SESSION, INVOKING_USER_SESSION);
    // Eight names, definitionUuid first and timeout last, matching ACTOR_FRAME_FIELD indexes 0 to
    // 7.
    ACTOR_FRAME = record(CoreTypeLong.ACTOR_FRAME, "ActorFrame", "Actor Frame", CoreTypeLong.LIST_OF_ACTOR_FRAME,
        ACTOR_FRAME_FIELD_DEFINITION_UUID, ACTOR_FRAME_FIELD_RUNTIME_SCOPE_UUID,
        ACTOR_FRAME_FIELD_EXCEPTION_ACTOR_UUID, ACTOR_FRAME_FIELD_CONTINUE_AT,
        ACTOR_FRAME_FIELD_DATAFRAME_ONLY, ACTOR_FRAME_FIELD_SUFFIX, ACTOR_FRAME_FIELD_DOMAIN,
        ACTOR_FRAME_FIELD_TIMEOUT);
    LIST_OF_ACTOR_FRAME = listOf(CoreTypeLong.LIST_OF_ACTOR_FRAME, ACTOR_FRAME);
    PORTAL_REFERENCE = type(CoreTypeLong.PORTAL_REFERENCE, "PortalReference", "Portal Reference", CoreTypeLong.LIST_OF_PORTAL_REFERENCE);
    LIST_OF_PORTAL_REFERENCE = listOf(CoreTypeLong.LIST_OF_PORTAL_REFERENCE, PORTAL_REFERENCE);
    PORTAL_PAGE_REFERENCE = type(CoreTypeLong.PORTAL_PAGE_REFERENCE, "PortalPageReference", "Portal Page Reference", CoreTypeLong.LIST_OF_PORTAL_PAGE_REFERENCE);
    LIST_OF_PORTAL_PAGE_REFERENCE = listOf(CoreTypeLong.LIST_OF_PORTAL_PAGE_REFERENCE, PORTAL_PAGE_REFERENCE);
    SITE_REFERENCE = type(CoreTypeLong.SITE_REFERENCE, "SiteReference", "Site Reference", CoreTypeLong.LIST_OF_SITE_REFERENCE);
    LIST_OF_SITE_REFERENCE = listOf(CoreTypeLong.LIST_OF_SITE_REFERENCE, SITE_REFERENCE);
    SITE_PAGE_REFERENCE = type(CoreTypeLong.SITE_PAGE_REFERENCE, "SitePageReference", "Site Page Reference", CoreTypeLong.LIST_OF_SITE_PAGE_REFERENCE);
    LIST_OF_SITE_PAGE_REFERENCE = listOf(CoreTypeLong.LIST_OF_SITE_PAGE_REFERENCE, SITE_PAGE_REFERENCE);
    // Seven names, value first and map last, matching ACTOR_RESULT indexes 0 to 6 and
    // ACTOR_RESULT_COUNT of 7.
    ACTOR_RESULT = record(CoreTypeLong.ACTOR_RESULT, "ActorResult", "Actor Result", CoreTypeLong.LIST_OF_ACTOR_RESULT,
        ACTOR_RESULT_FIELD_VALUE, ACTOR_RESULT_FIELD_ERROR, ACTOR_RESULT_FIELD_SYNCHRONOUS,
        ACTOR_RESULT_FIELD_CONTINUATION, ACTOR_RESULT_FIELD_TERMINATE,
        ACTOR_RESULT_FIELD_FINAL_ELEMENT, ACTOR_RESULT_FIELD_MAP);
    LIST_OF_ACTOR_RESULT = listOf(CoreTypeLong.LIST_OF_ACTOR_RESULT, ACTOR_RESULT);
    RECORD_SEARCH_RESULT = type(CoreTypeLong.RECORD_SEARCH_RESULT, "RecordSearchResult", "Record Search Result", CoreTypeLong.LIST_OF_RECORD_SEARCH_RESULT);
    LIST_OF_RECORD_SEARCH_RESULT = listOf(CoreTypeLong.LIST_OF_RECORD_SEARCH_RESULT, RECORD_SEARCH_RESULT);
    // Built on AppianTypeLong.BEAN; this pair is the last created before keys runs.
    BEAN = type(AppianTypeLong.BEAN, "Bean", "Bean", AppianTypeLong.LIST_OF_BEAN);
    LIST_OF_BEAN = listOf(AppianTypeLong.LIST_OF_BEAN, BEAN);
    // The key types are kept as integer or text keys: Integer Key or String Key is their base, and
    // Integer or Text, the base of those two, is their foundation.
    keys(KEY_INTEGER, NUMBER_INTEGER, GROUP, FOLDER, DOCUMENT, PORTLET, PAGE, FORUM, DISCUSSION_THREAD, MESSAGE,
        KNOWLEDGE_CENTER, COMMUNITY, TASK, PROCESS, PROCESS_MODEL, ATTACHMENT, NOTE, CONTENT_RULE, CONTENT,
        CONTENT_CUSTOM, CONTENT_RULE_FREEFORM, CONTENT_CONSTANT, GROUP_TYPE, KEY_INTEGER_OPAQUE, CONTENT_DOCUMENT,
        CONTENT_FOLDER, CONTENT_KNOWLEDGE_CENTER, CONTENT_COMMUNITY, OPAQUE_PROCESS, REFERENCE, DATA_TYPE, DATA_STORE,
        QUERY_RULE, DECISION_TABLE, RULE_FOLDER, APPLICATION, FEED, FOLDER_PROCESS_MODEL, FOLDER_LINKS_CHANNEL,
        TASK_REPORT, REPORT, RECORD_TYPE, WEBAPIENDPOINTDESIGNOBJECT, SITE, QUICK_APP, EXTERNAL_SYSTEM, DATA_SOURCE,
        DECISION, OUTBOUND_INTEGRATION, EMBEDDED_SAIL_THEME, CONNECTED_SYSTEM, INTERFACE, UNIFORM_FOLDER,
        FEATURE_FLAG, PROCESS_DELETED, TASK_MODEL, DESIGN_OBJECT_REFERENCE_IMPLEMENTATION, PORTAL, AI_SKILL,
        ROBOTIC_TASK_DESIGN_OBJECT, ROBOT_POOL_DESIGN_OBJECT, TRANSLATION_SET_DESIGN_OBJECT,
        TRANSLATION_STRING_DESIGN_OBJECT, TRANSLATION_VARIABLE_DESIGN_OBJECT);
    // Must run after every listed descriptor is assigned, which the compiler enforces, and after
    // type has set their base and foundation, which it overwrites; EMAIL_ADDRESS, for example,
    // ends with base STRING_KEY and foundation STRING.
    keys(KEY_STRING, TEXT, USER, EVENT, EMAIL_ADDRESS, KEY_STRING_OPAQUE, DATA_STORE_ENTITY, ADMINISTERED_PROPERTY);
    // Must stay the last statement: getDatatypes reads the static fields inside a method, where
    // the compiler does not check definite assignment, so calling it earlier would put null for
    // each field still unassigned into the list instead of failing.
    ALL_DATATYPES = getDatatypes();
  }

  /**
   * A system type named in the system namespace, its own base and foundation until keys gives a key
   * type others.
   */
  private static PortableDatatypeImpl type(Long id, String name, String description, Long list) {
    // A new object per call, so no two descriptor fields share one instance, and a setter called
    // on one never affects another.
    PortableDatatypeImpl datatype = new PortableDatatypeImpl();
    describe(datatype, id, name, description, list);
    return datatype;
  }

  /**
   * Sets every descriptive property of an existing descriptor; it is called directly only for
   * ANY_DEFERRED_TYPE, which is built at its declaration, and otherwise through type. What it
   * stores is the starting point that keys, record and the DICTIONARY typeof reset later override.
   */
  private static void describe(PortableDatatypeImpl datatype, Long id, String name, String description, Long list) {
    datatype.setId(id);
    datatype.setName(name);
    // The localized name is the plain name, so no translated name is stored for any type built
    // here.
    datatype.setLocalizedName(name);
    // The qualified name puts the plain name in TypeDataType.APPIAN_NAMESPACE, so "Integer"
    // becomes a QName with that namespace URI, local part "Integer" and no prefix.
    datatype.setQualifiedName(new QName(TypeDataType.APPIAN_NAMESPACE, name));
    datatype.setDescription(description);
    // base, foundation and typeof all start as the descriptor's own id, so each type is
    // self-rooted until keys or record changes base and foundation or the DICTIONARY reset changes
    // typeof.
    datatype.setBase(id);
    datatype.setFoundation(id);
    datatype.setTypeof(id);
    // The list id may be null, as for ALIAS, ARRAY, LIST, TREE and WEAK; it is stored as given.
    datatype.setList(list);
    // Every descriptor in this class gets FLAG_SYSTEM, here or in listOf, and no other flag is set
    // by this code.
    datatype.setFlags(PortableDatatype.FLAG_SYSTEM);
    datatype.setMask("");
    // Fresh empty arrays per descriptor; record later replaces the instance property array with
    // its fields, while type properties stay empty for every descriptor in this class.
    datatype.setInstanceProperties(new PropertyDescriptor[0]);
    datatype.setTypeProperties(new PropertyDescriptorValue[0]);
    // Default and null value are two distinct objects with the same id and a null value; listOf
    // differs only in giving its default an empty Object array.
    datatype.setDefault(new DefaultThunk.MinimalTypedValue(id, null));
    datatype.setNull(new DefaultThunk.MinimalTypedValue(id, null));
  }

  /**
   * Makes the foundation the base of the key type, and the key type the base of each of the others,
   * so that their base chains end in the foundation.
   */
  private static void keys(PortableDatatypeImpl key, PortableDatatypeImpl foundation, PortableDatatypeImpl... keyTypes) {
    // The key type is rooted directly on the foundation, so its base and foundation become equal;
    // for KEY_INTEGER both become INTEGER.
    key.setBase(foundation.getId());
    key.setFoundation(foundation.getId());
    // With no keyTypes only the key itself changes; a type listed twice is simply given the same
    // values twice.
    for (PortableDatatypeImpl keyType : keyTypes) {
      // Members point at the key rather than at the foundation, giving a two-step base chain, for
      // instance FOLDER to INTEGER_KEY to INTEGER.
      keyType.setBase(key.getId());
      // The foundation is set directly as well, so it can be read without walking the base chain.
      keyType.setFoundation(foundation.getId());
    }
  }

  /**
   * A record type whose fields, in the order given, are the positions the field index constants
   * name.
   */
  private static PortableDatatypeImpl record(Long id, String name, String description, Long list, String... fieldNames) {
    // type is called first so the record gets every ordinary setting, including its name, list id
    // and default, before base, foundation and properties are overridden.
    PortableDatatypeImpl datatype = type(id, name, description, list);
    // Base and foundation are both RECORD, unlike keys, which gives members a base different from
    // their foundation.
    datatype.setBase(AppianTypeLong.RECORD);
    datatype.setFoundation(AppianTypeLong.RECORD);
    // One slot per name; called with no names the array is empty, the same as what describe
    // stores.
    PropertyDescriptor[] fields = new PropertyDescriptor[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      // Each property is typed VARIANT, so no record depends on another descriptor being built
      // first; nothing here checks for a repeated name.
      fields[i] = new PropertyDescriptor(AppianTypeLong.VARIANT, fieldNames[i]);
    }
    // Replaces the empty array describe stored, so position i of this array carries fieldNames[i],
    // which is what the field index constants count on.
    datatype.setInstanceProperties(fields);
    return datatype;
  }

  /**
   * The list form of a type: "?list" after the element's name, its foundation LIST and its typeof
   * the element.
   */
  private static PortableDatatypeImpl listOf(Long id, PortableDatatypeImpl element) {
    // listOf does not go through describe; it sets each property itself, copying name, description
    // and id from the element, which must already be filled in.
    PortableDatatypeImpl listType = new PortableDatatypeImpl();
    listType.setId(id);
    // For example the element "Text" gives "Text?list", and that string is reused for the
    // localized and qualified names below.
    listType.setName(element.getName() + "?list");
    // The localized name repeats the list name, as describe does for scalar types.
    listType.setLocalizedName(listType.getName());
    listType.setQualifiedName(new QName(TypeDataType.APPIAN_NAMESPACE, listType.getName()));
    // Prefixes the element's description, so "Number (Integer)" becomes "List of Number
    // (Integer)".
    listType.setDescription("List of " + element.getDescription());
    // Every list shares base and foundation LIST, whether or not its element was rewired by keys.
    listType.setBase(AppianTypeLong.LIST);
    listType.setFoundation(AppianTypeLong.LIST);
    // typeof is the element's id, not the element's typeof; for DICTIONARY that gives DICTIONARY
    // rather than VARIANT.
    listType.setTypeof(element.getId());
    listType.setFlags(PortableDatatype.FLAG_SYSTEM);
    listType.setMask("");
    listType.setInstanceProperties(new PropertyDescriptor[0]);
    listType.setTypeProperties(new PropertyDescriptorValue[0]);
    // The default holds a new empty Object array, so a list's default is an empty list while its
    // null value, on the next line, holds null.
    listType.setDefault(new DefaultThunk.MinimalTypedValue(id, new Object[0]));
    listType.setNull(new DefaultThunk.MinimalTypedValue(id, null));
    return listType;
  }

  /**
   * Reads the static fields at call time and is called only from the last line of the static
   * block, when every field is assigned. The order follows creation in the static block rather
   * than field declaration, so PROCESS_DELETED sits beside PROCESS_HISTORY_ROW and ANNOTATION just
   * before ACTOR_REQUEST.
   */
  private static List<PortableDatatype> getDatatypes() {
    // Arrays.asList wraps its arguments without copying, and Collections.unmodifiableList makes
    // add, remove and set throw UnsupportedOperationException; the descriptors inside can still be
    // changed through their setters.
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
        LIST_OF_RECORD_SEARCH_RESULT,
        BEAN,
        LIST_OF_BEAN
    ));
  }
}
