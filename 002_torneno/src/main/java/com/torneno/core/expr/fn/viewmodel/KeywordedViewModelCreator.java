/*
 * Builds the views for KEYWORDED nodes: a config panel that is a list of child dictionaries, and a
 * navigator entry whose text and type depend on whether the node is a layout, a component or
 * another rule. The config panel builds its children through ParentViewModelCreatorHelper with
 * ChildViewModelDispatcher and then rewrites each child's title and elementName.
 * getKeywordedViewModel is a second entry that assembles parameters and takes the same path. The
 * navigator side classifies the node with SystemRuleMetadata and the rule repository, then sets
 * default visibility and expansion from the node and its children.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.designview.GetNodeTypeDisplayNameAppianInternal;
import com.torneno.core.expr.fn.viewmodel.NavigatorViewModel.NavigatorViewModelType;
import com.torneno.core.expr.fn.viewmodel.ViewModelCreatorParameters.OptionalParameter;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Creates CONFIG_PANEL and NAVIGATOR view models for KEYWORDED compound nodes.
 */
public final class KeywordedViewModelCreator implements ConfigPanelViewModelCreator, NavigatorViewModelCreator {

  private static final KeywordedViewModelCreator INSTANCE = new KeywordedViewModelCreator();

  private KeywordedViewModelCreator() {}

  public static KeywordedViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, String type) {
    return ParseModelNodeType.KEYWORDED.toString().equals(type);
  }

  @Override
  public List<OptionalParameter> acceptedAdditionalParameters() {
    // Declares every OptionalParameter constant as accepted for this node type.
    return Lists.newArrayList(OptionalParameter.values());
  }

  public Value getKeywordedViewModel(
      EvalPath evalPath,
      AppianScriptContext context,
      Value<FieldAddressable> rootParseModel,
      Value<FieldAddressable> currentParseModel,
      Value<Integer> readOnly,
      Value<Dictionary> optionalParams) throws ScriptException {
    // The two list-of-variant arguments are supplied as typed nulls, and only the parse models,
    // readOnly and optional parameters come from the caller.
    ViewModelCreatorParameters params = new ViewModelCreatorParameters(rootParseModel, currentParseModel, Type.LIST_OF_VARIANT.nullValue(), Type.LIST_OF_VARIANT.nullValue(), readOnly, optionalParams);
    return createConfigPanelViewModel(evalPath, context, params);
  }

  @Override
  public Value createConfigPanelViewModel(
      EvalPath evalPath,
      AppianScriptContext context,
      ViewModelCreatorParameters params) throws ScriptException {
    // The callback runs once for each child view model and receives the parent and child parse
    // models plus the friendly parameter name that becomes the child's title.
    List<Value> childViewModels = ParentViewModelCreatorHelper.createChildViewModels(
                        ChildViewModelDispatcher.getInstance(),
                        (viewModel, parentPM, childPM, friendlyName) -> updateChildConfigPaneViewModel(
                            viewModel, parentPM, childPM, friendlyName),
                        evalPath,
                        context,
                        params);

    return convertToListValue(childViewModels);
  }

  /**
   * Unwraps each Value into its Dictionary and wraps the whole list as one list-of-dictionary
   * value. Each element must hold a Dictionary, and an empty child list gives an empty array.
   */
  private Value<Dictionary[]> convertToListValue(List<Value> listOfDictionaryValues) {
    List<Dictionary> listOfDictionary = Lists.newArrayListWithCapacity(listOfDictionaryValues.size());
    for (Value<Dictionary> value : listOfDictionaryValues) {
      listOfDictionary.add(value.getValue());
    }
    return Type.LIST_OF_DICTIONARY.valueOf(listOfDictionary.toArray(new Dictionary[listOfDictionary.size()]));
  }

  private static Value updateChildConfigPaneViewModel(
      Value viewModel,
      ParseModel parentParseModel,
      ParseModel childParseModel,
      String friendlyParameterName) {
    // Copies the child's existing dictionary and replaces only title and elementName, leaving
    // every other field as the child's creator set it.
    return FluentDictionary.fromExistingDictionary(viewModel)
      .put("title", Type.STRING.valueOf(friendlyParameterName))
      .put("elementName", Type.STRING.valueOf(childParseModel.getElementName()))
      .toValue();
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(
      EvalPath evalPath,
      AppianScriptContext context,
      ViewModelCreatorParameters params) throws ScriptException {
    Value<? extends FieldAddressable> currentParseModelValue = params.getCurrentParseModel();
    Value<? extends FieldAddressable> parentParseModelValue = params.getParentParseModel();

    // Both parse models are wrapped lazily. The parent is null for a node without one, and that
    // null is passed on to the display-name lookup.
    ParseModel currentParseModel = new LazyParseModel((Value) currentParseModelValue);
    ParseModel parentParseModel =
        Value.isNull(parentParseModelValue) ? null : new LazyParseModel((Value) parentParseModelValue);
    List<NavigatorViewModel> childViewModels =
        NavigatorViewModelCreatorHelper.createNavigatorViewModelChildren(
            evalPath, context, params);

    // The layout and component flags drive both the text choice and default visibility, while
    // supporting-rule status only suppresses default visibility.
    boolean isLayout = SystemRuleMetadata.isLayout(currentParseModel);
    boolean isComponent = SystemRuleMetadata.isComponent(currentParseModel);
    boolean isLayoutOrComponent = isLayout || isComponent;
    boolean isSupportingRule = SystemRuleMetadata.isSupportingRule(currentParseModel);
    // System rules will never be interface rules
    boolean isInterfaceRule =
        currentParseModel.isSystemRule() ? false : isInterfaceRule(context, currentParseModel);

    String primaryText;
    String secondaryText = null;
    NavigatorViewModelType primaryType;
    NavigatorViewModelType secondaryType = null;
    String nodeTypeDisplayName = GetNodeTypeDisplayNameAppianInternal.getNodeTypeDisplayName(parentParseModel, currentParseModel, context.getLocale());
    Optional<String> labelText =
        ViewModelCreatorHelper.getLabelNodeText(evalPath, context, currentParseModel);

    // A label is shown only for layouts and components. A component labelled Submit whose display
    // name is Button gets primary text Submit with COMPONENT_LABEL and secondary text (Button)
    // with COMPONENT. Any other node shows just its display name, typed LAYOUT, COMPONENT or RULE.
    if (labelText.isPresent() && isLayoutOrComponent) {
      primaryText = labelText.get();
      primaryType = getLabelType(isLayout, isComponent);
      secondaryText = "(" + nodeTypeDisplayName + ")";
      secondaryType = getType(isLayout, isComponent);
    } else {
      primaryText = nodeTypeDisplayName;
      primaryType = getType(isLayout, isComponent);
    }

    String path = NavigatorViewModelCreatorHelper.getPath(context, params);
    NavigatorViewModel model = NavigatorViewModel.create(params)
        
        .setValue(path)
        .setSelectionValue(path)
        
        .setPrimaryText(primaryText)
        .setPrimaryType(primaryType)
        
        .setSecondaryText(secondaryText)
        .setSecondaryType(secondaryType)
        
        .setChildren(childViewModels);

    // Set visible by default in navigator for layouts, components and interface rules
    // Supporting rules of layouts or components are not included by default
    if ((isLayoutOrComponent && !isSupportingRule) || isInterfaceRule) {
      model.setVisibleByDefault(true);
    }

    // set open by default in the navigator if any child will be visible in some way
    for (NavigatorViewModel child : childViewModels) {
      // One open or visible child is enough to open this node, so the loop stops at the first
      // match, and with no children it never sets the flag.
      if (child.isOpenByDefault() || child.isVisibleByDefault()) {
        model.setOpenByDefault(true);
        break;
      }
    }

    return model;
  }

  private boolean isInterfaceRule(AppianScriptContext context,
      ParseModel currentParseModel) {
    // The name is lower-cased because the repository is queried by folded name. A rule that is not
    // found counts as not being an interface rule.
    String name = currentParseModel.getName().toLowerCase();
    Rule rule = null;
    if (currentParseModel.isSystemRule()) {
      rule = RuleRepository.getSysRuleByFoldedName(name);
    } else {
      rule = RuleRepository.getRuleByFoldedName(name);
    }
    if (rule != null) {
      // Only a preferred editor of exactly "interface" counts.
      return "interface".equals(rule.getPreferredEditor());
    }
    return false;
  }

  /**
   * Called only when the node is a layout or a component, so createNavigatorViewModel never
   * reaches the null fallback.
   */
  private static NavigatorViewModelType getLabelType(boolean isLayout, boolean isComponent) {
    if (isLayout) {
      return NavigatorViewModelType.LAYOUT_LABEL;
    } else if (isComponent) {
      return NavigatorViewModelType.COMPONENT_LABEL;
    }
    return null;
  }

  /**
   * Layout wins when both flags are set, and a node that is neither is typed RULE.
   */
  private static NavigatorViewModelType getType(boolean isLayout, boolean isComponent) {
    if (isLayout) {
      return NavigatorViewModelType.LAYOUT;
    } else if (isComponent) {
      return NavigatorViewModelType.COMPONENT;
    }
    return NavigatorViewModelType.RULE;
  }
}
