/*
 * Base for creators that build a whole config panel from a parent node.
 * createConfigPanelParentViewModel first asks the ancestor link creator for a link, which may be
 * null. It then asks the subclass for the child view models and wraps both in a
 * ConfigPanelParentViewModel. updateChildConfigPaneViewModels labels child view models after they
 * are built.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.server.fn.designview.GetParameterDisplayNameAppianInternal;
import com.torneno.core.data.parsemodel.ParseModel;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public abstract class ConfigPanelParentViewModelCreator extends ParentViewModelCreator<BaseConfigPanelViewModel> {

  public ConfigPanelParentViewModelCreator(ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher) {
    super(dispatcher);
  }

  public abstract List<? extends ConfigPanelViewModel> createConfigPanelViewModel(ViewModelCreatorParameters creatorParameters) throws ScriptException;

  /**
   * Overridable so a subclass can supply a different ancestor link creator; by default it is the
   * shared singleton.
   */
  protected DesignViewAncestorLinkViewModelCreator getAncestorLinkViewModelCreator() {
    return DesignViewAncestorLinkViewModelCreator.getInstance();
  }

  public ConfigPanelParentViewModel createConfigPanelParentViewModel(ViewModelCreatorParameters creatorParameters) throws ScriptException {
    DesignViewAncestorLinkViewModel designViewAncestorLinkViewModel = getAncestorLinkViewModelCreator().create(creatorParameters);

    return new ConfigPanelParentViewModel(designViewAncestorLinkViewModel, createConfigPanelViewModel(creatorParameters));
  }

  /**
   * Children and view models are paired by index, so the list needs at least as many entries as
   * the parent has children; a shorter list throws IndexOutOfBoundsException. Each view model, and
   * its edit action if present, is titled with the parameter's display name.
   */
  protected static void updateChildConfigPaneViewModels(ParseModel<ParseModel> parentParseModel, List<BaseConfigPanelViewModel> baseConfigPanelViewModels, Locale locale) {
    List<ParseModel> children = parentParseModel.getChildren();
    for (int i = 0; i < children.size(); i++) {
      ParseModel child = children.get(i);
      BaseConfigPanelViewModel configPanelViewModel = baseConfigPanelViewModels.get(i);

      String friendlyParameterName = GetParameterDisplayNameAppianInternal.getParameterDisplayName(parentParseModel, child, locale);

      configPanelViewModel.setTitle(friendlyParameterName).setElementName(child.getElementName());

      Optional<EditSecondaryActionViewModel> editAction = configPanelViewModel.getEditAction();
      editAction.ifPresent(e -> e.setTitle(friendlyParameterName));
    }
  }
}
