/*
 * Navigator creator for positional nodes. All tree building comes from
 * ParentNavigatorViewModelCreator; this class adds only the handles test and one shared instance.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModelNodeType;

public final class PositionalNavigatorViewModelCreator extends ParentNavigatorViewModelCreator {

  private static final PositionalNavigatorViewModelCreator INSTANCE = new PositionalNavigatorViewModelCreator();

  private PositionalNavigatorViewModelCreator(){}

  public static PositionalNavigatorViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType type) {
    return type == ParseModelNodeType.POSITIONAL;
  }
}
