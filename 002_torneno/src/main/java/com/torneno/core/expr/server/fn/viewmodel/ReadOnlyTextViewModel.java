/*
 * View model that shows a fixed string read-only. build0 adds that string under the "value" key of
 * the dictionary passed in by the base class.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;

final class ReadOnlyTextViewModel extends BaseConfigPanelViewModel<ReadOnlyTextViewModel> {
  private static final String VALUE_KEY = "value";

  private String value;

  public ReadOnlyTextViewModel(String value, ParseModel parseModel) {
    super(parseModel);
    // A null input becomes an empty string, so build0 never stores a null string value.
    this.value = value == null ? "" : value;
  }

  @Override
  protected String getUiRule() {
    return "expd_designView_readOnlyTextView";
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary viewModel) {
    return viewModel.put(VALUE_KEY, Type.STRING.valueOf(value)).toValue();
  }
}
