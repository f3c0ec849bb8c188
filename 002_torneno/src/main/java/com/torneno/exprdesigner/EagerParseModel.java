/*
 * Builds a mutable, fully loaded parse model tree. The copy constructor walks any ParseModel
 * recursively, copying each node's fields and putting its children in either a keyed map or an
 * ordered list. Callers then edit nodes through the setters; updatePath renumbers paths and
 * element indices down the tree after structural changes, and dropPathBeginning trims the front of
 * every path in the subtree. copy, copy with subtypes and deepCopy all go through the copy
 * constructor, and toValue writes the tree back through the record converter.
 */
package com.torneno.exprdesigner;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.parsemodel.BaseParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelConverter;
import com.torneno.core.data.parsemodel.ParseModelElementType;
import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.data.parsemodel.UnlimitedParameterPosition;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parse model held in memory with all its fields and children read at once, so that it can be
 * changed in place (the design view's updates work on it) and written back to its record value.
 */
public class EagerParseModel extends BaseParseModel<EagerParseModel> {

  private ParseModelNodeType type;
  private List<ParseModelNodeSubtype> subtypes;
  private Type documentedType;
  private String name;
  private ParseModelElementType elementType;
  private Integer elementIndex;
  private String elementName;
  private String value;
  /**
   * Mixes keys (strings) and one-based list positions (integers), as updatePath assigns them.
   */
  private Object[] path;
  /**
   * At most one of the two child holders is non-null, because the constructors fill only one and
   * each setter clears the other; when both are null the node is a leaf.
   */
  private List<EagerParseModel> childrenList;
  private Map<String, EagerParseModel> childrenMap;
  private boolean generated;
  private Value<?> details;
  private UnlimitedParameterPosition unlimitedParameterPosition;
  private boolean unlimitedParam;
  private Domain domain;
  /**
   * Groups of token strings; a group copied from another model may be null.
   */
  private List<List<String>> tokens;

  /**
   * Starts as a leaf with empty subtypes, path and tokens; type, name and the other references
   * stay null.
   */
  public EagerParseModel() {
    this.subtypes = new ArrayList<>();
    this.path = new Object[0];
    this.tokens = new ArrayList<>();
  }

  /**
   * A copy of the given model and, recursively, of its children.
   */
  public EagerParseModel(ParseModel<?> model) {
    this.type = model.getType();
    // Subtypes, path and each token group are copied, so edits to them do not reach the source
    // model; documentedType, details and domain are shared references.
    this.subtypes = model.getSubtypes() == null ? new ArrayList<>() : new ArrayList<>(model.getSubtypes());
    this.documentedType = model.getDocumentedType();
    this.name = model.getName();
    this.elementType = model.getElementType();
    this.elementIndex = model.getElementIndex();
    this.elementName = model.getElementName();
    this.value = model.getValue();
    this.path = model.getPath() == null ? new Object[0] : model.getPath().clone();
    this.generated = model.isGenerated();
    this.details = model.getDetails();
    this.unlimitedParameterPosition = model.getUnlimitedParameterPosition();
    this.unlimitedParam = model.isUnlimitedParam();
    this.domain = model.getDomain();
    this.tokens = new ArrayList<>();
    if (model.getTokens() != null) {
      for (List<String> group : model.getTokens()) {
        this.tokens.add(group == null ? null : new ArrayList<>(group));
      }
    }
    if (model.childrenAccessibleByKey()) {
      this.childrenMap = new LinkedHashMap<>();
      for (ParseModel<?> child : model.getChildren()) {
        EagerParseModel copy = new EagerParseModel(child);
        // The key is the element name, else the name, lowercased; when both are null it is the
        // current map size as text, so a named child "Foo" followed by an unnamed one gives the
        // keys "foo" and "1". A repeated key replaces the earlier child but keeps its place.
        String key = copy.getElementName() != null ? copy.getElementName() : copy.getName();
        this.childrenMap.put(key == null ? String.valueOf(childrenMap.size()) : key.toLowerCase(), copy);
      }
    } else if (model.childrenAccessibleByIndex()) {
      this.childrenList = new ArrayList<>();
      for (ParseModel<?> child : model.getChildren()) {
        this.childrenList.add(new EagerParseModel(child));
      }
    }
  }

  @Override
  public EagerParseModel copy() {
    return new EagerParseModel(this);
  }

  @Override
  public EagerParseModel copy(ParseModelNodeSubtype... subtypes) {
    EagerParseModel copy = new EagerParseModel(this);
    // Wrapped in an ArrayList so that the copy's subtypes can still grow; the list from
    // Arrays.asList alone has a fixed size.
    copy.setSubtypes(new ArrayList<>(Arrays.asList(subtypes)));
    return copy;
  }

  @Override
  public ParseModelNodeType getType() {
    return type;
  }

  public void setType(ParseModelNodeType type) {
    this.type = type;
  }

  @Override
  public List<ParseModelNodeSubtype> getSubtypes() {
    return subtypes;
  }

  public void setSubtypes(List<ParseModelNodeSubtype> subtypes) {
    this.subtypes = subtypes;
  }

  @Override
  public Type getDocumentedType() {
    return documentedType;
  }

  public void setDocumentedType(Type documentedType) {
    this.documentedType = documentedType;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public ParseModelElementType getElementType() {
    return elementType;
  }

  public void setElementType(ParseModelElementType elementType) {
    this.elementType = elementType;
  }

  @Override
  public Integer getElementIndex() {
    return elementIndex;
  }

  public void setElementIndex(Integer elementIndex) {
    this.elementIndex = elementIndex;
  }

  @Override
  public String getElementName() {
    return elementName;
  }

  public void setElementName(String elementName) {
    this.elementName = elementName;
  }

  @Override
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public Object[] getPath() {
    return path;
  }

  public void setPath(Object[] path) {
    this.path = path;
  }

  @Override
  public List<EagerParseModel> getChildrenList() {
    return childrenList;
  }

  public void setChildrenList(List<EagerParseModel> childrenList) {
    this.childrenList = childrenList;
    // Clearing the map keeps childrenAccessibleByKey false once a list is set.
    this.childrenMap = null;
  }

  @Override
  public Map<String, EagerParseModel> getChildrenMap() {
    return childrenMap;
  }

  public void setChildrenMap(Map<String, EagerParseModel> childrenMap) {
    this.childrenMap = childrenMap;
    // Clearing the list keeps childrenAccessibleByIndex false once a map is set.
    this.childrenList = null;
  }

  /**
   * Children held in a list come in list order, children held by key in key order; a leaf has
   * an empty list.
   */
  @Override
  public List<EagerParseModel> getChildren() {
    if (childrenList != null) {
      // The live list, so changes to it change this node's children.
      return childrenList;
    }
    if (childrenMap != null) {
      // A snapshot in map order: changes to it do not reach the map.
      return new ArrayList<>(childrenMap.values());
    }
    // Immutable, so callers cannot add children to a leaf through it.
    return Collections.emptyList();
  }

  @Override
  public boolean childrenAccessibleByIndex() {
    return childrenList != null;
  }

  @Override
  public boolean childrenAccessibleByKey() {
    return childrenMap != null;
  }

  @Override
  public boolean isGenerated() {
    return generated;
  }

  public void setGenerated(boolean generated) {
    this.generated = generated;
  }

  @Override
  public Value<?> getDetails() {
    return details;
  }

  public void setDetails(Value<?> details) {
    this.details = details;
  }

  @Override
  public UnlimitedParameterPosition getUnlimitedParameterPosition() {
    return unlimitedParameterPosition;
  }

  public void setUnlimitedParameterPosition(UnlimitedParameterPosition unlimitedParameterPosition) {
    this.unlimitedParameterPosition = unlimitedParameterPosition;
  }

  @Override
  public boolean isUnlimitedParam() {
    return unlimitedParam;
  }

  public void setUnlimitedParam(boolean unlimitedParam) {
    this.unlimitedParam = unlimitedParam;
  }

  @Override
  public Domain getDomain() {
    return domain;
  }

  public void setDomain(Domain domain) {
    this.domain = domain;
  }

  @Override
  public List<List<String>> getTokens() {
    return tokens;
  }

  public void setTokens(List<List<String>> tokens) {
    this.tokens = tokens;
  }

  /**
   * A copy of this model and, recursively, of its children.
   */
  public EagerParseModel deepCopy() {
    return new EagerParseModel(this);
  }

  public boolean isLastChild(EagerParseModel child) {
    List<EagerParseModel> children = getChildren();
    // Compares identity, not equals; for keyed children "last" means last in map insertion order.
    return !children.isEmpty() && children.get(children.size() - 1) == child;
  }

  /**
   * Drops the first elements of the path of this model and of its children.
   */
  public void dropPathBeginning(int count) {
    // Math.min keeps copyOfRange in range: the path [a, 1, b] with count 2 becomes [b], and with
    // count 5 becomes empty.
    path = Arrays.copyOfRange(path, Math.min(count, path.length), path.length);
    // Each child drops the same count from the start of its own full path.
    for (EagerParseModel child : getChildren()) {
      child.dropPathBeginning(count);
    }
  }

  /**
   * Gives this model the path, and its children the paths under it: their one-based positions in
   * a list, their keys in a map.
   */
  public void updatePath(Object[] newPath) {
    // Stores the caller's array itself; the children's paths are new arrays built by appendToPath.
    path = newPath;
    if (childrenList != null) {
      for (int i = 0; i < childrenList.size(); i++) {
        EagerParseModel child = childrenList.get(i);
        // With newPath [x] and two list children, they get the element indices 1 and 2 and the
        // paths [x, 1] and [x, 2], and so on down the tree.
        child.setElementIndex(i + 1);
        child.updatePath(appendToPath(newPath, i + 1));
      }
    } else if (childrenMap != null) {
      for (Map.Entry<String, EagerParseModel> child : childrenMap.entrySet()) {
        // The path uses the element name as stored, not lowercased; the lowercased map key is used
        // only when the element name is null. Keyed children keep their element index.
        String key = child.getValue().getElementName() != null ? child.getValue().getElementName() : child.getKey();
        child.getValue().updatePath(appendToPath(newPath, key));
      }
    }
  }

  private static Object[] appendToPath(Object[] path, Object element) {
    Object[] longer = Arrays.copyOf(path, path.length + 1);
    longer[path.length] = element;
    return longer;
  }

  @Override
  public <F extends FieldAddressable> Value<F> toValue() {
    // Delegates to the record converter built over this model.
    return ParseModelConverter.createRecordConverter(this).toValue();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof EagerParseModel && equivalentTo((EagerParseModel) obj);
  }

  @Override
  public int hashCode() {
    // Combines the hash of the path's elements with the hash of the name; a null name hashes as
    // the text "null".
    return Arrays.hashCode(getPath()) * 31 + String.valueOf(getName()).hashCode();
  }
}
