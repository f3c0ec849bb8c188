package com.torneno.exprdesigner.presentation;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.exprdesigner.data.VariableExpression;

import java.util.Locale;

/**
 * Decides whether a parameter is one of a value/saveInto pair (such as {@code value} and
 * {@code saveInto}, or {@code selectedValue} and {@code selectedSaveInto}) of a rule or function
 * call, and holds something a variable picker can show: nothing yet, or a variable of the
 * bindings.
 */
public final class HierarchySelectionTrigger {

  private static final String VALUE = "value";
  private static final String SAVE_INTO = "saveinto";

  private final VariableCollection[] variableCollections;
  private final ParseModel parent;

  private HierarchySelectionTrigger(VariableCollection[] variableCollections, ParseModel parent) {
    this.variableCollections = variableCollections == null ? new VariableCollection[0] : variableCollections;
    this.parent = parent;
  }

  /**
   * @param variableCollections the variables that can be picked
   * @param parentParseModel the call whose parameter is looked at
   */
  public static HierarchySelectionTrigger create(VariableCollection[] variableCollections,
      Value<? extends FieldAddressable> parentParseModel) {
    return new HierarchySelectionTrigger(variableCollections, new LazyParseModel(parentParseModel));
  }

  /**
   * @param currentParseModel a parameter of the parent call
   * @return true when the parameter is one of a value/saveInto pair of the call and is empty or a
   *         variable of the bindings
   */
  public boolean isTriggeredBy(Value<? extends FieldAddressable> currentParseModel) {
    if (!parent.isCallable()) {
      return false;
    }
    ParseModel current = new LazyParseModel(currentParseModel);
    String parameter = current.getElementName();
    if (parameter == null) {
      return false;
    }
    String lowerParameter = parameter.toLowerCase(Locale.ROOT);
    String prefix;
    if (lowerParameter.endsWith(SAVE_INTO)) {
      prefix = lowerParameter.substring(0, lowerParameter.length() - SAVE_INTO.length());
    } else if (lowerParameter.endsWith(VALUE)) {
      prefix = lowerParameter.substring(0, lowerParameter.length() - VALUE.length());
    } else {
      return false;
    }
    if (!parent.hasChildWithKey(prefix + VALUE) || !parent.hasChildWithKey(prefix + SAVE_INTO)) {
      return false;
    }
    return current.isNullOrEmptyOrEmptyList() || isBoundVariable(current.getValue());
  }

  private boolean isBoundVariable(String expression) {
    VariableExpression variable = VariableExpression.create(expression);
    if (!variable.isValidVariable()) {
      return false;
    }
    for (VariableCollection collection : variableCollections) {
      if (collection.getDomain() == variable.getDomain() && collection.contains(variable.getName())) {
        return true;
      }
    }
    return false;
  }
}
