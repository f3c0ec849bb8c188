/*
 * Builds the design-view contents for the parse-model node at a given path and writes them into
 * the ui.contents entry of an existing view model. It takes four arguments (parse model, path,
 * existing view model, read-only flag). It extends the path with a trailing 0 to form the add
 * path, then uses that path to find the parent model and the current node. Suggestions come from
 * the expd_getComponentSuggestions system rule, which is cached in a static field after its first
 * lookup. A creator rule chosen by DesignViewViewModelCreatorFactoryAppianInternal produces the
 * contents; when there is no node, or the creator returns null, an add-first-item link is used
 * instead.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.portable.common.Session;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import com.torneno.core.expr.exceptions.ScriptException;

public class DesignViewViewModelCreatorAppianInternal extends Function
{

	private static final String[] GET_CONTENT_VIEW_MODEL_KEYWORDS =
	{ "parseModel", "parentParseModel", "suggestions", "readOnly" };

	private static final String[] GET_SUGGESTIONS_KEYWORDS =
	{ "parseModel", "path" };

	private static final Value<String> ADD_BELOW = Type.STRING.valueOf("ADD_BELOW");
	private static final Value<Dictionary> EMPTY_DICTIONARY =
			Type.DICTIONARY.valueOf(new Dictionary(new String[] {}, new Object[] {}));
	private static final int EMPTY_LIST_ADD_INDEX = 0;
	private static final String TYPE = "type";
	private static final String SUBTYPE = "subtype";
	private static final String EXPRESSION = "expression";
	private static final Value ADD_FIRST_ITEM_LINK = Type.STRING.valueOf("addFirstItemLink");
	private static final Variant EMPTY_LIST_ADD_VAL = new Variant(Type.INTEGER.valueOf(EMPTY_LIST_ADD_INDEX));
	private static final Value<Dictionary> DEFAULT_SUGGESTIONS =
			Type.DICTIONARY.valueOf(new Dictionary(new String[]
			{ "context", "input" }, new Value[]
			{ Type.STRING.valueOf("emptyInterface"), Type.STRING.valueOf("items") }));
	private static final Value[] CONTENTS_KEYS =
	{ Type.STRING.valueOf("ui"), Type.STRING.valueOf("contents") };
	
	private static final String BUNDLE_NAME = "text.java.com.torneno.core.expd.DesignViewViewModelCreatorAppianInternal";
	private static final Value<Integer[]> DEFAULT_ADD_PATH = Type.LIST_OF_INTEGER.valueOf(new Integer[] {EMPTY_LIST_ADD_INDEX});
	/**
	 * A static cache shared by every instance; it is filled the first time eval needs suggestions.
	 */
	private static Rule getComponentSuggestionsRule = null;
	
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException
	{
		super.check(value, 4, 4);

		Value<Dictionary> parseModel = value[0].getRuntimeValue();
		Value path = value[1].getRuntimeValue();
		Value viewModel = value[2].getRuntimeValue();
		Value readOnly = value[3].getRuntimeValue();
		
		Dictionary parseModelDict = parseModel.getValue();

		Value pathWithAdd = DEFAULT_ADD_PATH;
		Value<Dictionary> parentParseModel = Type.NULL.nullValue();
		Value<Dictionary> currentSubModel = parseModel;
		// The path counts as empty when it is missing, null, not a list, or a zero-length list;
		// only a non-empty list is extended below, and otherwise the add path stays [0].
		boolean pathIsEmpty = path == null || path.isNull() || !path.getType().isListType() || ((Object[]) path.getValue()).length == 0;
		if(!pathIsEmpty) // if there is a non empty path, extend the path, and find parent parse model and current submodel
		{
			Object[] pathArr = (Object[]) path.getValue();
			// One slot longer than the path, so the last slot can hold the add index 0.
			Variant[] pathWithAddArr = new Variant[pathArr.length+1];
			boolean isVariant = path.getType().isVariantOrListOfVariant(); 
			boolean isString = path.getType().getTypeId().equals(Type.LIST_OF_STRING.getTypeId());
			
			// Elements are converted according to the path's list type: variants are copied,
			// strings are wrapped as string variants, and every other list type is treated as
			// integers.
			for(int foo=0; foo<pathArr.length; foo++)
			{
				Object curr = pathArr[foo];
				if(isVariant) // if it's variant then just copy over to list of variants
				{
					pathWithAddArr[foo] = (Variant) curr;
				} else if(isString)
				{
					pathWithAddArr[foo] = new Variant(Type.STRING.valueOf((String) curr));
				} else{
					pathWithAddArr[foo] = new Variant(Type.INTEGER.valueOf((Integer) curr));
				}
			}
			// For example, the path ["ui", 2] becomes ["ui", 2, 0].
			pathWithAddArr[pathWithAddArr.length-1] = EMPTY_LIST_ADD_VAL; 
			pathWithAdd = Type.LIST_OF_VARIANT.valueOf(pathWithAddArr);
			
			// The parent path drops both the appended 0 and the last real step, and the child path
			// is that last step: for ["ui", 2, 0] the parent path is ["ui"] and the child path is
			// [2]; for [5, 0] the parent path is empty.
			Variant[] parentPath = Arrays.copyOfRange(pathWithAddArr, 0, pathWithAddArr.length-2);
			Variant[] childPath =  {pathWithAddArr[pathWithAddArr.length-2]};
			
			parentParseModel = GetParseModelAtPath.getSubModel(parseModel, Type.LIST_OF_VARIANT.valueOf(parentPath));
			currentSubModel = GetParseModelAtPath.getSubModel(parentParseModel, Type.LIST_OF_VARIANT.valueOf(childPath));
		}
		

		// get the type
		Value typeVal = parseModelDict != null ? (Value) parseModelDict.get(TYPE) : null;
		// The default suggestions are kept only when the path is empty and the model's type is
		// expression; every other case asks the suggestions rule, using the extended path.
		Value<Dictionary> suggestions = DEFAULT_SUGGESTIONS;
		// if there is an empty path and the dict is an expression, keep the default suggestions
		if(!(pathIsEmpty && typeVal != null && EXPRESSION.equals(typeVal.getValue()) ))
		{
			if(getComponentSuggestionsRule == null)
			{
				getComponentSuggestionsRule =  RuleRepository.getSysRuleByFoldedName("expd_getComponentSuggestions");
			} 
			
			suggestions = getComponentSuggestionsRule.eval(evalPath, GET_SUGGESTIONS_KEYWORDS, new Value[]
					{ parseModel, pathWithAdd }, context);
		}

		// The add link carries the extended path, so for an empty path it points at index 0 of the
		// list.
		Dictionary getAddLinkValue = new Dictionary(
				new String[]
					{"action", "path", "suggestions"},
				new Value[]{ADD_BELOW, pathWithAdd == null ? Type.NULL.nullValue() : pathWithAdd, suggestions});

		Value<Dictionary> defaultContentsViewModel = Type.DICTIONARY.valueOf(
				new Dictionary(new String[] {"uiType", "value"}, //keys for defaultContentsViewModel dictionary
							   new Value[] {ADD_FIRST_ITEM_LINK, Type.DICTIONARY.valueOf(getAddLinkValue)}));
		
		// check if there is an element at the current submodel
		if (currentSubModel == null || currentSubModel.isNull() || currentSubModel.getValue().get(TYPE) == null)
		{
			// When there is no node at the path, or the node has no type, the add-first-item link
			// becomes the contents.
			return updateExistingViewModel(viewModel, defaultContentsViewModel, context);
		}
		Value elementType = (Value)currentSubModel.getValue().get(TYPE);
		Value elementSubtype = (Value)currentSubModel.getValue().get(SUBTYPE);
		
		// get the ref of the view model creator
		Value contentsViewModelCreatorRef = DesignViewViewModelCreatorFactoryAppianInternal.getViewModelCreator(currentSubModel.getValue(), true, context.getLocale());
		
		// If no creator exists for the node's type and subtype, a localized error is raised with
		// both values filled into the message; a missing subtype is passed as null.
		if (contentsViewModelCreatorRef == null || contentsViewModelCreatorRef.isNull())
		{
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, context.getLocale());
			String error = bundle.getString("sysrule.expd_designView_invalid_type_subtype");
			error = new MessageFormat(error, context.getLocale()).format(new String[]{(String)elementType.getValue(),elementSubtype == null ? null : (String)elementSubtype.getValue()}, new StringBuffer(), null).toString();
			throw new IssuedException(error);
		}

		// resolve createViewValue
		Id creatorRef = (Id) contentsViewModelCreatorRef.getValue();

		// The creator reference is an Id whose key names the system rule to run.
		Rule contentsViewModelCreator = RuleRepository.getSysRuleByFoldedName(creatorRef.getKey());

		// now create the view model
		Value createdContentsViewModel = contentsViewModelCreator.eval(evalPath, GET_CONTENT_VIEW_MODEL_KEYWORDS, new Value[]
			{
				currentSubModel, parentParseModel, suggestions, readOnly
			}, context);

		// if the value is either not created or null then return the default
		Value contentsViewModel = null; 
		// A null result from the creator falls back to the add-first-item link.
		if (createdContentsViewModel == null || createdContentsViewModel.isNull())
		{
			contentsViewModel = defaultContentsViewModel;
		}
		else
		{
			contentsViewModel = createdContentsViewModel;
		}
		// update the contents bit of the ui with this value
		return (updateExistingViewModel(viewModel, contentsViewModel, context));
	}

	
	/**
	 * A null existing view model is replaced by an empty dictionary, so Data.update has a
	 * dictionary to write ui.contents into.
	 */
	private Value updateExistingViewModel(Value<Dictionary> existingViewModel, Value designViewViewModel, Session session)
	{
		if (existingViewModel == null || existingViewModel.isNull())
		{
			existingViewModel = EMPTY_DICTIONARY;
		}
		return Data.update(existingViewModel, CONTENTS_KEYS, designViewViewModel, session);
	}
}
