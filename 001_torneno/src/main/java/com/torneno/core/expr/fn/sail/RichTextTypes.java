/*
 * Builds the catalogue of system types allowed in rich text and exposes it as a zero-argument
 * expression function whose result is a dictionary of six type lists. Each list comes from a
 * static generator that resolves QNames to system types and drops any that resolve to null; most
 * generators also add each type's list form. The instance keeps lazily filled transient caches:
 * the dictionary returned by eval, plus package-level sets built from the same generators for
 * membership checks. Each cache is filled on first use and reused after that, and the caches do
 * not share state with one another.
 */
package com.torneno.core.expr.fn.sail;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.AccentTextConstants;
import com.torneno.core.expr.portable.cdt.ColorTextConstants;
import com.torneno.core.expr.portable.cdt.CopyToClipboardLinkConstants;
import com.torneno.core.expr.portable.cdt.CustomLinkConstants;
import com.torneno.core.expr.portable.cdt.DesignObjectLinkConstants;
import com.torneno.core.expr.portable.cdt.DocumentDownloadLinkConstants;
import com.torneno.core.expr.portable.cdt.DynamicLinkConstants;
import com.torneno.core.expr.portable.cdt.EmphasisTextConstants;
import com.torneno.core.expr.portable.cdt.ExtraLargeTextConstants;
import com.torneno.core.expr.portable.cdt.FormattedListConstants;
import com.torneno.core.expr.portable.cdt.FormattedTextConstants;
import com.torneno.core.expr.portable.cdt.HeaderTextConstants;
import com.torneno.core.expr.portable.cdt.IconWidgetConstants;
import com.torneno.core.expr.portable.cdt.ImageWrapperConstants;
import com.torneno.core.expr.portable.cdt.InPlaceDownloadLinkConstants;
import com.torneno.core.expr.portable.cdt.InterfacePreviewLinkConstants;
import com.torneno.core.expr.portable.cdt.LargePlusTextConstants;
import com.torneno.core.expr.portable.cdt.LargeTextConstants;
import com.torneno.core.expr.portable.cdt.LinkedItemConstants;
import com.torneno.core.expr.portable.cdt.LogoutLinkConstants;
import com.torneno.core.expr.portable.cdt.MediumPlusTextConstants;
import com.torneno.core.expr.portable.cdt.MediumTextConstants;
import com.torneno.core.expr.portable.cdt.NegativeTextConstants;
import com.torneno.core.expr.portable.cdt.NewsEntryLinkConstants;
import com.torneno.core.expr.portable.cdt.PositiveTextConstants;
import com.torneno.core.expr.portable.cdt.ProcessLinkByUuidConstants;
import com.torneno.core.expr.portable.cdt.ProcessLinkConstants;
import com.torneno.core.expr.portable.cdt.ProcessModelLinkConstants;
import com.torneno.core.expr.portable.cdt.ProcessTaskLinkConstants;
import com.torneno.core.expr.portable.cdt.RecordLinkConstants;
import com.torneno.core.expr.portable.cdt.ReportLinkConstants;
import com.torneno.core.expr.portable.cdt.RichTextFontAwesomeIconConstants;
import com.torneno.core.expr.portable.cdt.RichTextListItemConstants;
import com.torneno.core.expr.portable.cdt.SafeLinkConstants;
import com.torneno.core.expr.portable.cdt.SecondaryTextConstants;
import com.torneno.core.expr.portable.cdt.SizedTextConstants;
import com.torneno.core.expr.portable.cdt.SmallTextConstants;
import com.torneno.core.expr.portable.cdt.StartProcessLinkConstants;
import com.torneno.core.expr.portable.cdt.StrikethroughTextConstants;
import com.torneno.core.expr.portable.cdt.StrongTextConstants;
import com.torneno.core.expr.portable.cdt.TempoNewsEntryLinkConstants;
import com.torneno.core.expr.portable.cdt.TitleTextConstants;
import com.torneno.core.expr.portable.cdt.UnderlineTextConstants;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/**
 * Produces the rich text types constant lazily through a function.
 */
public class RichTextTypes extends PublicFunction {

  private static final long serialVersionUID = 1L;
  public static final Id FN_ID = new Id(Domain.SYS, "richtexttypes_constant");

  /**
   * Caches the dictionary from generateConstant; being transient, it and the sets below start out
   * null after deserialization and are rebuilt on demand.
   */
  private transient Value<?> richTextTypesConstant;
  private transient Set<Type<?>> richTextListItemTypes;
  private transient Set<Type<?>> allowedRawTypes;
  private transient Set<Type<?>> filterTypes;
  private transient Set<Type<?>> richTextUnionRichTextListTypes;
  private transient Set<Type<?>> richTextTypes;

  @Override
  public boolean supportsKeywords() {
    return false;
  }

  private static Type<?>[] allowedLinkTypes() {
    final QName[] allowedLinkTypeQNames = new QName[] {
            CopyToClipboardLinkConstants.QNAME,
            CustomLinkConstants.QNAME,
            DesignObjectLinkConstants.QNAME,
            DocumentDownloadLinkConstants.QNAME,
            DynamicLinkConstants.QNAME,
            InPlaceDownloadLinkConstants.QNAME,
            InterfacePreviewLinkConstants.QNAME,
            LogoutLinkConstants.QNAME,
            NewsEntryLinkConstants.QNAME,
            ProcessLinkConstants.QNAME,
            ProcessLinkByUuidConstants.QNAME,
            ProcessModelLinkConstants.QNAME,
            ProcessTaskLinkConstants.QNAME,
            RecordLinkConstants.QNAME,
            ReportLinkConstants.QNAME,
            SafeLinkConstants.QNAME,
            StartProcessLinkConstants.QNAME,
            TempoNewsEntryLinkConstants.QNAME
    };

    // Link types whose QName does not resolve to a system type are left out, so the result can
    // hold fewer than the 18 listed names.
    return Arrays.stream(allowedLinkTypeQNames)
      .map(Type::getSystemTypeSafe)
      .filter(Objects::nonNull)
      .toArray(Type<?>[]::new);
  }

  // These can occur anywhere within a rich text widget:
  public Set<Type<?>> richTextTypes() {
    // The null check alone marks the cache as empty, so the generator runs on the first call and
    // the same set is returned afterwards.
    if (richTextTypes == null){
      richTextTypes = ImmutableSet.ofArray(richTextTypesInner());
    }
    return richTextTypes;
  }

  private static Type<?>[] richTextTypesInner() {
    final QName[] singleAndListTypes = new QName[] {
      AccentTextConstants.QNAME,
      ColorTextConstants.QNAME,
      EmphasisTextConstants.QNAME,
      ExtraLargeTextConstants.QNAME,
      FormattedTextConstants.QNAME,
      HeaderTextConstants.QNAME,
      ImageWrapperConstants.QNAME,
      LargePlusTextConstants.QNAME,
      LargeTextConstants.QNAME,
      LinkedItemConstants.QNAME,
      MediumPlusTextConstants.QNAME,
      MediumTextConstants.QNAME,
      NegativeTextConstants.QNAME,
      PositiveTextConstants.QNAME,
      SecondaryTextConstants.QNAME,
      SizedTextConstants.QNAME,
      SmallTextConstants.QNAME,
      StrikethroughTextConstants.QNAME,
      StrongTextConstants.QNAME,
      TitleTextConstants.QNAME,
      UnderlineTextConstants.QNAME
    };

    // Each resolved QName adds two entries, the type and its list type, so 21 resolved names give
    // 42 entries in name order.
    final Stream<Type> typeStream = Arrays.stream(singleAndListTypes)
      .map(Type::getSystemTypeSafe)
      .filter(Objects::nonNull)
      .flatMap(type -> Stream.of(type, type.listOf()));

    // The two icon types may not resolve and are filtered like the others; with everything
    // resolved the result is 42 + 4 = 46 types.
    final Stream<Type<?>> additionalTypes = Stream.of(
      Type.getSystemTypeSafe(IconWidgetConstants.QNAME),
      Type.getSystemTypeSafe(RichTextFontAwesomeIconConstants.QNAME),
      Type.VARIANT,
      Type.LIST_OF_VARIANT
    ).filter(Objects::nonNull);

    return Stream.concat(typeStream, additionalTypes).toArray(Type<?>[]::new);
  }

  // These can't be nested -- they are block elements:
  private static Type<?>[] richTextListTypes() {
    // The block-level list type is optional: if it does not resolve, an empty array comes back and
    // the union simply gains nothing.
    final Type<?> formattedList = Type.getSystemTypeSafe(FormattedListConstants.QNAME);

    if (formattedList == null) {
      return new Type[0];
    }

    return new Type[] { formattedList, formattedList.listOf() };
  }

  // This is the type that can exist anywhere within a rich text widget:
  private static Type<?>[] richTextUnionRichTextListTypes(Type<?>[] richTextTypes, Type<?>[] richTextListTypes) {
    // Plain concatenation with the rich text types first and the list types after; for example, 46
    // + 2 gives a 48-slot array, and duplicates are not removed.
    final Type<?>[] r = new Type<?>[richTextTypes.length + richTextListTypes.length];
    System.arraycopy(richTextTypes, 0, r, 0, richTextTypes.length);
    System.arraycopy(richTextListTypes, 0, r, richTextTypes.length, richTextListTypes.length);
    return r;
  }

  // These elements can be repeated under one formattedList element:
  private static Type<?>[] richTextListItemTypes() {
    // Same 21-name size as the rich text set, but the list-item type replaces the title text type,
    // so title text is not a list-item type while list items are.
    final QName[] singleAndListTypes = new QName[] {
      EmphasisTextConstants.QNAME,
      ExtraLargeTextConstants.QNAME,
      FormattedTextConstants.QNAME,
      HeaderTextConstants.QNAME,
      ImageWrapperConstants.QNAME,
      LargePlusTextConstants.QNAME,
      LargeTextConstants.QNAME,
      MediumPlusTextConstants.QNAME,
      MediumTextConstants.QNAME,
      NegativeTextConstants.QNAME,
      LinkedItemConstants.QNAME,
      PositiveTextConstants.QNAME,
      RichTextListItemConstants.QNAME,
      AccentTextConstants.QNAME,
      ColorTextConstants.QNAME,
      SecondaryTextConstants.QNAME,
      SizedTextConstants.QNAME,
      SmallTextConstants.QNAME,
      StrikethroughTextConstants.QNAME,
      StrongTextConstants.QNAME,
      UnderlineTextConstants.QNAME
    };

    final Stream<Type> stream = Arrays.stream(singleAndListTypes)
      .map(Type::getSystemTypeSafe)
      .filter(Objects::nonNull)
      .flatMap(type -> Stream.of(type, type.listOf()));

    // Unlike richTextTypesInner, no icon types are appended here, only the two variant types, so a
    // fully resolved result holds 42 + 2 = 44 types.
    return Stream.concat(stream, Stream.of(Type.VARIANT, Type.LIST_OF_VARIANT)).toArray(Type<?>[]::new);
  }

  /**
   * Lazily caches the list-item types as a set, in the same way as richTextTypes().
   */
  Set<Type<?>> getRichTextListItemTypes() {
    if (richTextListItemTypes == null) {
      richTextListItemTypes = ImmutableSet.ofArray(richTextListItemTypes());
    }
    return richTextListItemTypes;
  }

  // This includes the Raw CDT types and both raw non-CDT types and lists of non-CDT types:
  private static Type<?>[] allowedRawTypes() {
    // Both types are resolved once so that the single entry and its list entry are built from the
    // same lookup.
    final Type<?> iconWidgetType = Type.getSystemTypeSafe(IconWidgetConstants.QNAME);
    final Type<?> linkedItemType = Type.getSystemTypeSafe(LinkedItemConstants.QNAME);

    // The scalar types come first and their list forms follow; a null lookup leaves a null slot
    // here instead of calling listOf on it.
    final Type<?>[] allowedRawTypes = new Type[] {
      Type.TIMESTAMP_WITH_TZ,
      Type.TIMESTAMP,
      Type.DATE_WITH_TZ,
      Type.DATE,
      Type.DOUBLE,
      Type.INTEGER,
      Type.TIME,
      Type.USERNAME,
      Type.STRING,
      Type.NULL,
      iconWidgetType,
      linkedItemType,
      Type.LIST_OF_TIMESTAMP_WITH_TZ,
      Type.LIST_OF_DATE_WITH_TZ,
      Type.LIST_OF_TIMESTAMP,
      Type.LIST_OF_DATE,
      Type.LIST_OF_DOUBLE,
      Type.LIST_OF_INTEGER,
      Type.LIST_OF_TIME,
      Type.LIST_OF_USERNAME,
      Type.LIST_OF_STRING,
      Type.LIST_OF_NULL,
      iconWidgetType != null ? iconWidgetType.listOf() : null,
      linkedItemType != null ? linkedItemType.listOf() : null
    };
    // Removes the slots left null by unresolved icon or linked-item types, so the size ranges from
    // 20 to 24.
    return Stream.of(allowedRawTypes).filter(Objects::nonNull).toArray(Type[]::new);
  }

  /**
   * Lazily caches the raw types as a set; this is separate from the copy that generateConstant
   * puts in the dictionary.
   */
  Set<Type<?>> getAllowedRawTypes() {
    if (allowedRawTypes == null) {
      allowedRawTypes = ImmutableSet.ofArray(allowedRawTypes());
    }
    return allowedRawTypes;
  }

  /**
   * The dictionary keys; their order must match the order of the values array in generateConstant,
   * because keys and values are paired by position.
   */
  private static final String[] KEYS = new String[]{
    "richTextTypes",
    "richTextListItemTypes",
    "richTextListTypes",
    "allowedRawTypes",
    "allowedLinkTypes",
    "richTextUnionRichTextListTypes"
  };

  /**
   * Builds a fresh dictionary each time it is called; getRichTextTypes calls it once and caches
   * the result.
   */
  private Value<Dictionary> generateConstant() {
    // Computed once and passed to the union so that the first and last dictionary entries contain
    // the same type instances.
    final Type<?>[] richTextTypes = richTextTypesInner();
    final Type<?>[] richTextListTypes = richTextListTypes();
    final Type<?>[] singleAndListTypesUnion = richTextUnionRichTextListTypes(richTextTypes, richTextListTypes);

    // Each entry is a list-of-type value; for example, the value under "richTextListTypes" is
    // empty when the formatted list type does not resolve.
    return Type.DICTIONARY.valueOf(new Dictionary(
      KEYS,
      new Value[]{
        Type.LIST_OF_TYPE.valueOf(richTextTypes),
        Type.LIST_OF_TYPE.valueOf(richTextListItemTypes()),
        Type.LIST_OF_TYPE.valueOf(richTextListTypes),
        Type.LIST_OF_TYPE.valueOf(allowedRawTypes()),
        Type.LIST_OF_TYPE.valueOf(allowedLinkTypes()),
        Type.LIST_OF_TYPE.valueOf(singleAndListTypesUnion)
      }));
  }

  /**
   * Merges rich text, block list and list-item types into one set used as a filter.
   */
  private static Set<Type<?>> filterTypes() {
    // The HashSet collapses types that appear in more than one source, such as the variant types
    // and the shared text types, as far as Type's equals and hashCode treat them as equal.
    final Set<Type<?>> filterTypes = new HashSet<>();
    Collections.addAll(filterTypes, richTextTypesInner());
    Collections.addAll(filterTypes, richTextListTypes());
    Collections.addAll(filterTypes, richTextListItemTypes());
    return ImmutableSet.ofCollection(filterTypes);
  }

  /**
   * Lazily caches the merged filter set on first use.
   */
  Set<Type<?>> getFilter() {
    if (filterTypes == null) {
      filterTypes = filterTypes();
    }
    return filterTypes;
  }

  /**
   * Builds its own union from fresh generator calls, so it does not depend on whether the
   * dictionary has been generated yet.
   */
  Set<Type<?>> getRichTextUnionRichTextListTypes() {
    if (richTextUnionRichTextListTypes == null) {
      richTextUnionRichTextListTypes = ImmutableSet.ofArray(
        richTextUnionRichTextListTypes(
          richTextTypesInner(),
          richTextListTypes()
        )
      );
    }
    return richTextUnionRichTextListTypes;
  }

  /**
   * Public entry to the cached dictionary; eval returns this same value on every call after the
   * first.
   */
  public Value<?> getRichTextTypes() {
    if (richTextTypesConstant == null) {
      richTextTypesConstant = generateConstant();
    }
    return richTextTypesConstant;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Metrics come from the evaluation context's expression environment, so each call records its
    // body timing against the current evaluation.
    final ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    try {
      // The argument check runs inside the try, so the finally block stops the BODY timing even
      // when the check or constant generation throws.
      check(value, 0, 0);
      return getRichTextTypes();
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }
}
