package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModel;

/**
 * This class represents the view model for the dropdown view.
 */
final class DropdownViewModel extends ChoiceSelectorViewModel {

    /**
     * UI rule name returned by getUiRule; all other behaviour comes from ChoiceSelectorViewModel.
     */
    private static final String UI_RULE_NAME = "expd_designView_dropdownView";

    public DropdownViewModel(ParseModel parseModel) {
        super(parseModel);
    }

    @Override
    protected String getUiRule() {
        return UI_RULE_NAME;
    }
}
