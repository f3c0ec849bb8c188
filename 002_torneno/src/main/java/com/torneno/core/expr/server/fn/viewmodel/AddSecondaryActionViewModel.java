/*
 * Models an "add" secondary action for a config panel, with its suggestions taken from an optional
 * suggestion category. The constructor passes the path, enabled flag, locale and action key to the
 * parent and stores the category. The label and accessibility text are both looked up in one
 * resource bundle, keyed by the action key's name. Each lookup receives a friendly add name built
 * from the suggestions and the key's update operation name. build0 adds the suggestions dictionary
 * to the dictionary it is given.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.designview.GetFriendlyAddNameAppianInternal;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.sysrulemetadata.SuggestionCategory;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Optional;

/**
 * Secondary view model providing an add action
 */
class AddSecondaryActionViewModel extends SecondaryActionViewModel {
	/**
	 * Bundle for both the display label and the accessibility text; the action key name selects
	 * the entry.
	 */
	private static final String VIEW_MODEL_CREATOR_RESOURCE_BUNDLE = "text.java.com.torneno.core.expd.expd_viewmodelcreator";

	private static final String SUGGESTIONS_KEY = "suggestions";

	private Optional<SuggestionCategory> suggestionCategory;

	/**
	 * Guava's checkNotNull throws if the category is null; use Optional.empty() when there are no
	 * suggestions.
	 */
	protected AddSecondaryActionViewModel(Optional<SuggestionCategory> suggestionCategory, Object[] path, boolean enabled, Locale locale,
			SecondaryActionViewModelCollection.SecondaryActionKey key) {
		super(path, enabled, locale, key);
		this.suggestionCategory = Preconditions.checkNotNull(suggestionCategory);
	}

	/**
	 * The enabled flag is not used here, so enabled and disabled actions show the same label.
	 */
	@Override
	protected String getActionDisplayName(boolean enabled) {
		SecondaryActionViewModelCollection.SecondaryActionKey actionKey = getSecondaryActionKey();
		Locale locale = getLocale();
		Value<Dictionary> suggestions = getSuggestionsDictionary();
		// The friendly name comes from the suggestions (null when there is no category) and the
		// operation name, and is passed as the argument of the bundle entry.
		String friendlyAddName = GetFriendlyAddNameAppianInternal.getFriendlyAddName(suggestions, false, actionKey.getUpdateParseModelOperation().getName(), locale);
		return ResourceFromBundleAppianInternal.getInternationalizedValue(VIEW_MODEL_CREATOR_RESOURCE_BUNDLE, actionKey.getName(), locale, friendlyAddName);
	}

	@Override
	protected String getAccessibilityText(boolean enabled) {
		SecondaryActionViewModelCollection.SecondaryActionKey actionKey = getSecondaryActionKey();
		String actionKeyName = actionKey.getName();
		Locale locale = getLocale();
		String friendlyAddName = GetFriendlyAddNameAppianInternal.getFriendlyAddName(getSuggestionsDictionary(), false, actionKey.getUpdateParseModelOperation().getName(), locale);

		// Disabled actions read a separate bundle entry: a key named K becomes "KDisabled".
		if (!enabled) {
			actionKeyName += "Disabled";
		}

		return ResourceFromBundleAppianInternal.getInternationalizedValue(VIEW_MODEL_CREATOR_RESOURCE_BUNDLE, actionKeyName, locale, friendlyAddName);
	}

	@Override
	protected Value<Dictionary> build0(FluentDictionary value) {
		// Only suggestions are added here; the other action fields come from the parent class.
		return value.put(SUGGESTIONS_KEY, getSuggestionsDictionary()).toValue();
	}

    /**
     * Shared by the label, accessibility and build paths, so all three see a null dictionary when
     * the category is absent.
     */
    private Value<Dictionary> getSuggestionsDictionary(){
        return suggestionCategory.isPresent() ? suggestionCategory.get().toValue() : Type.DICTIONARY.nullValue();
    }
}
