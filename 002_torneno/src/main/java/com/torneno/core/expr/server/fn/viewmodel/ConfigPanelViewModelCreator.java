/*
 * Creators build the basic view model in createConfigPanelViewModel0. The default
 * createConfigPanelViewModel then adds an edit action unless the panel is read-only or
 * createEditSecondaryAction returns false.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.exprdesigner.ParseModelUtils;

public interface ConfigPanelViewModelCreator extends ViewModelCreator {

  BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters creatorParameters) throws ScriptException;

  default BaseConfigPanelViewModel createConfigPanelViewModel(ViewModelCreatorParameters creatorParameters) throws ScriptException {
    BaseConfigPanelViewModel basicViewModel = createConfigPanelViewModel0(creatorParameters);

    // A null result passes through untouched, with no edit action attached.
    if (basicViewModel == null) {
      return null;
    }

    if (!creatorParameters.getReadOnly() && createEditSecondaryAction()) {
      // Resettability comes from the creator, and the params' variant path is converted to an
      // object path for the action.
      basicViewModel.addSecondaryAction(new EditSecondaryActionViewModel(getIsResettable(basicViewModel), ParseModelUtils.convertVariantPathToObjectPath(creatorParameters.getPath()), creatorParameters.getContext().getLocale()));
    }

    return basicViewModel;
  }

  default boolean createEditSecondaryAction() {
    return true;
  }

  boolean getIsResettable(BaseConfigPanelViewModel basicViewModel);
}
