/*
 * Checks that every image field in the same grid column uses one size, going row by row through
 * the grid's "contents" records. The first image found in a column sets that column's expected
 * size in a map keyed by column index. A later image in that column with a different size throws a
 * validation error that names the label. A null rows argument yields a null value, and a grid with
 * consistent sizes is returned unchanged, so the call can sit in an expression chain.
 */
package com.torneno.core.expr.fn.components;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ImageGalleryFieldConstants;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidateGridImageSizes extends PublicFunction
{
  public static final String FN_NAME = "validateGridImageSizes_appian_internal";

  /**
   * Keyword names for the two positional arguments: rows first, then the label used only in the
   * error message.
   */
  private static final String[] KEYS = { "rows", "label" };

  public ValidateGridImageSizes()
  {
    setKeywords(KEYS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException
  {
    // Exactly two arguments are required, even when the label is never read.
    check(value, 2, 2);
    Value rows = value[0];
    if (Value.isNull(rows)) {
      return Type.NULL.nullValue();
    }

    // Each row is a record whose "contents" field holds one variant per column, so a variant's
    // array index is its column index.
    Record[] rowLayouts = (Record[]) rows.getValue();
    // Image size seen first in each column, keyed by column index
    Map<Integer, String> imageSizes = new LinkedHashMap<Integer, String>();

    // The image field type is resolved once, outside the loops, and compared by reference to each
    // cell's type.
    Type imageFieldType = Type.getType(ImageGalleryFieldConstants.QNAME);

    for (int rowIndex = 0; rowIndex < rowLayouts.length; rowIndex++) {
      Record rowLayout = rowLayouts[rowIndex];

      Variant[] rowContents = (Variant[]) rowLayout.getValue("contents").getValue();

      for (int columnIndex = 0; columnIndex < rowContents.length; columnIndex++) {
        Variant rowContent = rowContents[columnIndex];

        // Cells that are not image fields are skipped and do not affect the expected size of their
        // column.
        if (imageFieldType == rowContent.getType()) {
          Record imageFieldRecord = (Record) rowContent.getValue();
          String size = imageFieldRecord.getValue("size").getValue().toString();

          // Example: row 1 has size A in column 2 and row 3 has size B in column 2. Row 1 stores A
          // for index 1, and row 3 then fails the comparison.
          if (imageSizes.containsKey(columnIndex)) {
            String expectedImageSize = imageSizes.get(columnIndex);
            if (!expectedImageSize.equals(size)) {
              // The label is cast to text only when a mismatch is found, so a valid grid never
              // converts it.
              String label = Type.STRING.castStorage(value[1], context);
              // Indexes are reported 1-based, so the example above reports column 2 and row 3.
              throw new ExpressionRuntimeException(
                ErrorCode.SAIL_VALIDATION_IMAGE_GALLERY_MULTIPLE_SIZES_IN_GRID,
                  new Object[] { label, columnIndex + 1, expectedImageSize, rowIndex + 1, size }
              );
            }
          } else {
            imageSizes.put(columnIndex, size);
          }
        }
      }
    }

    return rows;
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory()
  {
    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
