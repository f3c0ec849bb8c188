/*
 * Holds the rows and the optional add-column link for the grid columns view in the config panel,
 * and serializes them into a dictionary through the builder that the base view model provides.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

/**
 *
 * Data structure:
 * {
 *   "rows": [{}],
 *   "addColumnLink": {},
 *   "uiRule": "designView_gridColumnsView"
 * }
 */
final class GridColumnsViewModel extends BaseConfigPanelViewModel<GridColumnsViewModel> {

    private static final String ROW_KEY = "rows";
    private static final String ADD_COLUMN_LINK_KEY = "addColumnLink";
    private List<BaseConfigPanelViewModel> rows;
    private Optional<AddLinkViewModel> addColumnLink;

    /**
     * Neither argument may be null, and null input throws a NullPointerException. When there is no
     * add link, pass Optional.empty() rather than null.
     */
    public GridColumnsViewModel(List<BaseConfigPanelViewModel> rows, Optional<AddLinkViewModel> addColumnLink, ParseModel parseModel) {
        super(parseModel);
        this.rows = Preconditions.checkNotNull(rows);
        this.addColumnLink = Preconditions.checkNotNull(addColumnLink);
    }

    @Override
    protected String getUiRule() {
        return "designView_gridColumnsView";
    }

    @Override
    protected Value<Dictionary> build0(FluentDictionary builder) {
        return builder.put(ROW_KEY, ViewModelCreatorHelper.convertToListValue(rows))
            .put(ADD_COLUMN_LINK_KEY, addColumnLink.isPresent()
                ? addColumnLink.get().build()
                : Type.DICTIONARY.nullValue())
            .toValue();
    }

    /**
     * Returns the list it was given, not a copy.
     */
    @VisibleForTesting
    List<BaseConfigPanelViewModel> getRows() {
      return rows;
    }
}
