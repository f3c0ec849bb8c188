/*
 * Builds config panel navigation links for positional and keyworded nodes. Each link carries a
 * label, an icon, the node's path and whether the node is an unlimited parameter. The label is the
 * node's localized display name, with the component's label text in front when the node is a
 * component that has one. The icon shows whether the node is a component, a callable or something
 * else.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.designview.GetNodeDisplayNameAppianInternal;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;

public class NavigationLinkViewModelCreator implements ConfigPanelViewModelCreator {

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType parseModelType) {
    // Only positional and keyworded nodes get links; all other node types are left to other
    // creators.
    return parseModelType == ParseModelNodeType.POSITIONAL || parseModelType == ParseModelNodeType.KEYWORDED;
  }

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters parameters) throws ScriptException {
    return getLinkViewModelCreator(
        parameters.getEvalPath(),
        parameters.getContext(),
        parameters.getParentParseModel(),
        parameters.getCurrentParseModel(),
        parameters.getPath());
  }

  @Override
  public boolean getIsResettable(BaseConfigPanelViewModel configPanelViewModel) {
    // Links can always be reset, whatever view model is passed in.
    return true;
  }

  public BaseConfigPanelViewModel getLinkViewModelCreator(
      EvalPath evalPath,
      AppianScriptContext context,
      ParseModel parentModel,
      ParseModel childModel,
      Value<Variant[]> path) throws ScriptException {

    String linkLabel = getLinkLabel(evalPath, context, parentModel, childModel);
    boolean isUnlimitedParam = childModel.isUnlimitedParam();
    // The child node becomes the view model's parse model, and its unlimited parameter flag is
    // carried along.
    return new NavigationLinkViewModel(linkLabel, getIconType(childModel), childModel).setPath(path).setIsUnlimitedParam(isUnlimitedParam);
  }

  @VisibleForTesting
  NavigationLinkViewModel.NavigationLinkStyleType getIconType(ParseModel currentParseModel) {
    // Components are checked before callables, so a callable component still gets the component
    // icon. Everything else gets the list icon, and ARROW_ONLY is never chosen here.
    if (SystemRuleMetadata.isComponent(currentParseModel)) {
      return NavigationLinkViewModel.NavigationLinkStyleType.COMPONENT_ICON;
    } else if (currentParseModel.isCallable()) {
      return NavigationLinkViewModel.NavigationLinkStyleType.FUNCTION_ICON;
    } else {
      return NavigationLinkViewModel.NavigationLinkStyleType.LIST_ICON;
    }
  }

  protected String getLinkLabel(
      EvalPath evalPath,
      AppianScriptContext context,
      ParseModel parentParseModel,
      ParseModel childParseModel) throws ScriptException {
    String friendlyNodeName = GetNodeDisplayNameAppianInternal.getNodeDisplayName(parentParseModel, childParseModel, context.getLocale());
    // A node with no display name gets an empty label, and the label text lookup is skipped.
    if (friendlyNodeName == null){
      return "";
    }
    // Label text is looked up only for components. Without it, the display name alone is returned.
    // For example, label text Name on a component named Text gives Name (Text).
    if (SystemRuleMetadata.isComponent(childParseModel)) {
      Optional<String> labelText = ViewModelCreatorHelper.getLabelNodeText(evalPath, context, childParseModel);
      // Prepend the label text if it exists, in the format "Label Text (Component Name)"
      if (labelText.isPresent()) {
        return labelText.get() + " (" + friendlyNodeName + ")";
      }
    }
    return friendlyNodeName;
  }
}
