package com.torneno.exprdesigner.data;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentRecord;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsNameFormatter;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.NestedChoice;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Turns a variable into the choices a variable picker shows: a NestedChoice for the variable,
 * selectable when the type filter accepts its type, holding a NestedChoice for each field of a
 * record variable in the same way. A choice's id is the path to insert in the expression, its
 * label the field or variable name.
 */
public class TypeToNestedChoiceConverter {

  private static final String ID = "id";
  private static final String LABEL = "label";
  private static final String SELECTABLE = "selectable";
  private static final String NESTED_CHOICES = "nestedChoices";
  private static final String DOT = ".";

  private final TypeService typeService;
  private final VariablePickerTypeFilter typeFilter;

  public TypeToNestedChoiceConverter(TypeService typeService, VariablePickerTypeFilter typeFilter) {
    this.typeService = typeService;
    this.typeFilter = typeFilter;
  }

  /**
   * @param typeId the variable's type id
   * @param name the variable's name as written in an expression, e.g. {@code ri!customer}
   * @param includeFields whether the fields of a record variable become nested choices
   * @return a collection holding the variable's choice, or empty when neither the variable nor
   *         any of its fields can be picked
   */
  public Optional<NestedChoiceCollection> variableToNestedChoice(Long typeId, String name, boolean includeFields) {
    return choice(Type.getType(typeId), name, name, includeFields)
        .map(choice -> new NestedChoiceCollection().add(choice));
  }

  private Optional<Value<?>> choice(Type type, String path, String label, boolean includeFields) {
    return choice(type, path, label, includeFields, new HashSet<>());
  }

  private Optional<Value<?>> choice(Type type, String path, String label, boolean includeFields, Set<Long> expanding) {
    NestedChoiceCollection children = new NestedChoiceCollection();
    if (includeFields && typeFilter.canLookInside(type)) {
      Type recordType = type.isListType() ? type.typeOf() : type;
      Datatype datatype = typeService.getType(recordType.getTypeId());
      NamedTypedValue[] fields = datatype.getInstanceProperties();
      if (fields != null && expanding.add(recordType.getTypeId())) {
        for (NamedTypedValue field : fields) {
          String fieldPath = path + DOT + VariableBindingsNameFormatter.formatExpressionableName(field.getName(), false);
          choice(Type.getType(field.getInstanceType()), fieldPath, field.getName(), true, expanding).ifPresent(children::add);
        }
        expanding.remove(recordType.getTypeId());
      }
    }
    boolean selectable = typeFilter.accepts(type);
    if (!selectable && children.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(FluentRecord.create(Type.getType(NestedChoice.QNAME))
        .put(ID, (Object) new Variant(Type.STRING.valueOf(path)))
        .put(LABEL, (Object) label)
        .put(SELECTABLE, (Object) (selectable ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE))
        .put(NESTED_CHOICES, children.toValue().getValue())
        .toValue());
  }
}
