/*
 * Validates a paging grid record and, for React clients, converts it to a grid field. The
 * two-argument validate returns its input unchanged, and all checks run in the four-argument
 * overload. That overload requires a non-null value record and non-empty columns, then reads
 * totalCount, batchSize and startIndex. It compares these with the longest column data array in
 * ensureCompatibleDimensions. Non-React clients also get column alignment checks and receive the
 * validated record. React clients get the result of evaluating the SYS gridfield rule on the
 * record's keys and values, or the unconverted record if that evaluation throws a ScriptException.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridValidator extends Validator {

  private static Set<String> COMPONENT_NAMES = Collections.singleton("Grid");
  private static final Logger LOG = LoggerFactory.getLogger(GridValidator.class);

  @Override
  public Record validate(Record input, AppianScriptContext context) {
    // This overload performs no checks.
    return input;
  }

  /**
   * Validates that the grid contains proper inputs and, for React clients, converts it to a grid field.
   *
   * @param gridComponent
   *          a grid field component
   * @param context
   *          the context in which {@code gridComponent} is being validated
   */
  @Override
  public Record validate(Record gridComponent, AppianScriptContext context, EvalPath evalPath, Object saveInto) {

    Boolean isReact = Validators.isReactClient(context);
    // label is used only in error messages.
    String label = (String) gridComponent.get("label");
    Record value = (Record) gridComponent.get("value");
    Record[] columns = (Record[]) gridComponent.get("columns");

    // Must run before validateBatchSize and validateStartIndex, which read from value without a
    // null check.
    validateValue(value, label);

    // Columns are validated before totalCount because the totalCount error message includes the
    // longest column length.
    ValidatedColumns validatedColumns = validateColumns(columns, label, isReact);
    columns = validatedColumns.getColumns();

    // Stores the validated columns, which for non-React clients may be alignment-adjusted records.
    gridComponent = gridComponent.setStorage("columns", columns);

    int maxColumnLength = validatedColumns.getMaxLength();
    // Each read throws its own error before the combined range checks run.
    int totalCount = validateTotalCount(gridComponent, label, maxColumnLength);
    int batchSize = validateBatchSize(value, label);
    int startIndex = validateStartIndex(value, label);

    ensureCompatibleDimensions(maxColumnLength, totalCount, batchSize, startIndex, label);

    if (!isReact) {
      return gridComponent;
    }

    Value<?>[] fields = gridComponent.getFields(); 
    int saveIntoIndex = gridComponent.getKeyIndexCaseSensitive("saveInto");
    
    // Copies the field values into an Object array so that one slot can hold saveInto, which is
    // not necessarily a Value; the record's own fields stay unchanged.
    Object[] objects = Arrays.copyOf(fields, fields.length, Object[].class);
    // With a null saveInto, the component's own saveInto field value is passed through.
    if(saveInto != null) {
      objects[saveIntoIndex] = saveInto;
    }
    
    try {
      // Keys and values are passed in the record's field order, and the rule's result value is
      // cast to Record.
      Value<?> convertedValue = 
          context
            .getExpressionEnvironment()
            .getRuleRepository()
            .getRuleById(new Id(Domain.SYS, "gridfield"))
            .eval(
                evalPath, 
                null, 
                gridComponent.keys().getKeys(), 
                objects,                            // key values, obtained above as Object[] 
                context);
      
      return (Record)convertedValue.getValue();
    } catch(ScriptException e) {
      LOG.error("Failed to convert type!Grid to GridField. Record: " + gridComponent, e);
    }
    
    // fall back to the unconverted component
    return gridComponent;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  /**
   * Checks run in order and the first match throws. A batchSize of -1 is only accepted with
   * startIndex 1. With batchSize 10, a 12-item column fails. startIndex 21 with totalCount 20
   * fails, while startIndex 1 with totalCount 0 passes the third check.
   */
  private void ensureCompatibleDimensions(int maxColumnLength, int totalCount, int batchSize, int startIndex, String label) {
    if (batchSize == -1 && startIndex != 1) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_VALUE_START_INDEX_AND_BATCH_SIZE, new Object[] {label, startIndex});
    } else if (maxColumnLength > batchSize && batchSize != -1) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_DATA, new Object[] {label, batchSize, maxColumnLength});
    } else if (startIndex > totalCount && startIndex != 1) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_AND_TOTAL_COUNT, new Object[] {label, startIndex, totalCount});
    } else if (maxColumnLength > totalCount) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_TOTAL_COUNT, new Object[] {label, totalCount, maxColumnLength});
    } else if (batchSize >= totalCount - startIndex + 1 && (maxColumnLength > totalCount - startIndex + 1)) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_MORE_DATA_THAN_BATCH, new Object[] {label, startIndex, batchSize, totalCount, maxColumnLength});
    }
  }

  /**
   * Validate that columns has non-null elements with alignment (if not React) and keep track of longest data set
   *
   * @param columns
   *          the array of columns
   * @param label
   *          the label of the grid field; only used in exception messages
   * @param isReact
   *          true iff client is a React client
   * @return array with valid column Records
   */
  private ValidatedColumns validateColumns(Record[] columns, String label, boolean isReact) {
    // A null or empty columns array fails; null entries inside a non-empty array are allowed.
    if (columns == null || columns.length == 0) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_NULL_COLUMNS, new Object[] {label});
    }

    int length = columns.length;
    Record[] target = new Record[length];
    int maxLength = 0;
    for (int i = 0; i < length; i++) {
      Record column = columns[i];
      // Null columns are copied into the result as they are and do not count toward maxLength.
      if (column != null && !column.isNull()) {
        if (!isReact) {
          // Alignment is validated only for non-React clients, and the returned record replaces
          // the column.
          column = Validators.validateColumnAlignment(column, label);
        }
        if (!column.getValue("data").isNull()) {
          Object[] dataValues = (Object[]) column.getValue("data").getValue();
          // maxLength is the longest data array. For example, columns with 3 items, 5 items and
          // null data give 5.
          maxLength = Math.max(dataValues.length, maxLength);
        }
      }
      target[i] = column;
    }
    return new ValidatedColumns(target, maxLength);
  }


  /**
   * Class to store the columns array after column validation
   * and the max length of a column in the columns array.
   */
  static class ValidatedColumns {
    /**
     * The array built by validateColumns, which the caller stores back on the component.
     */
    private Record[] columns;
    private int maxLength;

    public ValidatedColumns(Record[] columns, int maxLength) {
      this.columns = columns;
      this.maxLength = maxLength;
    }

    public Record[] getColumns() {
      return columns;
    }

    public int getMaxLength() {
      return maxLength;
    }
  }

  private void validateValue(Record gridValue, String label) {
    // Both a null reference and a null-valued record fail.
    if (gridValue == null || gridValue.isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_NULL_VALUE, new Object[] {label});
    }
  }

  private int validateBatchSize(Record gridValue, String label) {
    if (gridValue.getValue("batchSize").isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_BATCH_SIZE, new Object[] {label, null});
    }

    int  batchSize = (int)gridValue.getValue("batchSize").getValue();

    // Only -1 or values of at least 1 are accepted; 0 and anything below -1 fail.
    if (batchSize == 0 || batchSize < -1) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_BATCH_SIZE, new Object[] {label, batchSize});
    }
    return batchSize;
  }

  private int validateStartIndex(Record gridValue, String label) {
    if (gridValue.getValue("startIndex").isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_START_INDEX, new Object[] {label, "null"});
    }

    int startIndex = (int)gridValue.getValue("startIndex").getValue();

    // startIndex is 1-based, so 0 and negative values fail.
    if (startIndex < 1) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_VALUE_START_INDEX, new Object[] {label, startIndex});
    }
    return startIndex;
  }

  private int validateTotalCount(Record gridComponent, String label, int maxColumnLength) {
    // Only null is rejected here; the value's range is checked against the other values in
    // ensureCompatibleDimensions.
    if (gridComponent.getValue("totalCount").isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_GRID_INVALID_TOTAL_COUNT, new Object[] {label, "null", maxColumnLength});
    }
    return (int)gridComponent.getValue("totalCount").getValue();
  }
}
