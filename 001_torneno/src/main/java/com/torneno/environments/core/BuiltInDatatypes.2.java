package com.torneno.environments.core;

import com.torneno.core.type.PortableDatatype;
import com.torneno.core.type.PortableDatatypeImpl;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Built-in datatype name, and other static properties.
 */
public final class BuiltInDatatypes {

  /**
   * The only field given a value at its declaration, so it is set as soon as class initialization
   * reaches this line, ahead of every field declared after it. It is also the first element that
   * getDatatypes() returns.
   */
  static final PortableDatatypeImpl ANY_DEFERRED_TYPE = new PortableDatatypeImpl();

  /**
   * From here on the fields are blank finals. Java requires each to be assigned exactly once
   * during static initialization of this class. Code that reads one before that assignment sees
   * null.
   */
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
  /**
   * A datatype object for the null type held in a field. The field itself is expected to be
   * non-null once the class is initialized.
   */
  static final PortableDatatypeImpl NULL;
  static final PortableDatatypeImpl SECURE_DATA;
  // Special type that identifies an OPAQUE key integer type
  static final PortableDatatypeImpl KEY_INTEGER_OPAQUE;
  // Special type that identifies an CONTENT CONTENT_DOCUMENT type
  static final PortableDatatypeImpl CONTENT_DOCUMENT;
  // Special type that identifies an CONTENT CONTENT_FOLDER type
  static final PortableDatatypeImpl CONTENT_FOLDER;
  // Special type that identifies an CONTENT CONTENT_KNOWLEDGE_CENTER type
  static final PortableDatatypeImpl CONTENT_KNOWLEDGE_CENTER;
  // Special type that identifies an CONTENT CONTENT_COMMUNITY type
  static final PortableDatatypeImpl CONTENT_COMMUNITY;
  // Special type that identifies an OPAQUE key string type.
  static final PortableDatatypeImpl KEY_STRING_OPAQUE;
  // Special type that identifies an OPAQUE process type.
  static final PortableDatatypeImpl OPAQUE_PROCESS;

  /**
   * Each of these is a blank final as well and follows the same single-assignment rule as the
   * fields above.
   */
  static final PortableDatatypeImpl NUMBER_COMPLEX;
  static final PortableDatatypeImpl NUMBER_FRACTION;
  static final PortableDatatypeImpl CHARACTER_STRING;
  static final PortableDatatypeImpl TEXT_INTERNATIONAL;
  static final PortableDatatypeImpl REFERENCE;
  static final PortableDatatypeImpl NUMBER_RANGE;

  /**
   * From here the fields come in pairs: a type, then its list form. getDatatypes() keeps each pair
   * next to each other in the same order, so an added type should get its list form right after
   * it.
   */
  static final PortableDatatypeImpl ANNOTATION;
  static final PortableDatatypeImpl LIST_OF_ANNOTATION;

  static final PortableDatatypeImpl ACTOR_REQUEST;
  static final PortableDatatypeImpl LIST_OF_ACTOR_REQUEST;

  static final PortableDatatypeImpl ACTOR_RESULT;
  static final PortableDatatypeImpl LIST_OF_ACTOR_RESULT;

  static final PortableDatatypeImpl INVOKING_USER_SESSION;
  static final PortableDatatypeImpl LIST_OF_INVOKING_USER_SESSION;

  static final PortableDatatypeImpl ACTOR_FRAME;
  static final PortableDatatypeImpl LIST_OF_ACTOR_FRAME;

  /**
   * Declared without a list form here, but getDatatypes() still follows it with
   * LIST_OF_ACTOR_REQUEST_EVAL. The list's contents are not limited to the fields declared in this
   * class.
   */
  static final PortableDatatypeImpl ACTOR_REQUEST_EVAL;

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
