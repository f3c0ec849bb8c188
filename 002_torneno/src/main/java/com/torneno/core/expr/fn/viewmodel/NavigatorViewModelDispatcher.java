package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.google.common.collect.Lists;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * This class should be used when we want to dispatch any {@code ParseModel} expressions for the Expression Navigator.
 * This dispatcher simply delegates control to the proper {@code NavigatorViewModelCreator} implementation.
 *
 */
public final class NavigatorViewModelDispatcher extends
        BaseViewModelDispatcher<NavigatorViewModelCreator, NavigatorViewModel> {

    /**
     * Created at class initialization, which also fetches every creator singleton listed below.
     */
    private static final NavigatorViewModelDispatcher INSTANCE = new NavigatorViewModelDispatcher();
    /**
     * This list is handed unchanged to BaseViewModelDispatcher through generateCreatorList. Moving
     * an entry changes the order in which creators are offered a parse model.
     */
    private List<NavigatorViewModelCreator> creatorList = Lists.newArrayList(KeywordedViewModelCreator.getInstance(),
            UnlimitedViewModelCreator.getInstance(), PositionalViewModelCreator.getInstance(),
            LiteralViewModelCreator.getInstance(), VariableViewModelCreator.getInstance(),
            ExpressionViewModelCreator.getInstance());

    /**
     * Private constructor to prevent creation of this class.
     */
    private NavigatorViewModelDispatcher() {
    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return {@code NavigatorViewModelDispatcher} singleton.
     */
    public static NavigatorViewModelDispatcher getInstance() {
        return INSTANCE;
    }

    /*
     * @see
     * com.torneno.core.expr.fn.viewmodel.BaseViewModelDispatcher#generateCreatorList()
     */
    @Override
    protected List<NavigatorViewModelCreator> generateCreatorList() {
        return creatorList;
    }

    /*
     * @see com.torneno.core.expr.fn.viewmodel.BaseViewModelDispatcher#dispatch(com.torneno
     * .core.expr.fn.viewmodel.ViewModelCreator, com.torneno.core.expr.EvalPath,
     * com.torneno.core.expr.AppianScriptContext,
     * com.torneno.core.expr.fn.viewmodel.ViewModelCreatorParameters)
     */
    @Override
    protected NavigatorViewModel dispatch(NavigatorViewModelCreator viewModelCreator, EvalPath evalPath,
            AppianScriptContext context, ViewModelCreatorParameters params) throws ScriptException {
        // Bridges the generic dispatcher to the navigator-specific creator method.
        return viewModelCreator.createNavigatorViewModel(evalPath, context, params);
    }
}
