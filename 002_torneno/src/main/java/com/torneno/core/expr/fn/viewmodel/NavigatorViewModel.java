package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basis for the JSON which is to be returned to a client browser to power the Expression Navigator. This JSON will
 * present the Expression Navigator with the following:
 * <ul>
 * <li>a node to display to the user;</li>
 * <li>a way to invoke the node which it represents;</li>
 * <li>a way to select the node;</li>
 * <li>a way to open the node;</li>
 * <li>the texts to display for this node; and</li>
 * <li>the types of the texts to display for this node.</li>
 * </ul>
 *
 */
public final class NavigatorViewModel {

    /**
     * The same state object is put into viewModel on the first state change, so later puts to it
     * show up in the JSON without being stored again.
     */
    private JSONObject state = new JSONObject();
    /**
     * Every setter writes through to this object, and toJson hands it out as is, so the JSON
     * always reflects the latest setter calls.
     */
    private JSONObject viewModel = new JSONObject();

    /**
     * {@code String} given to the {@code NavigatorViewModel} which uniquely identifies it amongst other
     * {@code NavigatorViewModels}.
     * <p>
     * <strong>Note:</strong> this is not related to the {@code LazyParseModel} of the {@code ParseModel} which this
     * {@code NavigatorViewModel} represents.
     * </p>
     */
    private String id;

    /**
     * The {@code NavigatorViewModel} {@code value} to which it most directly corresponds.
     */
    private String value;

    /**
     * Text to display to the user for this {@code NavigtorViewModel}.
     */
    private String primaryText;

    /**
     * {@code NavigatorViewModelType} which concerns the primary text.
     */
    private NavigatorViewModelType primaryType;

    /**
     * Text to display to the user for this {@code NavigtorViewModel}.
     */
    private String secondaryText;

    /**
     * {@code NavigatorViewModelType} which concerns the secondary text.
     */
    private NavigatorViewModelType secondaryType;

    /**
     * Text to display to the user for this {@code NavigtorViewModel}.
     */
    private String tertiaryText;

    /**
     * {@code NavigatorViewModelType} which concerns the tertiary text.
     */
    private NavigatorViewModelType tertiaryType;

    /**
     * Set of {@code NavigatorViewModel}s that are considered to be the children of this {@code NavigatorViewModel}.
     */
    private List<NavigatorViewModel> children;

    /**
     * Whether or not this {@code NavigatorViewModel} should be initially visible in the treeview.
     */
    private boolean visibleByDefault;

    /**
     * These key names make up the JSON the client reads; renaming one changes what the client
     * receives.
     */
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
     * Appended to the id so a generated model never shares the id of the single-node model made
     * from the same parse model, e.g. "n1" becomes "n1-generated".
     */
    private static final String GENERATED_TAG = "-generated";

    /**
     * {@code enum} of the types of {@code NavigatorViewModel}s we wish to distinguish in the client.
     */
    public static enum NavigatorViewModelType {
        /**
         * This {@code NavigatorViewModel} is for a sub-expression that calls a component (like `a!gridField`).
         */
        COMPONENT,
        /**
         * This {@code NavigatorViewModel} is for a sub-expression that calls a component and is just a component
         * label.
         */
        COMPONENT_LABEL,
        /**
         * This {@code NavigatorViewModel} is for a parameter of a call to a component.
         */
        COMPONENT_PARAMETER,
        /**
         * This {@code NavigatorViewModel} is for a sub-expression that calls constant.
         */
        CONSTANT,
        /**
         * This {@code NavigatorViewModel} is for a sub-expression which calls neither a function nor a component.
         */
        EXPRESSION,
        /**
         * This {@code NavigatorViewModel} is for a sub-expression that calls a function.
         */
        FUNCTION,
        /**
         * This {@code NavigatorViewModel} is for a sub-expression that calls a layout (like `a!cardLayout`).
         */
        LAYOUT,
        /**
         * This {@code NavigatorViewModel} is for a sub-expression that calls a layout and is just a label.
         */
        LAYOUT_LABEL,
        /**
         * This {@code NavigatorViewModel} is for a list of parameters of a call to a function or to a component.
         */
        LIST,
        /**
         * This {@code NavigatorViewModel} is for a literal.
         */
        LITERAL,
        /**
         * This {@code NavigatorViewModel} is for a parameter (just like COMPONENT_PARAMETER, but is used for
         * keyworded functions).
         */
        PARAMETER,
        /**
         * This {@code NavigatorViewModel} is for a sub-expression that calls a rule.
         */
        RULE,
        /**
         * This {@code NavigatorViewModel} is for a variable.
         */
        VARIABLE
    }

    private NavigatorViewModel() {}

    /**
     * Static constructor method for a {@code NavigatorViewModel}.
     *
     * @param params
     *            a {@code ViewModelCreatorParameters} object which contains the current and parent
     *            {@code ParseModel} of the {@code NavigatorViewModel} for which we are currently constructing.
     * @return a {@code NavigatorViewModel} which represents a direct mapping to a representation in the Expression
     *         Navigator.
     */
    public static NavigatorViewModel create(ViewModelCreatorParameters params) {
        // A selected model gets selected=true in its state before anything else is set. If the
        // details hold no id, no id key is written at all.
        NavigatorViewModel model = new NavigatorViewModel();
        if (params.isSelected()) {
            model.markSelected();
        }
        Optional<String> identifier = getId(params);
        identifier.ifPresent(id -> model.setId(id));
        return model;
    }

    /**
     * Static creator method to create a modified {@code NavigatorViewModel} which represents many other
     * {@code NavigatorViewModel}s. This modification makes it so that these {@code NavigatorViewModel}s can be
     * distinguished from {@code NavigatorViewModel}s which represent one {@code ParseModel}.
     *
     * @param params
     *            a {@code ViewModelCreatorParameters} object which contains the current and parent
     *            {@code ParseModel} of the {@code NavigatorViewModel} for which we are currently constructing.
     * @return a {@code NavigatorViewModel} which is a representation of many children {@code NavigatorViewModel}s.
     */
    public static NavigatorViewModel createGenerated(ViewModelCreatorParameters params) {
        // Unlike create, this never marks the model selected, even when params is selected.
        NavigatorViewModel model = new NavigatorViewModel();
        Optional<String> identifier = getId(params);
        identifier.ifPresent(id -> model.setId(id + GENERATED_TAG));
        return model;
    }

    /**
     * Empty when the parse model has no details or the details hold a null id; otherwise the id is
     * the String.valueOf text of the id Value.
     */
    private static Optional<String> getId(ViewModelCreatorParameters params) {
        ParseModel parseModel = new LazyParseModel(params.getCurrentParseModel());
        Value<Dictionary> details = parseModel.getDetails();
        if (Value.isNull(details)) {
            return Optional.empty();
        }

        Value<?> id = details.getValue().getValue(ID_KEY);
        return Value.isNull(id) ? Optional.empty() : Optional.of(String.valueOf(id));
    }

    /**
     * Stores the {@code NavigatorViewModel} {@code children}.
     *
     * @param children
     *            given {@code List} of {@code NavigatorViewModel}s which we want nested within {@code viewModel} based
     *            on the structure of the JSON.
     * @return {@code this}.
     */
    public NavigatorViewModel setChildren(List<NavigatorViewModel> children) {
        // The list itself is kept, but the JSON array is built now, so adding to or removing from
        // the list later does not change the JSON. A null list throws NullPointerException.
        this.children = children;
        JSONArray childrenArray = new JSONArray(
                children.stream().map(NavigatorViewModel::toJson).collect(Collectors.toList()));
        viewModel.put(CHILDREN_KEY, childrenArray);

        return this;
    }

    /**
     * Returns the {@code NavigatorViewModel} {@code children} which have been stored to {@code this}.
     *
     * @return {@code NavigatorViewModel} {@code children}.
     */
    public List<NavigatorViewModel> getChildren() {
        // Null until setChildren has been called.
        return this.children;
    }

    /**
     * Stores the {@code id} within the view model JSON.
     *
     * @param id
     *            a {@code String} which we wish to set to {@code this}.
     * @return {@code this}.
     */
    public NavigatorViewModel setId(String id) {
        viewModel.put(ID_KEY, id);
        this.id = id;
        return this;
    }

    /**
     * Returns the {@code id} which has been stored to {@code this}.
     *
     * @return {@code id}.
     */
    public String getId() {
        return id;
    }

    /**
     * Stores the {@code value} within the view model JSON.
     *
     * @param value
     *            a {@code String} which we wish to set to {@code this}.
     * @return {@code this}.
     */
    public NavigatorViewModel setValue(String value) {
        viewModel.put(VALUE_KEY, value);
        this.value = value;
        return this;
    }

    /**
     * Returns the {@code value} which has been stored to {@code this}.
     *
     * @return {@code value}.
     */
    public String getValue() {
        return value;
    }

    /**
     * Stores the {@code selectionValue} within the view model JSON.
     *
     * @param selectionValue
     *            a {@code String} which we wish to set to {@code this}.
     * @return {@code this}.
     */
    public NavigatorViewModel setSelectionValue(String selectionValue) {
        viewModel.put(SELECTION_VALUE_KEY, selectionValue);
        return this;
    }

    /**
     * Stores the {@code openByDefault} within the view model JSON.
     *
     * @param openByDefault
     *            given {@code boolean} which we wish to set to {@code this}.
     * @return {@code this}.
     */
    public NavigatorViewModel setOpenByDefault(boolean openByDefault) {
        // JSONObject.put returns the same state object, so setState only has to attach it once.
        setState(state.put(OPEN_KEY, openByDefault));
        return this;
    }

    /**
     * Marks {@code this} as selected.
     *
     * @return {@code this}.
     */
    public NavigatorViewModel markSelected() {
        setState(state.put(SELECTED_KEY, true));
        return this;
    }

    /**
     * Stores the given {@code state} to {@code this} if there was no state previously stored to {@code this}.
     *
     * @param state
     *            the given {@code JSONObject} we wish to store.
     */
    private void setState(JSONObject state) {
        // Only attaches the object the first time. Callers always pass the shared state field, so
        // later updates are already visible through the stored reference.
        if (!viewModel.has(STATE_KEY)) {
            viewModel.put(STATE_KEY, state);
        }
    }

    /**
     * Returns the {@code openByDefault} which has been stored to {@code this}.
     *
     * @return {@code openByDefault}.
     */
    public boolean isOpenByDefault() {
        // Reads the shared state object. Returns false when setOpenByDefault has never been
        // called; markSelected does not affect it.
        if (state.has(OPEN_KEY)) {
            return (Boolean) state.get(OPEN_KEY);
        }
        return false;
    }

    /**
     * Store the given {@code visibleByDefault} to {@code this}.
     *
     * @param visibleByDefault
     *            a {@code boolean} we want to set to {@code visibableByDefault}.
     * @return {@code this}.
     */
    public NavigatorViewModel setVisibleByDefault(boolean visibleByDefault) {
        // Kept only on this object and never written to the JSON.
        this.visibleByDefault = visibleByDefault;
        return this;
    }

    /**
     * Returns the {@code visibleByDefault} which has been stored to {@code this}.
     *
     * @return {@code visibleByDefault}.
     */
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    /**
     * Stores the {@code primaryText} within the view model JSON.
     *
     * @param primaryText
     *            the given {@code String} which we wish to set as {@code primaryText}.
     * @return {@code this}.
     */
    public NavigatorViewModel setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
        viewModel.put(PRIMARY_TEXT_KEY, primaryText);
        return this;
    }

    /**
     * Returns the {@code primaryText} which has been stored to {@code this}.
     *
     * @return {@code primaryText}.
     */
    public String getPrimaryText() {
        return primaryText;
    }

    /**
     * Stores the primary {@code NavigatorViewModelType} within the view model JSON.
     *
     * @param primaryType
     *            the given {@code NavigatorViewModelType} which we wish to set as the {@code primaryType}.
     * @return {@code this}.
     */
    public NavigatorViewModel setPrimaryType(NavigatorViewModelType primaryType) {
        this.primaryType = primaryType;
        // org.json removes a key that is put with null. A null type here, or a null text in the
        // text setters, therefore drops the key from the JSON rather than writing null.
        viewModel.put(PRIMARY_TYPE_KEY, primaryType == null ? null : primaryType.toString());
        return this;
    }

    /**
     * Returns the {@code primaryType} which has been stored to {@code this}.
     *
     * @return {@code primaryType}.
     */
    public NavigatorViewModelType getPrimaryType() {
        return primaryType;
    }

    /**
     * Stores the {@code secondaryText} within the view model JSON.
     *
     * @param secondaryText
     *            a {@code String} which we wish to set as {@code secondaryText}.
     * @return {@code this}.
     */
    public NavigatorViewModel setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
        viewModel.put(SECONDARY_TEXT_KEY, secondaryText);
        return this;
    }

    /**
     * Stores the secondary {@code NavigatorViewModelType} within the view model JSON.
     *
     * @param secondaryType
     *            the given {@code NavigatorViewModelType} which we wish to set as the {@code secondaryType}.
     * @return {@code this}.
     */
    public NavigatorViewModel setSecondaryType(NavigatorViewModelType secondaryType) {
        this.secondaryType = secondaryType;
        viewModel.put(SECONDARY_TYPE_KEY, secondaryType == null ? null : secondaryType.toString());
        return this;
    }

    /**
     * Stores the {@code tertiaryText} within the view model JSON.
     *
     * @param tertiaryText
     *            a {@code String} which we wish to set as {@code tertiaryText}.
     * @return {@code this}.
     */
    public NavigatorViewModel setTertiaryText(String tertiaryText) {
        this.tertiaryText = tertiaryText;
        viewModel.put(TERTIARY_TEXT_KEY, tertiaryText);
        return this;
    }

    /**
     * Stores the teriary {@code NavigatorViewModelType} within the view model JSON.
     *
     * @param tertiaryType
     *            the given {@code NavigatorViewModelType} which we wish to set as the {@code teriaryType}.
     * @return {@code this}.
     */
    public NavigatorViewModel setTertiaryType(NavigatorViewModelType tertiaryType) {
        this.tertiaryType = tertiaryType;
        viewModel.put(TERTIARY_TYPE_KEY, tertiaryType == null ? null : tertiaryType.toString());
        return this;
    }

    /**
     * Shifts the text down and new text up on {@code this} and sets the provided text as the new parent to the texts we
     * have just shifted down.
     *
     * @param newPrimaryText
     *            the new text which we want to set the parent of the given shifted texts.
     * @param newPrimaryType
     *            the new {@code NavigatorViewModelType} of the new primary text which we want to set.
     * @return {@code this}.
     */
    public NavigatorViewModel shiftDownTextAndTypes(String newPrimaryText, NavigatorViewModelType newPrimaryType) {
        // Current values are captured first because the chained setters overwrite them. Primary
        // moves to secondary, secondary moves to tertiary, and the old tertiary is dropped, e.g.
        // (A, B, C) becomes (new, A, B).
        String initialPrimaryText = this.primaryText;
        String initialSecondaryText = this.secondaryText;
        NavigatorViewModelType initialPrimaryType = this.primaryType;
        NavigatorViewModelType initialSecondaryType = this.secondaryType;
        return setPrimaryText(newPrimaryText).setPrimaryType(newPrimaryType).setSecondaryText(initialPrimaryText)
                .setSecondaryType(initialPrimaryType).setTertiaryText(initialSecondaryText)
                .setTertiaryType(initialSecondaryType);
    }

    /**
     * Shifts the text and types up once for {@code this}.
     *
     * @return {@code this} with up-shifted text and types.
     */
    public NavigatorViewModel shiftUpTextAndTypes() {
        // Secondary moves to primary and tertiary moves to secondary. The old primary is dropped,
        // and the tertiary text and type are cleared, which removes their keys, e.g. (A, B, C)
        // becomes (B, C, none).
        String initialSecondaryText = this.secondaryText;
        String initialTertiaryText = this.tertiaryText;
        NavigatorViewModelType initialSecondaryType = this.secondaryType;
        NavigatorViewModelType initialTertiaryType = this.tertiaryType;
        return setPrimaryText(initialSecondaryText).setPrimaryType(initialSecondaryType)
                .setSecondaryText(initialTertiaryText).setSecondaryType(initialTertiaryType).setTertiaryText(null)
                .setTertiaryType(null);
    }

    /**
     * Returns the current state of {@code this} {@code NavigatorViewModel} as a {@code JSONObject}.
     *
     * @return a {@code JSONObject} which is the JSON representation of {@code viewModel}.
     */
    public JSONObject toJson() {
        // Returns the live object, not a copy. Changes the caller makes alter this model's JSON,
        // and later setters alter what the caller holds.
        return this.viewModel;
    }
}
