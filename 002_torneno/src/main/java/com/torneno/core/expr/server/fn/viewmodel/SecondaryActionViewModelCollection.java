/*
 * Collects secondary action view models keyed by SecondaryActionKey and turns them into one
 * dictionary value. Its entries are named by each key's short name and kept in the order the keys
 * were first added. Callers chain addSecondaryAction calls, may fetch or remove entries, and then
 * call toValue, which invokes build on every stored model. Equality and hash code are both
 * computed from that built value, so each call to either rebuilds every stored action.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.exprdesigner.UpdateParseModelOperation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Class to convert multiple SecondaryActionViewModels to a single Value<Dictionary>
 *
 * IMPLEMENTATION NOTE: key order is preserved
 */
final class SecondaryActionViewModelCollection {

  /**
   * constants for all supported types of SecondaryAction
   */
  enum SecondaryActionKey {
    /**
     * Each constant pairs the short name used as the outer dictionary key with the parse model
     * operation whose name becomes the action entry inside that action's dictionary.
     */
    MOVE_UP("moveUp", UpdateParseModelOperation.MOVE_UP),
    MOVE_DOWN("moveDown", UpdateParseModelOperation.MOVE_DOWN),
    ADD_ABOVE("addAbove", UpdateParseModelOperation.ADD_ABOVE),
    ADD_BELOW("addBelow", UpdateParseModelOperation.ADD_BELOW),
    DELETE("delete", UpdateParseModelOperation.DELETE),
    /**
     * CLEAR and DELETE share the DELETE operation, so both emit the same action string but occupy
     * separate keys in the collection and in the built dictionary.
     */
    CLEAR("clear", UpdateParseModelOperation.DELETE),
    EDIT("edit", UpdateParseModelOperation.REPLACE);

    private String secondaryActionKey;
    private UpdateParseModelOperation updateParseModelOperation;
    private boolean isAddAction;

    SecondaryActionKey(String secondaryActionKey, UpdateParseModelOperation updateParseModelOperation) {
      this.secondaryActionKey = secondaryActionKey;
      this.updateParseModelOperation = updateParseModelOperation;
      // Only ADD_ABOVE and ADD_BELOW set this flag; it is computed once per constant from its
      // operation.
      this.isAddAction = updateParseModelOperation.equals(UpdateParseModelOperation.ADD_ABOVE) || updateParseModelOperation.equals(UpdateParseModelOperation.ADD_BELOW);
    }

    public String getName(){
      return this.secondaryActionKey;
    }

    public UpdateParseModelOperation getUpdateParseModelOperation(){
      return this.updateParseModelOperation;
    }
    
    public boolean isAddAction() {
      return this.isAddAction;
    }
  }

  /**
   * When a key is added again, its model is replaced but the entry keeps the position from its
   * first insertion, as LinkedHashMap does.
   */
  private Map<SecondaryActionKey, SecondaryActionViewModel> actionMap = new LinkedHashMap<>();

  public SecondaryActionViewModelCollection(){}

  /**
   * Putting SecondaryActionViewModel in actionMap using getSecondaryActionKey() of the
   * SecondaryActionViewModel
   */
  public SecondaryActionViewModelCollection addSecondaryAction(SecondaryActionViewModel secondaryAction){
    // The model supplies its own key, so two models reporting the same key cannot both be held;
    // the later one wins.
    this.actionMap.put(secondaryAction.getSecondaryActionKey(), secondaryAction);
    return this;
  }

  public SecondaryActionViewModel getSecondaryAction(SecondaryActionKey key){
    return this.actionMap.get(key);
  }

  /**
   * Remove and return the SecondaryActionViewModel based on provided key
   */
  public SecondaryActionViewModel removeSecondaryAction(SecondaryActionKey key){
    return this.actionMap.remove(key);
  }

  /**
   * returns a FluentDictionary as a Value<Dictionary>, with each SecondaryActionKey mapping to a Dictionary
   * using SecondaryActionViewModel.build() for value or null where no SecondaryAction for specific
   * key exist
   */
  public Value<Dictionary> toValue() {
    FluentDictionary dictionary = new FluentDictionary();
    for(SecondaryActionKey key : this.actionMap.keySet()) {
      // A null stored model yields a null entry under the key's name rather than omitting the key
      // from the result.
      Value<?> secondaryAction = null;
      SecondaryActionViewModel secondaryActionValue  = this.actionMap.get(key);
      if (secondaryActionValue != null){
        secondaryAction = secondaryActionValue.build();
      }
      dictionary.put(key.getName(), secondaryAction);
    }
    return dictionary.toValue();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || !(o instanceof  SecondaryActionViewModelCollection)) return false;

    SecondaryActionViewModelCollection that = (SecondaryActionViewModelCollection) o;
    // Two collections holding different model instances are equal whenever their built
    // dictionaries are equal.
    return Objects.equals(this.toValue(), that.toValue());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.toValue());
  }

  @Override
  public String toString() {
    return this.actionMap.toString();
  }
}
