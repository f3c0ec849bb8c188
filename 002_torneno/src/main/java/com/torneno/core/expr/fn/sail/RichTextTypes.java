/*
 * Builds a zero-argument expression function whose result is a dictionary that maps six fixed keys
 * to lists of types. Most of those types are looked up by local name in one namespace, and each
 * list form is the singular name with "?list" appended. Private builder methods create fresh
 * arrays on each call. Package-level getters store a built result in a static field on first use
 * and return that same instance afterwards. eval returns the cached dictionary and records its
 * work in the body reevaluation metrics.
 */
package com.torneno.core.expr.fn.sail;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.ReevaluationMetrics;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class RichTextTypes extends Function implements Constants {
  private static final long serialVersionUID = 1L;
  public static final Id FUNCTION_ID = new Id(Domain.SYS, "richtexttypes_constant");
  /**
   * Namespace shared by every QName lookup in this class, so each named type here must exist under
   * it.
   */
  static final String NS = "http://www.appian.com/ae/types/2009";

  @Override
  public boolean supportsKeywords() {
    return false;
  }

  /**
   * Eight link types. This list is not cached and is only read when generateConstant builds the
   * dictionary.
   */
  private static Type[] allowedLinkTypes() {
      Type CustomLink = Type.getType(new QName(NS, "CustomLink"));
      Type DocumentDownloadLink = Type.getType(new QName(NS, "DocumentDownloadLink"));
      Type DynamicLink = Type.getType(new QName(NS, "DynamicLink"));
      Type ProcessModelLink = Type.getType(new QName(NS, "ProcessModelLink"));
      Type ProcessTaskLink = Type.getType(new QName(NS, "ProcessTaskLink"));
      Type RecordLink = Type.getType(new QName(NS, "RecordLink"));
      Type SafeLink = Type.getType(new QName(NS, "SafeLink"));
      Type TempoNewsEntryLink = Type.getType(new QName(NS, "TempoNewsEntryLink"));
      Type[] allowedLinkTypes = new Type[] { CustomLink, DocumentDownloadLink, DynamicLink, ProcessModelLink, ProcessTaskLink, RecordLink, SafeLink, TempoNewsEntryLink };
    return allowedLinkTypes;
  }

  /**
   * Nineteen entries: nine named singular types, Variant, then nine list forms.
   * RichTextFontAwesomeIcon has no list counterpart here.
   */
  private static Type[] richTextTypes() {
    Type EmphasisText = Type.getType(new QName(NS, "EmphasisText"));
    Type FormattedText = Type.getType(new QName(NS, "FormattedText"));
    Type HeaderText = Type.getType(new QName(NS, "HeaderText"));
    Type ImageWrapper = Type.getType(new QName(NS, "ImageWrapper"));
    Type RichTextFontAwesomeIcon = Type.getType(new QName(NS, "RichTextFontAwesomeIcon"));
    Type LargeText = Type.getType(new QName(NS, "LargeText"));
    Type LinkedItem = Type.getType(new QName(NS, "LinkedItem"));
    Type StrongText = Type.getType(new QName(NS, "StrongText"));
    Type UnderlineText = Type.getType(new QName(NS, "UnderlineText"));
    Type Variant = Type.VARIANT;
    Type EmphasisTextList = Type.getType(new QName(NS, "EmphasisText?list"));
    Type FormattedTextList = Type.getType(new QName(NS, "FormattedText?list"));
    Type HeaderTextList = Type.getType(new QName(NS, "HeaderText?list"));
    Type ImageWrapperList = Type.getType(new QName(NS, "ImageWrapper?list"));
    Type LargeTextList = Type.getType(new QName(NS, "LargeText?list"));
    Type LinkedItemList = Type.getType(new QName(NS, "LinkedItem?list"));
    Type StrongTextList = Type.getType(new QName(NS, "StrongText?list"));
    Type UnderlineTextList = Type.getType(new QName(NS, "UnderlineText?list"));
    Type VariantList = Type.LIST_OF_VARIANT;
    Type[] richTextTypes = new Type[] { EmphasisText, FormattedText, HeaderText, ImageWrapper, RichTextFontAwesomeIcon, LargeText, LinkedItem, StrongText, UnderlineText, Variant, EmphasisTextList, FormattedTextList, HeaderTextList, ImageWrapperList, LargeTextList, LinkedItemList, StrongTextList, UnderlineTextList, VariantList };
    return richTextTypes;
  }

  /**
   * Only the formatted-list type and its list form, so the array has two entries.
   */
  private static Type[] richTextListTypes() {
    Type FormattedList = Type.getType(new QName(NS, "FormattedList"));
    Type FormattedListList = Type.getType(new QName(NS, "FormattedList?list"));
    Type[] richTextListTypes = new Type[] { FormattedList, FormattedListList };
    return richTextListTypes;
  }

  /**
   * Concatenates in a fixed order: the 19 rich-text types land at indexes 0 to 18 and the 2 list
   * types at 19 and 20, giving 21 entries.
   */
  private static Type[] richTextUnionRichTextListTypes() {
      Type[] richTextTypes = richTextTypes();
      Type[] richTextListTypes = richTextListTypes();
      Type[] result = new Type[richTextTypes.length + richTextListTypes.length];
      System.arraycopy(richTextTypes, 0, result, 0, richTextTypes.length);
      System.arraycopy(richTextListTypes, 0, result, richTextTypes.length, richTextListTypes.length);
    return result;
  }

  /**
   * Twenty entries. It matches richTextTypes except that RichTextListItem and its list form take
   * the place of RichTextFontAwesomeIcon, which has no list form to drop.
   */
  private static Type[] richTextListItemTypes() {
    Type EmphasisText = Type.getType(new QName(NS, "EmphasisText"));
    Type FormattedText = Type.getType(new QName(NS, "FormattedText"));
    Type HeaderText = Type.getType(new QName(NS, "HeaderText"));
    Type ImageWrapper = Type.getType(new QName(NS, "ImageWrapper"));
    Type LargeText = Type.getType(new QName(NS, "LargeText"));
    Type LinkedItem = Type.getType(new QName(NS, "LinkedItem"));
    Type RichTextListItem = Type.getType(new QName(NS, "RichTextListItem"));
    Type StrongText = Type.getType(new QName(NS, "StrongText"));
    Type UnderlineText = Type.getType(new QName(NS, "UnderlineText"));
    Type Variant = Type.VARIANT;
    Type EmphasisTextList = Type.getType(new QName(NS, "EmphasisText?list"));
    Type FormattedTextList = Type.getType(new QName(NS, "FormattedText?list"));
    Type HeaderTextList = Type.getType(new QName(NS, "HeaderText?list"));
    Type ImageWrapperList = Type.getType(new QName(NS, "ImageWrapper?list"));
    Type LargeTextList = Type.getType(new QName(NS, "LargeText?list"));
    Type LinkedItemList = Type.getType(new QName(NS, "LinkedItem?list"));
    Type RichTextListItemList = Type.getType(new QName(NS, "RichTextListItem?list"));
    Type StrongTextList = Type.getType(new QName(NS, "StrongText?list"));
    Type UnderlineTextList = Type.getType(new QName(NS, "UnderlineText?list"));
    Type VariantList = Type.LIST_OF_VARIANT;
    Type[] richTextListItemTypes = new Type[] { EmphasisText, FormattedText, HeaderText, ImageWrapper, LargeText, LinkedItem, RichTextListItem, StrongText, UnderlineText, Variant,
        EmphasisTextList, FormattedTextList, HeaderTextList, ImageWrapperList, LargeTextList, LinkedItemList, RichTextListItemList, StrongTextList, UnderlineTextList, VariantList };
    return richTextListItemTypes;
  }

  /**
   * Stays null until getRichTextListItemTypes first runs. After that every caller receives the
   * same array instance.
   */
  private static Type[] RICH_TEXT_LIST_ITEM_TYPES;

  /**
   * The null test decides whether to build. The first call builds the array and every later call
   * returns the stored reference without looking up the types again.
   */
  static Type[] getRichTextListItemTypes() {
    if (RICH_TEXT_LIST_ITEM_TYPES != null) {
      return RICH_TEXT_LIST_ITEM_TYPES;
    }
    RICH_TEXT_LIST_ITEM_TYPES = richTextListItemTypes();
    return RICH_TEXT_LIST_ITEM_TYPES;
  }

  /**
   * Twenty built-in types: ten scalar forms, including NULL, followed by their ten list forms.
   */
  private static Type[] allowedRawTypes() {
    Type[] allowedRawTypes = new Type[] { Type.TIMESTAMP_WITH_TZ, Type.TIMESTAMP, Type.DATE_WITH_TZ, Type.DATE, Type.DOUBLE, Type.INTEGER, Type.TIME, Type.USERNAME, Type.STRING, Type.NULL, Type.LIST_OF_TIMESTAMP_WITH_TZ, Type.LIST_OF_DATE_WITH_TZ, Type.LIST_OF_TIMESTAMP, Type.LIST_OF_DATE, Type.LIST_OF_DOUBLE, Type.LIST_OF_INTEGER, Type.LIST_OF_TIME, Type.LIST_OF_USERNAME, Type.LIST_OF_STRING, Type.LIST_OF_NULL, };
    return allowedRawTypes;
  }

  private static Type[] ALLOWED_RAW_TYPES;

  static Type[] getAllowedRawTypes() {
    if (ALLOWED_RAW_TYPES != null) {
      return ALLOWED_RAW_TYPES;
    }
    ALLOWED_RAW_TYPES = allowedRawTypes();
    return ALLOWED_RAW_TYPES;
  }

  /**
   * Order matters: position i here names the value at position i in the array that
   * generateConstant builds, so reordering one without the other swaps the dictionary entries.
   */
  private static final String[] KEYS = { "richTextTypes", "richTextListItemTypes", "richTextListTypes", "allowedRawTypes", "allowedLinkTypes", "richTextUnionRichTextListTypes" };

  /**
   * Calls every builder afresh rather than the cached getters, and wraps each array as a
   * list-of-type value.
   */
  private static Value<Dictionary> generateConstant() {
    return Type.DICTIONARY.valueOf(new Dictionary(KEYS, new Value[] { Type.LIST_OF_TYPE.valueOf(richTextTypes()), Type.LIST_OF_TYPE.valueOf(richTextListItemTypes()), Type.LIST_OF_TYPE.valueOf(richTextListTypes()), Type.LIST_OF_TYPE.valueOf(allowedRawTypes()), Type.LIST_OF_TYPE.valueOf(allowedLinkTypes()), Type.LIST_OF_TYPE.valueOf(richTextUnionRichTextListTypes())}));
  }

  /**
   * Merges the 21 union types with the 20 list-item types into one set. Types present in both,
   * such as EmphasisText or Variant, are kept once as far as Type's equals and hashCode consider
   * them equal.
   */
  private static Set<Type> initializeRichTextDisplayFieldField() {
    final Set<Type> filterTypes = new HashSet<Type>();
    for (Type type : richTextUnionRichTextListTypes()) {
      filterTypes.add(type);
    }
    for (Type type : richTextListItemTypes()) {
      filterTypes.add(type);
    }
    return filterTypes;
  }

  /**
   * Built lazily by getFilter. Before the first call it is null.
   */
  private static ImmutableSet<Type> FILTER_TYPES;

  /**
   * ImmutableSet.copyOf snapshots the merged HashSet, so callers get a set they cannot modify, and
   * later calls return that same set.
   */
  static ImmutableSet<Type> getFilter() {
    if (FILTER_TYPES != null) {
      return FILTER_TYPES;
    }
    FILTER_TYPES = ImmutableSet.copyOf(initializeRichTextDisplayFieldField());
    return FILTER_TYPES;
  }

  /**
   * Cache for the 21-entry union array. Like the other caches, it is filled on first request only.
   */
  private static Type[] RICH_TEXT_UNION_RICH_TEXT_LIST_TYPES_CONSTANT;

  static Type[] getRichTextUnionRichTextListTypes() {
    if (RICH_TEXT_UNION_RICH_TEXT_LIST_TYPES_CONSTANT != null) {
      return RICH_TEXT_UNION_RICH_TEXT_LIST_TYPES_CONSTANT;
    }
    RICH_TEXT_UNION_RICH_TEXT_LIST_TYPES_CONSTANT = richTextUnionRichTextListTypes();
    return RICH_TEXT_UNION_RICH_TEXT_LIST_TYPES_CONSTANT;
  }

  /**
   * Holds the whole dictionary value once getRichTextTypes has built it, so eval does not rebuild
   * the type lists each time.
   */
  private static Value RICH_TEXT_TYPES_CONSTANT;

  /**
   * eval and any package caller share the dictionary built here on the first call.
   */
  static Value getRichTextTypes() {
    if (RICH_TEXT_TYPES_CONSTANT != null) {
      return RICH_TEXT_TYPES_CONSTANT;
    }
    RICH_TEXT_TYPES_CONSTANT = generateConstant();
    return RICH_TEXT_TYPES_CONSTANT;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    check(value, 0, 0);
    // The finally block pairs the metrics stop with the start above even when building the
    // dictionary throws.
    try {
      return getRichTextTypes();
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }
}
