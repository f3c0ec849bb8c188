package com.torneno.core.data.parsemodel;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link ParseModel} interface is intended to be a read-only api. A Parse Model's children should be managed
 * either by {@link java.util.Map} or by {@link List} and not by a mix & match approach.
 */
public interface ParseModel<T extends ParseModel> {

    /**
     * The varargs overload takes subtypes for the copy.
     */
    T copy();
    T copy(ParseModelNodeSubtype... subtypes);

    ParseModelNodeType getType();

    default boolean isExpression() {
        return isType(ParseModelNodeType.EXPRESSION);
    }

    default boolean isKeyworded() {
        return isType(ParseModelNodeType.KEYWORDED);
    }

    default boolean isLiteral() {
        return isType(ParseModelNodeType.LITERAL);
    }

    default boolean isPositional() {
        return isType(ParseModelNodeType.POSITIONAL);
    }

    default boolean isId() {
        return isType(ParseModelNodeType.ID);
    }

    default boolean isType(ParseModelNodeType type) {
        return getType() == type;
    }

    List<ParseModelNodeSubtype> getSubtypes();

    Type getDocumentedType();

    default boolean isCallable() {
        return isFunction() || isSystemRule() || isUserRule();
    }

    default boolean isFunction() {
        return hasSubtype(ParseModelNodeSubtype.FUNCTION);
    }

    /**
     * getSubtypes must not return null here, and an empty subtype list is never a list. Otherwise
     * a list is a positional node that is not a function call.
     */
    default boolean isList() {
        List<ParseModelNodeSubtype> subtypes = getSubtypes();
        if (subtypes.isEmpty()) {
            return false;
        }
        return isPositional() && !isFunction();
    }

    default boolean isUserRule() {
        return hasSubtype(ParseModelNodeSubtype.RULE);
    }

    default boolean isSystemRule() {
        return hasSubtype(ParseModelNodeSubtype.SYSTEMRULE);
    }

    default boolean isUnlimited() {
        return hasSubtype(ParseModelNodeSubtype.UNLIMITED);
    }

    default boolean hasSubtype(ParseModelNodeSubtype subtype) {
        List<ParseModelNodeSubtype> subtypes = getSubtypes();
        // A null subtype list means the node has no subtypes.
        return subtypes == null ? false : subtypes.contains(subtype);
    }

    String getName();

    ParseModelElementType getElementType();

    default boolean isListItem() {
        return isElementType(ParseModelElementType.LIST_ITEM);
    }

    default boolean isRuleInput() {
        return isElementType(ParseModelElementType.RULE_INPUT);
    }

    default boolean isElementType(ParseModelElementType elementType) {
        return getElementType() == elementType;
    }

    Integer getElementIndex();

    default boolean isIndexedElement() {
        Integer elementIndex = getElementIndex();
        // Zero and negative indexes count as not indexed, which matches the converter writing 0 as
        // null.
        return ( elementIndex != null && elementIndex > 0);
    }

    /**
     * Should be lower-cased
     */
    String getElementName();

    String getValue();

    Object[] getPath();

    /**
     * Gets the child at the given oneBasedIndex or key.
     *
     * @param oneBasedIndex the 1-based index or key for the child. This should be an int or a key.
     * @return child matching given index or key
     * @throws KeyNotFoundException when the child is not present
     */
    T getChild(Object oneBasedIndex) throws KeyNotFoundException;

    /**
     * Gets the children of this parse model.
     */
    List<T> getChildren();

    /**
     * Retrieves a child by its key.
     *
     * @param key the key for the child stored in the children dictionary
     * @return the child parse model for the given key
     * @throws KeyNotFoundException when the child is not present
     * @throws IllegalArgumentException if the key is null or empty
     * @throws IllegalStateException if this model did not originate from a dictionary
     */
    T getChildByKey(String key) throws KeyNotFoundException;

    /**
     * Checks if there is a child with the key
     */
    boolean hasChildWithKey(String key);

    /**
     * Gets the child at the given 1-based index.
     * For lists, the child stored at oneBasedIndex {@code oneBasedIndex} will be stored in the list at {@code oneBasedIndex-1}.
     *
     * @param oneBasedIndex index child of the model
     * @return the child at the index
     * @throws IllegalArgumentException if the int passed is less than 1
     * @throws IllegalStateException if this model did not originate from a list
     */
    T getChildByOneBasedIndex(int oneBasedIndex);

    /**
     * Gets the number of children of this model. Simple convenience method that calls {@link #getChildren()}.
     *
     * @return the number of children
     */
    default int getChildCount() {
        List<T> children = getChildren();
        // A null children list counts as zero children.
        return children == null ? 0 : children.size();
    }

    /**
     * Whether or not this model has any children.
     *
     * @return true if the children list is non-null and non-empty
     */
    default boolean hasChildren() {
        List<T> children = getChildren();
        return children != null && !children.isEmpty();
    }

    default boolean isFirstChildOf(ParseModel parent) {
        // Matches with equals(), not equivalentTo(), so the result depends on the implementation's
        // equals.
        return parent != null && parent.getChildCount() > 0 && equals(parent.getChildren().get(0));
    }

    default boolean isLastChildOf(ParseModel parent) {
        if (parent != null) {
            int childCount = parent.getChildCount();
            // For a parent with 3 children, the last child is at position 2.
            return childCount > 0 && equals(parent.getChildren().get(childCount - 1));
        }
        return false;
    }

    /**
     * Returns true if the model is functionally null: an empty string literal, an empty list, or a literal whose
     * evaluated type is the null Appian type.
     *
     * @return true if the model is functionally null
     */
    default boolean isNullOrEmptyOrEmptyList() {
        boolean isEmptyList = isList() && !hasChildren();
        // Compares against EMPTY_STRING, the text made of two double-quote characters, not against
        // a zero-length value.
        boolean isEmptyString = isLiteral() && EMPTY_STRING.equals(getValue());
        return isNullVal() || isEmptyString || isEmptyList;
    }

    default boolean isNullVal() {
        // Needs an evaluated type in the details. Without one, getEvaluatedTypeId returns null and
        // this is false.
        return isLiteral() && AppianTypeLong.NULL.equals(getEvaluatedTypeId());
    }

    default boolean valueIsTrue() {
        String value = getValue();
        // The match is a case-insensitive substring test, so "TRUE" and "True" both count. The
        // evaluated type must be BOOLEAN.
        return isLiteral() && AppianTypeLong.BOOLEAN.equals(getEvaluatedTypeId()) && value != null && !value.isEmpty() && value.toLowerCase().contains("true");
    }

    default boolean valueIsFalse() {
        String value = getValue();
        // This mirrors valueIsTrue, so a value is tested for "false" independently of the test for
        // "true".
        return isLiteral() && AppianTypeLong.BOOLEAN.equals(getEvaluatedTypeId()) && value != null && !value.isEmpty() && value.toLowerCase().contains("false");
    }

    /**
     * Utility method for a common action of fetching the evaluated type. This requires that this parseModel has non-null
     * details in order to fetch this value.
     * @return the evaluated type, as a Long matching an Appian type, or null if one cannot be found.
     */
    default Long getEvaluatedTypeId() {
        Value<?> evaluatedType = getValueFromDetails(EVALUATED_TYPE);

        // Null details or a missing key both give null instead of throwing.
        if (Value.isNull(evaluatedType)) {
            return null;
        }

        Value<Integer> runtimeValue = evaluatedType.getRuntimeValue();

        if (!Type.INTEGER.equals(runtimeValue.getType())) {
            throw new IllegalStateException(EVALUATED_TYPE_SHOULD_BE_INTEGER);
        }

        // Widened to Long so it can be compared with the AppianTypeLong constants.
        return runtimeValue.getValue().longValue();
    }

    /**
     * Utility method to fetch a value from the details of this parse model for a given key.
     * @return the value of the field in the details, or a null value of {@link Type#NULL} if the details are null
     */
    default Value<?> getValueFromDetails (String key) {
        // Assumes the details hold a Dictionary.
        Value<Dictionary> details = (Value<Dictionary>) getDetails();
        if (Value.isNull(details)) {
            return Type.NULL.nullValue();
        }

        return details.getValue().getValue(key);
    }

    /**
     * Returns a list of all non-generated direct children of {@code this} parse model. The resulting list may be
     * empty.
     *
     * @return a list of all non-generated children of {@code this}
     */
    default List<T> getNonGeneratedChildren() {
        List<T> nonGeneratedChildren = new ArrayList<>();
        // getChildren must not be null here. Order is preserved.
        for (T child : getChildren()) {
            if (!child.isGenerated()) {
                nonGeneratedChildren.add(child);
            }
        }
        return nonGeneratedChildren;
    }

    /**
     * Whether the children are accessible by {@link #getChildByOneBasedIndex(int)}.
     *
     * @return true if the children are accessible by index
     */
    boolean childrenAccessibleByIndex();

    /**
     * Whether the children are accessible by {@link #getChildByKey(String)}.
     *
     * @return true if the children are accessible by key
     */
    boolean childrenAccessibleByKey();

    boolean isGenerated();

    Value<?> getDetails();

    UnlimitedParameterPosition getUnlimitedParameterPosition();

    boolean isUnlimitedParam();

    /**
     * Returns the domain of this model.
     */
    Domain getDomain();

    List<List<String>> getTokens();

    default List<String> getPrependedTokens() {
        List<List<String>> tokens = getTokens();
        // A null or empty token list gives null, not an empty list.
        if (tokens == null || tokens.isEmpty()) {
            return null;
        } else {
            // The first token group comes before the node and the last group comes after it. With
            // a single group, both methods return the same list.
            return tokens.get(0);
        }
    }

    default List<String> getAppendedTokens() {
        List<List<String>> tokens = getTokens();
        if (tokens == null || tokens.isEmpty()) {
            return null;
        } else {
            return tokens.get(tokens.size() - 1);
        }
    }

    /**
     * Checks for equality between this ParseModel and that ParseModel.
     * Note that this equality check passes if all fields directly visible by this model's
     * getters are matching for the relevant instances of this model and that model.
     *
     * For this, see the definition of static {@link ParseModel#equivalentTo(ParseModel, ParseModel)}
     */
    boolean equivalentTo(ParseModel<?> o);

    /**
     * Null-safe comparison of two models.
     */
    static boolean equivalentTo(ParseModel<?> parseModel, ParseModel<?> otherParseModel)  {
        // Two nulls are equivalent. A null second argument is passed to the first model, which
        // decides; BaseParseModel returns false.
        return parseModel == null ? otherParseModel == null :
                parseModel.equivalentTo(otherParseModel);
    }

    <F extends FieldAddressable> Value<F> toValue();

    String EMPTY_STRING = "\"\"";

    /**
     * The key in the details dictionary that holds the evaluated type id as an Integer.
     */
    static final String EVALUATED_TYPE = "evaluatedType";
    static final String EVALUATED_TYPE_SHOULD_BE_INTEGER = "The evaluated type for a parse model should always be an integer.";


}
