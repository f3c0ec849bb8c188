package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.designview.GetNodeDisplayNameAppianInternal;
import com.torneno.core.expr.fn.designview.GetNodeTypeDisplayNameAppianInternal;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * A {@link ConfigPanelViewModelCreator} which creates a 'viewmodel' which displays a standard link with no context
 * specific data and navigates the node when clicked.
 * <p>
 * Does not assume any information about the node. Uses the display name of the connected node, or the icon label text,
 * and displays the icon type based on whether the parseModel refers to a component, list, or function.
 */
public final class NavigationLinkViewModelCreator implements ConfigPanelViewModelCreator {

  /**
   * Stateless, so one shared instance serves all callers.
   */
  private static final NavigationLinkViewModelCreator INSTANCE = new NavigationLinkViewModelCreator();

  private NavigationLinkViewModelCreator() {
  }

  public static NavigationLinkViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, String type) {
    // Handles both positional and keyworded nodes; params are not consulted.
    return ParseModelNodeType.POSITIONAL.toString().equals(type) ||
        ParseModelNodeType.KEYWORDED.toString().equals(type);
  }

  @Override
  public final Value createConfigPanelViewModel(EvalPath evalPath, AppianScriptContext context,
      ViewModelCreatorParameters params) throws ScriptException {
    return getLinkViewModelCreator(evalPath, context,
        params.getParentParseModel(),
        params.getCurrentParseModel(),
        params.getPath());
  }

  /**
   * Obtains the icon type and corresponding link label based on the current parse model.
   * Specific criteria on icon display logic can be found in here.
   *
   * Special icon type determination logic is organized as such from most to least specific:
   * 1. If the current parse model refers to a component, render a component icon with label text
   * 2. If the current parse model is callable, render a function icon
   * 3. Otherwise, render a list icon (data)
   */
  Value getLinkViewModelCreator(EvalPath evalPath, AppianScriptContext context,
      Value<? extends FieldAddressable> parentModelValue,
      Value<? extends FieldAddressable> childModelValue,
      Value<Variant[]> path) throws ScriptException {
    // The child model is required, while a null parent value (a root node) maps to a null parent.
    ParseModel childModel = new LazyParseModel((Value) childModelValue);
    ParseModel parentModel = Value.isNull(parentModelValue) ? null : new LazyParseModel((Value) parentModelValue);

    // The trimmed node type display name becomes the view model's value.
    String nodeType = GetNodeTypeDisplayNameAppianInternal.getNodeTypeDisplayName(parentModel, childModel,
        context.getLocale()).trim();
    String linkLabel = getLinkLabel(evalPath, context, parentModel, childModel);

    // Unlimited parameters are never resettable; every other node is.
    boolean isUnlimitedParam = childModel.isUnlimitedParam();
    return NavigationLinkViewModel.create()
        .setValue(nodeType)
        .setIconType(getIconType(childModel))
        .setLinkLabel(linkLabel)
        .setPath(path)
        .setElementType(childModel.getElementType())
        .setIsUnlimitedParam(isUnlimitedParam)
        .setIsResettable(!isUnlimitedParam)
        .build();
  }

  @VisibleForTesting
  NavigationLinkViewModel.NavigationLinkIconType getIconType(ParseModel parseModel) {
    // The component check runs first, so a component that is also callable still gets the
    // component icon.
    if (SystemRuleMetadata.isComponent(parseModel)) {
      return NavigationLinkViewModel.NavigationLinkIconType.COMPONENT;
    }
    if (parseModel.isCallable()) {
      return NavigationLinkViewModel.NavigationLinkIconType.FUNCTION;
    }
    return NavigationLinkViewModel.NavigationLinkIconType.LIST;
  }

  /**
   * Displays the contextual information such as label text and connected node name.
   * If connected node name is not available, do not display it.
   * If no label text is available, simply display the connected node name.
   *
   * For example, a component node may be displayed as "Email (Email Field)"
   *
   * @param context
   * @param parentParseModel
   * @param childParseModel
   * @return string with the label text attached to its connected node name
   *  or empty string if nodeDisplayName is not available
   * @throws ScriptException
   */
  private String getLinkLabel(EvalPath evalPath, AppianScriptContext context,
      ParseModel parentParseModel, ParseModel childParseModel) throws ScriptException {

    String friendlyNodeName = GetNodeDisplayNameAppianInternal.getNodeDisplayName(parentParseModel, childParseModel, context.getLocale());
    // Without a display name the label is empty, even when label text exists.
    if (friendlyNodeName == null) {
      return "";
    }

    if (SystemRuleMetadata.isComponent(childParseModel)) {
      // Only components look up label text; without it the plain display name is returned.
      Optional<String> labelText = ViewModelCreatorHelper.getLabelNodeText(evalPath, context, childParseModel);
      if (labelText.isPresent()) {
        return labelText.get() + " (" + friendlyNodeName + ")";
      }
    }

    return friendlyNodeName;
  }
}
