package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.util.FluentDictionary;
import com.google.common.annotations.VisibleForTesting;

/**
 * A link based view model for the design view parse tree
 *
 * &lt;pre&gt;
 * linkLabel: Text,
 *
 * iconType: Text,
 * &lt;/pre&gt;
 */
final class NavigationLinkViewModel extends ConfigPanelViewModel<NavigationLinkViewModel> {

  private static final String LINK_LABEL_KEY = "linkLabel";
  private static final String ICON_TYPE_KEY = "iconType";

  private String linkLabel;
  private NavigationLinkIconType iconType;

  /**
   * Icon types
   */
  @VisibleForTesting
  enum NavigationLinkIconType {
    /**
     * Each constant's value is the icon id emitted under the iconType key.
     */
    COMPONENT("ID_UI_COMPONENT"),
    LIST("ID_LIST"),
    FUNCTION("ID_FN");

    private final String value;

    private NavigationLinkIconType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  private NavigationLinkViewModel() {
  }

  public static NavigationLinkViewModel create() {
    return new NavigationLinkViewModel();
  }

  /**
   * (Optional) Set's the link label for this link view
   *
   * @param linkLabel
   */
  public NavigationLinkViewModel setLinkLabel(String linkLabel) {
    this.linkLabel = linkLabel;
    return this;
  }

  /**
   * (Optional) Set's the icon type for this link view
   *
   * @param iconType
   */
  public NavigationLinkViewModel setIconType(NavigationLinkIconType iconType) {
    this.iconType = iconType;
    return this;
  }

  @Override
  protected String getViewRule() {
    // Name of the view rule that renders this model.
    return "expd_designView_linkView";
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary builder) {
    // An unset label or icon is emitted as a null STRING value instead of being omitted.
    return builder.put(LINK_LABEL_KEY, Type.STRING.valueOf(linkLabel))
        .put(ICON_TYPE_KEY, Type.STRING.valueOf(iconType == null ? null : iconType.getValue()))
        .toValue();
  }

}
