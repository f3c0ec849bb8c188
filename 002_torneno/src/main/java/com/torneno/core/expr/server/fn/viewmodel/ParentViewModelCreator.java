package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.exprdesigner.ParseModelUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Base creator for parse models that have children. The view models of the children are created
 * by dispatching each child through the dispatcher given at construction.
 * @param <R> the type of view model produced for each child.
 */
public abstract class ParentViewModelCreator<R> implements ViewModelCreator {
  /**
   * Every child is dispatched through this dispatcher. It is never null, which the constructor
   * enforces.
   */
  private ViewModelDispatcher<R> viewModelDispatcher;

  /**
   * Concrete classes that create their view model from their children need to construct with the
   * dispatcher that should be used to generate the view models of their children.
   * @param dispatcher dispatcher that will generate all the children view models.
   */
  public ParentViewModelCreator(ViewModelDispatcher<R> dispatcher) {
    this.viewModelDispatcher = Preconditions.checkNotNull(dispatcher);
  }

  /**
   * Dispatches all of the children nodes of the current parse model.
   * @param params request given to this creator
   * @return a list of viewModels representing the children parse models of the current node.
   */
  protected List<R> createChildViewModels(ViewModelCreatorParameters params)
      throws ScriptException {
    // A null parse model or a childless one both return a new, empty, mutable list.
    ParseModel currentParseModel = params.getCurrentParseModel();
    if (currentParseModel == null) {
      return Lists.newArrayList();
    }
    if (!currentParseModel.hasChildren()) {
      return Lists.newArrayList();
    }
    List<R> childViewModels = Lists.newArrayList();
    List<ParseModel> children = currentParseModel.getChildren();
    for (ParseModel childModel : children) {
      R childViewModel = createChildViewModel(childModel, params);
      childViewModels.add(childViewModel);
    }
    return childViewModels;
  }

  private R createChildViewModel(ParseModel child, ViewModelCreatorParameters params)
      throws ScriptException {
    // Works on a copy so navigating down never moves the parent's navigator, which the other
    // children still need.
    ParseModelNavigator childParseModelNavigator = ParseModelNavigator.newInstance(
        params.getParseModelNavigator());

    try {
      Object[] childPath = child.getPath();
      // The copy is positioned at the parent, so only the last element of the child's full path is
      // needed to step down.
      childParseModelNavigator.navigateDown(new Object[] {childPath[childPath.length - 1]});
    } catch (KeyNotFoundException e) {
      // A missing key is rethrown unchecked with the child's full path, to aid diagnosis.
      throw new IllegalArgumentException(String.format("Invalid child path: %s", Arrays.toString(child.getPath())), e);
    }
    // The child's params carry its full path and its own navigator. Everything else is copied from
    // the parent's params.
    ViewModelCreatorParameters childParams = ViewModelCreatorParameters.Builder.fromExisting(params)
        .setPath(ParseModelUtils.convertObjectPathToVariantPath(child.getPath()))
        .setParseModelNavigator(childParseModelNavigator)
        .build();
    return viewModelDispatcher.dispatch(childParams);
  }
}
