package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.Locale;

/**
 * An implementation of SecondaryActionViewModel which can be used for secondary actions which do
 * not have any additional configuration other than an enabled value.
 */
class StandardSecondaryActionViewModel extends SecondaryActionViewModel
{
  private static final String VIEW_MODEL_CREATOR_RESOURCE_BUNDLE = "text.java.com.torneno.core.expd.expd_viewmodelcreator";

  public StandardSecondaryActionViewModel(Object[] path, boolean enabled, Locale locale,
      SecondaryActionViewModelCollection.SecondaryActionKey secondaryActionKey)
  {
    super(path, enabled, locale, secondaryActionKey);
  }

  @Override
  protected String getActionDisplayName(boolean enabled)
  {
    // The action key's name is also the bundle key, and the enabled flag does not change the
    // display name.
    String actionKey = getSecondaryActionKey().getName();
    Locale locale = getLocale();
    return ResourceFromBundleAppianInternal.getInternationalizedValue(
        VIEW_MODEL_CREATOR_RESOURCE_BUNDLE,
        actionKey,
        locale);
  }

  @Override
  protected String getAccessibilityText(boolean enabled)
  {
    String actionKey = getSecondaryActionKey().getName();
    Locale locale = getLocale();

    // If this action is disabled, the resource bundle key is the action name with "Disabled"
    // appended to it.
    if (!enabled)
    {
      actionKey = actionKey + "Disabled";
    }
    return ResourceFromBundleAppianInternal.getInternationalizedValue(
        VIEW_MODEL_CREATOR_RESOURCE_BUNDLE,
        actionKey,
        locale);
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary value)
  {
    // Adds no entries beyond those the base builder already holds.
    return value.toValue();
  }
}
