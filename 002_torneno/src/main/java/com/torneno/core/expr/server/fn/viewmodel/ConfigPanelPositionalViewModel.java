/*
 * Holds the child view models of a positional parameter list together with an optional add link.
 * Both arguments must be non-null, so a missing add link is passed as Optional.empty(). The
 * getters return the stored references as given.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

public class ConfigPanelPositionalViewModel {
  private List<BaseConfigPanelViewModel> childViewModels;
  private Optional<AddLinkViewModel> addLinkViewModel;

  public ConfigPanelPositionalViewModel(List<BaseConfigPanelViewModel> childViewModels, Optional<AddLinkViewModel> addLinkViewModel) {
    Preconditions.checkNotNull(childViewModels);
    Preconditions.checkNotNull(addLinkViewModel);

    this.childViewModels = childViewModels;
    this.addLinkViewModel = addLinkViewModel;
  }

  public List<BaseConfigPanelViewModel> getChildViewModels() {
    return this.childViewModels;
  }

  public Optional<AddLinkViewModel> getAddLinkViewModel() {
    return this.addLinkViewModel;
  }
}
