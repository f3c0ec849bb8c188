/*
 * Self-typed builder for the dictionary behind one config panel entry. Each setter stores a field
 * and returns this cast to T, so chained calls keep the subclass type. build writes the ten shared
 * keys into a FluentDictionary and hands it to the subclass's build0, which produces the final
 * value. Through getViewRule, the subclass also names the system-domain rule stored under uiRule.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModelElementType;
import com.torneno.core.data.parsemodel.UnlimitedParameterPosition;

abstract class ConfigPanelViewModel<T extends ConfigPanelViewModel<T>> {

  private static final String TITLE_KEY = "title";
  private static final String VALUE_KEY = "value";
  private static final String DETAILS_KEY = "details";
  private static final String PATH_KEY = "path";
  private static final String ELEMENT_TYPE_KEY = "elementType";
  private static final String UI_RULE_KEY = "uiRule";
  private static final String IS_UNLIMITED_PARAM_KEY = "isUnlimitedParam";
  private static final String UNLIMITED_PARAM_POSITION_KEY = "unlimitedParamPosition";
  private static final String IS_EMPTY_ELEMENT_KEY = "isEmptyElement";
  private static final String IS_RESETTABLE_KEY = "isResettable";

  private String title;
  private String value;
  /**
   * Starts as a typed null dictionary, so an entry built without setDetails still carries a
   * dictionary-typed value; path has no such default.
   */
  private Value<Dictionary> details = Type.DICTIONARY.nullValue();
  private Value<Variant[]> path;
  private ParseModelElementType elementType;
  private boolean isUnlimitedParam;
  private UnlimitedParameterPosition unlimitedParamPosition;
  private boolean isEmptyElement;
  private boolean isResettable;

  public T setTitle(String title) {
    this.title = title;
    // Unchecked cast that holds only when a subclass declares itself as T.
    return (T) this;
  }

  public T setValue(String value) {
    this.value = value;
    return (T) this;
  }

  public T setDetails(Value<Dictionary> details) {
    this.details = details;
    return (T) this;
  }

  public T setPath(Value<Variant[]> path) {
    this.path = path;
    return (T) this;
  }

  public T setElementType(ParseModelElementType elementType) {
    this.elementType = elementType;
    return (T) this;
  }

  public T setIsUnlimitedParam(boolean isUnlimitedParam) {
    this.isUnlimitedParam = isUnlimitedParam;
    return (T) this;
  }

  public T setUnlimitedParameterPosition(UnlimitedParameterPosition unlimitedParamPosition) {
    this.unlimitedParamPosition = unlimitedParamPosition;
    return (T) this;
  }

  public T setIsEmptyElement(boolean isEmptyElement) {
    this.isEmptyElement = isEmptyElement;
    return (T) this;
  }

  public T setIsResettable(boolean isResettable) {
    this.isResettable = isResettable;
    return (T) this;
  }

  /**
   * Final, so every subclass emits the same ten base keys. A null title, value, element type or
   * position is passed to Type.STRING.valueOf as null.
   */
  public final Value<Dictionary> build() {
    FluentDictionary builder =
          FluentDictionary.create()
              .put(TITLE_KEY, Type.STRING.valueOf(title))
              .put(VALUE_KEY, Type.STRING.valueOf(value))
              .put(DETAILS_KEY, details)
              .put(PATH_KEY, path)
              .put(ELEMENT_TYPE_KEY, Type.STRING.valueOf(elementType == null ? null : elementType.toString()))
              .put(UI_RULE_KEY, Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, getViewRule())))
              .put(IS_UNLIMITED_PARAM_KEY, getBooleanValue(isUnlimitedParam))
              .put(UNLIMITED_PARAM_POSITION_KEY, Type.STRING.valueOf(unlimitedParamPosition == null ? null : unlimitedParamPosition.toString()))
              .put(IS_EMPTY_ELEMENT_KEY, getBooleanValue(isEmptyElement))
              .put(IS_RESETTABLE_KEY, getBooleanValue(isResettable));

    return build0(builder);
  }

  protected abstract String getViewRule();
  protected abstract Value<Dictionary> build0(FluentDictionary builder);

  /**
   * Booleans are stored as BOOLEAN values built from the BOOLEAN_TRUE and BOOLEAN_FALSE constants,
   * hence the Value<Integer> return type.
   */
  protected Value<Integer> getBooleanValue(boolean value) {
    return Type.BOOLEAN.valueOf(value ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
  }
}
