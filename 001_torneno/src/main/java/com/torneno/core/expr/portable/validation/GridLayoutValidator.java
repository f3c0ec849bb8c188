/*
 * Checks a grid layout record and returns it, possibly rewritten; every failure throws the
 * exception built by Validators.fail. validate runs the label-position check first, then
 * validateUniformContents on the record that check returns. validateUniformContents allows at most
 * one header row and takes the expected column count from that header or, failing that, from the
 * first data row. It replaces the column configs with the result of
 * Validators.validateGridColumnWidths. It then walks every data row, checking that row id types
 * agree, that cell counts match, and that each cell type is supported, with extra checks for image
 * galleries and rich text.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.AnyLinkFieldConstants;
import com.torneno.core.expr.portable.cdt.BarcodeFieldConstants;
import com.torneno.core.expr.portable.cdt.CheckboxFieldConstants;
import com.torneno.core.expr.portable.cdt.DatePickerFieldConstants;
import com.torneno.core.expr.portable.cdt.DateTimePickerFieldConstants;
import com.torneno.core.expr.portable.cdt.DropdownFieldConstants;
import com.torneno.core.expr.portable.cdt.EncryptedTextFieldConstants;
import com.torneno.core.expr.portable.cdt.ExpressionEditorFieldConstants;
import com.torneno.core.expr.portable.cdt.FileUploadFieldConstants;
import com.torneno.core.expr.portable.cdt.HeaderTextConstants;
import com.torneno.core.expr.portable.cdt.ImageGalleryFieldConstants;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.MultipleDropdownFieldConstants;
import com.torneno.core.expr.portable.cdt.MultipleFileUploadFieldConstants;
import com.torneno.core.expr.portable.cdt.ParagraphFieldConstants;
import com.torneno.core.expr.portable.cdt.PaymentInfoFieldConstants;
import com.torneno.core.expr.portable.cdt.PickerFieldConstants;
import com.torneno.core.expr.portable.cdt.ProgressBarFieldConstants;
import com.torneno.core.expr.portable.cdt.RadioButtonFieldConstants;
import com.torneno.core.expr.portable.cdt.RichTextDisplayFieldConstants;
import com.torneno.core.expr.portable.cdt.RowLayoutConstants;
import com.torneno.core.expr.portable.cdt.TextFieldConstants;
import com.torneno.core.expr.portable.collections.ImmutableCollections;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Validates {@code GridLayout} components.
 * 
 */
public class GridLayoutValidator extends Validator {

  /**
   * Returned by getComponentNames as the component names this validator answers for.
   */
  private static Set<String> COMPONENT_NAMES = Collections.singleton("GridLayout");

  /**
   * Keys read from the grid layout record; the label value is used only in error messages.
   */
  private static final String LABEL = "label";
  private static final String CONTENTS = "contents";
  private static final String COLUMN_HEADERS = "columnHeaders";
  private static final String COLUMN_CONFIGS = "columnConfigs";
  private static final String ROW_CONFIGS = "rowConfigs";

  /**
   * Component types allowed as grid cells; a null cell or any other type, including a nested
   * RowLayout, fails with UNSUPPORTED_COMPONENT.
   */
  static final Set<QName> SUPPORTED_COMPONENTS = ImmutableCollections.setOf(new QName[] {//
          AnyLinkFieldConstants.QNAME, //
          BarcodeFieldConstants.QNAME, //
          CheckboxFieldConstants.QNAME, //
          DatePickerFieldConstants.QNAME, //
          DropdownFieldConstants.QNAME, //
          EncryptedTextFieldConstants.QNAME, //
          ExpressionEditorFieldConstants.QNAME, //
          ImageGalleryFieldConstants.QNAME, //
          PaymentInfoFieldConstants.QNAME, //
          PickerFieldConstants.QNAME, //
          RichTextDisplayFieldConstants.QNAME, //
          TextFieldConstants.QNAME, //
          ParagraphFieldConstants.QNAME, //
          RadioButtonFieldConstants.QNAME, //
          ProgressBarFieldConstants.QNAME, //
          DateTimePickerFieldConstants.QNAME, //
          FileUploadFieldConstants.QNAME, //
          MultipleFileUploadFieldConstants.QNAME, //
          MultipleDropdownFieldConstants.QNAME});

  /**
   * Used only by validateLabelPosition.
   */
  private final HasLabelPositionValidator hasLabelPosition;
  /**
   * Checks image gallery cells, sharing one column-size map across all rows of a grid.
   */
  private final ImageGalleryFieldValidator imageGalleryField;
  /**
   * Asks whether a rich text cell holds a HeaderText child, which is rejected.
   */
  private final ChildExaminer childExaminer;

  public GridLayoutValidator(HasLabelPositionValidator hasLabelPosition, //
                             ImageGalleryFieldValidator imageGalleryField, //
                             ChildExaminer childExaminer) {
    this.hasLabelPosition = hasLabelPosition;
    this.imageGalleryField = imageGalleryField;
    this.childExaminer = childExaminer;
  }

  /**
   * Validates a {@code GridLayout} component.
   *
   * @param component
   *          the {@code GridLayout} component to validate
   * @param context
   *          the context in which {@code GridLayout} component is being validated
   */
  @Override
  public Record validate(Record component, AppianScriptContext context) {

    // The record returned by the label-position check, not the original, is what content
    // validation reads and returns.
    component = validateLabelPosition(component);
    return validateUniformContents(component);
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Record validateLabelPosition(Record component) {
    // LabelPosition.ABOVE is passed as the second argument, and the record that comes back
    // replaces the input.
    return hasLabelPosition.validate(component, LabelPosition.ABOVE);
  }

  private Record validateUniformContents(Record gridLayout) {
    String label = (String) gridLayout.getValue(LABEL).getValue();
    Value columnHeaders = gridLayout.getValue(COLUMN_HEADERS);
    Value contents = gridLayout.getValue(CONTENTS);

    // With neither headers nor contents the record is returned untouched, so column configs are
    // not validated in this case either.
    if (columnHeaders.isNull() && contents.isNull()) {
      return gridLayout;
    }

    // -1 means no column count is fixed yet; the header row's cell count fixes it, otherwise the
    // first data row does.
    int expectedNumberOfColumns = -1;

    if (!columnHeaders.isNull()) {
      Value[] headerRows = (Value[]) columnHeaders.getValue();
      // Zero header rows is allowed and leaves the count at -1.
      if (headerRows.length > 1) {
        throw Validators.fail(ErrorCode.TYPE_VALIDATION_GRIDLAYOUT_MORE_THAN_ONE_ROW_FOR_HEADER, label);
      } else if (headerRows.length == 1) {
        Record headerRowLayout = (Record) headerRows[0].getValue();
        assertIsRowLayout(headerRowLayout, label);

        Value rowLayoutContents = headerRowLayout.getValue(CONTENTS);
        // A header row with null contents also leaves -1, so the first data row sets the count.
        if (!rowLayoutContents.isNull()) {
          expectedNumberOfColumns = ((Value[]) rowLayoutContents.getValue()).length;
        }
      }
    }

    // Column configs are checked whenever headers or contents are present, even when contents is
    // null.
    Value gridColumnConfigurationsAsValue = gridLayout.getValue(COLUMN_CONFIGS);
    if (!gridColumnConfigurationsAsValue.isNull()) {
      Record[] gridColumnConfigurations = (Record[]) gridColumnConfigurationsAsValue.getValue();
      gridColumnConfigurations = Validators.validateGridColumnWidths(gridColumnConfigurations, label);
      // setStorage returns the record that is kept, so the final return carries the validated
      // configs.
      gridLayout = gridLayout.setStorage(COLUMN_CONFIGS, gridColumnConfigurations);
    }

    if (!contents.isNull()) {
      // type is the first non-null row id type seen, and indexOneBased is the row number reported
      // in errors.
      Type type = null;
      int indexOneBased = 1;
      boolean hasSelection = false;
      Record[] rowConfigs = 
              (Record[]) gridLayout.getValue(ROW_CONFIGS).getValue();
      // One map for the whole grid, passed to every gallery check along with the cell's position
      // in its row.
      HashMap<Integer, String> columnImageSizes = new HashMap<>();
      
      // Only the first row config's selection entry decides whether the grid has a selection.
      if(rowConfigs != null && rowConfigs.length > 0) {
          hasSelection = rowConfigs[0].get("selection") != null;
      }

      for (Value rowLayoutAsValue : (Value[]) contents.getValue()) {
        Record rowLayoutAsRecord = (Record) rowLayoutAsValue.getValue();
        assertIsRowLayout(rowLayoutAsRecord, label);
        Variant rowId = (Variant) rowLayoutAsRecord.getValue("id").getValue();

        // Rows with a null id or an id of null type skip this check. For example, rows with ids of
        // types A, none and A pass, but a third row of type B fails, reporting row 3, B and A.
        if (rowId != null) {
          Type rowLayoutType = rowId.getType();
          if (rowLayoutType != null) {
            if (type == null) {
              type = rowLayoutType;
            } else if (!type.equals(rowLayoutType)) {
              throw Validators.fail(ErrorCode.TYPE_VALIDATION_GRIDLAYOUT_INVALID_CHECKBOX_ID_TYPE, label, indexOneBased, rowLayoutType, type);
            }
          }
        }

        Value[] rowLayoutContents = (Value[]) rowLayoutAsRecord.getValue(CONTENTS).getValue();
        // Without a header, the first row sets the count and every later row must match it. For
        // example, a first row of 3 cells requires 3 cells in every row. The selection decrement
        // cannot apply here, because it needs the else branch on row 1.
        if (expectedNumberOfColumns == -1) {
          expectedNumberOfColumns = rowLayoutContents.length;
        } else if (hasSelection && indexOneBased == 1) {
          // With a selection, a count fixed by the header row drops by one on the first row and
          // stays lowered. For example, a header with 4 cells requires 3 cells in every row.
          expectedNumberOfColumns--;
        }

        int actualColumns = rowLayoutContents.length;
        // The error reports the row number, its actual cell count and the expected count.
        if (actualColumns != expectedNumberOfColumns) {
          throw Validators.fail(ErrorCode.TYPE_VALIDATION_GRIDLAYOUT_INVALID_ROW_SIZE, label, indexOneBased, rowLayoutContents.length,
                  expectedNumberOfColumns);
        } 
        
        // Despite its name, rowIndex counts cells within the current row, giving the 0-based
        // column position used by the gallery and narrow-column checks.
        int rowIndex = 0;

        for (Value cell : rowLayoutContents) {
          Record cellAsRecord = (Record) cell.getValue();
          // The error names only the row, not which cell failed.
          if (cellAsRecord == null || !SUPPORTED_COMPONENTS.contains(cellAsRecord.getType().getQName())) {
            throw Validators.fail(ErrorCode.TYPE_VALIDATION_GRIDLAYOUT_UNSUPPORTED_COMPONENT, label, indexOneBased);
          }

          QName childQName = cellAsRecord.getType().getQName();

          if (ImageGalleryFieldConstants.QNAME.equals(childQName)) {
            imageGalleryField.validateInGrid(cellAsRecord, columnImageSizes, indexOneBased, rowIndex, label);
            // Without column configs no column is narrow, so a slideshow passes.
            if (ImageGalleryFieldValidator.isSlideshowInGrid(cellAsRecord) && !gridColumnConfigurationsAsValue.isNull()) {
              Record[] gridColumnConfigurations = (Record[]) gridColumnConfigurationsAsValue.getValue();
              // Looks up the config at this cell's column position; a slideshow gallery fails if
              // Validators judges that column narrow.
              Validators.validateColumnNotNarrow(gridColumnConfigurations, rowIndex, label, indexOneBased);
            }
          } else if (RichTextDisplayFieldConstants.QNAME.equals(childQName)) {
            // Any rich text cell for which childExaminer reports a HeaderText child fails the
            // whole grid.
            if (childExaminer.containsChildType(cellAsRecord, HeaderTextConstants.QNAME)) {
              throw Validators.fail(ErrorCode.TYPE_VALIDATION_GRIDLAYOUT_HEADER_TEXT, label);
            }
          }
          rowIndex++;
        }
        // Incremented only after a row passes, so error row numbers are 1-based.
        indexOneBased++;
      }
    }

    // Rows and cells are only checked, never rewritten; the only change made here is the column
    // configs.
    return gridLayout;
  }

  private void assertIsRowLayout(Record rowLayout, String label) {
    // Compares the record type's QName with RowLayout's, so both header and data rows must be row
    // layouts.
    if (!RowLayoutConstants.QNAME.equals(rowLayout.getType().getQName())) {
      throw Validators.fail(ErrorCode.TYPE_VALIDATION_GRIDLAYOUT_EXPECTED_ROW_LAYOUT, label);
    }
  }

  @Override
  public String toString() {
    return "grid layout";
  }

}
