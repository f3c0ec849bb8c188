/*
 * Base for config panel view models that serialize to a dictionary. build seeds the dictionary
 * with a uiRule reference in the system domain, named by getUiRule, and with the style name. It
 * then passes the dictionary to the subclass hook, which adds its own entries.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.expr.portable.cdt.DesignViewEntryContainerStyle;
import com.google.common.base.Preconditions;

/**
 * A ConfigPanelViewModel is a view model abstraction for the contents of a config panel.
 */
public abstract class ConfigPanelViewModel {
  private static final String UI_RULE = "uiRule";
  private static final String STYLE_KEY = "style";
  /**
   * Defaults to ID_LIGHT; setStyle rejects null, so style is never null.
   */
  private DesignViewEntryContainerStyle style = DesignViewEntryContainerStyle.ID_LIGHT;

  protected ConfigPanelViewModel() {}

  protected abstract String getUiRule();

  protected abstract Value<Dictionary> build(FluentDictionary viewModel);

  public void setStyle(DesignViewEntryContainerStyle style) {
    this.style = Preconditions.checkNotNull(style);
  }

  public final Value<Dictionary> build() {
    FluentDictionary viewModel = FluentDictionary.create()
            .put(UI_RULE, Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, getUiRule())))
            .put(STYLE_KEY, Type.STRING.valueOf(style.toString()));

    return build(viewModel);
  }

  /**
   * Equality and the hash both come from the built dictionary, so models of different subclasses
   * are equal when they produce the same output; each call rebuilds the dictionary.
   */
  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null) || !(o instanceof ConfigPanelViewModel)) {
      return false;
    }
    ConfigPanelViewModel other = (ConfigPanelViewModel) o;
    return build().equals(other.build());
  }

  @Override
  public final int hashCode() {
    return build().hashCode();
  }

  @Override
  public String toString() {
    return UI_RULE + ": " + getUiRule()
            + System.lineSeparator() + STYLE_KEY + ": " + style;
  }
}
