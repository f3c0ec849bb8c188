package com.torneno.type;

import com.torneno.suiteapi.type.DatatypeProperties;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Gives the Java class that holds values of a type in the suite API: Long for the types stored as
 * integers (numbers, keys and object ids), Double for the decimal ones, String for the text ones,
 * the java.sql classes for dates and times, Object[] for records, TypedValue for variants and unions,
 * and an array of the item class for a list.
 */
public final class TypeClassResolver {

  private static final Set<Long> LONG_TYPES = new HashSet<Long>(Arrays.asList(AppianTypeLong.INTEGER,
      AppianTypeLong.GROUP, AppianTypeLong.FOLDER, AppianTypeLong.DOCUMENT, AppianTypeLong.PORTLET, AppianTypeLong.PAGE,
      AppianTypeLong.FORUM, AppianTypeLong.DISCUSSION_THREAD, AppianTypeLong.MESSAGE, AppianTypeLong.KNOWLEDGE_CENTER,
      AppianTypeLong.COMMUNITY, AppianTypeLong.TASK, AppianTypeLong.PROCESS, AppianTypeLong.PROCESS_MODEL,
      AppianTypeLong.ATTACHMENT, AppianTypeLong.NOTE, AppianTypeLong.CONTENT_RULE, AppianTypeLong.CONTENT_ITEM,
      AppianTypeLong.CONTENT_CUSTOM, AppianTypeLong.CONTENT_FREEFORM_RULE, AppianTypeLong.CONTENT_CONSTANT,
      AppianTypeLong.GROUP_TYPE, AppianTypeLong.INTEGER_KEY, AppianTypeLong.CONTENT_DOCUMENT, AppianTypeLong.CONTENT_FOLDER,
      AppianTypeLong.CONTENT_KNOWLEDGE_CENTER, AppianTypeLong.CONTENT_COMMUNITY, AppianTypeLong.DATATYPE,
      AppianTypeLong.DATA_STORE, AppianTypeLong.QUERY_RULE, AppianTypeLong.DECISION_TABLE, AppianTypeLong.RULE_FOLDER,
      AppianTypeLong.APPLICATION, AppianTypeLong.TEMPO_FEED, AppianTypeLong.PROCESS_MODEL_FOLDER,
      AppianTypeLong.LINKS_CHANNEL_FOLDER));
  private static final Set<Long> DOUBLE_TYPES = new HashSet<Long>(Arrays.asList(AppianTypeLong.DOUBLE,
      AppianTypeLong.INTERVAL_D_S));
  private static final Set<Long> STRING_TYPES = new HashSet<Long>(Arrays.asList(AppianTypeLong.STRING,
      AppianTypeLong.USERNAME, AppianTypeLong.CURRENCY, AppianTypeLong.PASSWORD, AppianTypeLong.EVENT,
      AppianTypeLong.EMAIL_ADDRESS, AppianTypeLong.FIXED, AppianTypeLong.STRING_KEY, AppianTypeLong.DATA_STORE_ENTITY));
  private static final Set<Long> TYPED_VALUE_TYPES = new HashSet<Long>(Arrays.asList(AppianTypeLong.VARIANT,
      AppianTypeLong.UNION, AppianTypeLong.USER_OR_GROUP, AppianTypeLong.DOCUMENT_OR_FOLDER,
      AppianTypeLong.EMAIL_RECIPIENT));

  private TypeClassResolver() {
  }

  /**
   * @throws InvalidTypeException if the type service does not know the type or its item type
   */
  public static Class<?> getTypeClass(Long typeId, TypeService typeService) {
    DatatypeProperties datatype = typeService.getDatatypeProperties(typeId);
    if (datatype.isListType()) {
      return Array.newInstance(getTypeClass(datatype.getTypeof(), typeService), 0).getClass();
    }
    Long foundation = datatype.getFoundation() == null ? typeId : datatype.getFoundation();
    if (LONG_TYPES.contains(foundation)) {
      return Long.class;
    } else if (DOUBLE_TYPES.contains(foundation)) {
      return Double.class;
    } else if (STRING_TYPES.contains(foundation)) {
      return String.class;
    } else if (AppianTypeLong.BOOLEAN.equals(foundation)) {
      return Boolean.class;
    } else if (AppianTypeLong.DATE.equals(foundation)) {
      return Date.class;
    } else if (AppianTypeLong.TIME.equals(foundation)) {
      return Time.class;
    } else if (AppianTypeLong.TIMESTAMP.equals(foundation)) {
      return Timestamp.class;
    } else if (AppianTypeLong.RECORD.equals(foundation)) {
      return Object[].class;
    } else if (TYPED_VALUE_TYPES.contains(foundation)) {
      return TypedValue.class;
    }
    return Object.class;
  }
}
