/*
 * Static helpers for component validators, in three groups. Type checks compare a HasType's type
 * ID with system types that are looked up by QName on each call. Record helpers read and write
 * fields and raise ExpressionRuntimeException, carrying the record's label, when a required value
 * is null. Normalizers validate or fill in a grid column's alignment and width and check
 * refreshAfter. Every failure goes through fail, which throws by itself, so callers write "throw
 * fail(...)". The only computed state is the allowed refresh modes and their message text, both
 * built once at class load.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.HasType;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ButtonWidgetConstants;
import com.torneno.core.expr.portable.cdt.CustomLinkConstants;
import com.torneno.core.expr.portable.cdt.DesignObjectLinkConstants;
import com.torneno.core.expr.portable.cdt.DocumentDownloadLinkConstants;
import com.torneno.core.expr.portable.cdt.DocumentImageConstants;
import com.torneno.core.expr.portable.cdt.DynamicLinkConstants;
import com.torneno.core.expr.portable.cdt.GridColumnAlignment;
import com.torneno.core.expr.portable.cdt.GridColumnAlignments;
import com.torneno.core.expr.portable.cdt.GridColumnWidth;
import com.torneno.core.expr.portable.cdt.LogoutLinkConstants;
import com.torneno.core.expr.portable.cdt.MenuLayoutConstants;
import com.torneno.core.expr.portable.cdt.NewsEntryLinkConstants;
import com.torneno.core.expr.portable.cdt.ProcessLinkByUuidConstants;
import com.torneno.core.expr.portable.cdt.ProcessLinkConstants;
import com.torneno.core.expr.portable.cdt.ProcessModelLinkConstants;
import com.torneno.core.expr.portable.cdt.ProcessTaskLinkConstants;
import com.torneno.core.expr.portable.cdt.RecordLinkConstants;
import com.torneno.core.expr.portable.cdt.RefreshAfterMode;
import com.torneno.core.expr.portable.cdt.RelatedActionLinkConstants;
import com.torneno.core.expr.portable.cdt.ReportLinkConstants;
import com.torneno.core.expr.portable.cdt.RichTextDisplayFieldConstants;
import com.torneno.core.expr.portable.cdt.SafeImageConstants;
import com.torneno.core.expr.portable.cdt.SafeImageWidgetConstants;
import com.torneno.core.expr.portable.cdt.SafeLinkConstants;
import com.torneno.core.expr.portable.cdt.SiteLinkConstants;
import com.torneno.core.expr.portable.cdt.SitePageLinkConstants;
import com.torneno.core.expr.portable.cdt.StartProcessLinkConstants;
import com.torneno.core.expr.portable.cdt.TempoNewsEntryLinkConstants;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

public final class Validators {
  private static final TypeValidator TYPE_VALIDATOR = new TypeValidator();

  private static final String REACT_CLIENT = "REACT_CLIENT";

  /**
   * These modes are left out of VALUES, so validateRefreshAfterProperty rejects them and
   * ALLOWED_VALUES does not list them.
   */
  private static final List<RefreshAfterMode> HIDDEN_REFRESH_AFTER_MODES = Arrays.asList(
      RefreshAfterMode.PAUSE,
      RefreshAfterMode.ENTER
  );

  public static final TypeValidator getTypeValidator() {
    return TYPE_VALIDATOR;
  }

  public static boolean isReactClient(AppianScriptContext context) {
    // A client that does not report the feature is not a React client.
    Value<?> reactClient = EvaluationEnvironment.getSettingsProvider().getClientFeatures(context).get(REACT_CLIENT);
    return reactClient != null && reactClient.booleanValue();
  }

  public static boolean isImageKind(final HasType typed) {
    // The IDs are resolved on each call; a type that is not registered yields null, and
    // isTypeAnyOf ignores it.
    final Long[] imageKindIds = { typeId(SafeImageConstants.QNAME), typeId(DocumentImageConstants.QNAME), typeId(SafeImageWidgetConstants.QNAME) };
    return isTypeAnyOf(typed, imageKindIds);
  }

  private static final RefreshAfterMode[] VALUES;
  /**
   * This block must stay below HIDDEN_REFRESH_AFTER_MODES, because static initializers run in text
   * order. It keeps the remaining modes in the enum's declaration order.
   */
  static
  {
    List<RefreshAfterMode> values = new ArrayList<>();
    for(RefreshAfterMode value : RefreshAfterMode.values())
    {
      if(!HIDDEN_REFRESH_AFTER_MODES.contains(value))
      {
        values.add(value);
      }
    }
    VALUES = values.toArray(new RefreshAfterMode[0]);
  }
  private static final String ALLOWED_VALUES;
  /**
   * This block must follow the VALUES block because it reads VALUES. With three allowed modes X,
   * Y, Z, Arrays.toString gives "[X, Y, Z]" and stripping the brackets gives "X, Y, Z".
   */
  static
  {
    String allowedValues = Arrays.toString(VALUES)
        .replaceAll("\\[", "")
        .replaceAll("\\]", "");

    // With two values, "X, Y" becomes "X or Y". With more, the last word is prefixed, so "X, Y, Z"
    // becomes "X, Y, or Z". A single value is left as it is.
    if(VALUES.length == 2)
      allowedValues = allowedValues.replace(",", " or");
    else if(VALUES.length > 2)
      allowedValues = allowedValues.replaceAll("(\\w+)$", "or $1");

    ALLOWED_VALUES = allowedValues;
  }

  /**
   * A fixed string that is not derived from the IDs checked in isImageKind, so changing that list
   * does not update it.
   */
  private static final String IMAGE_KIND_NAMES = "SafeImage"
      + ","
      + "DocumentImage";

  public static String imageKindNames() {
    return IMAGE_KIND_NAMES;
  }

  public static boolean isDocumentDownloadLink(final HasType type) {
    PortablePreconditions.checkNotNull(type, "type is null");
    return isDocumentDownloadLink(type.getType());
  }

  /**
   * A missing type or a missing type ID counts as no match instead of failing.
   */
  private static boolean isDocumentDownloadLink(final Type<?> type) {
    final Long id = null != type ? type.getTypeId() : null;
    return null != id && isDocumentDownloadLink(id);
  }

  private static boolean isDocumentDownloadLink(final long type) {
    // The ID is looked up again on every call and compared as a primitive long.
    final long documentDownloadLinkId = typeId(DocumentDownloadLinkConstants.QNAME);
    return documentDownloadLinkId == type;
  }

  public static boolean isProcessTaskLink(final HasType type) {
    PortablePreconditions.checkNotNull(type, "type is null");
    return isProcessTaskLink(type.getType());
  }

  private static boolean isProcessTaskLink(final Type<?> type) {
    final Long id = null != type ? type.getTypeId() : null;
    return null != id && isProcessTaskLink(id);
  }

  private static boolean isProcessTaskLink(final long type) {
    final long processTaskLinkId = typeId(ProcessTaskLinkConstants.QNAME);
    return processTaskLinkId == type;
  }

  public static boolean isSafeLink(final HasType type) {
    PortablePreconditions.checkNotNull(type, "type is null");
    return isSafeLink(type.getType());
  }

  private static boolean isSafeLink(final Type<?> type) {
    final Long id = null != type ? type.getTypeId() : null;
    return null != id && isSafeLink(id);
  }

  private static boolean isSafeLink(final long type) {
    final long safeLinkId = typeId(SafeLinkConstants.QNAME);
    return safeLinkId == type;
  }

  public static boolean isNonCustomLinkKind(final HasType typed) {
    // Every link type except the custom, logout and related-action links, which isLinkKind adds on
    // top of this list.
    final Long[] nonCustomLinkKindIds = {
      typeId(DesignObjectLinkConstants.QNAME),
      typeId(DocumentDownloadLinkConstants.QNAME),
      typeId(DynamicLinkConstants.QNAME),
      typeId(NewsEntryLinkConstants.QNAME),
      typeId(ProcessLinkConstants.QNAME),
      typeId(ProcessLinkByUuidConstants.QNAME),
      typeId(ProcessModelLinkConstants.QNAME),
      typeId(ProcessTaskLinkConstants.QNAME),
      typeId(RecordLinkConstants.QNAME),
      typeId(ReportLinkConstants.QNAME),
      typeId(SafeLinkConstants.QNAME),
      typeId(SiteLinkConstants.QNAME),
      typeId(SitePageLinkConstants.QNAME),
      typeId(StartProcessLinkConstants.QNAME),
      typeId(TempoNewsEntryLinkConstants.QNAME)
    };
    return isTypeAnyOf(typed, nonCustomLinkKindIds);
  }

  public static boolean isLinkKind(final HasType typed) {
    final Long[] linkKinds = {
      typeId(CustomLinkConstants.QNAME),
      typeId(LogoutLinkConstants.QNAME),
      typeId(RelatedActionLinkConstants.QNAME)
    };
    return isNonCustomLinkKind(typed)
      || isTypeAnyOf(typed, linkKinds);
  }

  public static boolean isRichTextDisplayField(final HasType typed) {
    return isTypeOf(typed, RichTextDisplayFieldConstants.QNAME);
  }

  /**
   * Returns true as soon as one entry equals the typed value's ID, and false for an empty array.
   * Null entries, from types that did not resolve, are skipped.
   */
  public static boolean isTypeAnyOf(final HasType typed, final Long[] validTypeIds) {
    PortablePreconditions.checkNotNull(typed, "typed is null");
    final long type = typed.getType().getTypeId();
    for (final Long validTypeId : validTypeIds) {
      // Comparing a Long with a long unboxes the Long, so this compares numbers, not object
      // identity.
      if (null != validTypeId && validTypeId == type) { return true; }
    }
    return false;
  }

  public static boolean isTypeOf(final HasType typed, final QName validType) {
    return isTypeAnyOf(typed, new Long[] { typeId(validType) });
  }

  public static boolean isToolBarButtonKind(final HasType typed) {
    return isTypeAnyOf(typed, toolbarButtonKindIds());
  }

  public static Long[] toolbarButtonKindIds() {
    // A new array is built on each call, so callers may change it without affecting other callers.
    final Long[] toolbarButtonKindIds = {
      typeId(ButtonWidgetConstants.QNAME),
      typeId(MenuLayoutConstants.QNAME),
    };
    return toolbarButtonKindIds;
  }

  /**
   * Returns the datatype ID of the system type registered under the QName, or null when no such
   * type exists.
   */
  public static Long typeId(final QName qName) {
      Type<?> type = Type.getSystemTypeSafe(qName);
      if (type == null) {
          return null;
      } else {
          return Type.getSystemTypeSafe(qName)
                 .getDatatype()
                 .getId();
      }
  }

  /**
   * A fixed comma-separated list that is written out by hand; it is not built from the type ID
   * arrays above.
   */
  private static final String LINK_KIND_NAMES = "DocumentDownloadLink"
    + ","
    + "DynamicLink"
    + ","
    + "ProcessModelLink"
    + ","
    + "ProcessTaskLink"
    + ","
    + "RecordLink"
    + ","
    + "ReportLink"
    + ","
    + "SafeLink"
    + ","
    + "SiteLink"
    + ","
    + "SitePageLink"
    + ","
    + "StartProcessLink"
    + ","
    + "TempoNewsEntryLink";

  public static String linkKindNames() {
    return LINK_KIND_NAMES;
  }

  /**
   * Differs from LINK_KIND_NAMES in that it includes RichTextDisplayField and leaves out
   * ReportLink and StartProcessLink.
   */
  private static final String LINK_KIND_NAMES_AND_RICHTEXTDISPLAYFIELD = "DocumentDownloadLink"
    + ","
    + "DynamicLink"
    + ","
    + "ProcessModelLink"
    + ","
    + "ProcessTaskLink"
    + ","
    + "RecordLink"
    + ","
    + "RichTextDisplayField"
    + ","
    + "SafeLink"
    + ","
    + "SiteLink"
    + ","
    + "SitePageLink"
    + ","
    + "TempoNewsEntryLink";

  public static String linkKindNamesAndRichTextDisplayField() {
    return LINK_KIND_NAMES_AND_RICHTEXTDISPLAYFIELD;
  }

  public static String typeName(final HasType typed) {
    // A null argument gives a null name rather than an exception.
    return null != typed ? typed.getType().getTypeName() : null;
  }

  /**
   * Returns null when the record has no such field, which callers must tell apart from a Value
   * that holds null.
   */
  public static Value value(final Record record, final String property) {
    PortablePreconditions.checkNotNull(record, "record is null");
    checkProperty(property);
    final int index = record.getIndex(property);
    // getIndex returns -1 for a field the record does not have.
    return -1 == index ? null : record.getValueAtIndex(index);
  }

  private static void checkProperty(final String property) {
    PortablePreconditions.checkNotNull(property, "property is null");
    if (property.isEmpty()) { throw new IllegalArgumentException("property is empty"); }
  }

  /**
   * The class argument is only checked for null; the value is not converted to it.
   */
  public static <T> Value value(final Record record, final String property, final Class<T> type) {
    PortablePreconditions.checkNotNull(type, "type is null");
    return value(record, property);
  }

  public static <T> Value<T> valueFailIfNull(final Record record, final String property, final Class<T> type, final ErrorCode errorCode)
  {
    // Uses the record itself as the source of the label shown in the error.
    return valueFailIfNull(record, property, type, errorCode, record);
  }

  public static <T> Value<T> valueFailIfNull(final Record record, final String property, final Class<T> type, final ErrorCode errorCode, final Record parentWithLabel) {
    // The lookup runs first, so a null record or property fails here before errorCode is checked.
    final Value<T> value = Validators.value(record, property);
    PortablePreconditions.checkNotNull(errorCode, "errorCode");
    PortablePreconditions.checkNotNull(parentWithLabel, "parent Record with label");
    if (null != value && !value.isNull()) {
      return value;
    }
    // Fails both when the field is absent and when it holds null. The label argument is null when
    // the parent record has no label field.
    throw fail(errorCode, label(parentWithLabel));
  }

  /**
   * Same rule as the record-based overload, for a Value that has already been read.
   */
  public static <T> Value<T> valueFailIfNull(final Value<T> value, final Class<T> type, final ErrorCode errorCode, final Record parentWithLabel)
  {
    PortablePreconditions.checkNotNull(errorCode, "errorCode");
    PortablePreconditions.checkNotNull(parentWithLabel, "parent Record with label");
    if (null != value && !value.isNull()) {
      return value;
    }
    throw fail(errorCode, label(parentWithLabel));
  }

  public static Variant variantFailIfNull(final Variant value, final ErrorCode errorCode, final Record parentWithLabel)
  {
    PortablePreconditions.checkNotNull(errorCode, "errorCode");
    PortablePreconditions.checkNotNull(parentWithLabel, "parent Record with label");
    if (null != value && !value.isNull()) {
      return value;
    }
    throw fail(errorCode, label(parentWithLabel));
  }

  public static Record setValue(final Record record, final String property, final Value value) {
    PortablePreconditions.checkNotNull(record, "record is null");
    checkProperty(property);
    // Returns the record that set gives back, not the input; the other methods in this class also
    // reassign the record after each set.
    return record.set(DefaultSession.getDefaultSession(), property, value);
  }

  public static String label(final Record record) {
    final Value label = value(record, "label");
    // Returns null when the record has no label field.
    return null != label ? (String) label.getValue() : null;
  }

  public static String formatArrayIndex(final int index) {
    // Turns a zero-based index into the one-based form used in messages, so 0 becomes "1".
    return String.valueOf(ARRAY_INDEX_BASE + index);
  }

  /**
   * Never returns normally. The return type lets callers write "throw fail(...)", so the compiler
   * treats that branch as ending.
   */
  public static ExpressionRuntimeException fail(ErrorCode errorCode, Object... args)
      throws ExpressionRuntimeException
  {
    throw new ExpressionRuntimeException(errorCode, args);
  }

  public static void validateRefreshAfterProperty(String componentName, Record record)
  {
    // Null or blank means the component does not set refreshAfter, and nothing is checked.
    String refreshAfter = (String) record.get("refreshAfter");

    if(refreshAfter == null || refreshAfter.trim().length() == 0)
    {
      return;
    }

    boolean found = false;
    for(RefreshAfterMode im : VALUES)
    {
      // The match is exact and case-sensitive on the mode's toString, and the value is not
      // trimmed, so surrounding spaces make it fail.
      if(im.toString().equals(refreshAfter))
      {
        found = true;
        break;
      }
    }

    if(!found)
    {
      String label = (String) record.get("label");
      // The error carries the component name, the record's label and the readable list, for
      // example "X, Y, or Z".
      throw fail(ErrorCode.INVALID_REFRESH_AFTER_VALUE, componentName, label, ALLOWED_VALUES);
    }
  }

  public static boolean isReadOnly(final Record record) {
    final Value value = Validators.value(record, "readOnly");
    // Only an Integer equal to 1 counts as read-only; a missing field, null, 0 or any other value
    // gives false.
    return null != value && TRUE.equals(value.getValue());
  }

  public static Variant validateColumnAlignment(Variant column, String gridLabel) {
    // Unwraps the column Record, validates it, and wraps the result again using the Variant's own
    // type.
    return new Variant(column.getType().valueOf(validateColumnAlignment((Record) column.getValue(), gridLabel)));
  }

  public static Record validateColumnAlignment(Record column, String gridLabel)
  {
    String alignment = (String) column.get("alignment");

    // A missing or empty alignment is filled in with the DEFAULT constant's name as a string
    // Value.
    if(alignment == null || alignment.isEmpty())
    {
      column = column.set(DefaultSession.getDefaultSession(), "alignment", toValueString(GridColumnAlignments.DEFAULT));
    }
    else
    {
      try
      {
        // Enum valueOf is case-sensitive and throws for an unknown name; the result is used only
        // as a check.
        GridColumnAlignment.valueOf(alignment);
      }
      catch(Exception e)
      {
        // Any failure to parse is reported with the grid's label only.
        throw fail(ErrorCode.TYPE_VALIDATION_GRID_COLUMN_ALIGNMENT, gridLabel);
      }
    }

    // A valid alignment is returned unchanged; only the defaulted case returns a changed record.
    return column;
  }

  public static Record[] validateGridColumnWidths(Record[] gridColumnConfigurations, String gridLabel)
  {
    int length = gridColumnConfigurations.length;
    // A new array of the same length is filled, so positions are kept and null columns stay null.
    Record[] target = new Record[length];
    for(int i = 0; i < length; i++)
    {
      Record gridColumnConfiguration = gridColumnConfigurations[i];
      // Passes i + 1 so that errors name the column from 1; the first column is reported as 1.
      target[i] = validateGridColumnWidth(gridColumnConfiguration, gridLabel, i + 1);
    }
    return target;
  }

  public static Record validateGridColumnWidth(Record gridColumnConfiguration, String gridLabel, int oneBasedIndex) {
    // Column may be null, if only the first few columns are defined.
    if(gridColumnConfiguration != null)
    {
      String width = (String) gridColumnConfiguration.get("width");

      // If no width is specified, it defaults to DISTRIBUTE
      if((width == null) || width.isEmpty())
      {
        // The default width is DISTRIBUTE, stored by enum name.
        gridColumnConfiguration = gridColumnConfiguration.set(DefaultSession
          .getDefaultSession(), "width", toValueString(GridColumnWidth.DISTRIBUTE));
      }
      else
      {
        try
        {
          // Any width that is not an exact GridColumnWidth constant name is rejected.
          GridColumnWidth.valueOf(width);
        }
        catch(Exception e)
        {
          // The error names the grid and the one-based column position.
          throw fail(ErrorCode.TYPE_VALIDATION_GRIDLAYOUT_INVALID_GRIDCOLUMNWIDTH, gridLabel,
              oneBasedIndex);
        }
      }
    }

    // Null columns pass through as null.
    return gridColumnConfiguration;

  }

  public static void validateColumnNotNarrow(Record[] gridColumnConfiguration, int rowIndex, String gridLabel, int oneBasedIndex)
  {
    // Check to see if only the first few columns are defined
    if (rowIndex >= gridColumnConfiguration.length)
    {
      return;
    }

    // Column may be null, if only the first few columns are defined.
    if (gridColumnConfiguration[rowIndex] != null)
    {
      String width = (String) gridColumnConfiguration[rowIndex].get("width");

      // Only the exact text "NARROW" is rejected, and the error carries only the grid label.
      if ("NARROW".equals(width))
      {
        throw fail(ErrorCode.TYPE_VALIDATION_GRIDLAYOUT_INVALID_GRIDCOLUMNWIDTH_FOR_GALLERY,
                   gridLabel);
      }
    }
  }



  public static Value toValueString(Enum e) {
    // Uses name(), not toString(), so the stored text is the constant's exact identifier, which is
    // the form that valueOf accepts.
    return Type.STRING.valueOf(e.name());
  }

  /**
   * The integer form of a true boolean that isReadOnly compares against.
   */
  private static final Integer TRUE = Integer.valueOf(1);

  private static final int ARRAY_INDEX_BASE = 1;
  /**
   * Throws so the class cannot be created even through reflection.
   */
  private Validators() {
    // Static methods only.
    throw new UnsupportedOperationException();
  }

  /**
   * Replaces image Value contents with the Document&nbsp;Image Record returned by the driver,
   * which carries an opaque ID.
   *
   * <p>
   *   If {@code image} references any other type, it is returned unchanged.
   * </p>
   *
   * @param image
   *   A {@link Value} whose {@link Value#getType()} may be SAFE_IMAGE or DOCUMENT_IMAGE.
   * @param driver
   *   Makes and saves the opaque ID for a Document&nbsp;Image Record.
   */
  public static Value maybeValidateDocumentImage(final Value image, final OpaqueIdMakerDriver driver) {
    final TypeValidator validator = getTypeValidator();
    // Only DOCUMENT_IMAGE is replaced; SAFE_IMAGE and every other type fall through unchanged.
    if (validator.isSameType(image, TypeValidator.CompareTo.DOCUMENT_IMAGE)) {
      final Record r1 = (Record) image.getValue();
      final OpaqueIdMakerDriver.RecordAndOpaqueId r2 = driver.makeAndSaveDocumentImageOpaqueId(r1);
      // The new value keeps the input's type, and only its Record is replaced by the driver's
      // record.
      return image.getType().valueOf(r2.getRecord());
    } else {
      return image;
    }
  }

/**
 *   Compares {@link HasType#getType()}.{@link Type#getTypeId() getTypeId()} to expected type
 *   ids.
 */
static class TypeValidator {
  /**
   * Each constant resolves its type ID once, when the enum is first used, rather than on each call
   * like typeId does.
   */
  public enum CompareTo {
    SAFE_IMAGE(typeId(SafeImageConstants.QNAME)),
    DOCUMENT_IMAGE(typeId(DocumentImageConstants.QNAME));

    private CompareTo(final long val) {
      _value = val;
    }
    private long _value;
    public long getValue() { return _value; }
    public boolean isSame(final long typeId) { return _value == typeId; }
  }

  /**
   *   Compares {@code hasType.}{@link HasType#getType()}{@code .}
   *   {@link Type#getTypeId() getTypeId()} to {@code compareTo}.
   */
  public boolean isSameType(final HasType hasType, final CompareTo compareTo) {
    // A missing type or a missing type ID gives false rather than an exception.
    PortablePreconditions.checkNotNull(hasType, "hasType is null");
    final Type<?> type = hasType.getType();
    final Long id = null != type ? type.getTypeId() : null;
    return null != id && compareTo.isSame(id);
  }
}
}
