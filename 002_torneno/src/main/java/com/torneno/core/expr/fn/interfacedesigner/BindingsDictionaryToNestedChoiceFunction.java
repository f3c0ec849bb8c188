/*
 * Turns a set of variable bindings into a nested-choice value for the interface designer. The two
 * entry points are eval, which takes one argument, and convertToNestedChoice, which takes ready
 * VariableCollection arrays. Both go through the same two steps. First, every variable of every
 * collection is flattened into a NamedTypedValue that holds its toString() name and type id.
 * Second, each of these is passed to one TypeToNestedChoiceConverter built from the context's type
 * service, and the results are collected in binding order.
 */
package com.torneno.core.expr.fn.interfacedesigner;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.data.NestedChoiceCollection;
import com.torneno.exprdesigner.data.TypeToNestedChoiceConverter;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

public class BindingsDictionaryToNestedChoiceFunction extends Function {
  public static final String FN_NAME = "bindingsToNestedChoice_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1);
    // A null first argument fails here with a NullPointerException carrying this message, before
    // any collection is generated.
    Preconditions.checkNotNull(value[0], "The passed in variable bindings cannot be null.");
    List<NamedTypedValue> vars = getBindings(value[0]);
    return convertBindingsToNestedChoice(vars, context);
  }
  
  public Value<?> convertToNestedChoice(VariableCollection[] variableCollections, AppianScriptContext context) {
    return convertBindingsToNestedChoice(getBindings(variableCollections), context);
  }
  
  private List<NamedTypedValue> getBindings(Value bindings) {
    return getBindings(VariableCollection.generateVariableCollections(bindings));
  }
  
  /**
   * Collections are walked in array order and their variables in list order, so the output order
   * matches the input.
   */
  private List<NamedTypedValue> getBindings(VariableCollection[] variableCollections) {
    List<NamedTypedValue> result = Lists.newArrayList();
    for (VariableCollection variableCollection : variableCollections) {
      for (VariableSignature variable : variableCollection.getVariables()) {
        String nameWithDomain = variable.toString();
        Long variableTypeId = variable.getType().getTypeId();
        result.add(new NamedTypedValue(nameWithDomain, variableTypeId));
      }
    }
    return result;
  }

  private  Value<?> convertBindingsToNestedChoice(List<NamedTypedValue> bindings, AppianScriptContext context) {
    NestedChoiceCollection nestedChoiceList = new NestedChoiceCollection();
    // One converter is created per call and shared by all bindings of that call.
    TypeToNestedChoiceConverter converter = new TypeToNestedChoiceConverter(context.getTypeService());
    for (NamedTypedValue binding : bindings) {
      nestedChoiceList.add(converter.variableToNestedChoice(binding.getInstanceType(), binding.getName()));
    }
    // An empty binding list still returns a value, that of an empty collection.
    return nestedChoiceList.toValue();
  }
}
