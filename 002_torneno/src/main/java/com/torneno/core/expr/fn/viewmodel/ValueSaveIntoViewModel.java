/*
 * Builder for the dictionary that drives the value/saveInto input view. The constructor gives each
 * field a typed null default, except uiRule, which always references the system view rule and has
 * no setter. Setters replace a single field and return this for chaining. build copies every field
 * into a new dictionary under fixed keys. Instances are created only through getBuilder.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.util.FluentDictionary;
import com.torneno.type.cdt.NestedChoice;

final class ValueSaveIntoViewModel {

  private static final String UI_RULE_KEY = "uiRule";
  private static final String TITLE_KEY = "title";
  private static final String PATH_KEY = "path";
  private static final String SAVE_PATHS_KEY = "savePaths";
  private static final String VARIABLES_KEY = "variables";
  private static final String DISPLAY_VALUE_KEY = "displayValue";
  /**
   * The initial value is stored under the key "currentValue", so the view reads it under that name
   * rather than under the field's own name.
   */
  private static final String INITIAL_VALUE_KEY = "currentValue";
  private static final String INLINE_NESTED_CHOICES_KEY = "inlineChoices";
  private static final String TYPE_FILTER_KEY = "typeFilter";

  private static final String VIEW_RULE_NAME = "expd_valueSaveIntoInputView";

  private Value<Id> uiRule;
  private Value<String> title;
  private Value<Variant[]> path;
  private Value<Dictionary> savePaths;
  private Value<Dictionary> variables;
  private Value<String> displayValue;
  private Value<String> initialValue;
  /**
   * The wildcard type lets this field hold either the default null NestedChoice list or whatever
   * converted value a caller supplies.
   */
  private Value<?> inlineChoices;
  private Value<Integer> typeFilter;

  /**
   * Shared by all builders and filled on the first construction by getNullNestedChoiceList.
   */
  private static Value nullNestedChoiceList;

  private ValueSaveIntoViewModel() {
    // Every built model points at the same system rule id, because no setter can change it.
    uiRule = Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, VIEW_RULE_NAME));
    title = Type.STRING.nullValue();
    path = Type.LIST_OF_VARIANT.nullValue();
    savePaths = Type.DICTIONARY.nullValue();
    variables = Type.DICTIONARY.nullValue();
    displayValue = Type.STRING.nullValue();
    initialValue = Type.STRING.nullValue();
    // The default is a null value typed as a list of NestedChoice, not an untyped null, so the
    // view still receives a value of the expected list type.
    inlineChoices = getNullNestedChoiceList();
    typeFilter = Type.INTEGER.nullValue();
  }

  public static ValueSaveIntoViewModel getBuilder() {
    return new ValueSaveIntoViewModel();
  }

  /**
   * Each call creates a fresh dictionary from the current field values, so the builder can be
   * changed and built again without altering earlier results.
   */
  public Value<Dictionary> build() {
    FluentDictionary builder = new FluentDictionary();
    builder.put(UI_RULE_KEY, uiRule);
    builder.put(TITLE_KEY, title);
    builder.put(PATH_KEY, path);
    builder.put(SAVE_PATHS_KEY, savePaths);
    builder.put(VARIABLES_KEY, variables);
    builder.put(DISPLAY_VALUE_KEY, displayValue);
    builder.put(INITIAL_VALUE_KEY, initialValue);
    builder.put(INLINE_NESTED_CHOICES_KEY, inlineChoices);
    builder.put(TYPE_FILTER_KEY, typeFilter);
    return builder.toValue();
  }

  public ValueSaveIntoViewModel setTitle(Value<String> title) {
    this.title = title;
    return this;
  }

  public ValueSaveIntoViewModel setPath(Value<Variant[]> path) {
    this.path = path;
    return this;
  }

  public ValueSaveIntoViewModel setSavePaths(Value<Dictionary> savePaths) {
    this.savePaths = savePaths;
    return this;
  }

  public ValueSaveIntoViewModel setVariables(Value<Dictionary> variables) {
    this.variables = variables;
    return this;
  }

  public ValueSaveIntoViewModel setInitialValue(Value<String> initialValue) {
    this.initialValue = initialValue;
    return this;
  }

  public ValueSaveIntoViewModel setDisplayValue(Value<String> displayValue) {
    this.displayValue = displayValue;
    return this;
  }

  public ValueSaveIntoViewModel setInlineChoices(Value<?> inlineChoices) {
    this.inlineChoices = inlineChoices;
    return this;
  }
  
  /**
   * The first call derives the list type from NestedChoice.QNAME and caches its null value; later
   * calls return that same Value.
   */
  private static Value getNullNestedChoiceList() {
    if (nullNestedChoiceList == null) {
      nullNestedChoiceList = Type.getType(NestedChoice.QNAME).listOf().nullValue();
    }
    return nullNestedChoiceList;
  }

  public ValueSaveIntoViewModel setTypeFilter(Value<Integer> typeFilter) {
    this.typeFilter = typeFilter;
    return this;
  }

}
