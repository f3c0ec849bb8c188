/*
 * Implements a keyword-only expression function that collapses one row of a hierarchy grid. It
 * keeps the rows before that row, keeps the row itself marked not expanded, and drops the run of
 * following rows whose indent is at least the given indent. It keeps every row after that run.
 * populateGridAndExpandedObjects copies the kept ranges and collects the id of each kept row that
 * is still expanded. The result is a dictionary with expandedObjects and gridData.
 */
package com.torneno.core.expr.server.fn.ia;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class RemoveIaGridHierarchyData extends Function implements Constants {
  private static final long serialVersionUID = 1L;

  private static final String KEY_EXPANDED = "expanded";
  private static final String KEY_ID = "id";
  private static final String KEY_INDENT = "indent";

  /**
   * These are the only keyword names eval0 accepts; removeData unboxes the three Integer values,
   * so each must be supplied.
   */
  private static final String KEYWORD_NUM_EXPANDED_OBJECTS = "numExpandedObjects";
  private static final String KEYWORD_GRID_DATA = "gridData";
  private static final String KEYWORD_INDENT = "indent";
  private static final String KEYWORD_INDEX = "index";

  @Override
  public boolean supportsKeywords () {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Positional calls always fail, because only keyword calls are evaluated.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[]{name});
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);

    check(value, 0);

    try {
      // No keywords is allowed only together with no values, which gives an empty keyword list.
      if (keywords == null) {
        if (value.length != 0) {
          throw new AppianObjectRuntimeException("keywords are required");
        }
        keywords = new String[0];
      }

      Dictionary[] gridData = null;
      Integer numExpandedObjects = null;
      Integer index = null;
      Integer indent = null;
      for (int i = 0, length = keywords.length; i < length; i++) {
        final String keyword = keywords[i];
        final Value keywordValue = value[i];
        if(keywordValue.isNull()) {
          throw new AppianObjectRuntimeException("keyword [" + keyword + "] cannot be null");
        }
        if(KEYWORD_GRID_DATA.equals(keyword)) {
          gridData = (Dictionary[]) keywordValue.getValue();
        }
        else if (KEYWORD_NUM_EXPANDED_OBJECTS.equals(keyword)) {
          numExpandedObjects = (Integer) keywordValue.getValue();
        }
        else if (KEYWORD_INDEX.equals(keyword)) {
          index = (Integer) keywordValue.getValue();
        }
        else if (KEYWORD_INDENT.equals(keyword)) {
          indent = (Integer) keywordValue.getValue();
        }
        else {
          throw new AppianObjectRuntimeException("keyword [" + keyword + "] is invalid");
        }
      }

      // The timing that was started above is stopped in the finally block, after this call returns
      // or throws.
      return removeData(gridData, numExpandedObjects, index, indent);
    } finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  /**
   * Collapses the row at the given (1-based) index: marks it as not expanded and drops the
   * following rows whose indent is at least the given indent. Returns the remaining grid data
   * together with the ids of the rows that are still expanded.
   */
  private static Value removeData(
    Dictionary[] gridData,
    Integer numExpandedObjects,
    Integer index,
    Integer indent
  ) {

    int gridSize = gridData.length;
    List<Dictionary> grid = new ArrayList<Dictionary>(gridSize);
    // The capacity is numExpandedObjects - 1, so numExpandedObjects must be at least 1; ArrayList
    // rejects a negative capacity.
    List<Variant> expandedObjects = new ArrayList<Variant>(numExpandedObjects - 1);

    // Rows before the collapsed row are copied as they are. The end bound index-1 is exclusive, so
    // the collapsed row is not copied here.
    populateGridAndExpandedObjects(grid, expandedObjects, gridData, 0, index - 1);

    // index is 1-based, so the collapsed row is gridData[index - 1]. It goes in with expanded set
    // to false, which keeps its id out of expandedObjects.
    Dictionary origRowData = gridData[index - 1];
    Dictionary updatedRowData = DictionaryBuilder
      .builder()
      .putAll(origRowData.getKeys(), origRowData.getFields())
      .put(KEY_EXPANDED, Type.BOOLEAN.valueOf(0))
      .build();
    grid.add(updatedRowData);

    int skippedRowsIndex = 0;
    // Find index of the first row with a smaller indent than the collapsed children
    for (skippedRowsIndex = index; skippedRowsIndex < gridSize; skippedRowsIndex++) {
      Dictionary rowData = gridData[skippedRowsIndex];
      Integer rowIndent = (Integer) rowData.getValue(KEY_INDENT).getValue();
      if (rowIndent < indent) {
        break;
      }
    }

    // If no later row has a smaller indent, skippedRowsIndex ends at gridSize and nothing is
    // copied here.
    populateGridAndExpandedObjects(grid, expandedObjects, gridData, skippedRowsIndex, gridSize);

    // The caller receives the ids of every kept row that is still expanded, alongside the trimmed
    // grid.
    Dictionary removeData = new Dictionary(
      new String[] {"expandedObjects", "gridData"},
      new Value[] {
        Type.LIST_OF_VARIANT.valueOf(expandedObjects.toArray(new Variant[expandedObjects.size()])),
        Type.LIST_OF_DICTIONARY.valueOf(grid.toArray(new Dictionary[grid.size()]))
      }
    );
    return Type.DICTIONARY.valueOf(removeData);
  }

  private static void populateGridAndExpandedObjects(
    List<Dictionary> grid,
    List<Variant> expandedObjects,
    Dictionary[] gridData,
    int startIndex,
    int endIndex
  ) {
    // Copies the half-open range [startIndex, endIndex). Every copied row must have an expanded
    // entry, which is read on each row.
    for (int rowIndex = startIndex; rowIndex < endIndex; rowIndex++) {
      Dictionary row = gridData[rowIndex];
      grid.add(row);
      // Only rows whose expanded value equals BOOLEAN_TRUE add their id, so the list follows grid
      // order.
      if (BOOLEAN_TRUE.equals(row.get(KEY_EXPANDED).getValue())) {
        Variant id = row.get(KEY_ID);
        expandedObjects.add(id);
      }
    }
  }
}
