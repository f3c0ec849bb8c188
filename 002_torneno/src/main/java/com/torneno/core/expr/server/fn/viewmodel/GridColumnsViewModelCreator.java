/*
 * Builds both the config panel and the navigator entries for the columns field of a grid layout
 * rule. handles() first uses the helper to confirm the node sits under a grid columns rule. It
 * then accepts only three shapes: a single column rule, a null literal, or a positional list of
 * column rules. createConfigPanelViewModel0 branches on the same three shapes. For the scalar and
 * list cases it attaches move up, move down and delete actions to each row. Navigator entries come
 * from the positional creator, with their selection set to the parent's path.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.exprdesigner.UpdateParseModelOperation;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Checks if the current parseModel is a list of GridLayoutColumns (or null)
 * The easiest way to do this is to look for a ParseModel with system rule recordGridLayoutColumns or gridLayoutColumns and columns as the current element
 * in the navigator tree.
 * We then verify that the current list is safe to navigate into. A list is safe to navigate into if all its children are GridLayoutColumns or a full
 * null.
 */
public class GridColumnsViewModelCreator implements ConfigPanelViewModelCreator, NavigatorViewModelCreator {

  /**
   * This constant and NULL_FUNCTION are spellings of null that isNullDefinition accepts as an
   * empty columns definition, alongside the plain literal "null".
   */
  public static final String NULL_FUNCTION_DOMAIN = "fn!null()";
  public static final String NULL_FUNCTION = "null()";
  private ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher;
  /**
   * Created on first call to getNavigationTreeInstance and then reused. It is wired to the config
   * panel child dispatcher.
   */
  private static GridColumnsViewModelCreator navigationInstance;
  private static final ViewModelCreatorSuggestionParameterHandler suggestionHandler = ViewModelCreatorSuggestionParameterHandler.getInstance();

  public GridColumnsViewModelCreator(
      ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher) {
    this.dispatcher = dispatcher;
  }


  public static GridColumnsViewModelCreator getNavigationTreeInstance() {
    if (navigationInstance == null) {
      navigationInstance = new GridColumnsViewModelCreator(ConfigPanelChildViewModelDispatcher.getInstance());
    }
    return navigationInstance;
  }

  /**
   * Returns false for any node outside a grid columns field, even if it is a column or a null
   * literal.
   */
  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType handledParseModelType) {

    ParseModel<ParseModel> parentParseModel = params.getParentParseModel();
    ParseModel<ParseModel> parseModel = params.getCurrentParseModel();
    if (!GridColumnsViewModelCreatorHelper.isGridColumnsField(parseModel, parentParseModel)) {
      return false;
    }

    // Only a grid column, a null definition or a list of grid columns
    return isScalarGridLayoutColumn(parseModel) || isNullDefinition(parseModel) || GridColumnsViewModelCreatorHelper.isArrayOfGridLayoutColumn(parseModel);
  }

  /**
   * Matches a lone gridLayoutColumn system rule that is not wrapped in a list. The rule name is
   * compared case-insensitively.
   */
  private boolean isScalarGridLayoutColumn(ParseModel<ParseModel> parseModel) {
    return parseModel.isSystemRule() && GridColumnsViewModelCreatorHelper.COLUMN_SYS_RULE.equalsIgnoreCase(parseModel.getName());
  }

  /**
   * The node must be a LITERAL. Its value is compared case-insensitively, so "NULL" or "Null()"
   * also count as null.
   */
  private boolean isNullDefinition(ParseModel<ParseModel> parseModel) {
    return ParseModelNodeType.LITERAL == parseModel.getType() &&
           ("null".equalsIgnoreCase(parseModel.getValue()) ||
            NULL_FUNCTION.equalsIgnoreCase(parseModel.getValue()) ||
            NULL_FUNCTION_DOMAIN.equalsIgnoreCase(parseModel.getValue()));
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params)
      throws ScriptException {
    return PositionalNavigatorViewModelCreator.getInstance()
        .createNavigatorViewModel(params)
        .setSelectionValue(ParentNavigatorViewModelCreator.getParentPath(params));
  }

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params)
          throws ScriptException {
    ParseModel<ParseModel> parseModel = params.getCurrentParseModel();

    GridColumnsViewModel viewModel;
    // The checks mirror handles(). A positional node is tested before the fallback, so an empty
    // list goes to the list branch. Only a null literal reaches the final branch.
    if (isScalarGridLayoutColumn(parseModel)) {
      viewModel = getViewModelForScalarColumns(params);
    } else if (parseModel.isPositional()) {
      viewModel = getViewModelForListOfColumns(params);
    } else {
      viewModel = getViewModelForNullColumns(params);
    }

    return viewModel.setPath(params.getPath());
  }

  @Override
  public boolean getIsResettable(BaseConfigPanelViewModel viewModel) {
    return true;
  }

  /**
   * A single column forms one row. Moving it is never enabled, and delete is enabled unless the
   * panel is read-only. The scalar case gets no add link.
   */
  private GridColumnsViewModel getViewModelForScalarColumns(ViewModelCreatorParameters params) throws ScriptException {
    BaseConfigPanelViewModel rowViewModel =  new GridColumnNavigationLinkViewModelCreator().createConfigPanelViewModel(params);
    ParseModel<ParseModel> currentParseModel = params.getCurrentParseModel();
    Object[] path = currentParseModel.getPath();
    Locale locale = params.getContext().getLocale();
    updateSecondaryActions(path, false, false, !params.getReadOnly(), locale, rowViewModel);
    return new GridColumnsViewModel(Lists.newArrayList(rowViewModel), Optional.empty(), currentParseModel);
  }

  private GridColumnsViewModel getViewModelForNullColumns(ViewModelCreatorParameters params) throws ScriptException {
    // In read-only mode the link is null, which Optional.ofNullable turns into an absent link. The
    // result then has no rows and no add link.
    AddLinkViewModel addColumnLinkViewModel = params.getReadOnly() ? null : new AddLinkViewModel(
        UpdateParseModelOperation.UPDATE,
        ParseModelUtils.convertVariantPathToObjectPath(params.getPath()),
        suggestionHandler.getSuggestions(params.getParseModelNavigator()));
    return new GridColumnsViewModel(Lists.newArrayList(), Optional.ofNullable(addColumnLinkViewModel), params.getCurrentParseModel());
  }


  /**
   * Child rows and the add link come from the positional creator built with this instance's
   * dispatcher. Only their secondary actions are changed here.
   */
  private GridColumnsViewModel getViewModelForListOfColumns(ViewModelCreatorParameters params) throws ScriptException {
    ConfigPanelPositionalViewModel positionalViewModel =  new PositionalViewModelCreator(dispatcher).createConfigPanelPositionalViewModel(params);
    List<BaseConfigPanelViewModel> childViewModels = positionalViewModel.getChildViewModels();
    ParseModel<ParseModel> currentParseModel = params.getCurrentParseModel();
    updateChildSecondaryActions(currentParseModel,
        childViewModels,
        params.getReadOnly(),
        params.getContext().getLocale());
    return new GridColumnsViewModel(childViewModels, positionalViewModel.getAddLinkViewModel(), currentParseModel);
  }

  private void updateChildSecondaryActions(ParseModel<ParseModel> parseModel, List<BaseConfigPanelViewModel> childViewModels,
      boolean readOnly,  Locale locale) {

    List<ParseModel> childParseModels = parseModel.getChildren();
    // View model i is paired with child parse model i, so the counts must match. Otherwise an
    // IllegalArgumentException is thrown.
    Preconditions.checkArgument(childViewModels.size() == childParseModels.size(), "There must be the same number of view models as parse models.");
    for (int i = 0; i < childParseModels.size(); i++) {
      Object[] path = childParseModels.get(i).getPath();
      // With three children and read-only off, row 0 has up disabled and down enabled, row 1 has
      // both enabled, and row 2 has down disabled. Read-only disables every action.
      boolean enableMoveUp = !readOnly && i > 0;
      boolean enableMoveDown = !readOnly && i < childParseModels.size() - 1;
      updateSecondaryActions(path, enableMoveUp, enableMoveDown, !readOnly, locale, childViewModels.get(i));
    }
  }

  private void updateSecondaryActions(Object[] path, boolean enableMoveUp, boolean enableMoveDown, boolean enableDelete,
      Locale locale, BaseConfigPanelViewModel viewModel) {
    // The edit action is removed first. Then three actions are added in a fixed order, move up,
    // move down and delete, all targeting the same path and each enabled by its own flag.
    viewModel.clearEditAction();
    viewModel
        .addSecondaryAction(new StandardSecondaryActionViewModel(path, enableMoveUp, locale, SecondaryActionViewModelCollection.SecondaryActionKey.MOVE_UP))
        .addSecondaryAction(new StandardSecondaryActionViewModel(path, enableMoveDown, locale, SecondaryActionViewModelCollection.SecondaryActionKey.MOVE_DOWN))
        .addSecondaryAction(new StandardSecondaryActionViewModel(path, enableDelete, locale, SecondaryActionViewModelCollection.SecondaryActionKey.DELETE));
  }

}
