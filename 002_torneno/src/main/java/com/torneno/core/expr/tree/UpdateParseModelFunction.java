/*
 * Implements an expression function that edits a parse model. It takes a root model dictionary, a
 * path, a new model dictionary, an operation name and an optional flag, at positions 0 to 4. Both
 * dictionaries are deserialized into parse models. When the flag is true, the new model's paths
 * are rewritten relative to its own path. The operation is then mapped to a strategy, which
 * updates the root at the converted path. The strategies are built once into an immutable map that
 * is shared by every call.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.DictionaryToParseModelDeserializer;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.exprdesigner.UpdateParseModelAddStrategy;
import com.torneno.exprdesigner.UpdateParseModelDeleteStrategy;
import com.torneno.exprdesigner.UpdateParseModelMoveStrategy;
import com.torneno.exprdesigner.UpdateParseModelOperation;
import com.torneno.exprdesigner.UpdateParseModelReplaceStrategy;
import com.torneno.exprdesigner.UpdateParseModelStrategy;
import com.torneno.exprdesigner.UpdateParseModelValueStrategy;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Map;

import com.torneno.core.expr.exceptions.ScriptException;

public class UpdateParseModelFunction extends Function {
  /**
   * The order of the keywords matches the positional argument indexes used in eval.
   */
  private static final String[] KEYWORDS = { "rootParseModel", "path", "newParseModel", "operation", "stripRootPath" };
  private static final String NON_NULL_OPERATION_PARAMETER_REQUIRED = "updateparsemodel_appian_internal requires a non-null operation parameter.";
  /**
   * Filled on first use by getUpdateOperations, and replaced as a whole, never changed in place.
   */
  private static Map<UpdateParseModelOperation, UpdateParseModelStrategy> updateOperations = null;

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 4, 5);
    // Only the operation must be present; missing model dictionaries pass through getCastValue as
    // null.
    if (value[3] == null || value[3].getValue() == null) {
      throw new IllegalArgumentException(
          NON_NULL_OPERATION_PARAMETER_REQUIRED);
    }

    Value<Dictionary> rootParseModelDictionary = getCastValue(value[0], Type.DICTIONARY, context);
    Value<Variant[]> path = Type.LIST_OF_VARIANT.cast(value[1], context);
    Value<Dictionary> newParseModelDictionary = getCastValue(value[2], Type.DICTIONARY, context);
    String operationString = (String) Type.STRING.cast(value[3], context).getValue();

    boolean shouldStripRootPath = false;
    // The fifth argument is optional. If it is absent or null, nothing is stripped, and only a
    // cast result equal to BOOLEAN_TRUE enables stripping.
    if (value.length == 5 && value[4] != null) {
      shouldStripRootPath = Type.BOOLEAN_TRUE.equals(getCastValue(value[4], Type.BOOLEAN, context).getValue());
    }

    // Construct the ParseModels for the root and new values
    ParseModel rootParseModel = DictionaryToParseModelDeserializer.fromDictionary(rootParseModelDictionary);
    ParseModel newValueParseModel = DictionaryToParseModelDeserializer.fromDictionary(newParseModelDictionary);

    // Strip the root path from the children of new value if required.
    if (shouldStripRootPath) {
      // Stripping happens before the strategy runs, so the strategy sees paths that are relative
      // to the new model's own path.
      stripRootPath(newValueParseModel);
    }

    // Get the strategy using the specified params, and update the root.
    Object[] pathArray = ParseModelUtils.convertVariantPathToObjectPath(path);
    // The operation may be rewritten from the models, so the strategy lookup uses the adjusted
    // operation.
    UpdateParseModelOperation operation = getOperation(operationString, rootParseModel, newValueParseModel);
    UpdateParseModelStrategy strategy = getUpdateOperations().get(operation);
    // The operation itself is passed along, so one strategy class can serve paired operations such
    // as adding above and adding below.
    ParseModel result = strategy.updateParseModel(rootParseModel, newValueParseModel, operation, pathArray);

    return result.toValue();
  }

  @SuppressWarnings("squid:S2444")
  private static Map<UpdateParseModelOperation, UpdateParseModelStrategy> getUpdateOperations() {
    // The first check skips locking once the map exists. The second check, made under the class
    // lock, keeps a thread that waited from building the map again.
    if (updateOperations == null) {
      synchronized (UpdateParseModelFunction.class) {
        if (updateOperations == null) {
          // Paired operations get separate instances of the same strategy class and are told apart
          // by the operation argument.
          updateOperations =
              new ImmutableMap.Builder<UpdateParseModelOperation, UpdateParseModelStrategy>()
                  .put(UpdateParseModelOperation.ADD_ABOVE, new UpdateParseModelAddStrategy())
                  .put(UpdateParseModelOperation.ADD_BELOW, new UpdateParseModelAddStrategy())
                  .put(UpdateParseModelOperation.DELETE, new UpdateParseModelDeleteStrategy())
                  .put(UpdateParseModelOperation.UPDATE, new UpdateParseModelValueStrategy())
                  .put(UpdateParseModelOperation.REPLACE, new UpdateParseModelReplaceStrategy())
                  .put(UpdateParseModelOperation.MOVE_UP, new UpdateParseModelMoveStrategy())
                  .put(UpdateParseModelOperation.MOVE_DOWN, new UpdateParseModelMoveStrategy()).build();
        }
      }
    }
    return updateOperations;
  }

  private static UpdateParseModelOperation getOperation(String operationString, ParseModel rootParseModel,
      ParseModel newValueParseModel) {

    UpdateParseModelOperation operation = UpdateParseModelOperation.fromName(operationString);
    switch (operation) {
    // For update or replace, a missing root turns the operation into an add above, and otherwise a
    // missing new model turns it into a delete. When both are missing, the root check wins, giving
    // an add above.
    case UPDATE:
    case REPLACE:
      if (rootParseModel == null) {
        operation = UpdateParseModelOperation.ADD_ABOVE;
      } else if (newValueParseModel == null) {
        operation = UpdateParseModelOperation.DELETE;
      }
      break;
    default:
      break;
    }
    return operation;
  }

  /**
   * A null argument stays null instead of being cast.
   */
  private static <T> Value<T> getCastValue(Value value, Type<T> type, AppianScriptContext context) {
    if (value != null) {
      return type.cast(value, context);
    }

    return null;
  }

  private static void stripRootPath(ParseModel parseModel) {
    // if there is nothing to do, then just return.
    if (parseModel == null) {
      return;
    }

    // Capture the path to strip up - if there is nothing then return.
    Object[] pathToStrip = parseModel.getPath();
    // With an empty or null path there is no prefix to remove, so the models are left untouched.
    if (pathToStrip == null || pathToStrip.length == 0) {
      return;
    }

    stripChildPath(parseModel, pathToStrip);
  }

  private static void stripChildPath(ParseModel parseModel, Object[] pathToStrip) {
    Object[] path = parseModel.getPath();
    // Every model in the subtree must be at least as long as the prefix and must match it element
    // by element; otherwise the whole call fails with IllegalArgumentException.
    if (path == null || path.length < pathToStrip.length) {
      throw new IllegalArgumentException(
          "Could not strip root path for update: child path was shorter than parent path.");
    }
    for (int foo=0; foo< pathToStrip.length; foo++) {
      if (!path[foo].equals(pathToStrip[foo])) {
        throw new IllegalArgumentException(
            "Could not strip root path for update: child path does not have expected prefix path. " +
                "Expected " + Arrays.toString(pathToStrip) + ", got " + Arrays.toString(path));
      }
    }
    // The path keeps only the part after the prefix. For example, prefix [1, "a"] with path [1,
    // "a", 2] leaves [2], and the root model itself ends up with an empty path.
    parseModel.setPath(Arrays.copyOfRange(path, pathToStrip.length, path.length));

    // Children are checked against the same prefix, not against their parent's shortened path.
    for (ParseModel child : parseModel.getChildren()) {
      stripChildPath(child, pathToStrip);
    }
  }

}
