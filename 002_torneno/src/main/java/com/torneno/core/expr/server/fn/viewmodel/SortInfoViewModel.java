/*
 * Config panel view model for a sortInfo call that carries the view models of its keyword
 * children. The creator attaches them through setChildren before building, and build0 writes them
 * under "children" as a list of dictionaries.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;

import java.util.List;

public class SortInfoViewModel extends BaseConfigPanelViewModel<SortInfoViewModel> {

  private static final String CHILDREN_KEY = "children";

  private List<? extends ConfigPanelViewModel> children;

  public SortInfoViewModel(ParseModel parseModel) {
    super(parseModel);
  }

  public SortInfoViewModel setChildren(List<? extends ConfigPanelViewModel> children) {
    this.children = children;
    return this;
  }

  public List<? extends ConfigPanelViewModel> getChildren() {
    return this.children;
  }

  @Override
  protected String getUiRule() {
    return "expd_sortInfoFieldView";
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary builder) {
    // With no children set, the entry is a typed null list of dictionaries instead of being left
    // out.
    return builder.put(CHILDREN_KEY, children == null ? Type.LIST_OF_DICTIONARY.nullValue() : ViewModelCreatorHelper.convertToListValue(children))
            .toValue();
  }

}
