/*
 * Applies one edit to an expression parse model and returns the edited model as a value. `eval`
 * reads three to six positional arguments in the order of `KEYWORDS` and converts the root and new
 * parse-model values into `EagerParseModel` objects. When the sixth argument is true, it removes
 * the path prefix from the new model. It then settles the final operation and sends the parameters
 * to the matching strategy from a shared map, which is built once and reused by every call.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.UpdateParseModelCutPasteStrategy;
import com.torneno.exprdesigner.CdtToParseModelConverter;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.core.data.parsemodel.ParseModelToValueCdtConverter;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.exprdesigner.UpdateParseModelAddStrategy;
import com.torneno.exprdesigner.UpdateParseModelDeleteStrategy;
import com.torneno.exprdesigner.UpdateParseModelMoveStrategy;
import com.torneno.exprdesigner.UpdateParseModelOperation;
import com.torneno.exprdesigner.UpdateParseModelParameters;
import com.torneno.exprdesigner.UpdateParseModelReplaceStrategy;
import com.torneno.exprdesigner.UpdateParseModelStrategy;
import com.torneno.exprdesigner.UpdateParseModelValueStrategy;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Updates an expression's parse model.
 */
public class UpdateParseModelFunction extends Function {

	public static final String FN_NAME = "updateparsemodel_appian_internal";
	private static final String[] KEYWORDS = new String[] { "operation", "rootParseModel", "path", "newParseModel", "cutPath",
			"stripRootPath" };
	private static final String NON_NULL_OPERATION_PARAMETER_REQUIRED = FN_NAME + " requires a non-null operation parameter.";

	/**
	 * Volatile so that the double-checked lazy initialization in `getUpdateOperations` publishes
	 * the fully built map to other threads.
	 */
	private static volatile Map<UpdateParseModelOperation, UpdateParseModelStrategy> updateOperations = null;

	@Override
	public String[] getKeywords() {
		return KEYWORDS;
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		// The first three arguments (operation, root model, path) are read unconditionally;
		// positions 3 to 5 are read only when the argument array is long enough.
		super.check(value, 3, 6);

		// Deserialize function parameters
		if (Value.isNull(value[0])) {
			throw new IllegalArgumentException(NON_NULL_OPERATION_PARAMETER_REQUIRED);
		}
		String operationString = Type.STRING.cast(value[0], context).getValue();

		// The root model is cast to the parse-model CDT type before it is converted into an
		// `EagerParseModel` below.
		Value<Object> rootParseModelValue = getCastValue(value[1], ParseModelToValueCdtConverter.getParseModelCdtType(), context);
		Value<Variant[]> path = Type.LIST_OF_VARIANT.cast(value[2], context);

		Value<Object> newParseModelValue = null;
		if (value.length >= 4) {
			newParseModelValue = getCastValue(value[3], ParseModelToValueCdtConverter.getParseModelCdtType(), context);
		}

		Value<Variant[]> cutPath = null;
		if (value.length >= 5) {
			cutPath = Type.LIST_OF_VARIANT.cast(value[4], context);
		}

		boolean shouldStripRootPath = false;
		// Stripping happens only when a sixth argument exists and casts to the boolean true
		// constant.
		if (value.length == 6) {
			shouldStripRootPath = Constants.BOOLEAN_TRUE.equals(getCastValue(value[5], Type.BOOLEAN, context).getValue());
		}

		EagerParseModel rootParseModel = CdtToParseModelConverter.getInstance().create(rootParseModelValue);
		EagerParseModel newValueParseModel = CdtToParseModelConverter.getInstance().create(newParseModelValue);

		if (shouldStripRootPath) {
			// The new model is stripped before the operation is settled and before it is handed to
			// the strategy, so the strategy always sees the shortened path.
			stripRootPath(newValueParseModel);
		}

		// Convert Variant paths to Object paths
		Object[] pathArray = ParseModelUtils.convertVariantPathToObjectPath(path);
		Object[] cutPathArray = ParseModelUtils.convertVariantPathToObjectPath(cutPath);

		// The operation is settled after both models are converted, because the rewrite depends on
		// whether each model is null.
		UpdateParseModelOperation operation = getOperation(operationString, rootParseModel, newValueParseModel);

		// `ADD_ABOVE`/`ADD_BELOW`, `MOVE_UP`/`MOVE_DOWN` and the two cut-paste operations share a
		// strategy class, so the operation is also carried in the parameters, where the strategy
		// can read it.
		UpdateParseModelStrategy strategy = getUpdateOperations().get(operation);

		// Process operation
		UpdateParseModelParameters parameters = UpdateParseModelParameters.create().setOperation(operation).setRootNode(rootParseModel)
				.setPath(pathArray).setCutPath(cutPathArray).setUpdateNode(newValueParseModel).setContext(context);

		EagerParseModel result = strategy.updateParseModel(parameters);

		// Serialize function results
		return result.toValue();
	}

	private static Map<UpdateParseModelOperation, UpdateParseModelStrategy> getUpdateOperations() {
		if (updateOperations == null) {
			// The second null check inside the lock keeps two threads that both saw null from each
			// building the map.
			synchronized (UpdateParseModelFunction.class) {
				if (updateOperations == null) {
					// The map is immutable once built, so concurrent readers share it without
					// further locking.
					updateOperations = new ImmutableMap.Builder<UpdateParseModelOperation, UpdateParseModelStrategy>()
							.put(UpdateParseModelOperation.ADD_ABOVE, new UpdateParseModelAddStrategy())
							.put(UpdateParseModelOperation.ADD_BELOW, new UpdateParseModelAddStrategy())
							.put(UpdateParseModelOperation.DELETE, new UpdateParseModelDeleteStrategy())
							.put(UpdateParseModelOperation.UPDATE, new UpdateParseModelValueStrategy())
							.put(UpdateParseModelOperation.REPLACE, new UpdateParseModelReplaceStrategy())
							.put(UpdateParseModelOperation.MOVE_UP, new UpdateParseModelMoveStrategy())
							.put(UpdateParseModelOperation.MOVE_DOWN, new UpdateParseModelMoveStrategy())
							.put(UpdateParseModelOperation.CUT_PASTE_ABOVE, new UpdateParseModelCutPasteStrategy())
							.put(UpdateParseModelOperation.CUT_PASTE_BELOW, new UpdateParseModelCutPasteStrategy()).build();
				}
			}
		}
		return updateOperations;
	}

	/**
	 * Gets operation based on operation string.
	 * <p>
	 * An UPDATE or REPLACE becomes ADD_ABOVE when there is no root parse model, and DELETE when there is no new parse model.
	 *
	 * @param operationString string representing operation
	 * @param rootParseModel root parse model
	 * @param newValueParseModel the new parse model
	 * @return the operation to perform
	 */
	private static UpdateParseModelOperation getOperation(String operationString, EagerParseModel rootParseModel,
			EagerParseModel newValueParseModel) {
		UpdateParseModelOperation operation = UpdateParseModelOperation.fromName(operationString);
		switch (operation) {
		case UPDATE:
		case REPLACE:
			// The root is tested first, so a REPLACE with both models null becomes `ADD_ABOVE`,
			// not `DELETE`.
			if (rootParseModel == null) {
				operation = UpdateParseModelOperation.ADD_ABOVE;
			} else if (newValueParseModel == null) {
				operation = UpdateParseModelOperation.DELETE;
			}
			// Every operation other than UPDATE and REPLACE falls through the switch and is
			// returned unchanged.
			break;
		}
		return operation;
	}

	private static <T> Value<T> getCastValue(Value value, Type<T> type, AppianScriptContext context) {
		// Null passes through as null instead of being cast, so an optional argument that is
		// absent stays null.
		return (value != null) ? type.cast(value, context) : null;
	}

	/**
	 * Drops the whole path of the parse model so that it starts at the root.
	 */
	private static void stripRootPath(EagerParseModel parseModel) {
		if (parseModel == null) {
			return;
		}

		Object[] pathToStrip = parseModel.getPath();

		// A null or empty path leaves nothing to drop, so the model is left as it is.
		if (pathToStrip == null || pathToStrip.length == 0) {
			return;
		}

		// The count passed is the full path length, for example 2 for a two-element path, so every
		// element of the path is dropped.
		parseModel.dropPathBeginning(pathToStrip.length);
	}
}
