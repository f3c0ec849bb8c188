package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.google.common.base.Strings;

/**
 * This class implements the logic that gathers data from the current
 * ParseModel and produces a view model describing the details of how
 * the ConfigPanel should be displayed in the IDE.
 */
public final class ExpressionViewModelCreator implements ConfigPanelViewModelCreator, NavigatorViewModelCreator {

    /**
     * Single shared instance; the constructor is private.
     */
    private static final ExpressionViewModelCreator INSTANCE = new ExpressionViewModelCreator();

    private ExpressionViewModelCreator() {
    }

    public static ExpressionViewModelCreator getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType parseModelNodeType) {
        // Handles EXPRESSION nodes only.
        return parseModelNodeType == ParseModelNodeType.EXPRESSION;
    }

    @Override
    public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params) {
        return getExpressionViewModel(params.getCurrentParseModel(), params.getPath(), params.getReadOnly());
    }
    
    @Override
    public boolean getIsResettable(BaseConfigPanelViewModel parentViewModel) {
        // Always resettable, whatever the parent view model is.
        return true;
    }

    /**
     * Returns either a ReadOnlyTextViewModel or an EditLinkViewModel, depending on the readOnly flag,
     * or null if the parse model is null.
     */
    public BaseConfigPanelViewModel getExpressionViewModel(ParseModel parseModel,
                                                           Value<Variant[]> path,
                                                           boolean readOnly) {
        if (null == parseModel) {
            return null;
        }

        String value = parseModel.getValue();
        // A null value displays as an empty string; otherwise surrounding whitespace is trimmed,
        // e.g. "  a + b " becomes "a + b".
        String display = (value == null) ? "" : value.trim();
        return getExpressionModelWithDisplay(display, parseModel, path, readOnly);
    }

    /**
     * Creates a NavigatorViewModel representing the Expression component for the given ParseModel and path/selected values.
     * 
     * @param params
     *            encapsulates all argument to the ViewModelCreator including the CurrentParseModel, path and selected path.
     * @return The generated NavigatorViewModel.
     */
    @Override
    public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params) {
        return ParentNavigatorViewModelCreator
                .createChildNavigatorViewModel(params)
                .setPrimaryType(NavigatorViewModel.NavigatorViewModelType.EXPRESSION);
    }

    /**
     * Returns either a ReadOnlyTextViewModel or an EditLinkViewModel, depending on the readOnly flag.
     */
    public BaseConfigPanelViewModel getExpressionModelWithDisplay(String display,
                                                                  ParseModel parseModel,
                                                                  Value<Variant[]> path,
                                                                  boolean readOnly) {
        BaseConfigPanelViewModel vm;

        if (readOnly) {
            // Read-only mode shows plain text with no edit link.
            vm = new ReadOnlyTextViewModel(display, parseModel).setPath(path);
        }
        else {
            // The icon check uses the raw, untrimmed value: a value of "  " enables the icon
            // although the display is empty.
            String value = parseModel.getValue();
            vm = new EditLinkViewModel(display, parseModel).setEditIconEnabled(!Strings.isNullOrEmpty(value)).setPath(path);
        }

        return vm;
    }
}
