/*
 * Gives parse-model nodes child lookup, a structural comparison and a debug string, built on two
 * abstract children views: a map and a list. Per the class note, a subclass implements one of
 * them. getChild unwraps a Variant, then sends String keys to getChildByKey and Integer positions
 * to getChildByOneBasedIndex. Both of those first check that children exist and are held in the
 * matching form. equivalentTo compares scalar getters, then object getters, then the map and list
 * children, recursing through the null-safe ParseModel.equivalentTo. The field-name constants are
 * the keys ParseModelConverter writes when it turns a model into a record.
 */
package com.torneno.core.data.parsemodel;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.KeyNotFoundException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This base implementation is intended to be used when all you need to do is implement
 * {@link #getChildrenMap()} or {@link #getChildrenList()} (not both), and possibly override
 * {@link #isLastChildOf(ParseModel)} or {@link #isFirstChildOf(ParseModel)}, if appropriate.
 * If any further functionality is needed, we do not recommend using this implementation.
 */
public abstract class BaseParseModel<T extends BaseParseModel> implements ParseModel<T> {
    /**
     * Field names shared with ParseModelConverter, which uses them as record keys when it converts
     * a model; for example NAME holds getName() and CHILDREN holds the converted children.
     */
    public static final String TYPE = "type";
    public static final String SUBTYPE = "subtype";
    public static final String NAME = "name";
    public static final String ELEMENT_TYPE = "elementType";
    public static final String ELEMENT_NAME = "elementName";
    public static final String VALUE = "value";
    public static final String PATH = "path";
    public static final String CHILDREN = "children";
    public static final String IS_GENERATED = "isGenerated";
    public static final String DETAILS = "details";
    public static final String UNLIMITED_TYPE = "unlimited";
    public static final String IS_UNLIMITED_PARAM = "isUnlimitedParam";
    public static final String DOMAIN = "domain";
    public static final String TOKENS = "tokens";
    public static final String DOCUMENTED_TYPE = "documentedType";

    /**
     * Exception message templates; the %s slot receives the key or index that was asked for, and
     * INVALID_INDEX_OR_KEY_TYPE also receives that argument's class.
     */
    private static final String NULL_INDEX_OR_KEY = "The index or key must not be null.";
    private static final String NULL_KEY = "The key must not be null.";
    private static final String NULL_INDEX = "The index must not be null.";
    private static final String NO_CHILD_EXISTS_FOR_KEY = "No child exists for the key %s.";
    private static final String CHILDREN_NOT_IN_MAP =
            "Could not find child at key: %s. Children are in a list and must be accessed by index.";
    private static final String CHILD_NOT_FOUND = "Unable to get child at index or key %s.";
    private static final String INVALID_INDEX_OR_KEY_TYPE = "Invalid index or key type for: %s. The type was %s, but must be String or Integer.";
    private static final String CHILDREN_NOT_IN_LIST =
            "Could not find child at index: %s. Children are in a map and must be accessed by key.";
    private static final String INVALID_INDEX = "Index is invalid: %s. Paths are 1-based.";
    private static final String HAS_NO_CHILDREN =
            "Cannot get the child at index or key %s. " +
                    "This parse model has no children.";


    /**
     * Children view by position; it may be null, which both the equivalence check and toString
     * accept.
     */
    public abstract List<T> getChildrenList();
    /**
     * Children view by key, read by getChildByKey and hasChildWithKey; a null map is handled the
     * same way as a null list.
     */
    public abstract Map<String, T> getChildrenMap();


    @Override
    public T getChild(Object indexOrKey) throws KeyNotFoundException {
        // This check runs before the try block, so its IllegalStateException reaches the caller
        // unwrapped rather than as a KeyNotFoundException.
        if (!hasChildren()) {
            throw new IllegalStateException(String.format(HAS_NO_CHILDREN, indexOrKey));
        }

        if (indexOrKey == null) {
            throw new IllegalArgumentException(NULL_INDEX_OR_KEY);
        }

        try {
            Object idxOrKey = indexOrKey;
            // A Variant is unwrapped to its runtime value, so a Variant holding "label" behaves
            // like the String "label" and one holding 2 behaves like the Integer 2.
            if (idxOrKey instanceof Variant) {
                idxOrKey = ((Variant) idxOrKey).getRuntimeValue().getValue();
            }

            if (idxOrKey instanceof String) {
                return getChildByKey((String) idxOrKey);
            } else if (idxOrKey instanceof Integer) {
                return getChildByOneBasedIndex((Integer) idxOrKey);
            }
        } catch (KeyNotFoundException | IndexOutOfBoundsException | IllegalStateException e) {
            throw new KeyNotFoundException(String.format(CHILD_NOT_FOUND, indexOrKey), e);
        }

        // Reached only when the unwrapped value is neither a String nor an Integer, such as a Long
        // or a Double; the message reports the original argument's class, which for a Variant is
        // the Variant class.
        throw new IllegalArgumentException(String.format(INVALID_INDEX_OR_KEY_TYPE,
                                                         indexOrKey, indexOrKey.getClass()));
    }

    @Override
    public T getChildByKey(String key) throws KeyNotFoundException {
        // Null and empty keys are both rejected here, with the same message.
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException(NULL_KEY);
        }

        if (!hasChildren()) {
            throw new IllegalStateException(String.format(HAS_NO_CHILDREN, key));
        }

        if (!childrenAccessibleByKey()) {
            throw new IllegalStateException(String.format(CHILDREN_NOT_IN_MAP, key));
        }

        // The lower-cased key is tried first and the key as given second, so "Label" finds an
        // entry stored under "label" or, failing that, under "Label". KeyNotFoundException is
        // thrown only when both lookups miss.
        T child = getChildrenMap().get(key.toLowerCase());
        if (child == null) {
            child = getChildrenMap().get(key);
            if (child == null) {
                throw new KeyNotFoundException(String.format(NO_CHILD_EXISTS_FOR_KEY, key));
            }
        }

        return child;
    }

    @Override
    public T getChildByOneBasedIndex(int oneBasedIndex) {
        // Integer.MIN_VALUE is rejected with the null-index message, because the primitive int
        // parameter has no null of its own.
        if (oneBasedIndex == Integer.MIN_VALUE) {
            throw new IllegalArgumentException(NULL_INDEX);
        }

        // Indexes are 1-based, so 0 and negative values fail here before the children are checked.
        if (oneBasedIndex < 1) {
            throw new IllegalArgumentException(String.format(INVALID_INDEX, oneBasedIndex));
        }

        if (!hasChildren()) {
            throw new IllegalStateException(String.format(HAS_NO_CHILDREN, oneBasedIndex));
        }

        if (!childrenAccessibleByIndex()) {
            throw new IllegalStateException(String.format(CHILDREN_NOT_IN_LIST, oneBasedIndex));
        }

        // Index 1 reads list position 0. An index past the end throws IndexOutOfBoundsException
        // from the list, which getChild turns into a KeyNotFoundException.
        return getChildren().get(oneBasedIndex - 1);
    }

    @Override
    public boolean hasChildWithKey(String key) {
        // Unlike getChildByKey, this never throws: a model that is not keyed, or a null or empty
        // key, simply gives false.
        if (!childrenAccessibleByKey() || Strings.isNullOrEmpty(key)) {
            return false;
        }

        // The lower-cased form of the key is looked up first, then the key as given.
        return getChildrenMap().get(key.toLowerCase()) != null || getChildrenMap().get(key) != null;
    }

    @Override
    public boolean equivalentTo(ParseModel<?> obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Only other BaseParseModel instances can be equivalent; any other ParseModel
        // implementation compares as false, even when its getters match.
        if (!(obj instanceof BaseParseModel)) {
            return false;
        }
        BaseParseModel other = (BaseParseModel) obj;
        // The scalar checks run first and && stops at the first mismatch, so children are compared
        // only for models whose own fields already agree.
        return primitivesEqualTo(other) &&
                objectsEqualTo(other) &&
                childrenMapEqualTo(other.getChildrenMap()) &&
                childrenListEqualTo(other.getChildrenList());
    }

    private boolean primitivesEqualTo(BaseParseModel other) {
        // These getters are compared with ==, that is by identity, not with equals.
        return getDomain() == other.getDomain() &&
                getElementType() == other.getElementType() &&
                getType() == other.getType() &&
                getUnlimitedParameterPosition() == other.getUnlimitedParameterPosition() &&
                isGenerated() == other.isGenerated() &&
                isUnlimitedParam() == other.isUnlimitedParam();
    }

    private boolean objectsEqualTo(BaseParseModel other) {
        // Path is compared element by element with Arrays.equals, since arrays do not override
        // equals; the other fields use the null-safe Objects.equals.
        return Objects.equals(getElementIndex(), other.getElementIndex()) &&
                Objects.equals(getSubtypes(), other.getSubtypes()) &&
                Objects.equals(getDocumentedType(), other.getDocumentedType()) &&
                Objects.equals(getName(), other.getName()) &&
                Objects.equals(getValue(), other.getValue()) &&
                Objects.equals(getDetails(), other.getDetails()) &&
                Objects.equals(getElementName(), other.getElementName()) &&
                Arrays.equals(getPath(), other.getPath()) &&
                Objects.equals(getTokens(), other.getTokens());
    }

    private boolean childrenListEqualTo(List<ParseModel<?>> otherChildrenList) {
        List<T> childrenList = getChildrenList();
        // Two null lists are equal and a single null list is not; otherwise the sizes must match
        // and the children are compared pairwise in order.
        if (childrenList == null) {
            return otherChildrenList == null;
        } else if (otherChildrenList== null) {
            return false;
        }
        if (childrenList.size() != otherChildrenList.size()) {
            return false;
        }
        for (int i = 0; i < childrenList.size(); i++) {
            T child = childrenList.get(i);
            ParseModel<?> otherChild = otherChildrenList.get(i);
            if (!ParseModel.equivalentTo(child, otherChild)) {
                return false;
            }
        }
        return true;
    }

    private boolean childrenMapEqualTo(Map<String, ParseModel<?>> otherChildrenMap) {
        Map<String, T> childrenMap = getChildrenMap();
        if (childrenMap == null) {
            return otherChildrenMap == null;
        } else if (otherChildrenMap == null) {
            return false;
        }
        Set<String> keySet = childrenMap.keySet();
        // The key sets must match exactly, including case, before each child is compared with the
        // child under the same key in the other map; entry order does not matter.
        if (!Objects.equals(keySet, otherChildrenMap.keySet())) {
            return false;
        }
        for (String key : keySet) {
            T child = childrenMap.get(key);
            ParseModel<?> otherChild = otherChildrenMap.get(key);
            if (!ParseModel.equivalentTo(child, otherChild)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints one field per line inside brackets, showing a null children view as <null>.
        // Children print through their own toString, so the output nests for a whole tree.
        StringBuilder sb = new StringBuilder()
                .append(getClass().getSimpleName())
                .append("[\n")
                .append("  type=").append(getType()).append("\n")
                .append("  subtypes=").append(getSubtypes()).append("\n")
                .append("  documentedType=").append(getDocumentedType()).append("\n")
                .append("  elementType=").append(getElementType()).append("\n")
                .append("  value=").append(getValue()).append("\n")
                .append("  path=").append(Arrays.toString(getPath())).append("\n")
                .append("  isGenerated=").append(isGenerated()).append("\n")
                .append("  details=").append(getDetails()).append("\n")
                .append("  elementIndex=").append(getElementIndex()).append("\n")
                .append("  elementName=").append(getElementName()).append("\n")
                .append("  childrenAsMap=").append(getChildrenMap() != null ? getChildrenMap() : "<null>").append("\n")
                .append("  childrenAsList=").append(getChildrenList() != null ? getChildrenList() : "<null>").append("\n")
                .append("  unlimited=").append(getUnlimitedParameterPosition()).append("\n")
                .append("  isUnlimitedParam=").append(isUnlimitedParam()).append("\n")
                .append("  domain=").append(getDomain()).append("\n")
                .append("  tokens=").append(getTokens()).append("\n")
                .append("]");
        return sb.toString();
    }

}
