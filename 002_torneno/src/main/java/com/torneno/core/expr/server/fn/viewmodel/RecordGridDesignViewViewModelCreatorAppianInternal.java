/*
 * Record-grid variant of the design-view creator function. It reports its own function id and
 * pairs a parent dispatcher with the record-grid child dispatcher. It also passes the rule's
 * variables along as the sort-field browse data optional parameter.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

public class RecordGridDesignViewViewModelCreatorAppianInternal extends DesignViewViewModelCreatorFunction {
  public static final String FN_NAME = "rtd_designView_viewModelCreator_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  protected Id getFunctionId() {
    return FN_ID;
  }

  @Override
  protected ViewModelDispatcher<ConfigPanelParentViewModel> getViewModelDispatcher() {
    // A new parent dispatcher is made on each call, but it always wraps the shared record-grid
    // child dispatcher singleton.
    return new ConfigPanelParentViewModelDispatcher(
        RecordGridConfigPanelChildViewModelDispatcher.getInstance());
  }

  @Override
  protected Value<Dictionary> getOptionalParameters(Value<String> ruleName, Value<Dictionary> variables) {
    // Starts from the base class's optional parameters and adds the variables under the
    // SORT_FIELD_BROWSE_DATA key.
    return FluentDictionary.fromExistingDictionary(super.getOptionalParameters(ruleName, variables))
        .put(ViewModelCreatorParameters.OptionalParameter.SORT_FIELD_BROWSE_DATA.getKey(), variables)
        .toValue();
  }
}
