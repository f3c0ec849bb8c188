package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import java.util.List;
import java.util.Optional;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Private helper class for {@code NavigatorViewModelCreator}s.
 *
 */
final class NavigatorViewModelCreatorHelper {

    private NavigatorViewModelCreatorHelper() {
        // Prevent instantiation
    }

    /**
     * Gives the expression representation of {@code path}.
     *
     * @param context
     *            the context in which the current expression is being evaluated.
     * @param path
     *            a {@code Value} which contains the data of a {@code ParseModel} path for which we want to print.
     * @return an expression which represent {@code path}.
     */
    private static String getPath(AppianScriptContext context, Value<Variant[]> path) {
        return path.toExpression(12, context);
    }

    /**
     * Gives the expression representation of the path within {@code params}.
     *
     * @param context
     *            the context in which the current expression is being evaluated.
     * @param params
     *            {@code ViewModelCreatorParameters} object which contains the current and parent {@code ParseModel}
     *            and the path used to find the child associated with the current {@code NavigatorViewModel} we are
     *            processing.
     * @return an expression which represent the {@code Path} in {@code params}.
     */
    static String getPath(AppianScriptContext context, ViewModelCreatorParameters params) {
        return getPath(context, params.getPath());
    }

    /**
     * Gives the expression representation of the parent path within {@code params}.
     *
     * @param context
     *            the context in which the current expression is being evaluated.
     * @param params
     *            {@code ViewModelCreatorParameters} object which contains the current and parent {@code ParseModel}
     *            and the path used to find the child associated with the current {@code NavigatorViewModel} we are
     *            processing.
     * @return an expression which represent the parent {@code Path} in {@code params}.
     */
    static String getParentPath(AppianScriptContext context, ViewModelCreatorParameters params) {
        Value<Variant[]> pathValue = params.getPath();
        Variant[] path = pathValue.getValue();
        // Drops the last path element to get the parent's path, e.g. {1, 2, 3} becomes {1, 2}. An
        // empty path stays empty, so the root counts as its own parent.
        if (path.length > 0) {
            path = ArrayUtils.remove(path, path.length - 1);
            pathValue = Type.LIST_OF_VARIANT.valueOf(path);
        }
        return getPath(context, pathValue);
    }

    /**
     * Creates a child {@code NavigatorViewModel} object using the passed in {@code params}.
     *
     * @param evalPath
     *            information about the component, parameter, function, rule, and sequence of the current evaluation.
     * @param context
     *            the context in which the current expression is being evaluated.
     * @param params
     *            {@code ViewModelCreatorParameters} object which contains the {@code ParseModel}s for the current
     *            evaluation.
     * @return {@code NavigatorViewModel} object representing the current child {@code NavigatorViewModel}.
     */
    static NavigatorViewModel createChildNavigatorViewModel(EvalPath evalPath, AppianScriptContext context,
            ViewModelCreatorParameters params) {
        ParseModel currentParseModel = new LazyParseModel(params.getCurrentParseModel());
        // value is the node's own path and selectionValue is its parent's path, both as expression
        // text. The primary text comes from the parse model value, and the selected state and id
        // come from create.
        return NavigatorViewModel.create(params).setValue(getPath(context, params))
                .setSelectionValue(getParentPath(context, params)).setPrimaryText(currentParseModel.getValue());
    }

    /**
     * Creates a list of {@code NavigatorViewModels} (one {@code NavigatorViewModel} per child {@code ParseModel}) for
     * each child {@code ParseModel} of {@code currentParseModel}.
     *
     * @param evalPath
     *            information about the component, parameter, function, rule, and sequence of the current evaluation.
     * @param context
     *            the context in which the current expression is being evaluated.
     * @param params
     *            {@code ViewModelCreatorParameters} object which contains the {@code ParseModel}s for the current
     *            evaluation.
     * @return a {@code List} of {@code NavigatorViewModel}s representing all the {@code NavigatorViewModel}s of each
     *         child {@code ParseModel} within {@code currentParseModel}.
     * @throws ScriptException if there is an exception
     *             creating a child view model (most likely due to the existence of a path containing an index which is
     *             outside of the bounds of {@code JSFriendlyParseModel.path}).
     */
    static List<NavigatorViewModel> createNavigatorViewModelChildren(EvalPath evalPath, AppianScriptContext context,
            ViewModelCreatorParameters params) throws ScriptException {
        // Each child is built through the navigator dispatcher and then relabelled with its
        // parameter name by updateNavigatorViewModel. Children of a list are left as built.
        return ParentViewModelCreatorHelper.createChildViewModels(NavigatorViewModelDispatcher.getInstance(),
                (viewModel, parentPM, childPM, friendlyName) -> updateNavigatorViewModel(viewModel, parentPM, childPM,
                        friendlyName),
                evalPath, context, params);
    }

    private static NavigatorViewModel updateNavigatorViewModel(NavigatorViewModel viewModel,
            ParseModel parentParseModel, ParseModel currentParseModel, String friendlyParameterName) {
        // Defaults to PARAMETER. Only a child of a system rule whose rule input entry has
        // suggestions becomes COMPONENT_PARAMETER.
        NavigatorViewModel.NavigatorViewModelType primaryType = NavigatorViewModel.NavigatorViewModelType.PARAMETER;
        if (parentParseModel.isSystemRule()) {
            Optional<RuleInputEntry> ruleInputEntry = SystemRuleMetadata.getRuleInputEntry(parentParseModel,
                    currentParseModel);
            if (ruleInputEntry.isPresent() && ruleInputEntry.get().hasSuggestions()) {
                primaryType = NavigatorViewModel.NavigatorViewModelType.COMPONENT_PARAMETER;
            }
        }
        // A non-empty list that is not an unlimited parameter only has its primary text and type replaced; anything
        // else has its texts and types shifted down below the parameter name.
        if (isNonEmptyList(currentParseModel) && !currentParseModel.isUnlimitedParam()) {
            return viewModel.setPrimaryText(friendlyParameterName).setPrimaryType(primaryType);
        }
        return viewModel.shiftDownTextAndTypes(friendlyParameterName, primaryType);
    }

    private static boolean isNonEmptyList(ParseModel parseModel) {
        // A list with zero children does not count here, so it has its texts shifted down like any
        // other child.
        return parseModel.isList() && parseModel.getChildCount() > 0;
    }
}
