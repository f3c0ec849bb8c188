/*
 * Implements a keyword-only expression function that builds hierarchy rows for a grid and splices
 * them into existing grid rows. eval0 reads the keyword arguments. mergeData pairs the children of
 * the impactAnalysisData rows with the objectData entries that share their uuid. insertData places
 * the resulting rows directly after the 1-based index row and marks that row expanded. Calls with
 * positional arguments are always rejected.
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
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each instance answers only keyword calls, through eval0.
 */
public class FormatIaGridHierarchyData extends Function implements Constants {

  private static final long serialVersionUID = 1L;

  private static final String KEY_DATA = "data";

  private static final String KEY_EXPANDED = "expanded";

  private static final String KEY_INDENT ="indent";

  /**
   * Keyword names that eval0 accepts; any other name is rejected. The values are cast directly, so
   * an argument of another type fails with a ClassCastException.
   */
  private static final String KEYWORD_GRID_DATA = "gridData";
  private static final String KEYWORD_IA_DATA = "impactAnalysisData";
  private static final String KEYWORD_INDENT = "indent";
  private static final String KEYWORD_INDEX = "index";
  private static final String KEYWORD_IS_BULK = "isBulk";
  private static final String KEYWORD_OBJECT_DATA = "objectData";



  @Override
  public boolean supportsKeywords () {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Positional arguments always fail here, because the function works only with keywords.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[]{name});
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    // Body timing starts here and is stopped in the finally block, so it is stopped when eval0
    // returns and when it throws inside the try.
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);

    check(value, 0);

    try {
      // A call with no keywords is accepted only when it also has no values, and is then treated
      // as an empty keyword list.
      if (keywords == null) {
        if (value.length != 0) {
          throw new AppianObjectRuntimeException("keywords are required");
        }
        keywords = new String[0];
      }

      Dictionary[] impactAnalysisData = null;
      Dictionary[] objectData = null;
      Dictionary[] gridData = null;
      Integer index = null;
      Integer indent = null;
      boolean isBulk = false;

      for (int i = 0, length = keywords.length; i < length; i++) {
        final String keyword = keywords[i];
        final Value keywordValue = value[i];
        // A null argument is rejected before any cast, so every variable below stays null unless
        // its keyword was given a real value.
        if(keywordValue.isNull()) {
          throw new AppianObjectRuntimeException("keyword [" + keyword + "] cannot be null");
        }
        if(KEYWORD_IA_DATA.equals(keyword)) {
          impactAnalysisData = (Dictionary[]) keywordValue.getValue();
        }
        else if (KEYWORD_OBJECT_DATA.equals(keyword)) {
          objectData = (Dictionary[]) keywordValue.getValue();
        }
        else if (KEYWORD_GRID_DATA.equals(keyword)) {
          gridData = (Dictionary[]) keywordValue.getValue();
        }
        else if (KEYWORD_INDEX.equals(keyword)) {
          index = (Integer) keywordValue.getValue();
        }
        else if (KEYWORD_INDENT.equals(keyword)) {
          indent = (Integer) keywordValue.getValue();
        }
        else if (KEYWORD_IS_BULK.equals(keyword)) {
          // Only the integer 1 turns bulk mode on; 0 and any other number leave it off.
          isBulk = (Integer) keywordValue.getValue() == 1;
        }
        else {
          throw new AppianObjectRuntimeException("keyword [" + keyword + "] is invalid");
        }
      }

      // Without both data inputs, the result is an empty list and gridData is not returned.
      if (impactAnalysisData == null || objectData == null) {
        return Type.LIST_OF_DICTIONARY.valueOf(new Dictionary[0]);
      }

      // Merging comes before insertion because insertData needs the finished child rows to place
      // them after the index row.
      List<Dictionary> mergedChildData = mergeData(impactAnalysisData, objectData, indent, isBulk);
      return insertData(index, gridData, mergedChildData);
    } finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  /**
   * Constructs the new data that should be inserted into the grid.
   * In bulk mode every impactAnalysisData row that has object data becomes a parent row
   * followed by its children; otherwise only the first impactAnalysisData row is used and
   * only its children are added.
   *
   * Each child of an impactAnalysisData row is merged with the objectData entry that has the
   * same uuid. Children without object data, and object data without a matching child, are
   * left out.
   */
  private static List<Dictionary> mergeData(Dictionary[] impactAnalysisData, Dictionary[] objectData, Integer indent, boolean isBulk) {
    // The uuid key name used to read each impactAnalysisData row.
    String uuidProperty = ObjectPropertyName.UUID.getParameterName();
    Value indentValue = Type.INTEGER.valueOf(indent);
    // Children sit one level deeper only in bulk mode. For example, indent 2 gives bulk parents
    // indent 2 and children indent 3, while non-bulk children get indent 2.
    Value childIndentValue = Type.INTEGER.valueOf(isBulk? indent + 1: indent);

    AppianObjectListFacade listFacade = AppianObjectListFacade.wrap(objectData);
    // This uuid-to-properties lookup serves two purposes: finding each parent's object data and
    // matching each child.
    Map<String, Dictionary> objectDataMap = listFacade.getUuidToPropertiesMap();
    List<Dictionary> gridData = Lists.newArrayListWithCapacity(objectData.length);

    // Outside bulk mode the rowIndex <= 0 test stops the loop after row 0. That first row is used
    // even when it has no object data.
    for (int rowIndex = 0; rowIndex < impactAnalysisData.length && (isBulk || rowIndex <= 0); rowIndex++) {
      Dictionary parentRowData = impactAnalysisData[rowIndex];
      Value uuid = (Value) parentRowData.get(uuidProperty);
      String uuidString = (String) uuid.getValue();
      Dictionary rowObjectData = objectDataMap.get(uuidString);
      if (isBulk && rowObjectData == null) {
        // In bulk mode, parents without object data are skipped
        continue;
      }
      // A bulk parent row keeps only id, uuid, hasChildren, expanded and numChildren from its
      // source row. Its own object data goes under data, and it takes the parent indent.
      if (isBulk) {
        Dictionary mergedParentRow = DictionaryBuilder
          .builder()
          .put("id", (Value) parentRowData.get("id"))
          .put("uuid", uuid)
          .put("hasChildren", (Value) parentRowData.get("hasChildren"))
          .put(KEY_EXPANDED, (Value) parentRowData.get(KEY_EXPANDED))
          .put("numChildren", (Value) parentRowData.get("numChildren"))
          .put(KEY_DATA, Type.DICTIONARY.valueOf(objectDataMap.get(uuid.getValue())))
          .put(KEY_INDENT, indentValue)
          .build();
        gridData.add(mergedParentRow);
      }
      // Each parent row must carry a children list. That list is turned into its own uuid map so
      // each object data entry can be matched against it.
      Dictionary[] children = (Dictionary[]) parentRowData.get("children").getValue();
      AppianObjectListFacade childrenListFacade = AppianObjectListFacade.wrap(children);
      Map<String, Dictionary> childrenDataMap = childrenListFacade.getUuidToPropertiesMap();
      int count = 1;
      // The loop runs over the object data entries, not over the children. Child rows therefore
      // come out in the map's entry order, and a child with no object data produces no row.
      for (Map.Entry<String, Dictionary> objectDataEntry : objectDataMap.entrySet()) {
        String objectUuid = objectDataEntry.getKey();
        Dictionary childrenRowData = childrenDataMap.get(objectUuid);
        // count begins at 1, so this test stops adding rows once as many rows as there are
        // children have been added for this parent.
        if (childrenRowData == null || count > childrenDataMap.size()) {
          // Object data that is not a child of this row, or beyond the number of children, is ignored
          continue;
        }
        // All of the child's own fields are copied first, and data and indent are put after them.
        // If the child already has keys with those names, the new values take their place.
        String[] keys = childrenRowData.getFieldKeys().toArray(new String[0]);
        Value[] values = childrenRowData.getFieldStorageValuesAsArray();
        Dictionary mergedChildRow = DictionaryBuilder
          .builder()
          .putAll(keys, values)
          .put(KEY_DATA, Type.DICTIONARY.valueOf(objectDataEntry.getValue()))
          .put(KEY_INDENT, childIndentValue)
          .build();
        gridData.add(mergedChildRow);
        count++;
      }
    }
    return gridData;
  }

  private static Value insertData(
    Integer index,
    Dictionary[] parentGridData,
    List<Dictionary> childGridData
  ) {
    int numParentData = parentGridData.length;
    List<Dictionary> gridData = new ArrayList<Dictionary>(numParentData + childGridData.size());
    // index is 1-based. For three grid rows and index 2, the result is row 0, then row 1 marked
    // expanded, then the merged rows, then row 2.
    for (int rowIndex = 0; rowIndex < index-1; rowIndex++) {
      gridData.add(parentGridData[rowIndex]);
    }
    // An index of 0 means there is no parent row to mark as expanded
    if(index != 0) {
      // The row at index-1 is rebuilt with every field copied and expanded set to true. The input
      // array itself is left unchanged.
      Dictionary originalRow = parentGridData[index-1];
      Dictionary updatedRow = DictionaryBuilder
        .builder()
        .putAll(originalRow.getKeys(), originalRow.getFields())
        .put(KEY_EXPANDED, Type.BOOLEAN.valueOf(1))
        .build();
      gridData.add(updatedRow);
    }
    for (Dictionary childRow : childGridData) {
      gridData.add(childRow);
    }
    // Copying resumes at index, which skips the index-1 row because its updated copy is already in
    // the list.
    for (int rowIndex = index; rowIndex < numParentData; rowIndex++) {
      gridData.add(parentGridData[rowIndex]);
    }

    return Type.LIST_OF_DICTIONARY.valueOf(gridData.toArray(new Dictionary[gridData.size()]));
  }
}
