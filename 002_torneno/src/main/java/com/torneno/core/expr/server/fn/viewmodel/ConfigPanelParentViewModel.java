package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

/**
 * Holds an optional DesignViewAncestorLinkViewModel and a collection of ConfigPanelViewModels.
 * 1. Single item view model: built from one config panel view model, with no ancestor link.
 * 2. Multi child view model: built from an ancestor link (possibly null) and a list of
 *                            config panel view models.
 */
public final class ConfigPanelParentViewModel {
  private static final String DESIGN_VIEW_ANCESTOR_LINK_VIEW_MODEL_KEY = "designViewAncestorLinkViewModel";
  private static final String CONFIG_PANEL_VIEW_MODELS_KEY = "configPanelViewModels";

  private Optional<DesignViewAncestorLinkViewModel> designViewAncestorLinkViewModel = Optional.empty();
  private List<? extends ConfigPanelViewModel> configPanelViewModels;

  public ConfigPanelParentViewModel(DesignViewAncestorLinkViewModel designViewAncestorLinkViewModel, List<? extends ConfigPanelViewModel> configPanelViewModels) {
    // A null link becomes an empty Optional, so build() leaves out the ancestor link key.
    this.designViewAncestorLinkViewModel = Optional.ofNullable(designViewAncestorLinkViewModel);
    this.configPanelViewModels = configPanelViewModels;
  }

  public ConfigPanelParentViewModel(ConfigPanelViewModel configPanelViewModel) {
    this.designViewAncestorLinkViewModel = Optional.empty();
    // Single-item form: no ancestor link, and the one view model is wrapped in a one-element list.
    this.configPanelViewModels = Lists.newArrayList(configPanelViewModel);
  }

  public Value<Dictionary> build() {
    FluentDictionary viewModel = FluentDictionary.create();

    // The ancestor link key is present only when a link exists, so readers must treat it as
    // optional.
    if (designViewAncestorLinkViewModel.isPresent()) {
      viewModel.put(DESIGN_VIEW_ANCESTOR_LINK_VIEW_MODEL_KEY, designViewAncestorLinkViewModel.get().createDesignViewAncestorLinkViewModel());
    }

    // The view models key is always written, even when the ancestor link is absent.
    return viewModel.put(CONFIG_PANEL_VIEW_MODELS_KEY, ViewModelCreatorHelper.convertToListValue(configPanelViewModels)).toValue();
  }
}
