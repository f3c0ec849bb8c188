package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.designview.GetParameterDisplayNameAppianInternal;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Private helper class for {@code ParentViewModelCreator}s.
 *
 */
final class ParentViewModelCreatorHelper {

    private ParentViewModelCreatorHelper() {
        // Prevent instantiation
    }

    /**
     * Functional interface which is expected to update the {@code ViewModel} created for each child {@code ParseModel}
     * of {@code currentParseModel}.
     *
     * @param <R>
     *            the type of {@code ViewModel} which should be returned by any method we wish to call a method which is
     *            implementing {@code updateViewModel} which we wish to generate the child {@code ViewModel}s. For
     *            example, if we wish to generate {@code NavigatorViewModel}s for the children, then we would pass in
     *            {@code NavigatorViewModel} {@code UpdateViewModel} implementation.
     */
    @FunctionalInterface
    interface UpdateViewModel<R> {
        /**
         * Update the given {@code ViewModel} of type {@code <R>}.
         *
         * @param viewModel
         *            {@code ViewModel} of type {@code <R>} which we wish to update.
         * @param parentParseModel
         *            the parent {@code ParseModel} of the provided {@code ParseModel}s (i.e {@code currentParseModel}.
         * @param currentParseModel
         *            the child {@code ParseModel} that belongs to {@code parentParseModel}.
         * @param friendlyParameterName
         *            the friendly name which is linked to {@code currentParseModel} within the scope of
         *            {@code parentParseModel}.
         * @return {@code <R>ViewModel}.
         */
        R updateViewModel(R viewModel, ParseModel parentParseModel, ParseModel currentParseModel,
                String friendlyParameterName);
    }

    /**
     * Creates a list of {@code ViewModels} (one {@code ViewModel} per child {@code ParseModel}) for each child
     * {@code ParseModel} of {@code currentParseModel}.
     *
     * @param dispatcher
     *            the viewModelDispatcher that should be used to generate {@code ViewModel}s for child
     *            {@code ParseModel}s.
     * @param updateFunction
     *            functional interface which will update the {@code ViewModel} we generate from the child
     *            {@code ParseModel}.
     * @param evalPath
     *            information about the component, parameter, function, rule, and sequence of the current evaluation.
     * @param context
     *            the context in which the current expression is being evaluated.
     * @param params
     *            the {@code ViewModelCreatorParameters} object which contains the {@code ParseModel}s for
     *            the current evaluation.
     * @return a {@code List} of {@code ViewModel}s of type {@code <R>} representing all the {@code ViewModel}s of
     *         each child {@code ParseModel} within {@code currentParseModel}.
     * @throws ScriptException if there is an exception creating a
     *         child view model (most likely due to the existence of a path containing an index which is outside of the
     *         bounds of {@code JSFriendlyParseModel.path}).
     */
    static <R> List<R> createChildViewModels(ViewModelDispatcher<R> dispatcher, UpdateViewModel<R> updateFunction,
            EvalPath evalPath, AppianScriptContext context, ViewModelCreatorParameters params) throws ScriptException {

        // A null current parse model, or one without children, yields an empty mutable list, never
        // null.
        if (params.isCurrentParseModelNull()) {
            return Lists.newArrayList();
        }
        ParseModel currentParseModel = new LazyParseModel(params.getCurrentParseModel());
        if (!currentParseModel.hasChildren()) {
            return Lists.newArrayList();
        }

        List<R> childViewModels = Lists.newArrayList();
        List<ParseModel> children = currentParseModel.getChildren();
        // Children are visited in parse-model order, so the result keeps that order.
        for (ParseModel childModel : children) {
            R childViewModel = createChildViewModel(currentParseModel, childModel, dispatcher, evalPath, context,
                    params);
            // A child for which the dispatcher returns null is skipped. The result may then be
            // shorter than the child list, and indexes need not line up.
            if (null != childViewModel) {
                R updatedChild = childViewModel;
                // Children of a list get no parameter name; their view model is added exactly as
                // the dispatcher returned it.
                if (!currentParseModel.isList()) {
                    // The display name is looked up in the evaluation context's locale.
                    String friendlyName = GetParameterDisplayNameAppianInternal.getParameterDisplayName(currentParseModel,
                            childModel, context.getLocale());
                    updatedChild = updateFunction.updateViewModel(childViewModel, currentParseModel, childModel,
                            friendlyName);
                }
                childViewModels.add(updatedChild);
            }
        }

        return childViewModels;
    }

    /**
     * Creates a {@code ViewModel} (of type {@code <R>}) object using the passed in {@code params}.
     *
     * @param parent
     *            the parent {@code ParseModel} of {@code child}.
     * @param child
     *            the child {@code ParseModel} for which we want to generate a new {@code ViewModel}.
     * @param dispatcher
     *            the viewModelDispatcher that should be used to generate {@code ViewModel}s for child
     *            {@code ParseModel}s.
     * @param evalPath
     *            information about the component, parameter, function, rule, and sequence of the current evaluation.
     * @param context
     *            the context in which the current expression is being evaluated.
     * @param params
     *            {@code ViewModelCreatorParameters} object which contains the {@code ParseModel}s for the current
     *            evaluation.
     * @return {@code ViewModel} object representing the current child {@code ViewModel}.
     * @throws ScriptException if there is an exception creating a
     *         child view model (most likely due to the existence of a path containing an index which is outside of the
     *         bounds of {@code JSFriendlyParseModel.path}).
     */
    private static <R> R createChildViewModel(ParseModel parent, ParseModel child, ViewModelDispatcher<R> dispatcher,
            EvalPath evalPath, AppianScriptContext context, ViewModelCreatorParameters params) throws ScriptException {
        // The child's full path is taken from its own parse model, not built from the parent's
        // path plus one step.
        Variant[] childVariantPath = getVariantPath(child.getPath());
        // Only the current parse model, the parent parse model and the path are replaced; every
        // other field is carried over from params through fromExisting.
        ViewModelCreatorParameters childParams = ViewModelCreatorParameters.Builder.fromExisting(params)
                .setCurrentParseModel(child.toValue()).setParentParseModel(parent.toValue())
                .setPath(Type.LIST_OF_VARIANT.valueOf(childVariantPath)).build();

        return dispatcher.dispatch(evalPath, context, childParams);
    }

    private static Variant[] getVariantPath(Object[] childPath) {
        return Lists.newArrayList(childPath).stream().map(path -> convertToVariant(path)).toArray(Variant[]::new);
    }

    private static Variant convertToVariant(Object pathElement) {
        Value pathElementValue;
        // Path elements are expected to be String names or Integer indexes. Anything that is not a
        // String is cast to Integer, so any other type throws ClassCastException.
        if (pathElement instanceof String) {
            pathElementValue = Type.STRING.valueOf((String) pathElement);
        } else {
            pathElementValue = Type.INTEGER.valueOf((Integer) pathElement);
        }
        return new Variant(pathElementValue);
    }

    /**
     * Updates a list of {@code ViewModels} (one {@code ViewModel} per child {@code ParseModel}) for each child
     * {@code ParseModel} of {@code currentParseModel}.
     *
     * @param currentParseModel
     *            the current {@code ParseModel} we are processing.
     * @param childViewModels
     *            all the {@code ViewModel}s of type {@code <R>} which are considered the children of
     *            {@code currentParseModel}. This {@code List} should line up exactly with
     *            {@code JSFriendlyParseModel#getChildren}.
     * @param updateFunction
     *            functional interface which will update the {@code ViewModel} we generate from the child
     *            {@code ParseModel}.
     * @param locale
     *            the {@code Locale} specific to the format for the provided {@code NavigatorViewModel}.
     * @return a {@code List} of {@code ViewModels} of type {@code <R>} which are all updated based on the given
     *         {@code currentParseModel}.
     */
    static <R> List<R> updateViewModels(ParseModel currentParseModel, List<R> childViewModels,
            UpdateViewModel<R> updateFunction, Locale locale) {

        // childViewModels must line up one to one with children. A shorter list throws
        // IndexOutOfBoundsException, and extra entries are ignored.
        List<ParseModel> children = currentParseModel.getChildren();
        List<R> updatedViewModels = Lists.newArrayListWithCapacity(children.size());

        // Unlike createChildViewModels, this updates every child, including children of a list,
        // and passes null view models to updateFunction as they are.
        for (int i = 0; i < children.size(); i++) {
            ParseModel child = children.get(i);
            String friendlyParameterName = GetParameterDisplayNameAppianInternal.getParameterDisplayName(currentParseModel,
                    child, locale);
            updatedViewModels.add(updateFunction.updateViewModel(childViewModels.get(i), currentParseModel, child,
                    friendlyParameterName));
        }

        return updatedViewModels;
    }
}
