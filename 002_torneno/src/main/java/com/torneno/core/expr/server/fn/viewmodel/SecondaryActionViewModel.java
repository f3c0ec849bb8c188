/*
 * Builds the dictionary value for one secondary action on a parse model node, and renders the same
 * data as text. build() puts the common entries into a FluentDictionary: the operation name, the
 * path converted by ParseModelUtils, the display name, the accessibility text, the style and the
 * enabled flag. It then hands that builder to the subclass's build0, which adds its own entries
 * and produces the inner value. The result is wrapped under "value" next to "isAddAction". The key
 * passed at construction decides both the action string and the add flag, and subclasses read the
 * locale through getLocale.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.viewmodel.SecondaryActionViewModelCollection.SecondaryActionKey;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.ParseModelUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * A "secondary action" has the following form:
 * SecondaryAction: [value: [action: STRING, path, actionDisplayName: STRING, accessibilityText: STRING, actionStyleName: STRING, enabled: BOOLEAN], isAddAction: BOOLEAN]
 * This class standardizes the format by allowing subclasses to implement subclass-specific logic
 */
abstract class SecondaryActionViewModel {

  private static final String ACTION_KEY = "action";
  private static final String PATH_KEY = "path";
  private static final String ACTION_DISPLAY_NAME_KEY = "actionDisplayName";
  private static final String ACCESSIBILITY_TEXT_KEY = "accessibilityText";
  private static final String ENABLED_KEY = "enabled";
  private static final String VALUE_KEY = "value";
  private static final String IS_ADD_ACTION_KEY = "isAddAction";
  private static final String ACTION_STYLE_KEY = "actionStyleName";

  /**
   * Node path in object form; build converts it to a variant path, while toString prints it with
   * Arrays.toString.
   */
  private Object[] path;
  private boolean enabled;
  private Locale locale;
  private SecondaryActionKey key;
  
  protected SecondaryActionViewModel(Object[] path, boolean enabled, Locale locale, SecondaryActionKey key) {
    this.path = path;
    this.enabled = enabled;
    this.locale = locale;
    this.key = key;
  }

  protected SecondaryActionKey getSecondaryActionKey() {
    return key;
  }

  /**
   * Both text hooks receive the enabled flag, so a subclass can return different wording for a
   * disabled action.
   */
  protected abstract String getActionDisplayName(boolean enabled);
  protected abstract String getAccessibilityText(boolean enabled);
  protected abstract Value<Dictionary> build0(FluentDictionary builder);

  protected Locale getLocale() {
    return locale;
  }
  
  /**
   * By default the style is the same operation name used for the action entry; a subclass may
   * override it to give a distinct style.
   */
  protected String getActionStyle() {
    return getSecondaryActionKey().getUpdateParseModelOperation().getName();
  }

  Value<Dictionary> build() {
    SecondaryActionKey actionKey = getSecondaryActionKey();
    // The common entries are already in the builder when build0 runs, so a subclass that returns
    // builder.put(...).toValue() keeps them, while returning a fresh dictionary would drop them.
    Value valueDictionary = build0(FluentDictionary.create()
        .put(ACTION_KEY, Type.STRING.valueOf(actionKey.getUpdateParseModelOperation().getName()))
        .put(PATH_KEY, ParseModelUtils.convertObjectPathToVariantPath(path))
        .put(ACTION_DISPLAY_NAME_KEY, Type.STRING.valueOf(getActionDisplayName(enabled)))
        .put(ACCESSIBILITY_TEXT_KEY, Type.STRING.valueOf(getAccessibilityText(enabled)))
        .put(ACTION_STYLE_KEY, Type.STRING.valueOf(getActionStyle()))
        .put(ENABLED_KEY, Type.BOOLEAN.valueOf(enabled ? 1 : 0))
    );

    // isAddAction sits beside value rather than inside it, and it is true only for the ADD_ABOVE
    // and ADD_BELOW keys.
    return FluentDictionary.create()
        .put(VALUE_KEY, valueDictionary)
        .put(IS_ADD_ACTION_KEY, Type.BOOLEAN.valueOf(actionKey.isAddAction() ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE))
        .toValue();
  }
  
  @Override
  public String toString() {
    SecondaryActionKey actionKey = getSecondaryActionKey();
    return
        "value:" + System.lineSeparator() + 
        "\taction: " + actionKey.getUpdateParseModelOperation().getName() + System.lineSeparator() +
        "\tpath: " + Arrays.toString(path) + System.lineSeparator() +
        "\tactionDisplayName: " + getActionDisplayName(enabled) + System.lineSeparator() +
        "\taccessibilityText: " + getAccessibilityText(enabled) + System.lineSeparator() +
        "\tenabled: " + enabled + System.lineSeparator() +
        "isAddAction: " + actionKey.isAddAction() + System.lineSeparator();
  }
}
