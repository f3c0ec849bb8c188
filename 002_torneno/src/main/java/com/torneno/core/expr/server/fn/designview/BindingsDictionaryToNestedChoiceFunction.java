/*
 * Turns variable bindings into a NestedChoiceCollection for the expression designer's variable
 * picker. eval validates the argument array, reads the filter type and optional type id, and
 * flattens the bindings value into VariableCollections, while convertToNestedChoice offers the
 * same path to Java callers that already hold collections. Both routes go through getBindings,
 * which produces name and type-id pairs, and then through convertBindingsToNestedChoice, which
 * builds one type filter and merges each binding's converter output into a single collection.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.variablesearch.VariableBindingsSearch.FilterType;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.data.NestedChoiceCollection;
import com.torneno.exprdesigner.data.TypeToNestedChoiceConverter;
import com.torneno.exprdesigner.data.VariablePickerTypeFilter;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.exprdesigner.presentation.VariableCollection;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

public class BindingsDictionaryToNestedChoiceFunction extends Function {

  /**
   * Argument layout: the bindings, the exclude-domain flag and the filter type name are required,
   * and the type filter id in the fourth slot is needed only when the filter type is SPECIFIED.
   */
  private static final int POSSIBLE_PARAMS = 4;
  private static final int REQUIRED_PARAMS = 3;

  private static final int VAR_BINDINGS_IDX = 0;
  private static final int EXCLUDE_DOMAIN_IDX = 1;
  private static final int TYPE_FILTER_IDX = 2;
  private static final int TYPE_FILTER_ID_IDX = 3;

  public static final String FN_NAME = "bindingsToNestedChoice_appian_internal";
  public static final String FILTER_TYPE_ID_UNSPECIFIED = "You must provide a type filter value if the filter type is SPECIFIED.";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, REQUIRED_PARAMS, POSSIBLE_PARAMS);

    Preconditions.checkNotNull(value[VAR_BINDINGS_IDX], "The passed in variable bindings cannot be null.");
    Preconditions.checkNotNull(value[EXCLUDE_DOMAIN_IDX], "The passed in exclude domain cannot be null.");
    Preconditions.checkNotNull(value[TYPE_FILTER_IDX], "The passed in type filter cannot be null.");

    Optional<Long> typeFilterId = Optional.empty();
    // The third argument must hold the exact name of a FilterType constant such as SPECIFIED or
    // PRIMITIVE, because Enum.valueOf throws IllegalArgumentException for any other string.
    FilterType filterType = FilterType.valueOf((String) value[TYPE_FILTER_IDX].getValue());

    // This rejects a SPECIFIED call with only three arguments early, as an IssuedException, so the
    // caller gets a user-facing error rather than the IllegalArgumentException raised later in
    // convertBindingsToNestedChoice.
    if (filterType == FilterType.SPECIFIED && value.length == 3) {
      throw new IssuedException(FILTER_TYPE_ID_UNSPECIFIED);
    }
    if (value.length > TYPE_FILTER_ID_IDX) {
      // The fourth argument is first cast to the integer type, so any value that the INTEGER cast
      // accepts can serve as the id, and it is then widened to long to match type ids.
      typeFilterId = Optional.of(Type.INTEGER.cast(Preconditions.checkNotNull(value[TYPE_FILTER_ID_IDX], "The passed in type filter id cannot be null."), context)
          .getValue().longValue());
    }
    boolean excludeDomain = value[EXCLUDE_DOMAIN_IDX].booleanValue();

    return convertBindingsToNestedChoice(getBindings(value[VAR_BINDINGS_IDX], excludeDomain), filterType, typeFilterId, context.getTypeService()).toValue();
  }

  public NestedChoiceCollection convertToNestedChoice(VariableCollection[] variableCollections, FilterType filterType,
      Optional<Long> typeFilterId, boolean excludeDomain, TypeService typeService) {

    return convertBindingsToNestedChoice(
        getBindings(variableCollections, excludeDomain),
        Preconditions.checkNotNull(filterType),
        Preconditions.checkNotNull(typeFilterId),
        typeService);
  }

  private List<NamedTypedValue> getBindings(Value bindings, boolean excludeDomain) {
    return getBindings(VariableCollection.generateVariableCollections(bindings), excludeDomain);
  }

  private List<NamedTypedValue> getBindings(VariableCollection[] variableCollections, boolean excludeDomain) {
    List<NamedTypedValue> result = Lists.newArrayList();

    for (VariableCollection variableCollection : variableCollections) {
      for (VariableSignature variable : variableCollection.getVariables()) {
        // When excludeDomain is true the picker shows bare names; otherwise each name keeps its
        // domain prefix, so the same variable appears under a different label.
        String variableName = excludeDomain ? variable.getName() : variable.getNameWithDomain();
        Long variableTypeId = variable.getType().getTypeId();
        result.add(new NamedTypedValue(variableName, variableTypeId));
      }
    }

    return result;
  }

  private NestedChoiceCollection convertBindingsToNestedChoice(List<NamedTypedValue> bindings, FilterType filterType,
      Optional<Long> typeFilterId, TypeService typeService) {
    NestedChoiceCollection nestedChoiceList = new NestedChoiceCollection();

    // This check is repeated here because convertToNestedChoice does not pass through eval's
    // argument checks.
    if (filterType == FilterType.SPECIFIED && !typeFilterId.isPresent()) {
      throw new IllegalArgumentException(FILTER_TYPE_ID_UNSPECIFIED);
    }

    // PRIMITIVE ignores any supplied id, and every other filter type builds the filter from the
    // id.
    VariablePickerTypeFilter typeFilter = (filterType == FilterType.PRIMITIVE) ?
        VariablePickerTypeFilter.createPrimitiveFilter() :
        VariablePickerTypeFilter.create(typeFilterId.get());

    TypeToNestedChoiceConverter converter = new TypeToNestedChoiceConverter(typeService, typeFilter);

    for (NamedTypedValue binding : bindings) {
      // A binding for which the converter returns an empty Optional contributes nothing, and the
      // other bindings are appended in input order.
      Optional<NestedChoiceCollection> nestedChoiceCollection = converter.variableToNestedChoice(binding.getInstanceType(), binding.getName(), true);
      nestedChoiceCollection.ifPresent(choices -> nestedChoiceList.addAllFromCollection(choices));
    }

    return nestedChoiceList;
  }

}
