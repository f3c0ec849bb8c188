/*
 * Choice selector view model for radio buttons, differing from its parent only in the UI rule it
 * names.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModel;

public final class RadioButtonViewModel extends ChoiceSelectorViewModel {
  private static final String UI_RULE = "expd_designView_radioButtonView";

  public RadioButtonViewModel(ParseModel parseModel) {
    super(parseModel);
  }

  @Override
  protected String getUiRule() {
    return UI_RULE;
  }
}
