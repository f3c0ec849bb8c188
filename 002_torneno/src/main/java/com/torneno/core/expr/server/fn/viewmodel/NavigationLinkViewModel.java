/*
 * Holds a config panel link that leads to a nested parse model node: the link's label and an icon
 * style. build0 writes both as strings under fixed keys, and toString appends them to the base
 * description.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.google.common.annotations.VisibleForTesting;

final class NavigationLinkViewModel extends BaseConfigPanelViewModel<NavigationLinkViewModel> {
  private final static String LINK_LABEL_KEY = "linkLabel";
  private final static String LINK_STYLE_KEY = "iconType";

  /**
   * Each style carries the icon identifier that is sent under the iconType key.
   */
  @VisibleForTesting
  enum NavigationLinkStyleType {
    COMPONENT_ICON("ID_UI_COMPONENT"),
    LIST_ICON("ID_LIST"),
    FUNCTION_ICON("ID_FN"),
    ARROW_ONLY("ID_ARROW_ONLY");

    private final String value;

    NavigationLinkStyleType(String typeName) {
      this.value = typeName;
    }

    public String getValue() {
      return value;
    }
  }

  private String linkLabel;
  private NavigationLinkStyleType linkStyle;

  public NavigationLinkViewModel(String linkLabel, NavigationLinkStyleType style, ParseModel parentParseModel) {
    super(parentParseModel);
    this.linkLabel = linkLabel;
    this.linkStyle = style;
  }

  @Override
  protected String getUiRule() {
    return "expd_designView_linkView";
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary viewModel) {
    // A null label or style is sent as an empty string, so both entries are always strings.
    return viewModel
        .put(LINK_LABEL_KEY, Type.STRING.valueOf(linkLabel == null ? "" : linkLabel))
        .put(LINK_STYLE_KEY, Type.STRING.valueOf(linkStyle == null ? "" : linkStyle.getValue()))
        .toValue();
  }

  @Override
  public String toString () {
    return
        new StringBuilder(super.toString()).append(System.lineSeparator())
            .append(LINK_LABEL_KEY + ": " + linkLabel + System.lineSeparator())
            .append(LINK_STYLE_KEY + ": " + linkStyle)
            .toString();
  }
}
