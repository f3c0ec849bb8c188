/*
 * Builds the config-panel entry for an editable link that shows an expression's text. The base
 * class supplies the common fields, and build0 adds the value string and an edit-icon flag.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;

final class EditLinkViewModel extends BaseConfigPanelViewModel<EditLinkViewModel> {

    public static final String UI_RULE = "expd_designView_editLinkView";

    private String value;

    private boolean editIconEnabled;

    private static final String VALUE_KEY = "value";
    private static final String EDIT_ICON_ENABLED_KEY = "editIconEnabled";

    public EditLinkViewModel(String value, ParseModel parseModel) {
        super(parseModel);
        // A null value is stored as the empty string, so build0 never emits a null text.
        this.value = (value == null) ? "" : value;
        // The icon stays off until setEditIconEnabled is called; that setter returns this so it
        // can be chained after construction.
        this.editIconEnabled = false;
    }

    public EditLinkViewModel setEditIconEnabled(boolean editIconEnabled) {
        this.editIconEnabled = editIconEnabled;
        return this;
    }

    public boolean isEditIconEnabled() {
        return editIconEnabled;
    }

    @Override
    protected String getUiRule() {
        return UI_RULE;
    }

    @Override
    protected Value<Dictionary> build0(FluentDictionary viewModel) {

        return viewModel
                .put(VALUE_KEY, Type.STRING.valueOf(value))
                .put(EDIT_ICON_ENABLED_KEY, Type.getBooleanValue(editIconEnabled))
                .toValue();
    }

    @Override
    public String toString() {
        // Adds only the value to the base description; the edit-icon flag is not printed.
        return new StringBuilder(super.toString()).append(System.lineSeparator())
                .append("value: " + value)
                .toString();
    }
}
