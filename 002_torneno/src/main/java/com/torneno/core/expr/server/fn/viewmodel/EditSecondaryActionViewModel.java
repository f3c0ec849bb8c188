/*
 * Describes the EDIT secondary action for a node at a given path. It adds a title, a resettable
 * flag and a navigation level count to the fields that the parent action model builds.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

import java.util.Locale;

public class EditSecondaryActionViewModel extends StandardSecondaryActionViewModel {

    private static final String TITLE_KEY="title";
    private static final String IS_RESETTABLE_KEY="isResettable";
    private static final String NAVIGATION_LEVELS_KEY="navigationLevels";

    /**
     * Defaults are an empty title and one navigation level, kept until the fluent setters change
     * them; the resettable flag comes from the constructor.
     */
    private String title="";
    private boolean isResettable;
    private int navigationLevels = 1;

    public EditSecondaryActionViewModel(boolean isResettable, Object[] path, Locale locale) {
        super(path, true, locale, SecondaryActionViewModelCollection.SecondaryActionKey.EDIT);
        this.isResettable = isResettable;
    }

    public EditSecondaryActionViewModel setTitle(String title) {
        this.title = title;
        return this;
    }

    public EditSecondaryActionViewModel setIsResettable(boolean isResettable) {
        this.isResettable = isResettable;
        return this;
    }

    public EditSecondaryActionViewModel setLevels(int levels) {
        this.navigationLevels = levels;
        return this;
    }
    
    @Override
    protected String getAccessibilityText(boolean isContextAwareAddEnabled) {
        // Returns empty text whatever the context-aware-add flag is.
        return "";
    }
    
    @Override
    protected Value<Dictionary> build0(FluentDictionary value) {
        // The resettable flag is sent as the shared TRUE or FALSE values and the level count as an
        // integer value.
        return value.put(TITLE_KEY, Type.STRING.valueOf(title))
                .put(IS_RESETTABLE_KEY, isResettable ? Value.TRUE : Value.FALSE)
                .put(NAVIGATION_LEVELS_KEY, Type.INTEGER.valueOf(navigationLevels))
                .toValue();
    }
}
