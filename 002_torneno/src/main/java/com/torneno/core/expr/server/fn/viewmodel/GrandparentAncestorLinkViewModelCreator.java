package com.torneno.core.expr.server.fn.viewmodel;

// Overrides getPathNavigationLevel in DesignViewAncestorLinkViewModelCreator
// in order to set the navigation level to 2
public class GrandparentAncestorLinkViewModelCreator extends DesignViewAncestorLinkViewModelCreator {

    private static final GrandparentAncestorLinkViewModelCreator INSTANCE = new GrandparentAncestorLinkViewModelCreator();

    public static DesignViewAncestorLinkViewModelCreator getInstance() {
        return INSTANCE;
    }

    @Override
    protected int getPathNavigationLevel() {
        // Two levels up; GridColumnKeywordedViewModelCreator uses this as its required navigation
        // depth.
        return 2;
    }
}
