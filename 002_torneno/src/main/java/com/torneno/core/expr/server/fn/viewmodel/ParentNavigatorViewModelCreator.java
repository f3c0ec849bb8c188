/*
 * Base navigator creator for nodes with children. It builds a node whose children come from
 * dispatching every child parse model, relabels those children with the parent's parameter names,
 * and opens the node when any child is open or visible by default. Paths are rendered as
 * expression text for the value and selection value fields. A leaf helper lets subclasses build
 * child nodes whose selection points at their parent.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.designview.GetNodeTypeDisplayNameAppianInternal;
import com.torneno.core.expr.server.fn.designview.GetParameterDisplayNameAppianInternal;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.sysrulemetadata.RuleInputEntry;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;

public abstract class ParentNavigatorViewModelCreator
    extends ParentViewModelCreator<NavigatorViewModel> implements NavigatorViewModelCreator {

  public ParentNavigatorViewModelCreator() {
    // Children are dispatched back through the navigator dispatcher, so the recursion covers the
    // whole subtree.
    super(NavigatorViewModelDispatcher.getInstance());
  }

  private static String getPath(AppianScriptContext context, Value<Variant[]> path) {
    return path.toExpression(12, context);
  }

  protected static String getPath(ViewModelCreatorParameters params) {
    return getPath(params.getContext(), params.getPath());
  }

  /**
   * Drops the last path element, so a path of [x, y] gives the text of [x]; an empty root path is
   * rendered unchanged.
   */
  protected static String getParentPath(ViewModelCreatorParameters params) {
    Value<Variant[]> pathValue = params.getPath();
    Variant[] path = pathValue.getValue();
    if (path.length > 0) {
      path = ArrayUtils.remove(path, path.length - 1);
      pathValue = Type.LIST_OF_VARIANT.valueOf(path);
    }
    return getPath(params.getContext(), pathValue);
  }

  protected static NavigatorViewModel createChildNavigatorViewModel(ViewModelCreatorParameters params) {
    // Leaf-style node: its value is its own path, its selection value is the parent's path, and
    // its label is the parse model's raw value.
    return NavigatorViewModel.create(params)
        .setValue(getPath(params))
        .setSelectionValue(getParentPath(params))
        .setPrimaryText(params.getCurrentParseModel().getValue());
  }

  protected List<NavigatorViewModel> createNavigatorViewModelChildren(ViewModelCreatorParameters params)
      throws ScriptException {
    ParseModel currentParseModel = params.getCurrentParseModel();
    List<NavigatorViewModel> viewModels = createChildViewModels(params);
    List<ParseModel> children = currentParseModel.getChildren();
    Locale locale = params.getContext().getLocale();
    // List parents skip relabeling, so list items keep their own labels. The loop index lines up
    // with children because createChildViewModels makes one view model per child, in order.
    if (!currentParseModel.isList()) {
      for (int it = 0; it < viewModels.size(); it++) {
        ParseModel childParseModel = children.get(it);
        String friendlyName = GetParameterDisplayNameAppianInternal.getParameterDisplayName(currentParseModel, childParseModel, locale);
        updateNavigatorViewModel(viewModels.get(it), currentParseModel, childParseModel, friendlyName);
      }
    }
    return viewModels;
  }

  private static void updateNavigatorViewModel(NavigatorViewModel vm, ParseModel parent, ParseModel currentModel, String friendlyName) {
    // PARAMETER by default; only a system rule input whose metadata has suggestions becomes
    // COMPONENT_PARAMETER.
    NavigatorViewModel.NavigatorViewModelType primaryType = NavigatorViewModel.NavigatorViewModelType.PARAMETER;
    if (parent.isSystemRule()) {
      Optional<RuleInputEntry> ruleInputEntry = SystemRuleMetadata.getRuleInputEntry(parent, currentModel);
      if (ruleInputEntry.isPresent() && ruleInputEntry.get().hasSuggestions()) {
        primaryType = NavigatorViewModel.NavigatorViewModelType.COMPONENT_PARAMETER;
      }
    }
    // do not unpack list and unlimited parents
    if (isNonEmptyList(currentModel) && !currentModel.isUnlimitedParam()) {
      vm.setPrimaryText(friendlyName).setPrimaryType(primaryType);
    } else {
      // Other children keep their own description below the parameter name; for example, a child
      // labelled if/FUNCTION moves to the secondary slot under the friendly name.
      vm.shiftDownTextAndTypes(friendlyName, primaryType);
    }
  }

  private static boolean isNonEmptyList(ParseModel pm) {
    return pm.isList() && pm.getChildCount() > 0;
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params)
      throws ScriptException {
    List<NavigatorViewModel> childViewModels = createNavigatorViewModelChildren(params);
    // An open or visible child opens this node. Since this node's isOpenByDefault then reads true,
    // the effect carries up through ancestors built by this class.
    boolean isChildOpen = false;
    for (NavigatorViewModel child : childViewModels) {
      if (child.isOpenByDefault() || child.isVisibleByDefault()) {
        isChildOpen = true;
        break;
      }
    }
    ParseModel currentParseModel = params.getCurrentParseModel();
    String path = getPath(params);
    return NavigatorViewModel.create(params)
        .setValue(path)
        .setSelectionValue(path)
        .setPrimaryText(
            GetNodeTypeDisplayNameAppianInternal.getNodeTypeDisplayName(params.getParentParseModel(),
                currentParseModel, params.getContext().getLocale()))
        .setPrimaryType(getPrimaryType(currentParseModel))
        .setChildren(childViewModels)
        .setOpenByDefault(isChildOpen);
  }

  private NavigatorViewModel.NavigatorViewModelType getPrimaryType(ParseModel currModel) {
    if (currModel.isFunction()) {
      return NavigatorViewModel.NavigatorViewModelType.FUNCTION;
    }
    if (currModel.isList()) {
      return NavigatorViewModel.NavigatorViewModelType.LIST;
    }
    // Other node kinds get no type, which leaves no primaryType key in the JSON.
    return null;
  }
}
