package com.torneno.exprdesigner.presentation;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.data.VariableExpression;
import com.torneno.exprdesigner.data.VariableId;
import com.torneno.exprdesigner.data.VariableSignature;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The variables of one domain in the designer's variable bindings. The bindings are a dictionary
 * keyed by domain name, each key holding a list of variable entries:
 *
 * <pre>
 * {
 *    "ri" : [ { "value": "ri!variableName", "title": "variableName", "type": 3 } ],
 *    "local" : [ { "value": "local!variableName2", "title": "variableName2", "type": 1 } ],
 * }
 * </pre>
 *
 * "title" is the bare name, "value" the variable as written in an expression and "type" the type
 * id of the variable; an entry without a type is of any type.
 */
public class VariableCollection {

  public static final String VALUE_KEY = "value";
  public static final String TITLE_KEY = "title";
  public static final String TYPE_KEY = "type";

  private final Domain domain;
  private final List<VariableSignature> variables = new ArrayList<>();

  public VariableCollection(Domain domain) {
    this.domain = domain;
  }

  /**
   * Reads the variable bindings into one collection per domain key, in key order. Null bindings
   * give no collections.
   *
   * @throws InvalidTypeException when the bindings are not a dictionary of variable entries
   */
  public static VariableCollection[] generateVariableCollections(Value<?> bindings) {
    if (bindings == null || Value.isNull(bindings)) {
      return new VariableCollection[0];
    }
    Value<?> runtimeBindings = bindings.getRuntimeValue();
    if (!(runtimeBindings.getValue() instanceof FieldAddressable)) {
      throw new InvalidTypeException("Variable bindings must be a dictionary, not " + runtimeBindings.getType().getTypeName());
    }
    FieldAddressable dictionary = (FieldAddressable) runtimeBindings.getValue();
    List<VariableCollection> collections = new ArrayList<>();
    for (Object key : (Object[]) dictionary.getKeysAsValue().getValue()) {
      String domainName = key.toString();
      VariableCollection collection = new VariableCollection(Domain.getDomain(domainName));
      for (Value<?> entry : items(dictionary.getValue(domainName))) {
        collection.variables.add(readVariable(collection.domain, entry));
      }
      collections.add(collection);
    }
    return collections.toArray(new VariableCollection[collections.size()]);
  }

  private static List<Value<?>> items(Value<?> list) {
    List<Value<?>> items = new ArrayList<>();
    if (list == null || Value.isNull(list)) {
      return items;
    }
    Value<?> runtimeList = list.getRuntimeValue();
    Object storage = runtimeList.getValue();
    if (storage instanceof Object[]) {
      Type itemType = runtimeList.getType().typeOf();
      for (Object item : (Object[]) storage) {
        items.add(item instanceof Variant ? ((Variant) item).getRuntimeValue() : itemType.valueOf(item));
      }
    } else {
      items.add(runtimeList);
    }
    return items;
  }

  private static VariableSignature readVariable(Domain domain, Value<?> entry) {
    if (Value.isNull(entry) || !(entry.getValue() instanceof FieldAddressable)) {
      throw new InvalidTypeException("A variable binding must be a dictionary, not " + entry.getType().getTypeName());
    }
    FieldAddressable fields = (FieldAddressable) entry.getValue();
    String name = stringField(fields, TITLE_KEY);
    if (name == null) {
      String expression = stringField(fields, VALUE_KEY);
      VariableExpression variable = VariableExpression.create(domain, expression);
      if (!variable.isValidVariable()) {
        throw new InvalidTypeException("A variable binding must have a title or a variable value: " + expression);
      }
      name = variable.getName();
    }
    return new VariableSignature(domain, name, typeField(fields));
  }

  private static Value<?> field(FieldAddressable fields, String key) {
    if (fields.getIndex(key) == FieldAddressable.NOT_FOUND_INDEX) {
      return null;
    }
    Value<?> field = fields.getValue(key);
    return field == null || Value.isNull(field) ? null : field.getRuntimeValue();
  }

  private static String stringField(FieldAddressable fields, String key) {
    Value<?> field = field(fields, key);
    return field == null || Value.isNull(field) ? null : field.getValue().toString();
  }

  private static Type typeField(FieldAddressable fields) {
    Value<?> field = field(fields, TYPE_KEY);
    if (field == null || Value.isNull(field)) {
      return Type.VARIANT;
    }
    Object storage = field.getValue();
    if (storage instanceof Type) {
      return (Type) storage;
    }
    if (storage instanceof Number) {
      return Type.getType((Number) storage);
    }
    throw new InvalidTypeException("The type of a variable binding must be a type id, not " + storage);
  }

  public Domain getDomain() {
    return domain;
  }

  public List<VariableSignature> getVariables() {
    return Collections.unmodifiableList(variables);
  }

  public boolean contains(String name) {
    return getVariable(name) != null;
  }

  /**
   * @return the variable of the given name, or null
   */
  public VariableSignature getVariable(String name) {
    for (VariableSignature variable : variables) {
      if (variable.hasName(name)) {
        return variable;
      }
    }
    return null;
  }

  /**
   * Adds the variable at the end unless one of that name is already here. A variable known only by
   * its name is of any type.
   *
   * @return true if the variable was added
   */
  public boolean addVariable(VariableId variable) {
    if (contains(variable.getName())) {
      return false;
    }
    Type type = variable instanceof VariableSignature ? ((VariableSignature) variable).getType() : Type.VARIANT;
    return variables.add(new VariableSignature(domain, variable.getName(), type));
  }

  /**
   * @return true if a variable of that name was removed
   */
  public boolean removeVariable(String name) {
    VariableSignature variable = getVariable(name);
    return variable != null && variables.remove(variable);
  }

  /**
   * @return this collection's entries in the bindings format, as a list of dictionaries
   */
  public Value<Dictionary[]> toDictionaryListValue() {
    Dictionary[] entries = new Dictionary[variables.size()];
    for (int i = 0; i < entries.length; i++) {
      VariableSignature variable = variables.get(i);
      entries[i] = FluentDictionary.create()
          .put(VALUE_KEY, Type.STRING.valueOf(variable.getExpressionWithDomain()))
          .put(TITLE_KEY, Type.STRING.valueOf(variable.getName()))
          .put(TYPE_KEY, Type.INTEGER.valueOf(variable.getType().getTypeId().intValue()))
          .toDictionary();
    }
    return Type.LIST_OF_DICTIONARY.valueOf(entries);
  }
}
