/*
 * Keeps, for each save target, the action, validation groups and inactive flag recorded during an
 * evaluation, and carries them to the next evaluation through three CT bindings. The expected
 * order of calls is onBeforeEval, then onSaveCreation for each component that can save, then
 * onAfterEval. onBeforeEval loads the previous evaluation's output into the active collections,
 * onSaveCreation records into the next-reevaluation collections, and onAfterEval writes those back
 * to the bindings. The query methods read only the active collections, so they answer for what the
 * previous evaluation produced. ValidationSerializer converts between the collections and the
 * stored values.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.Data;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveEncryption;
import com.torneno.core.expr.SaveRequestEvent;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.EncryptionSaltProvider;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortableHashCodeBuilder;
import com.torneno.core.util.PortableStrings;
import com.google.j2objc.annotations.Weak;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the actions, validation groups and inactive buttons attached to saves across evaluations.
 */
public final class ValidationLifeCycle {

  private static final Logger LOG = LoggerFactory.getLogger(ValidationLifeCycle.class);

  /**
   * Name of the validate action.
   */
  public static final String VALIDATE = "VALIDATE";

  /**
   * Field path passed to update, so the synthetic save target replaces the component's saveInto
   * field.
   */
  private static final Value<String>[] SAVE_INTO = new Value[] { Type.STRING.valueOf("saveInto") };

  /**
   * The name of the default validation group, which is always applied, even if the user doesn't
   * assign any components to it.
   */
  private static final String DEFAULT_VALIDATION_GROUP = "__default__";

  /**
   * Compact NULL Value.
   */
  private static final Value NULL = Type.NULL.valueOf(null);

  /**
   * Compact constants names.
   */
  private static final Id CT_ACTIONS = new Id(Domain.CT, "actions");
  private static final Id CT_VALIDATION_GROUPS = new Id(Domain.CT, "validationGroups");
  private static final Id CT_INACTIVE_BUTTONS = new Id(Domain.CT, "inactiveButtons");
  /**
   * All the CT variables where the state of ValidationLifeCycle is stored.
   */
  private static final Id[] VALIDATION_BINDING_IDS = new Id[] { CT_ACTIONS, CT_VALIDATION_GROUPS, CT_INACTIVE_BUTTONS };

  /**
   * Returns a fresh copy on each call, so callers cannot alter the shared static array.
   */
  public static Id[] getValidationBindingIds() {
    Id[] r = new Id[VALIDATION_BINDING_IDS.length];
    System.arraycopy(VALIDATION_BINDING_IDS, 0, r, 0, r.length);
    return r;
  }

  /**
   * The mapping between "saveInto" values and the name of the action used on the client.
   */
  private final Map<String, String> activeActions = new HashMap<>();

  /**
   * The mapping between "saveInto" values and the assigned validation groups
   */
  private final Map<String, Set<String>> activeValidationGroups = new HashMap<>();

  /**
   * The "saveInto" values of inactive buttons.
   */
  private final Set<String> inactiveButtons = new HashSet<>();

  private final ValidationSerializer validationSerializer;

  /**
   * Filled by onSaveCreation during the current evaluation and written to the bindings by
   * onAfterEval; the insertion-ordered maps make serialization follow recording order.
   */
  private final Map<String, String> nextReevaluationActiveActions = new LinkedHashMap<>();
  private final Map<String, Set<String>> nextReevaluationActiveValidationGroups = new LinkedHashMap<>();
  private final Set<String> nextReevaluationInactiveButtons = new HashSet<>();

  /**
   * j2objc treats this reference as weak in translated code; hashCode and equals call
   * getEncryptionSalt on it, so it must be non-null when they run.
   */
  @Weak
  private final EncryptionSaltProvider encryptionSaltProvider;

  /**
   * Resolves action names to actions, both when a component names its action and when stored names
   * are read back.
   */
  private final Map<String, SaveRequestEvent.Action> nameToAction;

  /**
   *
   * @param encryptionSaltProvider used only for the encryption salt.
  */
  public ValidationLifeCycle(EncryptionSaltProvider encryptionSaltProvider, Map<String, SaveRequestEvent.Action> nameToAction) {
    this.validationSerializer = ValidationSerializer.getInstance();
    this.encryptionSaltProvider = encryptionSaltProvider;
    // Copying into a map owned by this object means later changes to the caller's map do not
    // affect lookups here.
    this.nameToAction = new LinkedHashMap<>();
    this.nameToAction.putAll(nameToAction);
  }

  /**
   * Clearing all six collections first keeps nothing from an earlier cycle; a binding holding null
   * deserializes to an empty collection, so a first evaluation starts with no actions, groups or
   * inactive buttons.
   */
  public final void onBeforeEval(AppianBindings state) {
    this.activeActions.clear();
    this.nextReevaluationActiveActions.clear();
    this.activeValidationGroups.clear();
    this.nextReevaluationActiveValidationGroups.clear();
    this.inactiveButtons.clear();
    this.nextReevaluationInactiveButtons.clear();

    Value<Dictionary> actionsValue = (Value<Dictionary>) state.get(CT_ACTIONS);
    this.activeActions.putAll(validationSerializer.deserializeToMapOfStrings(actionsValue));


    Value<Dictionary> validationGroupsValue = (Value<Dictionary>) state.get(CT_VALIDATION_GROUPS);
    this.activeValidationGroups.putAll(validationSerializer.deserializeToMapOfSetOfStrings(validationGroupsValue));

    Value<String[]> inactiveButtonsValue = (Value<String[]>) state.get(CT_INACTIVE_BUTTONS);
    this.inactiveButtons.addAll(validationSerializer.deserializeToSet(inactiveButtonsValue));
  }

  /**
   * Returns the component unchanged when it has no action or names an action missing from
   * nameToAction (the latter is logged); otherwise it may return an updated copy carrying a
   * synthetic saveInto, so callers must use the returned value.
   */
  public final Value<?> onSaveCreation(Value<?> uiComponent, boolean isUiComponentSaveInactive, AppianScriptContext context) {
    Dictionary anyAttributes = Data.selectAnyAttributeDictionary(uiComponent);
    Value actionValue = (Value) anyAttributes.get("action");
    if (Value.isNull(actionValue)) {
      // if there is no action, do nothing
      return uiComponent;
    }
    String actionName = Type.STRING.castStorage(actionValue, context);
    SaveRequestEvent.Action attachedAction = nameToAction.get(actionName);
    if (attachedAction == null) {
      LOG.warn("Unknown action \"" + actionName + "\" found in component: " + uiComponent);
      return uiComponent;
    }
    // getSaveInto throws IllegalStateException when a list-typed saveInto holds anything other
    // than exactly one entry.
    String saveIntoCodedEvalPath = getSaveInto(uiComponent, context);

    if (PortableStrings.isNullOrEmpty(saveIntoCodedEvalPath)) {
      // if there is no valid saveInto, we assume the ID of the action as its saveInto
      Id globalBinding = attachedAction.getId();
      // The maps are keyed by this plain Id string; only the copy written into the component goes
      // through prepareSaveForClient.
      saveIntoCodedEvalPath = globalBinding.toString();
      String syntheticSave = SaveEncryption.prepareSaveForClient(saveIntoCodedEvalPath, context);
      Value<String[]> syntheticSaveValue = Type.LIST_OF_STRING.valueOf(new String[] { syntheticSave });
      uiComponent = uiComponent.update(context, syntheticSaveValue, SAVE_INTO);
    }

    // Only flow-changing actions and the VALIDATE action can be marked inactive; any other action
    // counts as active even when the component's save is inactive.
    boolean shouldValidate = attachedAction.triggerFlowChange() || ValidationLifeCycle.VALIDATE.equals(attachedAction.getName());
    if (isUiComponentSaveInactive && shouldValidate) {
      // an "inactive" submit results in an empty request whenever clicked.
      onInactiveSaveInto(saveIntoCodedEvalPath);
    } else {
      // an "active" submit results in a request with the specified value whenever clicked.
      onActiveSaveInto(saveIntoCodedEvalPath);
    }
    // Components sharing a save target overwrite each other here and in the inactive set, so the
    // last one recorded wins; for example, an inactive button followed by an active one on the
    // same path leaves the path active.
    onNewActionToSaveIntoMapping(actionName, saveIntoCodedEvalPath);
    onNewSaveIntoToValidationGroupsMapping(saveIntoCodedEvalPath, anyAttributes);
    return uiComponent;
  }

  /**
   * Accepts either a single string or a one-element list; returns null when the value is null or
   * empty or the list's array is null, which makes onSaveCreation fall back to the action's Id.
   */
  private String getSaveInto(Value<?> uiComponent, AppianScriptContext context) {
    String saveInto;
    Value saveIntoFieldValue = ((Record) uiComponent.getValue()).getValue("saveInto");
    if (saveIntoFieldValue.getType().isListType()) {
      String[] saveIntos = (String[]) saveIntoFieldValue.getValue();
      if (saveIntos == null) {
        return null;
      }
      // An empty array also fails this check and throws.
      if (saveIntos.length != 1) {
        // we expect the UI components to only have one possible saveInto
        throw new IllegalStateException("Found more than one (encrypted) saveInto in " + uiComponent);
      }
      saveInto = saveIntos[0];
    } else {
      saveInto = (String) saveIntoFieldValue.getValue();
    }
    if (PortableStrings.isNullOrEmpty(saveInto)) {
      return null;
    }
    // we've seen the encrypted value so we decrypt it
    return SaveEncryption.prepareSaveForServer(saveInto, context);
  }

  private void onInactiveSaveInto(String saveIntoCodedEvalPath) {
    nextReevaluationInactiveButtons.add(saveIntoCodedEvalPath);
  }

  private void onActiveSaveInto(String saveIntoCodedEvalPath) {
    nextReevaluationInactiveButtons.remove(saveIntoCodedEvalPath);
  }

  private final void onNewSaveIntoToValidationGroupsMapping(String saveIntoCodedEvalPath, Dictionary anyAttributes) {
    Set<String> values = getValidationGroups(anyAttributes);
    nextReevaluationActiveValidationGroups.put(saveIntoCodedEvalPath, values);
  }

  /**
   * The default group is always included: a missing or empty attribute yields only that group, and
   * otherwise blank names are dropped before it is added, e.g. ["a", "", "a"] gives {"a",
   * "__default__"}.
   */
  private Set<String> getValidationGroups(Dictionary anyAttributes) {
    Value validationGroupsVariant = (Value) anyAttributes.get("validationGroups");
    if (validationGroupsVariant == null) {
      return Collections.singleton(DEFAULT_VALIDATION_GROUP);
    }
    // The cast uses the default session rather than the evaluation context.
    Value<String[]> validationGroups = Type.LIST_OF_STRING.cast(validationGroupsVariant, DefaultSession.getDefaultSession());
    if (validationGroups.isNull() || validationGroups.getValue().length <= 0) {
      // if the Save included "validationGroups", but no real value, use the default group
      return Collections.singleton(DEFAULT_VALIDATION_GROUP);
    }
    Set<String> groups = Arrays.stream(validationGroups.getValue()).filter(x -> !PortableStrings.isNullOrEmpty(x))
        .collect(Collectors.toSet());
    groups.add(DEFAULT_VALIDATION_GROUP);
    return groups;
  }

  private final void onNewActionToSaveIntoMapping(String actionName, String saveIntoCodedEvalPath) {
    nextReevaluationActiveActions.put(saveIntoCodedEvalPath, actionName);
  }

  /**
   * Each of the three bindings gets NULL when nothing was recorded, so a value left from an
   * earlier evaluation never survives an evaluation that produced no entries.
   */
  public final void onAfterEval(AppianBindings state) {
    if (nextReevaluationActiveActions.isEmpty()) {
      state.set(CT_ACTIONS, NULL);
    } else {
      // Update the environment with current generated actions...
      state.set(CT_ACTIONS, validationSerializer.serializeMapOfStrings(this.nextReevaluationActiveActions));
      // and make sure they are defined...
      Set<String> actions = new HashSet<>(this.nextReevaluationActiveActions.values());
      // Action names are deduplicated first; each known action's Id binding is given a null value
      // through setIfAbsent, and names missing from nameToAction are skipped.
      for (String action : actions) {
        SaveRequestEvent.Action knownAction = this.nameToAction.get(action);
        if (knownAction != null) {
          state.setIfAbsent(knownAction.getId(), Type.NULL.valueOf(null));
        }
      }
      // Clearing after writing leaves only the active state loaded by onBeforeEval, which is what
      // equals and hashCode then compare.
      this.nextReevaluationActiveActions.clear();
    }

    if (this.nextReevaluationActiveValidationGroups.isEmpty()) {
      state.set(CT_VALIDATION_GROUPS, NULL);
    } else {
      state.set(CT_VALIDATION_GROUPS, validationSerializer.serializeMapOfSetOfStrings(this.nextReevaluationActiveValidationGroups));
      this.nextReevaluationActiveValidationGroups.clear();
    }

    if (this.nextReevaluationInactiveButtons.isEmpty()) {
      state.set(CT_INACTIVE_BUTTONS, NULL);
    } else {
      state.set(CT_INACTIVE_BUTTONS, this.validationSerializer.serialize(this.nextReevaluationInactiveButtons));
      this.nextReevaluationInactiveButtons.clear();
    }
  }

  /**
   * A path not recorded in the previous evaluation gets only the default group; otherwise the
   * stored set itself is returned, not a copy.
   */
  public final Set<String> getActiveValidationGroups(String saveIntoEvalPath) {
    Set<String> validationGroups = this.activeValidationGroups.get(saveIntoEvalPath);
    if (validationGroups == null) {
      return Collections.singleton(DEFAULT_VALIDATION_GROUP);
    }
    return validationGroups;
  }

  /**
   * Returns null when the path has no recorded action or when its name is not in nameToAction.
   */
  public final SaveRequestEvent.Action getActiveAction(String saveIntoEvalPath) {
    String allowedAction = this.activeActions.get(saveIntoEvalPath);
    return this.nameToAction.get(allowedAction);
  }

  public final boolean isInactiveButton(String saveIntoEvalPath) {
    return this.inactiveButtons.contains(saveIntoEvalPath);
  }

  /**
   * Reads the given bindings directly instead of the loaded state, so it works without
   * onBeforeEval; the result is a new mutable map from eval path to action name, empty when the
   * binding is null.
   */
  public final Map<String, String> getEvalPathToActiveActionName(AppianBindings state) {
    Map<String, String> actions = new HashMap<>();
    Value<Dictionary> actionsValue = (Value<Dictionary>) state.get(CT_ACTIONS);
    if (!Value.isNull(actionsValue)) {
      Map<String, String> actionToSaveIntoEvalPathMap = validationSerializer.deserializeToMapOfStrings(actionsValue);
      actions.putAll(actionToSaveIntoEvalPathMap);
    }
    return actions;
  }

  @Override
  public int hashCode() {
    // Hashes the salt string rather than the provider so that it agrees with equals, which accepts
    // different providers with equal salts.
    return PortableHashCodeBuilder
        .hash(activeActions, activeValidationGroups, inactiveButtons, nextReevaluationActiveActions,
            nextReevaluationActiveValidationGroups, nextReevaluationInactiveButtons, encryptionSaltProvider.getEncryptionSalt(), nameToAction);

  }

  /**
   * Identical providers match without reading their salts; otherwise the two salts are compared
   * with String.equals.
   */
  private boolean equalsEncryptionSaltProvider(ValidationLifeCycle other) {
    if (encryptionSaltProvider != other.encryptionSaltProvider) {
      String encryptionSalt = encryptionSaltProvider.getEncryptionSalt();
      String otherEncryptionSalt = other.encryptionSaltProvider.getEncryptionSalt();
      if (!encryptionSalt.equals(otherEncryptionSalt)) {
        return false;
      }
    }
    return true;
  }

  /**
   * NOTE that equality requires exact matches of the encryption salts, in addition to equal state.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ValidationLifeCycle)) {
      return false;
    }
    return equalsValidationLifeCycle((ValidationLifeCycle) o);
  }

  /**
   * Compares the active and next-reevaluation collections, then the salts, then nameToAction, and
   * returns at the first difference.
   */
  private boolean equalsValidationLifeCycle(ValidationLifeCycle other) {
    if (!Objects.equals(this.activeActions, other.activeActions)) {
      return false;
    }
    if (!Objects.equals(this.activeValidationGroups, other.activeValidationGroups)) {
      return false;
    }
    if (!Objects.equals(this.inactiveButtons, other.inactiveButtons)) {
      return false;
    }
    if (!Objects.equals(this.nextReevaluationActiveActions, other.nextReevaluationActiveActions)) {
      return false;
    }
    if (!Objects.equals(this.nextReevaluationActiveValidationGroups, other.nextReevaluationActiveValidationGroups)) {
      return false;
    }
    if (!Objects.equals(this.nextReevaluationInactiveButtons, other.nextReevaluationInactiveButtons)) {
      return false;
    }
    if (!equalsEncryptionSaltProvider(other)) {
      return false;
    }
    return Objects.equals(this.nameToAction, other.nameToAction);
  }
}
