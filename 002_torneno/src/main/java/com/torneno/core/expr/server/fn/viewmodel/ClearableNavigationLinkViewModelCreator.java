/*
 * Narrows the navigation link creator to editable links placed in the "component" input of a
 * gridLayoutColumn system rule. For those links it adds a clear action to the panel built by the
 * parent creator. handles applies its checks in order and returns false as soon as one fails.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exprdesigner.sysrulemetadata.SystemRuleMetadata;

/**
 * Creates navigation link config view model and adds the clear SecondaryAction if the parent is a gridLayoutColumn 
 */
public class ClearableNavigationLinkViewModelCreator extends NavigationLinkViewModelCreator{

	private static final String PARENT_RULE_NAME = "gridLayoutColumn";
	private static final String RULE_INPUT_NAME = "component";

	@Override
	public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType type){
		if(!super.handles(params, type)){
			return false;
		}

		// Read-only links are declined, which stops a clear action from being offered on them.
		if(params.getReadOnly()){
			return false;
		}

		ParseModel<ParseModel> parent = params.getParentParseModel();
		// With no parent, or a parent that is not a system rule, the method falls through to
		// false.
		if(parent != null && parent.isSystemRule()){
			if(!PARENT_RULE_NAME.equalsIgnoreCase(parent.getName())){
				return false;
			}
			ParseModel<ParseModel> current = params.getCurrentParseModel();
			// Names are compared case-insensitively, so "Component" also matches.
			if(!RULE_INPUT_NAME.equalsIgnoreCase(current.getElementName())){
				return false;
			}
			return SystemRuleMetadata.isComponent(params.getCurrentParseModel());
		}

		return false;
	}

	@Override
	public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params)
			throws ScriptException {

		BaseConfigPanelViewModel model = super.createConfigPanelViewModel0(params);
		Object[] objPath = params.getCurrentParseModel().getPath();
		// The clear action targets the current node's path, is always enabled, and uses the locale
		// from the evaluation context.
		model.addSecondaryAction(new ClearSecondaryActionViewModel(objPath, true, params.getContext().getLocale()));
		return model;
	}
}
