/*
 * Regroups a positional navigator tree so that the run of unlimited (repeatable) arguments sits
 * under one generated container node. It starts from the tree PositionalNavigatorViewModelCreator
 * builds and walks the parse-model children alongside the navigator children. When the unlimited
 * parameter is LAST, both lists are reversed so the same front-scanning loop collects the trailing
 * run, and the results are reversed back. Otherwise the run is taken from the front. The class is
 * a singleton and applies to any parse model flagged unlimited.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.data.parsemodel.UnlimitedParameterPosition;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Create a view model for unlimited parameter fn
 * Handles case where unlimited param comes in the middle of other params (e.g. a(b, [c], d))
 */
public final class UnlimitedViewModelCreator implements NavigatorViewModelCreator
{
  private static final UnlimitedViewModelCreator INSTANCE = new UnlimitedViewModelCreator();

  private UnlimitedViewModelCreator()
  {
  }

  public static UnlimitedViewModelCreator getInstance()
  {
    return INSTANCE;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType type)
  {
    return params.getCurrentParseModel().isUnlimited();
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params) throws ScriptException
  {
    // Its children list is edited below through remove and add, and then set back on this same
    // node.
    NavigatorViewModel viewModelOriginal = PositionalNavigatorViewModelCreator.getInstance().createNavigatorViewModel(params);

    ParseModel currentParseModel = params.getCurrentParseModel();
    UnlimitedParameterPosition unlimitedParameterPosition = currentParseModel.getUnlimitedParameterPosition();
    List<NavigatorViewModel> children = viewModelOriginal.getChildren();
    List<ParseModel> parseModelChildren = Lists.newArrayList(currentParseModel.getChildren());
    List<NavigatorViewModel> unlimitedChildren = Lists.newLinkedList();
    // The container selects the current call's own path.
    NavigatorViewModel unlimitedParamViewModel = NavigatorViewModel.createGenerated(params)
                                                                   .setSelectionValue(ParentNavigatorViewModelCreator.getPath(params));

    // Example a(b, c1, c2) with c1 and c2 unlimited: the container copies c1's text and type. The
    // reversed lists become [c2, c1, b], so the loop collects c2 and c1 and stops at b.
    if (unlimitedParameterPosition == UnlimitedParameterPosition.LAST)
    {
      for (int idx = 0; idx < parseModelChildren.size(); idx++)
      {
        ParseModel child = parseModelChildren.get(idx);
        if (child.isUnlimitedParam())
        {
          updateContainerNode(unlimitedParamViewModel, children.get(idx));
          break;
        }
      }
      children = Lists.reverse(children);
      parseModelChildren = Lists.reverse(parseModelChildren);
    }
    else
    {
      // Any position other than LAST assumes the run starts at index 0, so the container copies
      // the first child's label.
      updateContainerNode(unlimitedParamViewModel, children.get(0));
    }

    Iterator<ParseModel> parseModelChildIter = parseModelChildren.iterator();
    // The iterator is advanced inside the condition, so the first non-unlimited parse child is
    // consumed when the loop stops. The emptiness check comes first, so no parse child is consumed
    // once the navigator children run out.
    while (!children.isEmpty() && parseModelChildIter.hasNext() && isNextChildUnlimitedParam(parseModelChildIter))
    {
      NavigatorViewModel child = children.get(0);
      unlimitedChildren.add(child);
      // If any grouped child starts open or visible, both the container and the whole call start
      // open.
      if (child.isOpenByDefault() || child.isVisibleByDefault())
      {
        viewModelOriginal.setOpenByDefault(true);
        unlimitedParamViewModel.setOpenByDefault(true);
      }
      children.remove(0);

      child.shiftUpTextAndTypes();
    }

    // After the LAST reversal this is the call's last parse child; otherwise it is the first. If
    // that child is generated, the container keeps no children.
    boolean isUnlimitedParameterGenerated = parseModelChildren.get(0).isGenerated();

    // In the a(b, c1, c2) example, the remaining [b] becomes [container, b], and reversing it
    // gives [b, container].
    children.add(0, unlimitedParamViewModel);
    if(unlimitedParameterPosition == UnlimitedParameterPosition.LAST)
    {
      // Restores the source order of the grouped children, turning [c2, c1] back into [c1, c2].
      unlimitedChildren = Lists.reverse(unlimitedChildren);
      children = Lists.reverse(children);
    }

    viewModelOriginal.setChildren(children);

    if (!isUnlimitedParameterGenerated)
    {
      unlimitedParamViewModel.setChildren(unlimitedChildren);
    }

    return viewModelOriginal;
  }

  private boolean isNextChildUnlimitedParam(Iterator<ParseModel> parseModelChildIter)
  {
    // Advances the shared iterator as a side effect.
    return parseModelChildIter.next().isUnlimitedParam();
  }

  private void updateContainerNode(NavigatorViewModel unlimitedContainer, NavigatorViewModel child)
  {
    unlimitedContainer.setPrimaryText(child.getPrimaryText());
    unlimitedContainer.setPrimaryType(child.getPrimaryType());
  }
}
