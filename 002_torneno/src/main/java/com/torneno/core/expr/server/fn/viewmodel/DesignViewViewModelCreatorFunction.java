/*
 * Evaluates a six-argument script function that turns the designer's current selection into a
 * config-panel view model. eval marks a synthetic function eval on the context around
 * dispatchViewModel. That method parses the arguments and walks a navigator from the root parse
 * model down the given path. When no node is found it returns a bare add-link panel; otherwise it
 * widens the variable bindings with local variables in scope and hands everything to the
 * subclass's dispatcher. Subclasses supply only the function id and the dispatcher.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.exprdesigner.UpdateParseModelOperation;
import com.torneno.exprdesigner.data.VariableExpression;
import com.torneno.exprdesigner.localvariablesfinder.LocalVariablesFinder;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.exprdesigner.sysrulemetadata.SuggestionCategory;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class is responsible for collecting information from the IDE (via variable bindings or ParseModel)
 * and packaging that information into a ViewModelCreatorParameters for dispatching.
 * Based on this info, the corresponding ViewModelCreator modifies the ViewModel and ConfigPanelParentViewModel returns
 * a ViewModel which must be processed by the IDE.
 */
public abstract class DesignViewViewModelCreatorFunction extends Function {

    @Override
    public final Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        try {
            // Let the context know that we are in a synthetic function eval.
            context.pushSyntheticFunctionEval(getFunctionId());
            return dispatchViewModel(evalPath, value, context);
        }
        finally {
            // Runs in finally so the push is undone even when dispatching throws, keeping the
            // context's synthetic-eval stack balanced.
            context.popSyntheticFunctionEval();
        }
    }

    protected abstract Id getFunctionId();

    protected abstract ViewModelDispatcher<ConfigPanelParentViewModel> getViewModelDispatcher();

    // The optional parameters are grouped into a separate dictionary.
    protected Value<Dictionary> getOptionalParameters(Value<String> ruleName, Value<Dictionary> variables) {
        return FluentDictionary.create()
            .put(ViewModelCreatorParameters.OptionalParameter.VARIABLES.getKey(), variables)
            .put(ViewModelCreatorParameters.OptionalParameter.RULE_NAME.getKey(), ruleName)
            .toValue();
    }

    /**
     * Add path used when there is no node path; it equals the 0 suffix appended to keyPath in the
     * navigated case, so an empty path yields the add path {0}.
     */
    private static final Object[] DEFAULT_ADD_PATH = {0};

    private Value dispatchViewModel(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Exactly six arguments, in order: root parse model, node path, read-only flag, variable
        // bindings, selected path and rule name.
        super.check(value, 6, 6);

        Optional<ParseModel> rootParseModel = Optional.ofNullable(
            Value.isNull(value[0]) ? null : new LazyParseModel(value[0]));
        Value<Variant[]> path = Type.LIST_OF_VARIANT.cast(value[1], context.getSession());
        // Read-only only when the third argument equals the boolean true value; any other value,
        // including null, gives an editable panel.
        boolean readOnly = Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE).equals(value[2].getRuntimeValue());
        Value<Dictionary> variables = value[3].getRuntimeValue();
        Value<Variant[]> selected = Type.LIST_OF_VARIANT.cast(value[4], context.getSession());
        Value<String> ruleName = value[5];
        
        // A null or zero-length path means the root itself is the target.
        boolean emptyMode = Value.isNull(path) || path.getValue().length == 0;

        ParseModelNavigator parseModelNavigator = rootParseModel.isPresent() ? new ParseModelNavigator(rootParseModel.get()) : null;
        Object[] keyPath;
        Optional<ParseModel> parseModel;
        Object[] addPath;
        // Without a path or a root no navigation is attempted, so keyPath stays empty and the
        // root, possibly absent, becomes the current model.
        if (emptyMode || !rootParseModel.isPresent()) {
            keyPath = new Object[0];
            parseModel = rootParseModel;
            addPath = DEFAULT_ADD_PATH;
        } else {
            keyPath = ParseModelUtils.convertVariantPathToObjectPath(path);
            
            try {
                parseModelNavigator.navigateDown(keyPath);
                parseModel = Optional.of(parseModelNavigator.getCurrent());
            } catch (KeyNotFoundException e){
                parseModel = Optional.empty();
            }
            

            // Appends 0 to the node path, so a path of length n gives an add path of length n+1
            // ending in 0.
            addPath = ArrayUtils.add(keyPath, 0);
        }

        // Reached when the root is null or the path could not be navigated; the panel then holds
        // only an add-below link at addPath carrying the TOP_LEVEL_BLACKLIST suggestion category.
        if (!parseModel.isPresent()) {
            return new ConfigPanelParentViewModel(
                    new AddLinkViewModel(UpdateParseModelOperation.ADD_BELOW, addPath, Optional.of(SuggestionCategory.TOP_LEVEL_BLACKLIST)))
                            .build();
        }
        
        // Cannot be empty here: a present parseModel is either the root itself or was reached by
        // navigating from a present root.
        ParseModel rootParseModelNotPresent = rootParseModel.get();
        // Uses keyPath, so with an empty path the bindings pass through unchanged.
        variables = addLocalVariablesToBindings(variables, rootParseModelNotPresent, keyPath);

        Value<Dictionary> optionalParameters = getOptionalParameters(ruleName, variables);

        // parseModelNavigator is non-null here because the root is present; it sits at the
        // selected node, or at the root when the path is empty.
        ViewModelCreatorParameters params = new ViewModelCreatorParameters(parseModelNavigator, path, selected, evalPath, context, readOnly, optionalParameters);
        ConfigPanelParentViewModel viewModel = getViewModelDispatcher().dispatch(params);

        return viewModel.build();
    }
    
    /**
     * Inspects the parse model and adds any generated local variables to the variable bindings.
     * 
     * @param variableBindings the variable bindings to extend
     * @param parseModel the root parse model
     * @param path the path of the current node
     * @return the updated variable bindings
     */
    private Value<Dictionary> addLocalVariablesToBindings(Value<Dictionary> variableBindings, ParseModel parseModel, Object[] path) {        
        // These checks run before the empty-path shortcut, so a null path or model fails even when
        // there is nothing to add.
        Preconditions.checkNotNull(path, "The path cannot be null.");
        Preconditions.checkNotNull(parseModel, "The parse model cannot be null.");

        if (path.length == 0) {
            return variableBindings;
        }
        
        LocalVariablesFinder finder = new LocalVariablesFinder(parseModel);

        List<VariableExpression> localVariableExpressions;
        List<VariableExpression> localSaveIntoVariableExpressions;
        
        try {
            localVariableExpressions = finder.getAllDomainVariables(path);        
            localSaveIntoVariableExpressions = finder.getLocalDomainSaveIntoVariables(path);
        } catch (KeyNotFoundException e) {
            // If the path cannot be resolved the caller's bindings are returned untouched rather
            // than failing the whole panel.
            return variableBindings;
        }    

        // The pool is built from collections generated from the incoming bindings, and the result
        // is a fresh bindings dictionary produced by the pool.
        VariablePool variablePool = new VariablePool(VariableCollection.generateVariableCollections(variableBindings));        
        
        // Remove all found variables that are not in the local domain
        for (VariableExpression localVar : localVariableExpressions) {
            if (!Domain.LOCAL.isDomain(localVar.getDomain())) {
                variablePool.removeVariable(localVar);
            }
        }

        // Add entries for collected local save-into variables
        for (VariableExpression loadVar : localSaveIntoVariableExpressions) {
            variablePool.addVariable(loadVar);
        }
        
        return variablePool.toBindingsDictionary();
    }
}
