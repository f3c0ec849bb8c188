/*
 * Builds the two designer views of a positional parse-model node. The config-panel view comes from
 * evaluating a system rule, with the parameters bound to fixed keyword names. The navigator view
 * is a tree node built in Java from the children that NavigatorViewModelCreatorHelper produces.
 * One shared instance is handed out through getInstance, and it claims only nodes whose type
 * string equals the POSITIONAL node type.
 */
package com.torneno.core.expr.fn.viewmodel;

import static com.torneno.core.expr.portable.Value.isNull;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.designview.GetNodeTypeDisplayNameAppianInternal;
import com.torneno.core.expr.fn.viewmodel.NavigatorViewModel.NavigatorViewModelType;
import com.torneno.core.expr.fn.viewmodel.ViewModelCreatorParameters.OptionalParameter;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.google.common.collect.Lists;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Standard ViewModelCreator for nodes within the Expression Designer.
 * 
 */
public final class PositionalViewModelCreator implements ConfigPanelViewModelCreator, NavigatorViewModelCreator {

  private static final PositionalViewModelCreator INSTANCE = new PositionalViewModelCreator();

  /**
   * Position i here names value i in the array built in createConfigPanelViewModel, so reordering
   * one without the other binds parameters to the wrong rule inputs.
   */
  private static String[] KEYWORDS = { "rootParseModel", "currentParseModel", "parentParseModel", "currentPath", "selectedPath", "readOnly", "optionalParams" };

  private static final String POSITIONAL_CREATOR_RULE_NAME = "expd_designView_positionalViewModelCreator";

  private PositionalViewModelCreator() {
  }

  public static PositionalViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, String type) {
    // The params argument is ignored, and because the comparison is called on the enum's string, a
    // null type simply yields false.
    return ParseModelNodeType.POSITIONAL.toString().equals(type);
  }

  @Override
  public List<OptionalParameter> acceptedAdditionalParameters() {
    // Every optional parameter is accepted, and each call returns a new mutable list.
    return Lists.newArrayList(OptionalParameter.values());
  }

  @Override
  public final Value createConfigPanelViewModel(EvalPath path, AppianScriptContext scriptContext, ViewModelCreatorParameters params)
      throws ScriptException {
    // The rule is looked up by its folded name on every call rather than cached.
    Rule rule = RuleRepository.getSysRuleByFoldedName(POSITIONAL_CREATOR_RULE_NAME);
    Value[] values = new Value[] { params.getRootParseModel(), params.getCurrentParseModel(), params.getParentParseModel(), params.getPath(),
        params.getSelectedPath(), params.getReadOnly(), params.getOptionalParams() };
    // The rule's result is unwrapped to its runtime value before being returned to the caller.
    return rule.eval0(path, KEYWORDS, values, scriptContext).getRuntimeValue();
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(EvalPath evalPath, AppianScriptContext scriptContext, ViewModelCreatorParameters params)
      throws ScriptException {

    Value<? extends FieldAddressable> currentParseModelValue = params.getCurrentParseModel();
    Value<? extends FieldAddressable> parentParseModelValue = params.getParentParseModel();
    ParseModel currentParseModel = new LazyParseModel(currentParseModelValue);
    // A node with no parent (the root) passes null as its parent model to the display-name lookup,
    // while the current model is always wrapped.
    ParseModel parentParseModel = isNull(parentParseModelValue) ? null : new LazyParseModel(parentParseModelValue);

    List<NavigatorViewModel> childViewModels = NavigatorViewModelCreatorHelper.createNavigatorViewModelChildren(evalPath, scriptContext, params);

    // The loop stops at the first child that is open or visible by default; for children [closed,
    // visible, open] it becomes true at the second.
    boolean isChildOpen = false;
    for (NavigatorViewModel child : childViewModels) {
      if (child.isOpenByDefault() || child.isVisibleByDefault()) {
        isChildOpen = true;
        break;
      }
    }

    // The same path string serves as both the node's value and its selection value.
    String path = NavigatorViewModelCreatorHelper.getPath(scriptContext, params);

    return NavigatorViewModel.create(params)
        .setValue(path)
        .setSelectionValue(path)
        .setPrimaryText(GetNodeTypeDisplayNameAppianInternal.getNodeTypeDisplayName(parentParseModel, currentParseModel, scriptContext.getLocale()))
        .setPrimaryType(getPrimaryType(currentParseModel))
        .setChildren(childViewModels)
        .setOpenByDefault(isChildOpen);
  }

  /**
   * The function check runs before the list check, so a model reporting both is typed FUNCTION,
   * and one reporting neither gets a null primary type.
   */
  private NavigatorViewModelType getPrimaryType(ParseModel parseModel) {
    if (parseModel.isFunction()) {
      return NavigatorViewModelType.FUNCTION;
    } else if (parseModel.isList()) {
      return NavigatorViewModelType.LIST;
    }

    return null;
  }

}
