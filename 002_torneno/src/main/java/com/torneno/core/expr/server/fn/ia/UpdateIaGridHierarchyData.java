/*
 * Implements a keyword-only expression function that rebuilds a hierarchy grid from fresh
 * impactAnalysisData while keeping the expansion state of the current gridData. updateData builds
 * two lookups: grid positions by uuid, and the child rows of each expanded row taken from
 * expandedRowsData. updateExpandedRows then walks impactAnalysisData at indent 0 and recurses one
 * level deeper under each row that stays expanded. Every output row is a copy with its indent set.
 */
package com.torneno.core.expr.server.fn.ia;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.DictionaryBuilder;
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
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class UpdateIaGridHierarchyData extends Function implements Constants {
  private static final long serialVersionUID = 1L;
  private static final String KEY_EXPANDED = "expanded";
  private static final String KEY_INDENT = "indent";
  private static final String KEY_UUID = "uuid";

  /**
   * Keyword names eval0 accepts. All three arrays are read unconditionally by updateData, so each
   * must be supplied.
   */
  private static final String KEYWORD_EXPANDED_ROWS_DATA = "expandedRowsData";
  private static final String KEYWORD_GRID_DATA = "gridData";
  private static final String KEYWORD_IA_DATA = "impactAnalysisData";

  @Override
  public boolean supportsKeywords () {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Positional arguments always fail here, because the function only works with keywords.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[]{name});
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);

    check(value, 0);

    try {
      // Having no keywords is allowed only when there are also no values; this ends up as an empty
      // keyword list.
      if (keywords == null) {
        if (value.length != 0) {
          throw new AppianObjectRuntimeException("keywords are required");
        }
        keywords = new String[0];
      }

      Dictionary[] impactAnalysisData = null;
      Dictionary[] expandedRowsData = null;
      Dictionary[] gridData = null;

      for (int i = 0, length = keywords.length; i < length; i++) {
        final String keyword = keywords[i];
        final Value keywordValue = value[i];
        if(keywordValue.isNull()) {
          throw new AppianObjectRuntimeException("keyword [" + keyword + "] cannot be null");
        }
        if(KEYWORD_IA_DATA.equals(keyword)) {
          impactAnalysisData = (Dictionary[]) keywordValue.getValue();
        }
        else if (KEYWORD_EXPANDED_ROWS_DATA.equals(keyword)) {
          expandedRowsData = (Dictionary[]) keywordValue.getValue();
        }
        else if (KEYWORD_GRID_DATA.equals(keyword)) {
          gridData = (Dictionary[]) keywordValue.getValue();
        }
        else {
          throw new AppianObjectRuntimeException("keyword [" + keyword + "] is invalid");
        }
      }

      return updateData(impactAnalysisData, expandedRowsData, gridData);
    } finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  /**
   * Rebuilds the grid from impactAnalysisData with an updated indent.
   * expandedRowsData lists top-level rows (indent 0), each followed by its children when expanded:
   * [{ uuid: parentUuid, expanded: 1, indent: 0 },
   * { uuid: childUuid, expanded: null, indent: 1 }]
   *
   * A row stays expanded when it was expanded in gridData and has expanded children;
   * those children are then added below it.
   */
  private static Value updateData(
    Dictionary[] impactAnalysisData,
    Dictionary[] expandedRowsData,
    Dictionary[] gridData
  ) {
    // A uuid can appear on several grid rows, so each uuid maps to a queue of positions in grid
    // order, and each matching row takes the next one.
    Map<Value<String>, Queue<Integer>> uuidsToIndex = getUuidsToGridIndex(gridData);
    Map<Value<String>, Dictionary[]> expandedRowsDataMap = getExpandedRowsDataMap(expandedRowsData);
    // The sum of the three input lengths is only a starting capacity for the output list.
    int gridSize = gridData.length + impactAnalysisData.length + expandedRowsData.length;
    List<Dictionary> grid = new ArrayList<Dictionary>(gridSize);

    // The walk starts at indent 0, and the output list is filled in place by the recursion.
    updateExpandedRows(uuidsToIndex, expandedRowsDataMap, impactAnalysisData, gridData, grid, 0);
    return Type.LIST_OF_DICTIONARY.valueOf(grid.toArray(new Dictionary[grid.size()]));
  }

  private static void updateExpandedRows(
    final Map<Value<String>, Queue<Integer>> uuidsToIndex,
    final Map<Value<String>, Dictionary[]> expandedRowsDataMap,
    final Dictionary[] impactAnalysisData,
    final Dictionary[] gridData,
    final List<Dictionary> grid,
    final Integer indent
  ) {
    // Output order follows the order of the input rows, with each expanded row's children emitted
    // right after it.
    for (Dictionary parentRow : impactAnalysisData) {
      Value<String> parentRowUuid = (Value<String>) parentRow.get(KEY_UUID);
      // The queue is shared across all levels of recursion. If uuid A sits at grid rows 2 and 5,
      // the first A row takes 2, the second takes 5, and a third finds the queue empty and stays
      // collapsed.
      Queue<Integer> gridDataIndexQueue = uuidsToIndex.get(parentRowUuid);
      String[] keys = parentRow.getKeys();
      Value<?>[] values = parentRow.getFields();
      // Every field of the source row is copied, and indent is then set to the current depth,
      // replacing any indent it already had.
      DictionaryBuilder rowBuilder = DictionaryBuilder
        .builder()
        .putAll(keys, values)
        .put(KEY_INDENT, Type.INTEGER.valueOf(indent));

      boolean isChildRowExpanded = false;
      Dictionary[] expandedChildRows = expandedRowsDataMap.get(parentRowUuid);

      if (gridDataIndexQueue != null && gridDataIndexQueue.size() > 0) {
        Integer gridDataIndex = gridDataIndexQueue.remove();
        Dictionary rowData = gridData[gridDataIndex];

        Integer expanded = (Integer) rowData.getDevariantObject(KEY_EXPANDED);
        // A row stays expanded only if its matched grid row had expanded equal to BOOLEAN_TRUE and
        // expandedRowsData has at least one child listed under its uuid.
        isChildRowExpanded = BOOLEAN_TRUE.equals(expanded) && expandedChildRows != null && expandedChildRows.length > 0;

        // expanded is written only in this case. Otherwise the row keeps whatever expanded value
        // its source row already had.
        if (isChildRowExpanded) {
          rowBuilder.put(KEY_EXPANDED, Type.BOOLEAN.valueOf(expanded));
        }
      }
      grid.add(rowBuilder.build());

      if (isChildRowExpanded) {
        // The child rows from expandedRowsData become the input for the next level, one indent
        // deeper. They share the same queues and lookup map.
        updateExpandedRows(uuidsToIndex, expandedRowsDataMap, expandedChildRows, gridData, grid, indent + 1);
      }
    }
  }

  private static Map<Value<String>, Queue<Integer>> getUuidsToGridIndex (Dictionary[] gridData) {
    Map<Value<String>, Queue<Integer>> uuidsToIndex = Maps.newHashMapWithExpectedSize(gridData.length);
    for (int rowIndex = 0; rowIndex < gridData.length; rowIndex++) {
      Dictionary rowData = gridData[rowIndex];
      Value<String> uuid = (Value<String>) rowData.getValue(KEY_UUID);
      Queue<Integer> indexList = uuidsToIndex.get(uuid);
      if (indexList == null) {
        // A fresh queue is created only the first time a uuid is seen. Later rows with the same
        // uuid append their position to it.
        indexList = Queues.newConcurrentLinkedQueue();
      }
      indexList.add(rowIndex);
      uuidsToIndex.put(uuid, indexList);
    }
    return uuidsToIndex;
  }

  /**
   * Maps the uuid of each row to the rows nested under it when it is expanded.
   */
  private static Map<Value<String>, Dictionary[]> getExpandedRowsDataMap (Dictionary[] expandedRowsData) {
    // Rows taken as children are consumed by the inner loop and get no entry of their own. A row
    // that is not expanded maps to an empty array. For a duplicate top-level uuid, the later entry
    // replaces the earlier one.
    Map<Value<String>, Dictionary[]> expandedRowsDataMap = Maps.newHashMapWithExpectedSize(expandedRowsData.length);

    // The rows following an expanded row, up to the next row with indent 0, are its children

    for (int rowIndex = 0; rowIndex < expandedRowsData.length; rowIndex++) {
      Dictionary row = expandedRowsData[rowIndex];
      Value<String> rowUuid = (Value<String>) row.getValue(KEY_UUID);
      Integer expanded = (Integer) row.getDevariantObject(KEY_EXPANDED);

      List<Dictionary> children = Lists.newArrayListWithCapacity(expandedRowsData.length - rowIndex);
      // For [P1 expanded, C1 indent 1, C2 indent 1, P2 indent 0], P1 maps to [C1, C2]. The inner
      // loop stops at P2, steps back one, and the outer increment then visits P2, which maps to an
      // empty array.
      if (BOOLEAN_TRUE.equals(expanded)) {
        rowIndex++;
        while (rowIndex < expandedRowsData.length) {
          Dictionary childRow = expandedRowsData[rowIndex];
          // Every row after an expanded row must carry an indent, because it is unboxed for the
          // comparison below.
          Integer rowIndent = (Integer) childRow.getDevariantObject(KEY_INDENT);
          // An indent of 0 marks the next top-level row
          if (rowIndent == 0) {
            // step back so the outer loop visits that row
            rowIndex--;
            break;
          }
          children.add(childRow);
          rowIndex++;
        }
      }
      expandedRowsDataMap.put(rowUuid, children.toArray(new Dictionary[children.size()]));
    }
    return expandedRowsDataMap;
  }
}
