/*
 * Holds one node of the expression navigation tree. Each fluent setter stores a typed field and
 * mirrors it into a JSONObject. toJson hands out that same JSONObject rather than a copy, so later
 * setter calls still change what a caller already holds. The create factories take the node id
 * from the parse model's details, and create also marks the node selected when the parameters ask
 * for it. Children are serialized into the JSON when setChildren runs, the open and selected flags
 * live in a separate state object nested under the state key, and the shift methods rotate the
 * three text/type display slots.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.parsemodel.ParseModel;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NavigatorViewModel {

  private static final String CHILDREN_KEY = "children";

  private static final String ID_KEY = "id";

  private static final String VALUE_KEY = "value";

  private static final String SELECTION_VALUE_KEY = "selectionValue";

  private static final String OPEN_KEY = "opened";

  private static final String PRIMARY_TEXT_KEY = "primaryText";

  private static final String PRIMARY_TYPE_KEY = "primaryType";

  private static final String SECONDARY_TEXT_KEY = "secondaryText";

  private static final String SECONDARY_TYPE_KEY = "secondaryType";

  private static final String TERTIARY_TEXT_KEY = "tertiaryText";

  private static final String TERTIARY_TYPE_KEY = "tertiaryType";

  private static final String STATE_KEY = "state";

  private static final String SELECTED_KEY = "selected";

  /**
   * Suffix appended by createGenerated, so a generated node's id differs from the id of the node
   * built from the same parse model.
   */
  private static final String GENERATED_TAG = "-generated";
  
  /**
   * Flags object for opened and selected. It is attached under STATE_KEY on the first flag write
   * and then changed in place, because JSONObject.put returns the same object.
   */
  private JSONObject state = new JSONObject();
  
  /**
   * The JSON sent to the client. Setters write here, and a null value removes the key, because
   * org.json's put drops a key when given null.
   */
  private JSONObject viewModel = new JSONObject();

  private String id;

  private String value;

  private String selectionValue;

  private String primaryText;

  private NavigatorViewModelType primaryType;

  private String secondaryText;

  private NavigatorViewModelType secondaryType;

  private String tertiaryText;

  private NavigatorViewModelType tertiaryType;

  private List<NavigatorViewModel> children;

  /**
   * Kept only in this field and never written to the JSON; a parent reads it to decide whether to
   * open itself.
   */
  private boolean visibleByDefault;

  private NavigatorViewModel() {}

  public enum NavigatorViewModelType{
    COMPONENT, COMPONENT_LABEL, COMPONENT_PARAMETER, CONSTANT, EXPRESSION, FUNCTION,
    LAYOUT, LAYOUT_LABEL, LIST, LITERAL, PARAMETER, RULE, VARIABLE;
  }

  public static NavigatorViewModel create(ViewModelCreatorParameters params) {
    NavigatorViewModel model = new NavigatorViewModel();
    if (params.isSelected()) {
      model.markSelected();
    }
    Optional<String> identifier = getId(params);
    identifier.ifPresent(id -> model.setId(id));
    return model;
  }

  /**
   * Unlike create, this never marks the node selected, and an id of x becomes x-generated.
   */
  public static NavigatorViewModel createGenerated(ViewModelCreatorParameters params) {
    NavigatorViewModel model = new NavigatorViewModel();
    Optional<String> identifier = getId(params);
    identifier.ifPresent(id -> model.setId(id + GENERATED_TAG));
    return model;
  }

  private static Optional<String> getId(ViewModelCreatorParameters params) {
    ParseModel currentParseModel = params.getCurrentParseModel();
    Value<?> id = currentParseModel.getValueFromDetails(ID_KEY);
    // A null id value leaves the Optional empty, so the factories skip setId and the JSON gets no
    // id key.
    return Value.isNull(id) ? Optional.empty() : Optional.of(String.valueOf(id));
  }

  public NavigatorViewModel setChildren(List<NavigatorViewModel> children) {
    this.children = children;
    // Children are converted to JSON once, here, so replacing the children list needs another
    // setChildren call to refresh the array.
    JSONArray childrenArray = new JSONArray(children.stream()
        .map(NavigatorViewModel::toJson)
        .collect(Collectors.toList()));
    viewModel.put(CHILDREN_KEY, childrenArray);
    return this;
  }

  public List<NavigatorViewModel> getChildren() {
    return children;
  }

  public NavigatorViewModel setId(String id) {
    viewModel.put(ID_KEY, id);
    this.id = id;
    return this;
  }

  public String getId() {
    return id;
  }

  public NavigatorViewModel setValue(String value) {
    viewModel.put(VALUE_KEY, value);
    this.value = value;
    return this;
  }

  public String getValue() {
    return value;
  }

  public NavigatorViewModel setSelectionValue(String selectionValue) {
    viewModel.put(SELECTION_VALUE_KEY, selectionValue);
    this.selectionValue = selectionValue;
    return this;
  }

  public String getSelectionValue() {
    return selectionValue;
  }

  public NavigatorViewModel setOpenByDefault(boolean openByDefault) {
    // state.put returns state itself, so setState receives the shared flags object that
    // isOpenByDefault later reads.
    setState(state.put(OPEN_KEY, openByDefault));
    return this;
  }
  
  public NavigatorViewModel markSelected() {
    setState(state.put(SELECTED_KEY, true));
    return this;
  }
  
  /**
   * Only the first call attaches the object. Later calls add nothing, because the key already
   * points at this same state object, which already holds the new flag.
   */
  private void setState(JSONObject state) {
    if (!viewModel.has(STATE_KEY)) {
      viewModel.put(STATE_KEY, state);
    }
  }

  public boolean isOpenByDefault() {
    // A node whose open flag was never set counts as closed.
    if (state.has(OPEN_KEY)) {
      return (boolean)state.get(OPEN_KEY);
    }
    return false;
  }

  public NavigatorViewModel setVisibleByDefault(boolean visibleByDefault) {
    this.visibleByDefault = visibleByDefault;
    return this;
  }

  public boolean isVisibleByDefault() {
    return visibleByDefault;
  }

  public NavigatorViewModel setPrimaryText(String primaryText) {
    this.primaryText = primaryText;
    viewModel.put(PRIMARY_TEXT_KEY, primaryText);
    return this;
  }

  public String getPrimaryText() {
    return primaryText;
  }

  public NavigatorViewModel setPrimaryType(NavigatorViewModelType primaryType) {
    this.primaryType = primaryType;
    // The null check avoids calling toString on null, and putting null removes any earlier type
    // key instead of writing a value.
    viewModel.put(PRIMARY_TYPE_KEY, primaryType == null ? null : primaryType.toString());
    return this;
  }

  public NavigatorViewModelType getPrimaryType() {
    return primaryType;
  }

  public NavigatorViewModel setSecondaryText(String secondaryText) {
    this.secondaryText = secondaryText;
    viewModel.put(SECONDARY_TEXT_KEY, secondaryText);
    return this;
  }

  public String getSecondaryText() {
    return secondaryText;
  }

  public NavigatorViewModel setSecondaryType(NavigatorViewModelType secondaryType) {
    this.secondaryType = secondaryType;
    viewModel.put(SECONDARY_TYPE_KEY, secondaryType == null ? null : secondaryType.toString());
    return this;
  }

  public NavigatorViewModelType getSecondaryType() {
    return secondaryType;
  }

  public NavigatorViewModel setTertiaryText(String tertiaryText) {
    this.tertiaryText = tertiaryText;
    viewModel.put(TERTIARY_TEXT_KEY, tertiaryText);
    return this;
  }

  public NavigatorViewModel setTertiaryType(NavigatorViewModelType tertiaryType) {
    this.tertiaryType = tertiaryType;
    viewModel.put(TERTIARY_TYPE_KEY, tertiaryType == null ? null : tertiaryType.toString());
    return this;
  }

  /** Shifts the primary text and type into secondary and the secondary into tertiary, then sets
   * the provided text and type as the new primary text and type. */
  public NavigatorViewModel shiftDownTextAndTypes(String newPrimaryText,
      NavigatorViewModelType newPrimaryType) {
    String initialPrimaryText = primaryText;
    String initialSecondaryText = secondaryText;

    NavigatorViewModelType initialPrimaryType = primaryType;
    NavigatorViewModelType initialSecondaryType = secondaryType;

    // Example: primary if/FUNCTION and secondary a/LIST, shifted with cond/PARAMETER, give primary
    // cond/PARAMETER, secondary if/FUNCTION and tertiary a/LIST, and the old tertiary pair is
    // discarded. The old values are copied first because each setter overwrites its field at once.
    return setPrimaryText(newPrimaryText)
        .setPrimaryType(newPrimaryType)
        .setSecondaryText(initialPrimaryText)
        .setSecondaryType(initialPrimaryType)
        .setTertiaryText(initialSecondaryText)
        .setTertiaryType(initialSecondaryType);
  }

  /** Shifts the text and types for the secondary and tertiary type. Changes the parent's primary
   * text and type to its secondary text and type. Changes the parent's secondary text and type to
   * its initial tertiary text and type. Removes its tertiary text and type.
   */
  public NavigatorViewModel shiftUpTextAndTypes() {
    String initialSecondaryText = secondaryText;
    String initialTertiaryText = tertiaryText;

    NavigatorViewModelType initialSecondaryType = secondaryType;
    NavigatorViewModelType initialTertiaryType = tertiaryType;

    // Reverse of shiftDownTextAndTypes: primary cond, secondary if and tertiary a become primary
    // if and secondary a. The old primary is lost, and the null tertiary values remove those keys
    // from the JSON.
    return setPrimaryText(initialSecondaryText)
        .setPrimaryType(initialSecondaryType)
        .setSecondaryText(initialTertiaryText)
        .setSecondaryType(initialTertiaryType)
        .setTertiaryText(null)
        .setTertiaryType(null);
  }

  public boolean isLeaf() {
    // Children that were never set and an empty list both count as a leaf.
    return children == null || children.size() == 0;
  }

  public JSONObject toJson() {
    return viewModel;
  }
}
