package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.server.fn.designview.GetNodeTypeDisplayNameAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.NavigatorViewModel.NavigatorViewModelType;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import java.util.List;
import java.util.Optional;

/**
 * Handles nodes of type ParseModelNodeType#KEYWORDED
 */
public final class KeywordedNavigatorViewModelCreator extends ParentNavigatorViewModelCreator
    implements NavigatorViewModelCreator {

  private static final KeywordedNavigatorViewModelCreator INSTANCE = new KeywordedNavigatorViewModelCreator();

  private KeywordedNavigatorViewModelCreator() {
  }

  public static KeywordedNavigatorViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params,
       ParseModelNodeType handledParseModelType) {

    return handledParseModelType == ParseModelNodeType.KEYWORDED;
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params)
        throws ScriptException {
    ParseModel currentParseModel = params.getCurrentParseModel();
    List<NavigatorViewModel> childViewModels = createNavigatorViewModelChildren(params);
    AppianScriptContext context = params.getContext();

    boolean isLayout = SystemRuleMetadata.isLayout(currentParseModel);
    boolean isComponent = SystemRuleMetadata.isComponent(currentParseModel);
    boolean isLayoutOrComponent = isLayout || isComponent;
    boolean isSupportingRule = SystemRuleMetadata.isSupportingRule(currentParseModel);
    // System rules are never checked for an interface editor; only user rules can count as
    // interface rules here.
    boolean isInterfaceRule = currentParseModel.isSystemRule()? false :  isInterfaceRule(context, currentParseModel);

    String secondaryText = null;
    NavigatorViewModelType secondaryType = null;
    String nodeTypeDisplayName =
        GetNodeTypeDisplayNameAppianInternal.getNodeTypeDisplayName(
            params.getParentParseModel(), currentParseModel, context.getLocale());

    // If there is a label available on a component or layout then we show the label value as the primary text, and the
    // type as the secondary text.
    // Otherwise we show the type as the primary text and don't provide any secondary text.
    Optional<String> labelText = ViewModelCreatorHelper.getLabelNodeText(
        params.getEvalPath(), context, currentParseModel);
    final String primaryText;
    final NavigatorViewModelType primaryType;
    // A label becomes the primary text only for layouts and components; other rules show the type
    // name even if they have a label. For example, a labelled component shows its label, with
    // "(type name)" as secondary text.
    if (labelText.isPresent() && isLayoutOrComponent) {
      primaryText = labelText.get();
      // getLabelType cannot return null here because isLayoutOrComponent is true.
      primaryType = getLabelType(isLayout, isComponent);

      secondaryText = "(" + nodeTypeDisplayName + ")";
      secondaryType = getType(isLayout, isComponent);
    } else {
      primaryText = nodeTypeDisplayName;
      primaryType = getType(isLayout, isComponent);
    }

    String path = getPath(params);
    NavigatorViewModel model = NavigatorViewModel.create(params)
        .setValue(path)
        .setSelectionValue(path)
        .setPrimaryText(primaryText)
        .setPrimaryType(primaryType)
        .setSecondaryText(secondaryText)
        .setSecondaryType(secondaryType)
        .setChildren(childViewModels);
    // Layouts and components that are not supporting rules, as well as interface rules, are visible by default.
    if ((isLayoutOrComponent && !isSupportingRule) || isInterfaceRule) {
      model.setVisibleByDefault(true);
    }

    // If any of the current node's children are marked as visible or open, then the current node should also be marked
    // as open so that the new content does not need to be clicked open.
    for (NavigatorViewModel child : childViewModels) {
      if (child.isOpenByDefault() || child.isVisibleByDefault()) {
        model.setOpenByDefault(true);
        break;
      }
    }
    return model;
  }

  /**
   * Rules are looked up by lowercased name, and a rule that is not found is not an interface rule.
   */
  private boolean isInterfaceRule(AppianScriptContext context, ParseModel currentParseModel) {
    String name = currentParseModel.getName().toLowerCase();
    Rule rule = null;
    //use correct map function to query system defined or user defined rule
    if (currentParseModel.isSystemRule()) {
      rule = RuleRepository.getSysRuleByFoldedName(name);
    } else {
      rule = RuleRepository.getRuleByFoldedName(name);
    }
    if (rule != null) {
      return "interface".equals(rule.getPreferredEditor());
    }
    return false;
  }

  /**
   * Layout wins when both flags are set; null is returned when neither is set.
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
   * Anything that is neither a layout nor a component is shown as a rule.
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
