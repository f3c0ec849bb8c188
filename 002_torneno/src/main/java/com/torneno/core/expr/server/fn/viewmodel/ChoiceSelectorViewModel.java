package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.google.common.annotations.VisibleForTesting;

/**
 * A view model used for any type of single choice picker.
 *
 * This 'choice' configCPanelViewModel is used in various ways:
 *
 * <ul>
 * <li> Choices where we pass a value to reference a field on a CDT </li>
 * <li> Choices where we pass a value to reference a field on a CDT and display different labels to the user </li>
 * <li> Choices where we pass a string value to determine what logic the backend should run </li>
 * <li> Choices where we pass a value which is really a mix of what ui logic to display and a value of this ui rule result </li>
 * <li> Choices where the user can select one value from an N number of values </li>
 * <li> Choices where the user can select one value from an N number of values which they could update in a configuration </li>
 * </ul>
 */
public abstract class ChoiceSelectorViewModel extends BaseConfigPanelViewModel<ChoiceSelectorViewModel> {
  private static final String CHOICE_VALUES_KEY  = "choiceValues";
  private static final String CHOICE_LABELS_KEY  = "choiceLabels";
  private static final String VALUE_KEY          = "value";
  private static final String READ_ONLY_KEY      = "readOnly";

  /**
   * Every field may be left unset. build0 writes whatever is held, including null, and readOnly
   * defaults to false.
   */
  private Value        value;
  private Value<String[]> choiceLabels;
  private Value<Variant[]> choiceValues;
  private boolean      readOnly;

  protected ChoiceSelectorViewModel(ParseModel parseModel) {
    super(parseModel);
  }

  /**
   * Setters return this typed as ChoiceSelectorViewModel, which matches the class's type argument.
   * Chaining with the base setters therefore stays typed.
   */
  public ChoiceSelectorViewModel setChoiceValues(Value<Variant[]> choiceValues){
    this.choiceValues = choiceValues;
    return this;
  }

  @VisibleForTesting
  public Value<Variant[]> getChoiceValues(){
    return choiceValues;
  }

  public ChoiceSelectorViewModel setChoiceLabels(Value<String[]> choiceLabels){
    this.choiceLabels = choiceLabels;
    return this;
  }

  @VisibleForTesting
  public Value<String[]> getChoiceLabels(){
    return choiceLabels;
  }

  public ChoiceSelectorViewModel setValue(Value value){
    this.value = value;
    return this;
  }

  public ChoiceSelectorViewModel setReadOnly(boolean readOnly){
    this.readOnly = readOnly;
    return this;
  }

  @Override
  protected Value<Dictionary> build0(FluentDictionary builder) {
    // Booleans map to the shared Value.TRUE and Value.FALSE constants, as in the base build.
    return builder.put(VALUE_KEY, value)
        .put(CHOICE_LABELS_KEY, choiceLabels)
        .put(CHOICE_VALUES_KEY, choiceValues)
        .put(READ_ONLY_KEY, readOnly ? Value.TRUE : Value.FALSE)
        .toValue();
  }

}
