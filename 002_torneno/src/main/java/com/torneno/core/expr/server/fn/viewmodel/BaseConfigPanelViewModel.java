/*
 * Holds the fields shared by every config panel view model: id, title, element name, path,
 * unlimited-parameter flag and a collection of secondary actions. Fluent setters return the self
 * type T, so calls can be chained on subclasses. The constructor reads the id from the parse
 * model's details and defaults title and element name to empty strings. Path and the
 * unlimited-parameter position stay null until they are set. The final build writes the common
 * keys and then hands the same dictionary to the subclass's build0 to add its own keys.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.UnlimitedParameterPosition;

import java.util.Optional;

/**
 * The base type of all config panel view models
 * 
 * This view model is responsible for defining all the system rule inputs
 * of a view model configPanelViewModel, this should be attached to the view
 * model title, path, etc.
 */
abstract class BaseConfigPanelViewModel<T extends BaseConfigPanelViewModel<T>> extends ConfigPanelViewModel {
  private static final String ID_KEY               = "id";
  private static final String TITLE_KEY            = "title";
  private static final String ELEMENT_NAME_KEY     = "elementName";
  private static final String PATH_KEY             = "path";
  private static final String IS_UNLIMITED_PARAM_KEY = "isUnlimitedParam";
  private static final String ACTIONS_KEY          = "actions";

  /**
   * Read from the parse model details under the same "id" key that build writes.
   */
  private Value<?>                 id;
  private String                   title;
  private String                   elementName;
  private Value<Variant[]>         path;
  private boolean                  isUnlimitedParam;
  /**
   * Stored and returned by its getter but never written into the built dictionary.
   */
  private UnlimitedParameterPosition unlimitedParamPosition;
  //The action button which can contain a set of secondary actions (delete, clear, add, etc)
  private SecondaryActionViewModelCollection actions;

  /**
   * The path is not set here, so build writes a null path unless setPath was called.
   */
  protected BaseConfigPanelViewModel(ParseModel parseModel) {
    this.id       = parseModel.getValueFromDetails(ID_KEY);
    this.title    = "";
    this.elementName = "";
    this.actions  = new SecondaryActionViewModelCollection();
  }

  /**
   * The unchecked cast is valid only when a subclass passes itself as T, as
   * ChoiceSelectorViewModel does; otherwise the chained call fails with ClassCastException.
   */
  public T setTitle(String title) {
    this.title = title;
    return (T) this;
  }

  public T setElementName(String elementName) {
    this.elementName = elementName;
    return (T) this;
  }

  public T setPath(Value<Variant[]> path) {
    this.path = path;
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
  
  public UnlimitedParameterPosition getUnlimitedParameterPosition(){
    return this.unlimitedParamPosition;
  }

  public T addSecondaryAction(SecondaryActionViewModel action) {
    actions.addSecondaryAction(action);
    return (T) this;
  }
  
  /**
   * Casts whatever is stored under EDIT to EditSecondaryActionViewModel, and gives an empty
   * Optional when nothing is stored there.
   */
  public Optional<EditSecondaryActionViewModel> getEditAction(){
    return Optional.ofNullable((EditSecondaryActionViewModel) actions.getSecondaryAction(SecondaryActionViewModelCollection.SecondaryActionKey.EDIT));
  }
  
  public void clearEditAction(){
    actions.removeSecondaryAction(SecondaryActionViewModelCollection.SecondaryActionKey.EDIT);
  }

  /**
   * Final, so no subclass can skip the common keys. Subclasses add keys afterwards in build0 on
   * the same builder.
   */
  @Override
  public final Value<Dictionary> build(FluentDictionary viewModel) {
    viewModel
      .put(ID_KEY, id)
      .put(TITLE_KEY, Type.STRING.valueOf(title))
      .put(ELEMENT_NAME_KEY, Type.STRING.valueOf(elementName))
      .put(PATH_KEY, path)
      .put(IS_UNLIMITED_PARAM_KEY, isUnlimitedParam ? Value.TRUE : Value.FALSE)
      .put(ACTIONS_KEY, actions.toValue());
    // The subclass result is returned as the final view model, so build0 must call toValue on the
    // builder it receives.
    return build0(viewModel);
  }

  protected abstract Value<Dictionary> build0(FluentDictionary viewModel);

  @Override
  public String toString() {
    // The id and unlimited-parameter position are left out of this text.
    return new StringBuilder(super.toString())
    .append(System.lineSeparator()).append("title: " + title + System.lineSeparator())
    .append("elementName: " + elementName + System.lineSeparator())
    .append("path: " + path + System.lineSeparator())
    .append("isUnlimitedParam: " + isUnlimitedParam + System.lineSeparator())
    .append("actions: " + actions)
    .toString();
  }
}
