/*
 * Builds the config-panel view models for a POSITIONAL parse-model node, which is either a
 * function call's arguments or a list that is not a function. createConfigPanelViewModel flattens
 * the result of createConfigPanelPositionalViewModel into one list, with the child view models
 * first and the optional add link last. The inherited createChildViewModels builds the children,
 * and they are then decorated in place. List children get move, add and delete actions, a dark
 * style, a blank title and an index-based edit title. Function children go through the inherited
 * updateChildConfigPaneViewModels, and when the function is unlimited its unlimited parameters
 * also get positions and actions.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.SecondaryActionViewModelCollection.SecondaryActionKey;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.data.parsemodel.UnlimitedParameterPosition;
import com.torneno.exprdesigner.UpdateParseModelOperation;
import com.torneno.exprdesigner.sysrulemetadata.SuggestionCategory;
import com.torneno.core.expr.portable.cdt.DesignViewEntryContainerStyle;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class PositionalViewModelCreator extends ConfigPanelParentViewModelCreator {
  /**
   * Resource bundle and key used to build the localized "item" title shown on each list child's
   * edit action.
   */
  private static final String VIEW_MODEL_CREATOR_RESOURCE_BUNDLE = "text.java.com.torneno.core.expd.expd_viewmodelcreator";
  private static final String ITEM_KEY = "item";
  /**
   * Shared handler that looks up the suggestion category offered by the add actions and the add
   * link.
   */
  private static final ViewModelCreatorSuggestionParameterHandler suggestionHandler = ViewModelCreatorSuggestionParameterHandler.getInstance();

  public PositionalViewModelCreator(ViewModelDispatcher<BaseConfigPanelViewModel> viewModelDispatcher) {
    super(viewModelDispatcher);
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType type) {
    // Selection depends only on the node type; the parameters are ignored.
    return type == ParseModelNodeType.POSITIONAL;
  }

  @Override
  public List<ViewModelCreatorParameters.OptionalParameter> acceptedAdditionalParameters() {
    // Accepts every optional parameter that ViewModelCreatorParameters defines.
    return Lists.newArrayList(ViewModelCreatorParameters.OptionalParameter.values());
  }

  @Override
  public final List<? extends ConfigPanelViewModel> createConfigPanelViewModel(ViewModelCreatorParameters params) throws ScriptException {
    ConfigPanelPositionalViewModel positionalViewModel = createConfigPanelPositionalViewModel(params);
    List<ConfigPanelViewModel> allViewModels = Lists.newArrayList();

    // Order matters to the caller: all child entries come first and the add link, when present,
    // comes last.
    allViewModels.addAll(positionalViewModel.getChildViewModels());
    Optional<AddLinkViewModel> addLinkViewModel = positionalViewModel.getAddLinkViewModel();
    addLinkViewModel.ifPresent(v -> allViewModels.add(v));

    return allViewModels;
  }

  public ConfigPanelPositionalViewModel createConfigPanelPositionalViewModel(ViewModelCreatorParameters params)
      throws ScriptException {
    ParseModel currentParseModel = params.getCurrentParseModel();
    // Fetched once so that the add link and every per-child add action offer the same suggestion
    // category.
    Optional<SuggestionCategory> suggestionCategory = getSuggestions(params);
    List<ParseModel> childParseModels = currentParseModel.getChildren();
    List<BaseConfigPanelViewModel> childViewModels = Lists.newArrayList();

    // With no children, childViewModels stays an empty list and no decoration runs.
    if (childParseModels != null && !childParseModels.isEmpty()) {
      childViewModels = createChildViewModels(params);
      // The update steps pair parse-model children and view models by index, so
      // createChildViewModels must return one view model per child in the same order.
      updateChildViewModels(currentParseModel, childViewModels, suggestionCategory, params, params.getContext().getLocale());
    }

    Optional<AddLinkViewModel> addLinkViewModel = Optional.empty();
    // Only non-function lists in editable mode get an add link, because function arguments have a
    // fixed shape.
    if (!currentParseModel.isFunction() && !params.getReadOnly()) {
      AddLinkViewModel addLink = new AddLinkViewModel(
          UpdateParseModelOperation.ADD_BELOW,
          getAddLinkPath(childParseModels, currentParseModel),
          suggestionCategory);
      addLinkViewModel = Optional.of(addLink);
    }
    return new ConfigPanelPositionalViewModel(childViewModels, addLinkViewModel);
  }

  /**
   * The add link inserts below the last child, so it reuses that child's path. For an empty list
   * it targets the node's first slot: a node path of [a, 2] becomes [a, 2, 0].
   */
  private Object[] getAddLinkPath(List<ParseModel> childParseModels, ParseModel currentParseModel) {
    if (childParseModels.size() > 0) {
      return childParseModels.get(childParseModels.size() - 1).getPath();
    } else {
      List<Object> addPath = Lists.newArrayList(currentParseModel.getPath());
      addPath.add(0);
      return addPath.toArray();
    }
  }

  private static void updateChildViewModels(ParseModel parseModel, List<BaseConfigPanelViewModel> childViewModels,
      Optional<SuggestionCategory> suggestionCategory, ViewModelCreatorParameters params, Locale locale) {

    if (parseModel.isFunction()) {
      // The only caller passes params.getCurrentParseModel() as parseModel, so this is the same
      // node.
      updateChildConfigPaneViewModels(params.getCurrentParseModel(), childViewModels, locale);

      // Only unlimited functions get reorderable argument entries; the arguments of a fixed-arity
      // function keep just the inherited decoration.
      if (parseModel.isUnlimited()) {
        handleUnlimitedParameters(parseModel, childViewModels, suggestionCategory, params.getReadOnly(), locale);
      }
    } else {
      updateChildConfigPaneViewModelList(parseModel, childViewModels, suggestionCategory, params.getReadOnly(), locale);
    }
  }

  /**
   * Decorates each child of a non-function list. childViewModels must be at least as long as the
   * parse-model children, or get(i) throws.
   */
  private static void updateChildConfigPaneViewModelList(
      ParseModel parseModel, List<BaseConfigPanelViewModel> childViewModels, Optional<SuggestionCategory> suggestionCategory, boolean isReadOnly,
      Locale locale) {

    List<ParseModel> childParseModels = parseModel.getChildren();

    for (int i = 0; i < childParseModels.size(); i++) {
      ParseModel childParseModel = childParseModels.get(i);
      BaseConfigPanelViewModel childViewModel = childViewModels.get(i);
      // In read-only mode no secondary actions are added, but the style and title changes below
      // still apply.
      if (!isReadOnly) {
        populateActionsForList(parseModel, childParseModel, suggestionCategory, locale, childViewModel);
      }
      childViewModel.setStyle(DesignViewEntryContainerStyle.ID_DARK);

      // Clears the title of each child; its edit action is titled with the child's index instead
      childViewModel.setTitle("");
      // The edit action is optional, so children without one keep only the blank title.
      Optional<EditSecondaryActionViewModel> editAction = childViewModel.getEditAction();
      editAction.ifPresent(e -> setEditAction(childParseModel, locale, e));
    }
  }

  /**
   * Builds the edit title from the bundle's item text, with the child's element index as its
   * argument; for example index 3 yields the localized item text for 3. The title is also marked
   * not resettable.
   */
  private static void setEditAction(ParseModel childParseModel, Locale locale, EditSecondaryActionViewModel editAction) {
    String elementIndex = ResourceFromBundleAppianInternal.getInternationalizedValue(
        VIEW_MODEL_CREATOR_RESOURCE_BUNDLE, ITEM_KEY, locale, childParseModel.getElementIndex().toString());
    editAction.setTitle(elementIndex).setIsResettable(false);
  }

  /**
   * Collects only the unlimited-parameter children, in order, so positions are counted among those
   * children and not among all arguments. For example, one fixed parameter followed by three
   * unlimited ones gives the last three children the positions FIRST, MIDDLE and LAST.
   */
  private static void handleUnlimitedParameters(ParseModel currentParseModel, List<BaseConfigPanelViewModel> childViewModels,
      Optional<SuggestionCategory> suggestionCategory, boolean isReadOnly, Locale locale) {

    List<ParseModel> unlimitedChildParseModels = Lists.newArrayList();
    List<BaseConfigPanelViewModel> unlimitedChildViewModels = Lists.newArrayList();
    List<ParseModel> childParseModels = currentParseModel.getChildren();

    for (int i = 0; i < childParseModels.size(); i++) {
      ParseModel childParseModel = childParseModels.get(i);
      BaseConfigPanelViewModel childViewModel = childViewModels.get(i);

      if (childParseModel.isUnlimitedParam()) {
        childViewModel.setIsUnlimitedParam(true);
        unlimitedChildParseModels.add(childParseModel);
        unlimitedChildViewModels.add(childViewModel);
        // The edit action of an unlimited parameter cannot be reset
        makeNotResettable(childViewModel);
      }
    }
    // Positions must be set before actions are added, because populateActionsForUnlimited decides
    // its move flags from the stored position.
    setUnlimitedParamPositions(unlimitedChildViewModels);
    addUnlimitedParamActions(unlimitedChildParseModels, unlimitedChildViewModels, suggestionCategory, isReadOnly, locale);
  }

  private static void makeNotResettable(BaseConfigPanelViewModel childViewModel) {
    Optional<EditSecondaryActionViewModel> editAction = childViewModel.getEditAction();
    editAction.ifPresent(e -> e.setIsResettable(false));
  }

  private static void setUnlimitedParamPositions(List<BaseConfigPanelViewModel> childViewModels) {
    // Determine if the given parameter is the: First, Middle, or Last param.
    for (int i = 0; i < childViewModels.size(); i++) {
      // MIDDLE is the default, and the i == 0 test wins over the last-index test. One element is
      // therefore FIRST, two elements are FIRST and LAST, and four elements are FIRST, MIDDLE,
      // MIDDLE and LAST.
      UnlimitedParameterPosition pos = UnlimitedParameterPosition.MIDDLE;
      if (i == 0) {
        pos = UnlimitedParameterPosition.FIRST;
      } else if (i == childViewModels.size() - 1) {
        pos = UnlimitedParameterPosition.LAST;
      }

      BaseConfigPanelViewModel childViewModel = childViewModels.get(i);
      if (i > 0) {
        // Remove parameter names from all expandable unlimited parameters other than the first one.
        childViewModel.setTitle("");
      }
      childViewModel.setUnlimitedParameterPosition(pos);
    }
  }

  private static void addUnlimitedParamActions(List<ParseModel> unlimitedChildParseModels, List<BaseConfigPanelViewModel> unlimitedChildViewModels,
      Optional<SuggestionCategory> suggestionCategory, boolean isReadOnly, Locale locale) {

    // Counts only unlimited parameters, so a function with fixed arguments plus a single unlimited
    // one still has its moves disabled.
    boolean isOnlyChild = unlimitedChildParseModels.size() == 1;

    // Setup the actions for each child view model that is tied to an Unlimited parameter.
    // This includes style and the standard list of parameter options which includes: Move Up, Move Down,
    // Add Above, Add Below, and Delete.
    for (int i = 0; i < unlimitedChildViewModels.size(); i++) {
      final BaseConfigPanelViewModel childViewModel = unlimitedChildViewModels.get(i);
      // The dark style is applied even in read-only mode; only the actions are skipped.
      childViewModel.setStyle(DesignViewEntryContainerStyle.ID_DARK);

      if (!isReadOnly) {
        populateActionsForUnlimited(unlimitedChildParseModels.get(i), isOnlyChild, suggestionCategory, locale, childViewModel);
      }
    }
  }

  private Optional<SuggestionCategory> getSuggestions(ViewModelCreatorParameters params) throws ScriptException {
    return suggestionHandler.getSuggestions(params.getParseModelNavigator());
  }

  private static void populateActionsForList(ParseModel parseModel, ParseModel childParseModel,
      Optional<SuggestionCategory> suggestionCategory, Locale locale, BaseConfigPanelViewModel viewModel) {
    // For a list of three children, the first can move down only, the middle one can move both
    // ways and the last can move up only. A lone child can move neither way.
    boolean isOnlyChild = parseModel.getChildCount() == 1;
    boolean isFirstChild = childParseModel.isFirstChildOf(parseModel);
    boolean isLastChild = childParseModel.isLastChildOf(parseModel);
    boolean enableMoveUp = !isFirstChild && !isOnlyChild;
    boolean enableMoveDown = !isLastChild && !isOnlyChild;

    populateSecondaryActions(
        childParseModel, enableMoveUp,
        enableMoveDown, suggestionCategory, locale, viewModel);
  }

  private static void populateActionsForUnlimited(ParseModel childParseModel, boolean isOnlyChild, Optional<SuggestionCategory> suggestionCategory,
      Locale locale, BaseConfigPanelViewModel viewModel) {
    UnlimitedParameterPosition curPosition = viewModel.getUnlimitedParameterPosition();
    boolean isFirst = curPosition == UnlimitedParameterPosition.FIRST;
    boolean isMiddle = curPosition == UnlimitedParameterPosition.MIDDLE;
    boolean isLast = curPosition == UnlimitedParameterPosition.LAST;

    // The move flags come from the stored position. A single unlimited parameter is FIRST, so move
    // down would be enabled, but isOnlyChild disables both moves.
    boolean enableMoveUp = (isLast || isMiddle) && !isOnlyChild;
    boolean enableMoveDown = (isFirst || isMiddle) && !isOnlyChild;

    populateSecondaryActions(childParseModel, enableMoveUp, enableMoveDown, suggestionCategory, locale, viewModel);
  }

  /**
   * Adds five actions in a fixed order (move up, move down, add above, add below and delete), all
   * targeting the child's own path. Only the two moves can be disabled; the add actions carry the
   * shared suggestion category.
   */
  private static void populateSecondaryActions(ParseModel parseModel, boolean enableMoveUp, boolean enableMoveDown, Optional<SuggestionCategory> suggestionCategory, Locale locale, BaseConfigPanelViewModel viewModel) {
    Object[] path = parseModel.getPath();
    viewModel
        .addSecondaryAction(new StandardSecondaryActionViewModel(path, enableMoveUp, locale, SecondaryActionKey.MOVE_UP))
        .addSecondaryAction(new StandardSecondaryActionViewModel(path, enableMoveDown, locale, SecondaryActionKey.MOVE_DOWN))
        .addSecondaryAction(new AddSecondaryActionViewModel(suggestionCategory, path, true, locale, SecondaryActionKey.ADD_ABOVE))
        .addSecondaryAction(new AddSecondaryActionViewModel(suggestionCategory, path, true, locale, SecondaryActionKey.ADD_BELOW))
        .addSecondaryAction(new StandardSecondaryActionViewModel(path, true, locale, SecondaryActionKey.DELETE));


  }
}
