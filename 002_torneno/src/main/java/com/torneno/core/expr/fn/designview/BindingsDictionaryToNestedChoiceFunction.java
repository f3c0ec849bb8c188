package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.data.NestedChoiceCollection;
import com.torneno.exprdesigner.data.TypeToNestedChoiceConverter;
import com.torneno.exprdesigner.data.ValueSaveIntoTypeFilter;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.cdt.NestedChoice;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Expression function that takes a bindings object and converts the variables in it to
 * NestedChoices.
 */
public class BindingsDictionaryToNestedChoiceFunction extends Function {
  public final static String FN_NAME = "bindingsToNestedChoice_appian_internal";

  /**
   * Converts a bindings object to a list of NestedChoices, one for each variable in the
   * bindings object that the type filter accepts.
   *
   * @param evalPath Expression tree evaluation context
   * @param value Two values
   * value[0] - Dictionary of bindings
   * value[1] - int - type id to filter for/against
   * @param context Casting and type service.
   * @return the variables as nested choices
   *
   * @throws ScriptException exception
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2);
    Preconditions.checkNotNull(value[0], "The passed in variable bindings cannot be null.");
    Preconditions.checkNotNull(value[1], "The passed in type filter cannot be null.");
    // The filter id is cast to an integer and then widened to long. This lets both entry points
    // share the same conversion.
    Integer typeFilterId = (Integer) Type.INTEGER.cast(value[1], context).getValue();
    return convertBindingsToNestedChoice(getBindings(value[0]), typeFilterId.longValue(), context);
  }

  /**
   * Convert all of the provided variable collections to nested choice entries.
   *
   * @param variableCollections variableCollections
   * @param typeFilterId - int - type id to filter for/against
   * @param context Casting and type service.
   *
   * @return Variable collections in nested choices
   */
  public Value<?> convertToNestedChoice(VariableCollection[] variableCollections,
    Long typeFilterId, AppianScriptContext context) {

    // Entry point for callers that already hold variable collections. It skips building them from
    // a bindings value.
    return convertBindingsToNestedChoice(getBindings(variableCollections), typeFilterId, context);
  }

  private List<NamedTypedValue> getBindings(Value bindings) {
    return getBindings(VariableCollection.generateVariableCollections(bindings));
  }

  private List<NamedTypedValue> getBindings(VariableCollection[] variableCollections) {
    List<NamedTypedValue> result = Lists.newArrayList();

    // Produces one binding per variable, in collection order and then variable order. The name is
    // the variable's toString form, paired with its type id.
    for (VariableCollection variableCollection : variableCollections) {
      for (VariableSignature variable : variableCollection.getVariables()) {
        String nameWithDomain = variable.toString();
        Long variableTypeId = variable.getType().getTypeId();
        result.add(new NamedTypedValue(nameWithDomain, variableTypeId));
      }
    }

    return result;
  }

  /**
   * Converts the variable bindings to a nested choice value.
   *
   * @param bindings - bindings to be converted over to the nested choice.
   * @param typeFilterId - integer representation of the type filter.
   * @param context - Casting and type service.
   * @return variable bindings in a nested choice value.
   */
  private Value<?> convertBindingsToNestedChoice(List<NamedTypedValue> bindings,
    Long typeFilterId, AppianScriptContext context) {

    NestedChoiceCollection nestedChoiceList = new NestedChoiceCollection();

    // One filter and converter serve every variable in this call.
    ValueSaveIntoTypeFilter typeFilter = ValueSaveIntoTypeFilter.create(typeFilterId);
    TypeToNestedChoiceConverter converter = new TypeToNestedChoiceConverter(context.getTypeService(), typeFilter);

    for (NamedTypedValue binding: bindings) {
      Optional<NestedChoice> optional = converter.variableToNestedChoice(binding.getInstanceType(), binding.getName());
      // Variables the converter rejects are dropped, so the result can be shorter than the
      // bindings. No bindings give an empty collection.
      optional.ifPresent(choice -> nestedChoiceList.add(choice));
    }

    return nestedChoiceList.toValue();
  }
}
