package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.UnlimitedParameterPosition;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * ViewModelCreator for the represtentation of functions with Unlimited parameters within the Expression Designer.
 *
 */
public final class UnlimitedViewModelCreator implements NavigatorViewModelCreator {

	private static final UnlimitedViewModelCreator INSTANCE = new UnlimitedViewModelCreator();

	private UnlimitedViewModelCreator() {
	}

	public static UnlimitedViewModelCreator getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean handles(ViewModelCreatorParameters params, String type) {
		ParseModel currentParseModel = new LazyParseModel(params.getCurrentParseModel());
		return currentParseModel.isUnlimited();
	}

	@Override
	public NavigatorViewModel createNavigatorViewModel(EvalPath evalPath, AppianScriptContext scriptContext,
			ViewModelCreatorParameters params) throws ScriptException {
		// we are basically going to take the results of the current parameter algorithm and insert a new level
		// which contains all of the unlimited parameters.
		// Don't show the unlimited parameter grouping if all of the unlimited parameters are generated with child parse model nodes represented as positional

		// unlimited param grouping and then move all of those parameters under that
		NavigatorViewModel viewModelOriginal = PositionalViewModelCreator.getInstance()
				.createNavigatorViewModel(evalPath, scriptContext, params);
		// retrieve information about the unlimited parameters from the currentParseModel
		ParseModel currentParseModel = new LazyParseModel(params.getCurrentParseModel());
		// Decides whether the unlimited parameters sit at the start or the end of the children.
		UnlimitedParameterPosition unlimitedParameterPosition = currentParseModel.getUnlimitedParameterPosition();

		// get all of the children where the direct children in the parse model
		// are called out to be generated correctly
		List<NavigatorViewModel> children = viewModelOriginal.getChildren();
		// Copied so the list can be reversed and iterated here without touching the parse model;
		// index i is assumed to match view model child i.
		List<ParseModel> parseModelChildren = Lists.newArrayList(currentParseModel.getChildren());
		List<NavigatorViewModel> unlimitedChildren = Lists.newLinkedList();

		// create new viewModel
		NavigatorViewModel unlimitedParamViewModel = NavigatorViewModel.createGenerated(params)
				.setSelectionValue(NavigatorViewModelCreatorHelper.getPath(scriptContext, params)); // will change name

		// Reversing both lists lets the loop below strip unlimited parameters from the front in
		// both cases. Example: [a, b, u1, u2] becomes [u2, u1, b, a], so u2 and u1 are moved and
		// the loop stops at b.
		if (unlimitedParameterPosition == UnlimitedParameterPosition.LAST) {
			// change the unlimited param container node to match the first unlimited param node
			for (int idx = 0; idx < parseModelChildren.size(); idx++) {
				ParseModel child = parseModelChildren.get(idx);
				if (child.isUnlimitedParam()) {
					updateContainerNode(unlimitedParamViewModel, children.get(idx));
					break;
				}
			}
			// reverse both the list of view models and the list of the parseModel children
			// this will make it easier to remove the unlimited parameters from the original list
			children = Lists.reverse(children);
			// Lists.reverse returns a view, so remove(0) and add(0, ...) on children change the
			// end of the underlying list.
			parseModelChildren = Lists.reverse(parseModelChildren);
			// move all unlimited params into unlimitedChildren
		} else {
			// update the title of our new container to match the unlimited param node so that it's more readable
			updateContainerNode(unlimitedParamViewModel, children.get(0));
		}
		Iterator<ParseModel> parseModelChildIter = parseModelChildren.iterator();
		// The emptiness check comes first so the iterator is not advanced once no view models
		// remain; each test consumes one parse model child, and the loop ends at the first one
		// that is not an unlimited parameter.
		while (!children.isEmpty() && parseModelChildIter.hasNext() && isNextChildUnlimitedParam(parseModelChildIter)) {

			NavigatorViewModel child = children.get(0);
			unlimitedChildren.add(child);
			if (child.isOpenByDefault() || child.isVisibleByDefault()) {
				viewModelOriginal.setOpenByDefault(true);
				unlimitedParamViewModel.setOpenByDefault(true);
			}

			// we are going to remove these from the list of children
			children.remove(0);

			// we addressed the generation, so we no longer need the text and types of the unlimited params
			child.shiftUpTextAndTypes();
		}

		// if the first unlimited param node is generated, the container is left without children
		// if the first is not generated, continue
		boolean isUnlimitedParameterGenerated = parseModelChildren.get(0).isGenerated();

		// add the new viewModel to the beginning or end of children
		children.add(0, unlimitedParamViewModel);

		// if unlimitedParameterPosition == UnlimitedParameterPosition.LAST, we have reversed the order of all of this and will have to reverse
		// it back.
		if (unlimitedParameterPosition == UnlimitedParameterPosition.LAST) {
			// Items were collected in reversed order; reversing restores source order. Reversing
			// the reversed view gives back the original orientation of children.
			unlimitedChildren = Lists.reverse(unlimitedChildren);
			children = Lists.reverse(children);
		}

		viewModelOriginal.setChildren(children);
		// only show the unlimited parameters under the container when the first one is not generated
		if (!isUnlimitedParameterGenerated) {
			// When the parameter at index 0 (the last child when LAST) is generated, the moved
			// children are dropped from the tree and the container stays empty.
			unlimitedParamViewModel.setChildren(unlimitedChildren);
		}

		return viewModelOriginal;
	}

	private boolean isNextChildUnlimitedParam(Iterator<ParseModel> parseModelChildIter) {
		// Advances the iterator as a side effect.
		return parseModelChildIter.next().isUnlimitedParam();
	}

	private void updateContainerNode(NavigatorViewModel unlimitedContainer, NavigatorViewModel child) {
		// update the title of our new container to match the unlimited param node that it's containing
		unlimitedContainer.setPrimaryText(child.getPrimaryText());
		// The container takes the text and type of the unlimited parameter it stands for.
		unlimitedContainer.setPrimaryType(child.getPrimaryType());
	}
}
