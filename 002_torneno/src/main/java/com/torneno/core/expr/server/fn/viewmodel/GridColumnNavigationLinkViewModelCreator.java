/*
 * Labels gridLayoutColumn system-rule nodes for both the config-panel link and the navigator tree.
 * createGridColumnLinkLabel gathers two optional parts: the column label text and a bracketed
 * component name. When both are missing it falls back to the bracketed friendly name of
 * gridLayoutColumn. The link joins the parts into one string, while the navigator places them in
 * its primary and secondary slots. Each call computes the label afresh from the current parse
 * model and locale, keeping no state between calls.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.designview.GetFriendlyNameAppianInternal;
import com.torneno.core.expr.server.fn.designview.GetNodeDisplayNameAppianInternal;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;

import java.util.Locale;
import java.util.Optional;

/*
 *  Creates a NavigationLinkViewModel for a gridLayoutColumn system rule.
*/

public final class GridColumnNavigationLinkViewModelCreator extends NavigationLinkViewModelCreator implements NavigatorViewModelCreator {

  private static final String COMPONENT = "component";
  private static final String EXPRESSION_KEY = "expression";
  private static final String GRID_LAYOUT_COLUMN_SYS_RULE = "gridLayoutColumn";
  private static final String VIEW_MODEL_CREATOR_RESOURCE_BUNDLE = "text.java.com.torneno.core.expd.expd_viewmodelcreator";

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType parseModelNodeType) {
      ParseModel child = params.getCurrentParseModel();
      // Requires both the parent's navigation-link test and a case-insensitive gridLayoutColumn
      // rule name.
      return super.handles(params, parseModelNodeType) && child.isSystemRule() &&
                  GRID_LAYOUT_COLUMN_SYS_RULE.equalsIgnoreCase(child.getName());
  }

  @Override
  public BaseConfigPanelViewModel getLinkViewModelCreator(EvalPath evalPath, AppianScriptContext context, ParseModel parent, ParseModel systemChild, Value<Variant[]> path)
      throws ScriptException {

      String gridColumnLabel = getLinkLabel(evalPath, context, parent, systemChild);

      // Only columns passed as an unlimited parameter get a delete option on the link.
      boolean addDelete = systemChild.isUnlimitedParam();

      return new NavigationLinkViewModel(gridColumnLabel,
                                NavigationLinkViewModel.NavigationLinkStyleType.ARROW_ONLY, systemChild)
                                .setPath(path)
                                .setIsUnlimitedParam(addDelete);
  }

  @Override
  protected String getLinkLabel(EvalPath evalPath, AppianScriptContext context, ParseModel parseModelParent, ParseModel childSysRule)
      throws ScriptException {
      // Because of the fallback in createGridColumnLinkLabel, at least one of the two parts is
      // present here.
      GridColumnLinkLabel linkLabel = createGridColumnLinkLabel(evalPath, context, childSysRule);

        // Joins the column label and component name, e.g. "Column Label (Component Name)"
      return createGridColumnLinkLabel(linkLabel.columnLabelText, linkLabel.componentNameText);
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params) throws ScriptException {
      // Built before the keyworded navigator model so that its parts can overwrite that model's
      // texts and types.
      GridColumnLinkLabel linkLabel = createGridColumnLinkLabel(params);

      NavigatorViewModel viewModel = KeywordedNavigatorViewModelCreator.getInstance()
              .createNavigatorViewModel(params);

      // If we have a component name text, use it as the secondary text; otherwise clear the secondary text and type.
      if (linkLabel.componentNameText.isPresent()) {
          viewModel.setSecondaryText(linkLabel.componentNameText.get()).setSecondaryType(NavigatorViewModel.NavigatorViewModelType.COMPONENT);
      } else {
          // Secondary text and type are both cleared so nothing from the keyworded model lingers
          // when no component is assigned.
          viewModel.setSecondaryText(null).setSecondaryType(null);
      }

      // If we have a column label text, we prefer to make it our primary text.
      // Otherwise, the secondary text and type are shifted up.
      if (linkLabel.columnLabelText.isPresent()) {
          // A default label is typed as COMPONENT, a real column label as COMPONENT_LABEL
          viewModel.setPrimaryText(linkLabel.columnLabelText.get()).setPrimaryType(linkLabel.defaultLabelUsed
                  ? NavigatorViewModel.NavigatorViewModelType.COMPONENT
                  : NavigatorViewModel.NavigatorViewModelType.COMPONENT_LABEL);
      } else {
          viewModel.shiftUpTextAndTypes();
      }

      // Grid column entries start collapsed in the navigator.
      return viewModel.setOpenByDefault(false);
  }

    // Joins the column label and component text with a space, using whichever of them is present
  private static String createGridColumnLinkLabel(Optional<String> columnLabelText, Optional<String> componentText) {
      // With label "Name" and component "(Text Field)" the result is "Name (Text Field)". With
      // only one part the result is that part alone, and with neither it is the empty string.
      StringBuilder sb = new StringBuilder();
      if (columnLabelText.isPresent() && componentText.isPresent()) {
          sb.append(columnLabelText.get());
          sb.append(" ");
          sb.append(componentText.get());
      } else if (columnLabelText.isPresent()) {
          sb.append(columnLabelText.get());
      } else if (componentText.isPresent()) {
          sb.append(componentText.get());
      }
      return sb.toString();
  }

  private GridColumnLinkLabel createGridColumnLinkLabel(ViewModelCreatorParameters params) throws ScriptException {
      return createGridColumnLinkLabel(params.getEvalPath(), params.getContext(), params.getCurrentParseModel());
  }

  private GridColumnLinkLabel createGridColumnLinkLabel(EvalPath evalPath, AppianScriptContext context, ParseModel currentParseModel)
      throws ScriptException {

      GridColumnLinkLabel linkLabel = new GridColumnLinkLabel();
      Locale locale = context.getLocale();

      // 0. Set up the "defaultRuleName", which is bracketed
      String expressionText = ResourceFromBundleAppianInternal.getInternationalizedValue(VIEW_MODEL_CREATOR_RESOURCE_BUNDLE, EXPRESSION_KEY, locale);
      // The localized expression word in square brackets is handed to the label lookup; the
      // unbracketed word is reused as component text for non-rule components.
      String defaultRuleName = "[" + expressionText + "]";

      // 1. Retrieve the column label from the child system rule
      Optional<String> columnLabelText = ViewModelCreatorHelper.getLabelNodeText(evalPath, context, currentParseModel, defaultRuleName);

      // 2. Retrieve the assigned component from the child system rule
      Optional<String> componentNameText = getComponentNameText(currentParseModel, expressionText, locale);


      // The fallback applies only when both parts are missing. componentNameText then stays empty,
      // and defaultLabelUsed makes the navigator type this label as a component rather than a
      // column label.
      if (!columnLabelText.isPresent() && !componentNameText.isPresent()) {

          // No column label and no component assigned. Use a default rule name for "gridLayoutColumn"
          linkLabel.defaultLabelUsed = true;
          linkLabel.columnLabelText = Optional.of("[" + GetFriendlyNameAppianInternal.getFriendlyName(GRID_LAYOUT_COLUMN_SYS_RULE, context.getLocale()) + "]");
      } else {
          // At least one of column label or componentName present.
          linkLabel.columnLabelText = columnLabelText;
          linkLabel.componentNameText = componentNameText;
      }

      return linkLabel;
  }

  private Optional<String> getComponentNameText(ParseModel currentParseModel, String expressionText, Locale locale) {
      // A missing component key, or a lookup that still throws, gives no component text instead of
      // an error.
      if (currentParseModel.hasChildWithKey(COMPONENT)) {
          try {
              ParseModel componentParam = currentParseModel.getChildByKey(COMPONENT);
              return getComponentText(currentParseModel, componentParam, expressionText, locale);

          }
          catch (KeyNotFoundException e) {
              return Optional.empty();
          }
      }
      return Optional.empty();
  }

  private static Optional<String> getComponentText(ParseModel currentParseModel, ParseModel componentParam,
          String expressionText, Locale locale) {
      Optional<String> componentName = Optional.ofNullable(GetNodeDisplayNameAppianInternal.getNodeDisplayName(currentParseModel, componentParam, locale));

      // A null display name gives no component text. A system-rule component shows its own display
      // name in parentheses, such as "(Text Field)"; any other component shows the localized
      // expression word in parentheses instead.
      if (componentName.isPresent()) {
          if (componentParam.isSystemRule()) {
              return Optional.of("(" + componentName.get() + ")");
          } else {
              return Optional.of("(" + expressionText + ")");
          }
      } else {
          return Optional.empty();
      }
  }

  /**
   * Mutable holder for the two label parts; both start empty, and defaultLabelUsed is true only
   * for the fallback label.
   */
  private static final class GridColumnLinkLabel {
      private Optional<String> columnLabelText = Optional.empty();
      private Optional<String> componentNameText = Optional.empty();
      private boolean defaultLabelUsed = false;
  }
}
