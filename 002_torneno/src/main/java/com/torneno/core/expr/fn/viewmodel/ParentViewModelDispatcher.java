package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.google.common.collect.Lists;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * This class should be used when we want to declare any {@code ParseModel} expressions as inputs to the parent view
 * model. This dispatcher simply delegates control to the proper {@code ConfigPanelViewModelCreator} implementation and
 * then generates child view models for the procured parentViewModel.
 */

public final class ParentViewModelDispatcher extends BaseViewModelDispatcher<ConfigPanelViewModelCreator, Value> {

    private static final ParentViewModelDispatcher INSTANCE = new ParentViewModelDispatcher();
    /**
     * Only keyworded and positional parse models are handled here; the navigator dispatcher offers
     * a longer list of creators.
     */
    private final List<ConfigPanelViewModelCreator> creatorList = Lists.newArrayList(
            KeywordedViewModelCreator.getInstance(), PositionalViewModelCreator.getInstance());

    private ParentViewModelDispatcher() {
        // The child dispatcher singleton is handed to the base class, so ChildViewModelDispatcher
        // is initialized when this singleton is built.
        super(ChildViewModelDispatcher.getInstance());
    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return {@code ParentViewModelDispatcher} singleton.
     */
    public static ParentViewModelDispatcher getInstance() {
        return INSTANCE;
    }

    /*
     * @see com.torneno.core.expr.fn.viewmodel.BaseViewModelDispatcher#dispatch(com.torneno
     * .core.expr.fn.viewmodel.ViewModelCreator, com.torneno.core.expr.EvalPath,
     * com.torneno.core.expr.AppianScriptContext,
     * com.torneno.core.expr.fn.viewmodel.ViewModelCreatorParameters)
     */
    @Override
    protected Value dispatch(ConfigPanelViewModelCreator viewModelCreator, EvalPath evalPath,
            AppianScriptContext context, ViewModelCreatorParameters params) throws ScriptException {
        // Returns the creator's config panel Value directly.
        return viewModelCreator.createConfigPanelViewModel(evalPath, context, params);
    }

    /*
     * @see
     * com.torneno.core.expr.fn.viewmodel.BaseViewModelDispatcher#generateCreatorList()
     */
    @Override
    protected List<ConfigPanelViewModelCreator> generateCreatorList() {
        return creatorList;
    }
}
