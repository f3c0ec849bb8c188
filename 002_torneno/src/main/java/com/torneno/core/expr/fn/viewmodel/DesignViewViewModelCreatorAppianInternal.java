/*
 * Builds the design view view model for one position in a parse model and writes it into an
 * existing view model under ui → contents. eval brackets the work in a synthetic function push and
 * pop. evalPrivate takes five arguments (parse model, path, existing view model, read-only flag,
 * variables), resolves the sub-model at the path, or the root when the path is empty, and derives
 * an add path and suggestions. Those feed a default add-item view model, which is used when the
 * sub-model has no type or the parent dispatcher returns null. Otherwise the dispatcher's result,
 * built with adjusted variable bindings, is used.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.designview.GetParseModelAtPath;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.data.VariableExpression;
import com.torneno.exprdesigner.localvariablesfinder.LocalVariablesFinder;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.core.expr.portable.common.Session;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Generates the full design view view model based on the provided parse model and path.
 */
public class DesignViewViewModelCreatorAppianInternal extends Function {
  public static final String FN_NAME = "designView_viewModelCreator_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Paired by position with the values array passed to the suggestions rule.
   */
  private static final String[] GET_SUGGESTIONS_KEYWORDS = new String[]{"parseModel", "path"};
  private static final Value<String> ADD_BELOW = Type.STRING.valueOf("ADD_BELOW");
  /**
   * Base used when no existing view model is passed, so the update always has a dictionary to
   * write into.
   */
  private static final Value<Dictionary> EMPTY_DICTIONARY = Type.DICTIONARY.valueOf(new Dictionary(new String[]{}, new Object[]{}));
  private static final int EMPTY_LIST_ADD_INDEX = 0;
  private static final String ADD_ITEM_VIEW_RULE_NAME = "expd_designView_addItemView";
  private static final Value<Id> ADD_ITEM_VIEW_FUNCTION = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, ADD_ITEM_VIEW_RULE_NAME));
  /**
   * Appended to a non-empty path to form the add path, e.g. path [3] gives [3, 0]; an empty path
   * uses DEFAULT_ADD_PATH, that is [0].
   */
  private static final Variant EMPTY_LIST_ADD_VAL = new Variant(Type.INTEGER.valueOf(EMPTY_LIST_ADD_INDEX));

  /**
   * Returned only when the path is empty and the root node's type is EXPRESSION, which skips the
   * rule call.
   */
  private static final Value<Dictionary> DEFAULT_SUGGESTIONS = Type.DICTIONARY.valueOf(
      new Dictionary(new String[]{"context","input"}, new Value[]{Type.STRING.valueOf("emptyInterface"),Type.STRING.valueOf("items")}));

  private static final Value[] CONTENTS_KEYS = new Value[] { Type.STRING.valueOf("ui"), Type.STRING.valueOf("contents") };
  private static final Value<Integer[]> DEFAULT_ADD_PATH = Type.LIST_OF_INTEGER.valueOf(new Integer[]{EMPTY_LIST_ADD_INDEX});
  /**
   * Looked up on the first call that needs it and reused by later calls.
   */
  private static Rule getComponentSuggestionsRule = null;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    try {
      // The push and pop bracket evaluation so the synthetic function stack stays balanced even
      // when evalPrivate throws.
      context.pushSyntheticFunctionEval(FN_ID);
      return evalPrivate(evalPath, value, context);
    } finally {
      context.popSyntheticFunctionEval();
    }
  }

  private Value evalPrivate(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 5, 5);
    Value<FieldAddressable> parseModel = value[0].getRuntimeValue();
    Value path = value[1].getRuntimeValue();
    Value viewModel = value[2].getRuntimeValue();
    Value readOnly = value[3].getRuntimeValue();
    Value variables = value[4].getRuntimeValue();

    // If the path list is null or empty we evaluate against the root parse model.
    boolean pathIsEmpty = Value.isNull(path) || !(path.getType().isListType()) || ((Object[])path.getValue()).length == 0;

    Variant[] variantPath;
    Value<FieldAddressable> currentSubModel;
    Value addPath;

    if (pathIsEmpty) {
      variantPath = new Variant[]{};
      currentSubModel = parseModel;
      addPath = DEFAULT_ADD_PATH;
    } else {
      variantPath = Type.LIST_OF_VARIANT.castStorage(path, context);
      // May yield a null or typeless sub-model, which sends control to the default add-item branch
      // below.
      currentSubModel = (Value<FieldAddressable>) GetParseModelAtPath.getSubModel(parseModel, Type.LIST_OF_VARIANT.valueOf(variantPath));
      //Default the add item view model to add below the current path index
      Variant[] addPathArray = ArrayUtils.add(variantPath, EMPTY_LIST_ADD_VAL);
      addPath = Type.LIST_OF_VARIANT.valueOf(addPathArray);
    }
    // Computed before branching, so the default add link and the dispatcher get the same
    // suggestions.
    Value<Dictionary> suggestions = getSuggestions(evalPath, context, parseModel, addPath, pathIsEmpty);
    Dictionary getAddLinkValue = new Dictionary(
        new String[] { "action", "path", "suggestions" },
        new Value[] { ADD_BELOW, addPath == null ? Type.NULL.nullValue() : addPath, suggestions }
    );

    // Fallback content: the add-item view rule, with the ADD_BELOW action, add path and
    // suggestions as its value.
    Value<Dictionary> defaultContentsViewModel = Type.DICTIONARY.valueOf(new Dictionary(
        new String[] { "uiRule", "value" },
        new Value[] { ADD_ITEM_VIEW_FUNCTION, Type.DICTIONARY.valueOf(getAddLinkValue) }
    ));

    // If we have a valid model to evaluate, then we dispatch against the parent view model dispatcher
    if (!Value.isNull(currentSubModel) && currentSubModel.getValue().get("type") != null) {
      // Bindings are adjusted only on this branch; the default branch ignores variables.
      variables = addLocalVariablesToBindings(variables, parseModel, variantPath);
      FluentDictionary optionalParameters = FluentDictionary.create()
              .put(ViewModelCreatorParameters.OptionalParameter.SUGGESTIONS.getKey(), suggestions)
              .put(ViewModelCreatorParameters.OptionalParameter.VARIABLES.getKey(), variables);

      // The original path value is passed here, not variantPath, and the fourth position holds a
      // null variant list.
      ViewModelCreatorParameters vmcParameters = new ViewModelCreatorParameters(parseModel,
              currentSubModel, path, Type.LIST_OF_VARIANT.nullValue(), readOnly,
              optionalParameters.toValue());
      Value contentsViewModel = getViewModelFromDispatch(evalPath, context, defaultContentsViewModel, vmcParameters);
      return updateExistingViewModel(viewModel, contentsViewModel, context);
    } else {
      return updateExistingViewModel(viewModel, defaultContentsViewModel, context);
    }
  }

  /**
   * Adds local variables to method parameter dictionary
   * @param variableBindings      Dictionary of variables to add local variables to
   * @param parseModel            ParseModel that contains localVariable SaveInto node
   * @param path                  path to node that contains localVariable SaveInto node
   * @return a dictionary with local variables from parseModel and path added to variableBindings param
   */
  private Value<Dictionary> addLocalVariablesToBindings(Value<Dictionary> variableBindings,
                                                        Value<? extends FieldAddressable> parseModel, Variant[] path) {
    // An empty path skips the finder and returns the incoming bindings unchanged.
    if (path == null || path.length == 0) {
      return variableBindings;
    }

    LazyParseModel model = new LazyParseModel(parseModel);
    LocalVariablesFinder finder = new LocalVariablesFinder(model);
    // Array covariance lets the Variant array be passed where the finder expects Object[].
    Object[] objectPath = (Object[]) path;
    List<VariableExpression> allLocalVariables;
    List<VariableExpression> localDomainSaveIntoVariables;

    try {
      allLocalVariables = finder.getAllDomainVariables(objectPath);
      localDomainSaveIntoVariables = finder.getLocalDomainSaveIntoVariables(objectPath);
    } catch (KeyNotFoundException e) {
      return variableBindings;
    }
    VariablePool variablePool = new VariablePool(VariableCollection.generateVariableCollections(variableBindings));

    // Variables found along the path whose domain is not local are removed from the pool built
    // from the caller's bindings.
    for (VariableExpression localVar : allLocalVariables) {
      if (!(Domain.LOCAL.isDomain(localVar.getDomain()))) {
        variablePool.removeVariable(localVar);
      }
    }

    // Runs after the removals, so these additions are applied last.
    for (VariableExpression loadVar : localDomainSaveIntoVariables) {
      variablePool.addVariable(loadVar);
    }

    return variablePool.toBindingsDictionary();
  }

  private Value getViewModelFromDispatch(EvalPath evalPath, AppianScriptContext context,
                                         Value<Dictionary> defaultContentsViewModel,
                                         ViewModelCreatorParameters vmcParameters)
      throws ScriptException {

    Value contentsViewModel = ParentViewModelDispatcher.getInstance().dispatch(evalPath, context, vmcParameters);
    // A null dispatcher result falls back to the default add-item view model.
    if (Value.isNull(contentsViewModel)) {
      contentsViewModel = defaultContentsViewModel;
    }

    return contentsViewModel;
  }

  private Value<Dictionary> getSuggestions(EvalPath evalPath, AppianScriptContext context, Value<FieldAddressable> parseModel,
                                    Value pathWithAdd, boolean pathIsEmpty) throws ScriptException {
    FieldAddressable parseModelValue = parseModel.getValue();
    // The type is read from the root parse model, not from the sub-model at the path, and a null
    // model value gives a null type.
    String type = parseModelValue != null ? (String) parseModelValue.get("type") : null;
    boolean isExpressionType = type != null && ParseModelNodeType.EXPRESSION.toString().equals(type);

    // Default Suggestions flow.
    if (pathIsEmpty && isExpressionType) {
      return DEFAULT_SUGGESTIONS;
    }

    if (getComponentSuggestionsRule == null) {
      getComponentSuggestionsRule = RuleRepository.getSysRuleByFoldedName("expd_getComponentSuggestions");
    }

    // The rule receives the full parse model and the add path, not the current path.
    return getComponentSuggestionsRule.eval(evalPath, GET_SUGGESTIONS_KEYWORDS,
        new Value[]{parseModel, pathWithAdd}, context);
  }

  private Value updateExistingViewModel(Value<Dictionary> existingViewModel, Value designViewViewModel, Session session) {

    if (existingViewModel == null || existingViewModel.isNull()) {
      existingViewModel = EMPTY_DICTIONARY;
    }

    // Data.update writes the new contents at the ui → contents key path of the existing or empty
    // view model.
    return Data.update(existingViewModel, CONTENTS_KEYS, designViewViewModel, session);
  }
}
