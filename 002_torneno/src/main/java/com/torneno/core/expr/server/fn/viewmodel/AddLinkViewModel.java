/*
 * Builds the view model for an "add item" link in a design view config panel. The constructor
 * captures the update operation, the object path of the target node and an optional suggestion
 * category, rejecting nulls. build then writes them as a nested dictionary under the "value" key
 * of the dictionary it is given. The panel always uses the dark ID style and the fixed UI rule
 * returned by getUiRule.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.exprdesigner.UpdateParseModelOperation;
import com.torneno.exprdesigner.sysrulemetadata.SuggestionCategory;
import com.torneno.core.expr.portable.cdt.DesignViewEntryContainerStyle;
import com.google.common.base.Preconditions;

import java.util.Optional;

final class AddLinkViewModel extends ConfigPanelViewModel {
	private static final String ACTION_KEY = "action";
	private static final String PATH_KEY = "path";
	private static final String SUGGESTIONS_KEY = "suggestions";
	private static final String VALUE_KEY = "value";

	private UpdateParseModelOperation action;
	private Object[] path;
	private Optional<SuggestionCategory> suggestionCategory;

	public AddLinkViewModel(UpdateParseModelOperation action, Object[] path,
		Optional<SuggestionCategory> suggestionCategory) {
		// The style is set before the null checks, and Guava's checkNotNull throws
		// NullPointerException for any null argument, so a null input stops construction.
		this.setStyle(DesignViewEntryContainerStyle.ID_DARK);
		this.action = Preconditions.checkNotNull(action);
		this.path = Preconditions.checkNotNull(path);
		this.suggestionCategory = Preconditions.checkNotNull(suggestionCategory);
	}

	@Override
	protected String getUiRule() {
		return "expd_designView_addItemView";
	}

	@Override
	protected Value<Dictionary> build(FluentDictionary viewModel) {
		// An absent category becomes a null dictionary value rather than a missing entry, so the
		// "suggestions" key is written on every build.
		Value<Dictionary> suggestions = suggestionCategory.isPresent() ?
			suggestionCategory.get().toValue() : Type.DICTIONARY.nullValue();
		// The operation is sent by its name as a string, and the Object[] path is converted into a
		// variant path for the UI rule.
		FluentDictionary actionDictionary = FluentDictionary.create()
		  .put(ACTION_KEY, Type.STRING.valueOf(action.getName()))
		  .put(PATH_KEY, ParseModelUtils.convertObjectPathToVariantPath(path))
		  .put(SUGGESTIONS_KEY, suggestions);

		// The action data is nested under "value" and not merged into the top level of the view
		// model.
		return viewModel.put(VALUE_KEY, actionDictionary.toValue()).toValue();
	}

}
