/*
 * Registers the design-view view-model function under its own function id. It also supplies the
 * dispatcher that the base class uses: a parent config-panel dispatcher wrapping the shared child
 * dispatcher singleton.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

public class DesignViewViewModelCreatorAppianInternal extends DesignViewViewModelCreatorFunction {

    public static final String FN_NAME = "designView_viewModelCreator_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    @Override
    protected Id getFunctionId() {
        return FN_ID;
    }

    @Override
    protected ViewModelDispatcher<ConfigPanelParentViewModel> getViewModelDispatcher() {
        return new ConfigPanelParentViewModelDispatcher(ConfigPanelChildViewModelDispatcher.getInstance());
    }
}
