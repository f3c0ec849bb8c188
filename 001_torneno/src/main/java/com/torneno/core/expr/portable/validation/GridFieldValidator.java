/*
 * Validates a GridField component record and returns it with its columns replaced by their
 * validated forms, so callers must use the returned record. The record first goes through the
 * label-position validator. Its "value" must then be a GridSelection, whose nested pagingInfo and
 * selected identifiers are checked, or a bare PagingInfo. Each column is checked according to its
 * type, and the longest column data length is then cross-checked against totalCount, batchSize and
 * startIndex. Link-bearing columns take their per-link rules from an enum, and image columns use
 * an ImagesValidator subclass that maps each failure to a grid-specific error code.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.CustomLinkConstants;
import com.torneno.core.expr.portable.cdt.DesignObjectLinkConstants;
import com.torneno.core.expr.portable.cdt.DynamicLinkConstants;
import com.torneno.core.expr.portable.cdt.GridFieldColumnConstants;
import com.torneno.core.expr.portable.cdt.GridImageColumnConstants;
import com.torneno.core.expr.portable.cdt.GridLinkColumnConstants;
import com.torneno.core.expr.portable.cdt.GridTextColumnConstants;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.cdt.NewsEntryLinkConstants;
import com.torneno.core.expr.portable.cdt.ProcessModelLinkConstants;
import com.torneno.core.expr.portable.cdt.ProcessTaskLinkConstants;
import com.torneno.core.expr.portable.cdt.RecordLinkConstants;
import com.torneno.core.expr.portable.cdt.SafeLinkConstants;
import com.torneno.core.expr.portable.cdt.TempoNewsEntryLinkConstants;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.AppianTypeLong;

import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;

public class GridFieldValidator extends Validator {

  /**
   * The only component name this validator answers for, returned by getComponentNames. The
   * suppression marks that this static shadows a field of the same name visible from Validator.
   */
  @SuppressWarnings("hiding")
  private static Set<String> COMPONENT_NAMES = Collections.singleton("GridField");

  /**
   * Type ids an entry of GridSelection.selected may have; any entry of another type fails
   * validation.
   */
  private static final Long[] IDENTIFIER_TYPES = new Long[] {
    AppianTypeLong.INTEGER,
    AppianTypeLong.STRING,
    AppianTypeLong.USERNAME,
    AppianTypeLong.GROUP
  };

  /**
   * Handed to each GridImagesValidator built for an image column.
   */
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;

  private final HasLabelPositionValidator hasLabelPosition;

  public GridFieldValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
    this.hasLabelPosition = hasLabelPosition;
  }

  @Override
  public Record validate(Record record, AppianScriptContext context) {
    // The label-position validator runs first and its returned record replaces the input, so every
    // later read sees its result.
    record = validateLabelPosition(record);
    String gridLabel = (String) record.get("label");
    Variant valueAsVariant = value(record);
    // Both accepted value types are records; the cast runs before the type check, and the type
    // check only decides how the record is used.
    Record valueAsRecord = (Record) valueAsVariant.getValue();
    Variant[] columns = (Variant[]) record.get("columns");
    Record pagingInfo = null;
    boolean selection = false;
    Type<?> valueType = valueAsVariant.getType();
    if (isGridSelection(valueType)) {
      pagingInfo = pagingInfo(valueAsRecord, record);
      selection = true;
    } else if (isPagingInfo(valueType)) {
      pagingInfo = valueAsRecord;
    } else {
      failValueWrongType(gridLabel, valueAsVariant);
    }
    return validate(record, gridLabel, columns, valueAsVariant, pagingInfo, selection);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Record validateLabelPosition(Record grid) {
    return hasLabelPosition.validate(grid, LabelPositions.GRID_FIELD);
  }

  private static Variant value(Record record) {
    return Validators.valueFailIfNull(record, "value", Variant.class,
        ErrorCode.TYPE_VALIDATION_GRID_NULL_VALUE).getValue();
  }

  private static boolean isGridSelection(Type<?> type) {
    return type.getTypeName().equals("GridSelection");
  }

  private static boolean isPagingInfo(Type<?> type) {
    return type.getTypeName().equals("PagingInfo");
  }

  private static Record pagingInfo(Record selection, Record parentWithLabel) {
    // The grid record goes along as the extra argument next to the error code when the nested
    // pagingInfo is null.
    return Validators.valueFailIfNull(selection, "pagingInfo", Record.class,
        ErrorCode.TYPE_VALIDATION_GRID_NULL_VALUE, parentWithLabel).getValue();
  }

  private void failValueWrongType(String label, Variant value) {
    // The message gets the grid label and the local part of the value type's QName.
    throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE,
        new Object[] {label, value.getType().getQName().getLocalPart()});
  }

  private Record validate(Record record, String gridLabel, Variant[] columns, Variant value, Record pagingInfo,
      boolean selection) {
    // Columns are validated before the counts because their largest data length feeds both the
    // totalCount null message and the dimension checks.
    ValidatedVariantColumns validatedVariantColumns = validateColumns(columns, gridLabel);
    // setStorage returns the record to use, so the reassignment is what keeps the validated
    // columns in the result.
    record = record.setStorage("columns", validatedVariantColumns.getColumns());
    int maxColumnLength = validatedVariantColumns.getMaxLength();
    int totalCount = validateTotalCount(record, gridLabel, maxColumnLength);
    int batchSize = validateBatchSize(pagingInfo, gridLabel);
    int startIndex = validateStartIndex(pagingInfo, gridLabel);
    ensureCompatibleDimensions(maxColumnLength, totalCount, batchSize, startIndex, gridLabel);
    // Selected identifiers are checked only for a GridSelection value; a bare PagingInfo has no
    // selection.
    if (selection)
      validateSelected((Record) value.getValue(), record);
    return record;
  }

  private void ensureCompatibleDimensions(int maxColumnLength, int totalCount, int batchSize, int startIndex,
      String label) {

    // A batchSize of -1 means a single batch of data, so startIndex must be 1.
    if (batchSize == -1 && startIndex != 1)
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_VALUE_START_INDEX_AND_BATCH_SIZE,
          new Object[] {label, Integer.valueOf(startIndex)});

    // A batchSize of -1 sets no row limit, so only a positive batchSize caps the column length.
    if (maxColumnLength > batchSize && batchSize != -1)
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_DATA,
          new Object[] {label, Integer.valueOf(batchSize), Integer.valueOf(maxColumnLength)});

    // startIndex 1 is always allowed here, so an empty grid with totalCount 0 still passes this
    // check.
    if (startIndex > totalCount && startIndex != 1)
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_AND_TOTAL_COUNT,
          new Object[] {label, Integer.valueOf(startIndex), Integer.valueOf(totalCount)});

    // Any negative totalCount fails here unless an earlier check throws first, because
    // maxColumnLength is never below 0.
    if (maxColumnLength > totalCount)
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_TOTAL_COUNT,
          new Object[] {label, Integer.valueOf(totalCount), Integer.valueOf(maxColumnLength)});

    // Applies when the batch reaches the last row. Example: totalCount 25, startIndex 21 and
    // batchSize 10 leave 25 - 21 + 1 = 5 rows, and 10 >= 5, so column data of length 6 throws
    // while length 5 passes.
    if (batchSize >= totalCount - startIndex + 1 && maxColumnLength > totalCount - startIndex + 1)
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_MORE_DATA_THAN_BATCH, new Object[] {label,
          Integer.valueOf(startIndex), Integer.valueOf(batchSize), Integer.valueOf(totalCount),
          Integer.valueOf(maxColumnLength)});
  }

  private int validateBatchSize(Record pagingInfo, String label) {
    // A null batchSize is reported with the text "null" in place of a number.
    if (pagingInfo.getValue("batchSize").isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_BATCH_SIZE,
          new Object[] {label, "null"});
    }
    int batchSize = ((Integer) pagingInfo.getValue("batchSize").getValue()).intValue();
    // Only -1 and positive sizes pass: 0, -2 and lower are rejected.
    if (batchSize == 0 || batchSize < -1)
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_BATCH_SIZE,
          new Object[] {label, Integer.valueOf(batchSize)});
    return batchSize;
  }

  private int validateStartIndex(Record pagingInfo, String label) {
    if (pagingInfo.getValue("startIndex").isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_START_INDEX,
          new Object[] {label, "null"});
    }
    // startIndex is 1-based; 0 and negatives fail on the next line.
    int startIndex = ((Integer) pagingInfo.getValue("startIndex").getValue()).intValue();
    if (startIndex < 1)
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_START_INDEX,
          new Object[] {label, Integer.valueOf(startIndex)});
    return startIndex;
  }

  private int validateTotalCount(Record gridComponent, String label, int maxColumnLength) {
    // A null totalCount uses the same error code as a totalCount smaller than the data, so the
    // column length is passed for that message.
    if (gridComponent.getValue("totalCount").isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_TOTAL_COUNT,
          new Object[] {label, "null", Integer.valueOf(maxColumnLength)});
    }

    return ((Integer) gridComponent.getValue("totalCount").getValue()).intValue();
  }

  /**
   * Null or null-valued columns are copied as they are and add nothing to the length. Every other
   * column is dispatched by its type QName, and an unknown type throws with its 1-based position.
   * The result pairs the new column array with the longest non-null "data" length: lengths 3, null
   * and 7 give 7.
   */
  private ValidatedVariantColumns validateColumns(Variant[] columns, String gridLabel) {
    int maxLength = 0;
    int length = columns.length;
    // Filling a new array leaves the caller's array unchanged while holding any rebuilt column
    // Variants.
    Variant[] target = new Variant[length];
    for (int i = 0; i < length; i++) {
      Variant column = columns[i];
      if (column == null || column.isNull()) {
        target[i] = column;
      } else {
        QName qName = column.getType().getQName();
        if (qName.equals(GridFieldColumnConstants.QNAME))
          column = validateGridFieldColumn(column, gridLabel);
        else if (qName.equals(GridLinkColumnConstants.QNAME))
          column = validateGridLinkColumn(column, gridLabel);
        else if (qName.equals(GridTextColumnConstants.QNAME))
          column = validateGridTextColumn(column, gridLabel);
        else if (qName.equals(GridImageColumnConstants.QNAME))
          column = validateGridImageColumn(column, gridLabel);
        else
          throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_COLUMNS,
              new Object[] {gridLabel, qName.getLocalPart(), Integer.valueOf(i + 1)});
        // Data is read from the validated column, so an image column's rewritten data is what gets
        // measured.
        Record record = (Record) column.getValue();
        Value data = record.getValue("data");
        if (!data.isNull())
          maxLength = Math.max(data.getLength(), maxLength);
        target[i] = column;
      }
    }
    return new ValidatedVariantColumns(target, maxLength);
  }

  /**
   * Pairs the validated column array with the longest column data length found while building it.
   */
  static class ValidatedVariantColumns {

    private final Variant[] columns;
    private final int maxLength;

    public ValidatedVariantColumns(Variant[] columns, int maxLength) {
      this.columns = columns;
      this.maxLength = maxLength;
    }

    public Variant[] getColumns() {
      return columns;
    }

    public int getMaxLength() {
      return maxLength;
    }

  }

  /**
   * Per column kind, gives the property that holds the links, the test that accepts a link and the
   * error code raised when no test accepts it.
   */
  private enum GridColumnWithLinksValidationMeta {

    /**
     * Link columns keep their links in "data" and accept only safe, process task, process model
     * and design object links.
     */
    GRID_LINK_COLUMN {

      @Override
      String linksProperty() {
        return "data";
      }

      @Override
      boolean tryValidateLink(Variant link, String gridLabel, String columnLabel, int elementIndex,
          GridFieldValidator validator) {
        return validator.tryValidateSafeLinkOrProcessTaskOrModelLinkorDesignObjectLink(link, gridLabel, columnLabel,
            elementIndex);
      }

      @Override
      ErrorCode invalidLinkTypeErrorCode() {
        return ErrorCode.TYPE_VALIDATION_GRID_COLUMN_INVALID_DATA;
      }
    },
    /**
     * Text columns keep links in "links" and accept a wider set. Only the first test checks link
     * contents; the other tests match the link type alone.
     */
    GRID_TEXT_COLUMN {

      @Override
      boolean tryValidateLink(Variant link, String gridLabel, String columnLabel, int elementIndex,
          GridFieldValidator validator) {
        // Evaluation stops at the first true result, so a link matched by the first test never
        // reaches the later tests.
        return validator.tryValidateSafeLinkOrProcessTaskOrModelLinkorDesignObjectLink(link, gridLabel, columnLabel,
            elementIndex)
            || tryValidateDynamicLinkOrRecordLink(link, gridLabel, columnLabel, elementIndex)
            || validator.tryValidateDocumentDownloadLink((Record) link.getValue(), gridLabel, columnLabel, elementIndex)
            || tryValidateCustomLink(link)
            || tryValidateTempoNewsEntryLink(link)
            || tryValidateNewsEntryLink(link)
            || tryValidateDesignObjectLink(link);
      }

      private boolean tryValidateDynamicLinkOrRecordLink(Variant link, String gridLabel, String columnLabel,
          int elementIndex) {
        QName linkType = link.getType().getQName();
        return DynamicLinkConstants.QNAME.equals(linkType) || RecordLinkConstants.QNAME.equals(linkType);
      }

      private boolean tryValidateCustomLink(Variant link) {
        return CustomLinkConstants.QNAME.equals(link.getType().getQName());
      }

      private boolean tryValidateNewsEntryLink(Variant link) {
        return NewsEntryLinkConstants.QNAME.equals(link.getType().getQName());
      }

      private boolean tryValidateTempoNewsEntryLink(Variant link) {
        return TempoNewsEntryLinkConstants.QNAME.equals(link.getType().getQName());
      }

      private boolean tryValidateDesignObjectLink(Variant link) {
        return DesignObjectLinkConstants.QNAME.equals(link.getType().getQName());
      }

      @Override
      String linksProperty() {
        return "links";
      }

      @Override
      ErrorCode invalidLinkTypeErrorCode() {
        return ErrorCode.TYPE_VALIDATION_GRID_TEXT_COLUMN_INVALID_DATA;
      }
    };

    abstract String linksProperty();

    abstract boolean tryValidateLink(Variant link, String gridLabel, String columnLabel, int elementIndex,
        GridFieldValidator validator);

    abstract ErrorCode invalidLinkTypeErrorCode();
  }

  private Variant validateGridImageColumn(Value column, String gridLabel) {
    Record updatedRecord = validateGridImageColumn((Record) column.getValue(), gridLabel);
    // Image validation returns a new record, so a new Variant of the column's own type is built
    // around it.
    return new Variant(column.getType().valueOf(updatedRecord));
  }

  private Record validateGridImageColumn(Record column, String gridLabel) {
    String size = (String) column.get("size");
    return validateGridImageColumnDataImages(column, gridLabel, size);
  }

  private Record validateGridImageColumnDataImages(Record column, String gridLabel, String size) {
    Value<Variant[]> images = column.getValue("data");
    // A validator is built per column so that its failures name this column's label.
    Value<Variant[]> validatedImages = new GridImagesValidator(opaqueIdMakerDriver, gridLabel, column)
        .validateImages(images);
    // Replaces "data" with the validated images under the default session and returns the record
    // that holds them.
    return column.set(DefaultSession.getDefaultSession(), "data", validatedImages);
  }

  private Variant validateGridFieldColumn(Variant column, String gridLabel) {
    // Field columns only get their alignment checked, and the possibly new Variant is kept.
    column = Validators.validateColumnAlignment(column, gridLabel);
    return column;
  }

  private Variant validateGridLinkColumn(Variant column, String gridLabel) {
    column = Validators.validateColumnAlignment(column, gridLabel);
    validateColumnLink(column, gridLabel, GridColumnWithLinksValidationMeta.GRID_LINK_COLUMN);
    return column;
  }

  private Variant validateGridTextColumn(Variant column, String gridLabel) {
    column = Validators.validateColumnAlignment(column, gridLabel);
    validateColumnLink(column, gridLabel, GridColumnWithLinksValidationMeta.GRID_TEXT_COLUMN);
    return column;
  }

  private void validateColumnLink(Variant column, String gridLabel, GridColumnWithLinksValidationMeta columnMeta) {
    Record linkColumn = (Record) column.getValue();
    String columnLabel = (String) linkColumn.get("label");
    // linksProperty picks the field that holds the links; a null array means the column has none
    // to check.
    Variant[] links = (Variant[]) linkColumn.getValue(columnMeta.linksProperty()).getValue();
    validateLinks(links, gridLabel, columnLabel, columnMeta);
  }

  private void validateLinks(Variant[] links, String gridLabel, String columnLabel,
      GridColumnWithLinksValidationMeta columnMeta) {
    // Null or null-valued entries are skipped, and errors report the 1-based position of the link.
    if (links == null)
      return;

    for (int i = 0; i < links.length; i++) {
      Variant link = links[i];
      if (link != null && !link.isNull()) {
        if (!columnMeta.tryValidateLink(link, gridLabel, columnLabel, i, this)) {
          throw new ExpressionRuntimeException(columnMeta.invalidLinkTypeErrorCode(), new Object[] {
            gridLabel,
            columnLabel,
            link.getType().getQName().getLocalPart(),
            Integer.valueOf(i + 1)
          });
        }
      }
    }
  }

  /**
   * Returns false, without throwing, for any link outside its four types, so callers can try other
   * tests or raise the column error. Safe, process task and process model links throw if their
   * required field is null. Design object links are accepted with no content check.
   */
  final boolean tryValidateSafeLinkOrProcessTaskOrModelLinkorDesignObjectLink(Variant link, String gridLabel,
      String columnLabel, int elementIndex) {
    boolean validLink = false;

    QName qName = link.getType().getQName();
    if (qName.equals(SafeLinkConstants.QNAME)) {
      validateSafeLink((Record) link.getValue(), gridLabel, columnLabel, elementIndex);
      validLink = true;
    } else if (qName.equals(ProcessTaskLinkConstants.QNAME)) {
      validateProcessTaskLink((Record) link.getValue(), gridLabel, columnLabel, elementIndex);
      validLink = true;
    } else if (qName.equals(ProcessModelLinkConstants.QNAME)) {
      validateProcessModelLink((Record) link.getValue(), gridLabel, columnLabel, elementIndex);
      validLink = true;
    } else if (qName.equals(DesignObjectLinkConstants.QNAME)) {
      validLink = true;
    }

    return validLink;
  }

  private void validateProcessTaskLink(Record link, String gridLabel, String columnLabel, int linkIndex) {
    // A null task id fails, reporting the grid label, the column label and the 1-based link
    // position.
    Integer taskId = (Integer) link.get("task");

    if (taskId == null) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_LINK_NULL_TASK, new Object[] {
        gridLabel,
        columnLabel,
        Integer.valueOf(linkIndex + 1)
      });
    }
  }

  private void validateProcessModelLink(Record link, String gridLabel, String columnLabel, int linkIndex) {
    // A null process model id fails, with the same message arguments as a null task.
    Integer processModelId = (Integer) link.get("processModel");

    if (processModelId == null) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_LINK_NULL_PROCESS_MODEL, new Object[] {
        gridLabel,
        columnLabel,
        Integer.valueOf(linkIndex + 1)
      });
    }
  }

  private void validateSafeLink(Record link, String gridLabel, String columnLabel, int linkIndex) {
    // A safe link needs a non-null "uri".
    if (link.getValue("uri").isNull())
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_LINK_NULL_URI, new Object[] {
        gridLabel,
        columnLabel,
        Integer.valueOf(linkIndex + 1)
      });
  }

  private boolean tryValidateDocumentDownloadLink(Record link, String gridLabel, String columnLabel, int elementIndex) {
    // Only the check in Validators decides the result; nothing here throws.
    return Validators.isDocumentDownloadLink(link);
  }

  private static void validateSelected(Record gridSelection, Record gridField) {
    // When the selection has no "selected" array nothing is checked; otherwise every entry must be
    // non-null and of an identifier type.
    Variant[] array = selected(gridSelection, gridField);
    if (null != array)
      validateArrayEntries(array, ErrorCode.TYPE_VALIDATION_GRID_SELECTED_INCLUDES_NULL,
          ErrorCode.TYPE_VALIDATION_GRID_SELECTED_INVALID_ENTRY_TYPE, gridField);
  }

  private static Variant[] selected(Record gridSelection, Record gridField) {
    // A null result from Validators.value is mapped to a null array.
    Value<Variant[]> variant = Validators.value(gridSelection, "selected", Variant[].class);
    return null != variant ? variant.getValue() : null;
  }

  private static void validateArrayEntries(Variant[] array, ErrorCode entryIsNull,
      ErrorCode entryIsWrongType, Record record) {
    // Entries are checked in order and the first bad one throws: a null entry through
    // variantFailIfNull, a wrong type with the grid label and the entry's type name.
    int count = array.length;
    for (int i = 0; i < count; ++i) {
      Variant entryVariant = Validators.variantFailIfNull(array[i], entryIsNull, record);
      if (!isValidIdentifierType(entryVariant))
        throw Validators.fail(entryIsWrongType, Validators.label(record), entryVariant.getType().getTypeName());
    }
  }

  private static boolean isValidIdentifierType(Variant variant) {
    return Validators.isTypeAnyOf(variant, IDENTIFIER_TYPES);
  }

  /**
   * Treats -1 as the marker for a batch size with no limit.
   */
  private static boolean isBatchSizeSet(int batchSize) {
    return -1 != batchSize;
  }

  @Override
  public String toString() {
    return "GridFieldValidator";
  }

  /**
   * Maps each ImagesValidator failure hook to a grid image column error code, passing the grid
   * label, the column label and a 1-based image position.
   */
  private static class GridImagesValidator extends ImagesValidator {

    private final String gridLabel;
    private final Record column;

    public GridImagesValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, String gridLabel, Record column) {
      super(opaqueIdMakerDriver);
      this.gridLabel = gridLabel;
      this.column = column;
    }

    @Override
    void failImagesNull() {
      // A null images list is reported with only the grid label.
      throw Validators.fail(ErrorCode.SAIL_VALIDATION_GRID_IMAGE_COLUMN_IMAGES_NULL, gridLabel);
    }

    @Override
    void maybeFailContainsNullImage(int i) {
    }

    @Override
    void failContainsInvalidImageType(int i) {
      throw Validators.fail(ErrorCode.SAIL_VALIDATION_GRID_IMAGE_COLUMN_IMAGE_TYPE, gridLabel, columnLabel(), i+1);
    }

    @Override
    void failNullDocumentImageDocument(int i) {
      throw Validators.fail(ErrorCode.SAIL_VALIDATION_GRID_IMAGE_COLUMN_DOCUMENT_IMAGE_DOCUMENT_NULL, gridLabel, columnLabel(), i+1);
    }

    @Override
    void failListType(int i, String typeName) {
      throw Validators.fail(ErrorCode.SAIL_VALIDATION_GRID_IMAGE_COLUMN_LINK_IS_NONEMPTY_LIST, gridLabel, columnLabel(), i+1, typeName);
    }

    @Override
    void failInvalidLinkType(int i, String qNameLocalPart) {
      throw Validators.fail(
          ErrorCode.SAIL_VALIDATION_GRID_IMAGE_COLUMN_INVALID_LINK_TYPE,
          gridLabel,
          columnLabel(),
          i+1,
          qNameLocalPart);
    }

    @Override
    void failThumbnailWithLink(int i) {
      throw Validators.fail(ErrorCode.SAIL_VALIDATION_GRID_IMAGE_COLUMN_THUMBNAIL_LINK, gridLabel, columnLabel(),
          i+1);
    }

    @Override
    void failProcessTaskLinkTaskNull(int i) {
      throw Validators.fail(ErrorCode.SAIL_VALIDATION_GRID_IMAGE_COLUMN_TASK_LINK_TASK_NULL, gridLabel, columnLabel(),
          i+1);
    }

    @Override
    void failSafeLinkUriNull(int i) {
      throw Validators.fail(ErrorCode.SAIL_VALIDATION_GRID_IMAGE_COLUMN_SAFE_LINK_URI_NULL, gridLabel, columnLabel(),
          i+1);
    }

    /**
     * Reads the label of the column record given at construction.
     */
    private String columnLabel() {
      return Validators.label(column);
    }
  }
}
