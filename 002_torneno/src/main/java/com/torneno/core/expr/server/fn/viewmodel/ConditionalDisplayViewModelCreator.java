/*
 * Builds the config panel entry for the "visible" parameter of a system rule. handles accepts only
 * that case. createConfigPanelViewModel0 sorts the value into always shown (null, empty or a
 * literal true) or a condition. getSecondaryViewModel then picks the nested view model: an edit
 * link, a "false" expression for a literal false, or the dispatcher's result. Edit actions are
 * added here by hand, since createEditSecondaryAction turns off the default one.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.designview.ParseModelToExpression;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.google.common.collect.Sets;

import java.util.Optional;

public class ConditionalDisplayViewModelCreator implements ConfigPanelViewModelCreator {
  public static final String VIEWMODELCREATOR_BUNDLE = "text.java.com.torneno.core.expd.expd_viewmodelcreator";
  /**
   * The child dispatcher this creator belongs to, used to build the nested view model for
   * conditions that are neither empty nor a literal true or false.
   */
  private BaseViewModelDispatcher<ConfigPanelViewModelCreator, BaseConfigPanelViewModel> dispatcher;
  private static final String VISIBLE_PARAMETER = "visible";




  public ConditionalDisplayViewModelCreator(BaseViewModelDispatcher<ConfigPanelViewModelCreator, BaseConfigPanelViewModel> dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public boolean getIsResettable(BaseConfigPanelViewModel viewModel) {
    return false;
  }

  @Override
  public boolean createEditSecondaryAction() {
    return false;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType type) {
    ParseModel currentParseModel = params.getCurrentParseModel();
    ParseModel parentParseModel = params.getParentParseModel();

    // A null parent, or a parent that is not a system rule, never matches; the name check ignores
    // case, so "Visible" matches too.
    if (parentParseModel != null && parentParseModel.isSystemRule()) {
        return VISIBLE_PARAMETER.equalsIgnoreCase(currentParseModel.getElementName());
    }
    return false;
  }

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params) throws ScriptException {
    ParseModel currentParseModel = params.getCurrentParseModel();
    boolean alwaysShow = false;
    Value<?> currentValue = null;

    // Example: an empty list sets alwaysShow without evaluating anything; a literal evaluating to
    // false keeps alwaysShow false but stores Value.FALSE, which later selects overrideCheckbox.
    if (currentParseModel.isNullOrEmptyOrEmptyList()) {
      alwaysShow = true;
    }
    else if (currentParseModel.isLiteral()) {
      currentValue = ViewModelCreatorHelper.getDisplayValue(params.getEvalPath(), params.getContext(), currentParseModel);
      if (Value.TRUE.equals(currentValue)) {
        alwaysShow = true;
      }
    }

    // The expression is rendered from the parse model only for real conditions; always-shown
    // parameters get empty text.
    String expression = alwaysShow ? "" : ParseModelToExpression.getExpression(currentParseModel);
    BaseConfigPanelViewModel secondaryViewModel = getSecondaryViewModel(alwaysShow, currentValue, params);

    return new ConditionalDisplayViewModel(alwaysShow, secondaryViewModel, expression, params.getReadOnly(), currentParseModel).setPath(params.getPath());
  }

  private BaseConfigPanelViewModel getSecondaryViewModel(boolean alwaysShow, Value<?> currentValue, ViewModelCreatorParameters params) throws ScriptException {
    ParseModel currentParseModel = params.getCurrentParseModel();
    if (alwaysShow) {
      String editConditionLabel = ResourceFromBundleAppianInternal.getInternationalizedValue(VIEWMODELCREATOR_BUNDLE, "editCondition", params.getContext().getLocale());
      // A read-only panel gets no secondary view model in the always-shown case.
      if (params.getReadOnly()) {
        return null;
      }
      return new EditLinkViewModel(editConditionLabel, currentParseModel)
              .setPath(params.getPath())
              .addSecondaryAction(new EditSecondaryActionViewModel(false, currentParseModel.getPath(), params.getContext().getLocale()));
    }

    BaseConfigPanelViewModel viewModel;
    if (Value.FALSE.equals(currentValue)) {
      viewModel = overrideCheckbox(currentParseModel, params);
    } else {
      // handles depends only on params, so these same params would match this creator again; the
      // set passed along holds this creator's class.
      viewModel = dispatcher.dispatch(params, Sets.newHashSet(getClass()));
    }
    // Nested edit actions are forced to non-resettable, matching getIsResettable here.
    Optional<EditSecondaryActionViewModel> editAction = viewModel.getEditAction();
    editAction.ifPresent(e -> e.setIsResettable(false));
    return viewModel;
  }

  private BaseConfigPanelViewModel overrideCheckbox(ParseModel currentParseModel, ViewModelCreatorParameters params) {
    // A literal false is shown as the fixed expression "false", with an edit action only when the
    // panel is editable.
    BaseConfigPanelViewModel expressionViewModel = ExpressionViewModelCreator.getInstance().getExpressionModelWithDisplay("false", currentParseModel, params.getPath(), params.getReadOnly());
    if (!params.getReadOnly()) {
      expressionViewModel.addSecondaryAction(new EditSecondaryActionViewModel(false, currentParseModel.getPath(), params.getContext().getLocale()));
    }

    return expressionViewModel;
  }

}
