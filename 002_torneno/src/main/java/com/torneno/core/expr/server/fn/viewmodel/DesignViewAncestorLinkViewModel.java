/*
 * Immutable value for the link to an ancestor node shown above a config panel.
 * createDesignViewAncestorLinkViewModel turns its four fields into a dictionary under fixed keys.
 * equals and hashCode use the same four fields, so they stay consistent with each other.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.google.common.base.Objects;

public class DesignViewAncestorLinkViewModel {
  private static final String LABEL_KEY = "label";
  private static final String SECONDARY_LABEL_KEY = "secondaryLabel";
  private static final String PATH_KEY = "path";
  private static final String IS_SELECTED_KEY = "isSelected";

  private final String label;
  private final String secondaryLabel;
  /**
   * The ancestor's path in variant form; the creator compares it with the selected path to set
   * isSelected.
   */
  private final Value<Variant[]> path;
  private final boolean isSelected;


  public DesignViewAncestorLinkViewModel(String label, String secondaryLabel, Value<Variant[]> path, boolean isSelected) {
    this.label = label;
    this.secondaryLabel = secondaryLabel;
    this.path = path;
    this.isSelected = isSelected;
  }

  public Value createDesignViewAncestorLinkViewModel() {
    return FluentDictionary.create()
            .put(LABEL_KEY, Type.STRING.valueOf(this.label))
            .put(SECONDARY_LABEL_KEY, Type.STRING.valueOf(this.secondaryLabel))
            .put(PATH_KEY, this.path)
            .put(IS_SELECTED_KEY, Type.BOOLEAN.valueOf(isSelected ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE))
            .toValue();
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (other == null) {
      return false;
    }

    if (!(other instanceof DesignViewAncestorLinkViewModel)) {
      return false;
    }

    DesignViewAncestorLinkViewModel viewModel = (DesignViewAncestorLinkViewModel) other;

    // Objects.equal treats two null labels, or two null paths, as equal.
    return Objects.equal(viewModel.isSelected, isSelected) &&
            Objects.equal(viewModel.label, label) &&
            Objects.equal(viewModel.secondaryLabel, secondaryLabel) &&
            Objects.equal(viewModel.path, path);
  }

  @Override
  public final int hashCode() {
    // The hash covers the same four fields that equals compares.
    return Objects.hashCode(label, secondaryLabel, isSelected, path);
  }
}
