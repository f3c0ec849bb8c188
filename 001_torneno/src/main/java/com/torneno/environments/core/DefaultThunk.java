package com.torneno.environments.core;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableLocalObject;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.expr.portable.storage.StorageArray;
import com.torneno.core.type.PortableDatatype;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * An implementation of a portable environment whose datatypes are supplied by a {@link ThunkTypeProvider}.
 * The built-in datatypes are always added to the provider.
 */
public class DefaultThunk implements Thunk {

  private final ThunkTypeProvider thunkTypeProvider;

  public DefaultThunk() {
    this(new BasicThunkTypeProvider());
  }

  public DefaultThunk(ThunkTypeProvider thunkTypeProvider) {
    this.thunkTypeProvider = thunkTypeProvider;
    // Built-ins are added after the provider's own types, and addDatatypes skips ids it already
    // holds, so a provider type with the same id as a built-in takes precedence over the built-in.
    this.thunkTypeProvider.addDatatypes(BuiltInDatatypes.ALL_DATATYPES);
  }

  public ThunkTypeProvider getThunkTypeProvider() {
    return thunkTypeProvider;
  }

  public List<PortableDatatype> getDatatypes() {
    return thunkTypeProvider.getAllDatatypes();
  }

  @Override
  public PortableDatatype getDatatype(Long typeId) {
    return thunkTypeProvider.getDatatypeById(typeId);
  }

  @Override
  public Long[] getValidDatatypeIds() {
    // Null ids are dropped before sorting because natural-order sorting throws
    // NullPointerException on a null element. The LinkedHashMap backing the provider accepts a
    // null key.
    return thunkTypeProvider.getAllDatatypeIds().stream().filter(Objects::nonNull).sorted().toArray(Long[]::new);
  }

  @Override
  public PortableDatatype getDatatype(QName qName) {
    // The "!WILDCARD!" namespace matches the local part in any namespace. It throws TYPE_AMBIGUOUS
    // if that local part is registered under more than one namespace.
    PortableDatatype portableDatatype =
        ("!WILDCARD!".equals(qName.getNamespaceURI())
            ? thunkTypeProvider.getDatatypeByLocalPartOfQName(qName.getLocalPart())
            : thunkTypeProvider.getDatatypeByQName(qName));

    // fall back to reading the namespace as a type id
    if (portableDatatype == null) {
      // For example, namespace "42" looks up type id 42. A non-numeric namespace, including
      // "!WILDCARD!", ends in null rather than an exception.
      try {
        portableDatatype = getDatatype(Long.valueOf(qName.getNamespaceURI()));
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return portableDatatype;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final PortableTypedValue newTypedValue() {
    return newTypedValue(Type.NULL.getTypeId(), null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final PortableTypedValue newTypedValue(Long instanceTypeId) {
    return newTypedValue(instanceTypeId, null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PortableTypedValue newTypedValue(Long instanceTypeId, Object value) {
    // The final overloads all route through this method, so overriding it alone changes how every
    // typed value is created.
    return new MinimalTypedValue(instanceTypeId, value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final PortableTypedValue newTypedValue(PortableTypedValue portableTypedValue) {
    return newTypedValue(portableTypedValue.getInstanceType(), portableTypedValue.getValue());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Value fromTypedValue(PortableTypedValue typedValue) {
    // A null value and a null instance type both map to the null-type value instead of failing.
    if (typedValue == null) {
      return Type.NULL.valueOf(null);
    }

    Long typeId = typedValue.getInstanceType();
    if (typeId == null) {
      return Type.NULL.valueOf(null);
    }

    Type type = Type.getType(typeId);
    return type.fromTypedValue(typedValue);
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public PortableTypedValue newTypedVariable(PortableTypedValue portableTypedValue) {
    throw new UnsupportedOperationException();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PortableTypedValue[] newTypedValueArray(int size) {
    return new PortableTypedValue[size];
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public PortableDatatype getInternalDatatype(Long typeId) {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public PortableDatatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qName) {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public Storage getStorageActivityClassParameter() {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public StorageArray getStorageActivityClassParameterArray() {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public Storage getStorageActivityClassPseudoArrayParameter() {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public PortableLocalObject newLocalObject() {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public PortableLocalObject newNullLocalObject() {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public PortableLocalObject newLocalObject(Integer type, String id) {
    throw new UnsupportedOperationException();
  }

  /**
   * Not supported by this implementation.
   */
  @Override
  public PortableLocalObject newLocalObject(Integer type, Long id) {
    throw new UnsupportedOperationException();
  }

  /**
   * Converts a local object to the corresponding Variant instance.
   *
   * @param lo the PortableLocalObject, may be null
   * @return the corresponding Variant, or null if not translatable
   */
  @Override
  public Variant convertLocalObjectToVariant(PortableLocalObject lo) {
    if (lo == null) {
      return null;
    }

    Integer type = lo.getType();
    if(type != null) {
      // User and email address map from the string id, the others from the numeric id. A null type
      // or any other code returns null.
      switch (type) {
        case 4097: // user
          return new Variant(Type.USERNAME.valueOf(lo.getStringId()));
        case 4096: // group
          Long id = lo.getId();
          // Narrowing keeps only the low 32 bits, so 2147483648L becomes -2147483648. A null id
          // stays null, because the conditional's result type is Integer.
          Integer intId = id != null ? id.intValue() : null;
          return new Variant(Type.GROUP.valueOf(intId));
        case 4098: // email address
          return new Variant(Type.EMAIL_ADDRESS.valueOf(lo.getStringId()));
        case 12288: // document
          id = lo.getId();
          intId = id != null ? id.intValue() : null;
          return new Variant(Type.DOCUMENT.valueOf(intId));
        case 12289: // folder
          id = lo.getId();
          intId = id != null ? id.intValue() : null;
          return new Variant(Type.FOLDER.valueOf(intId));
      }
    }
    return null;
  }

  /**
   * Creates new one-dimensional array of PortableLocalObjects all of which are initialized to null
   *
   * @param size the number of elements in the array
   * @return A zero-start indexed array with all uninitialized local objects
   */
  @Override
  public PortableLocalObject[] newLocalObjectArray(int size) {
    return new PortableLocalObject[size];
  }

  /**
   * Creates a new two-dimensional array of PortableLocalObjects all of which are initialized to null
   *
   * @param size the number of <em>rows</em> in the array, i.e. the number of arrays within the array
   * @return A zero-start indexed array with all uninitialized PortableLocalObject arrays
   */
  @Override
  public PortableLocalObject[][] newLocalObjectArrayArray(int size) {
    // Only the outer array is allocated. Each row stays null until the caller assigns it.
    return new PortableLocalObject[size][];
  }

  public static class MinimalTypedValue implements PortableTypedValue, Serializable {
    private static final long serialVersionUID = 1L;
    private final Long instanceType;
    private final Object value;

    public MinimalTypedValue(Long instanceType, Object value) {
      this.instanceType = instanceType;
      this.value = value;
    }

    @Override
    public Long getInstanceType() {
      return instanceType;
    }

    @Override
    public Object getValue() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      MinimalTypedValue that = (MinimalTypedValue) o;
      // deepEquals compares array values by content, and hashCode uses deepHashCode to match.
      // getClass rules out equality with subclasses.
      return Objects.equals(instanceType, that.instanceType) && Objects.deepEquals(value, that.value);
    }

    @Override
    public int hashCode() {
      return Arrays.deepHashCode(new Object[]{instanceType, value});
    }

    @Override
    public String toString() {
      return "{MinimalTypedValue type=" + instanceType + ", value="+value+"}";
    }
  }

  public static class MinimalLocalObject implements PortableLocalObject, Serializable {
    private static final long serialVersionUID = 1L;

    private final Integer type;
    private final Long id;
    private final String stringId;

    public MinimalLocalObject(Integer type, Long id, String stringId) {
      this.type = type;
      this.id = id;
      this.stringId = stringId;
    }

    @Override
    public Integer getType() {
      return type;
    }

    @Override
    public Long getId() {
      return id;
    }

    @Override
    public String getStringId() {
      return stringId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      MinimalLocalObject that = (MinimalLocalObject) o;
      return Objects.equals(type, that.type)
          && Objects.equals(id, that.id)
          && Objects.equals(stringId, that.stringId);
    }

    @Override
    public int hashCode() {
      return Objects.hash(type, id, stringId);
    }
  }

  /**
   * Returns an unmodifiable view of the {@code sourceMap}.
   * Note: If the {@code sourceMap} contains objects that are mutable themselves, then this method will allow
   * visibly "immutable-but-contents-mutable" maps to be created.
   * @param sourceMap a map to make immutable
   * @return an immutable map containing the items from {@code sourceMap}
   */
  @Override
  public Map newImmutableMap(Map sourceMap) {
    // This is a view, not a copy, so later changes to sourceMap are visible. A null map gives an
    // empty map.
    return sourceMap != null ?
        Collections.unmodifiableMap(sourceMap) :
        Collections.unmodifiableMap(new HashMap<>());
  }

  /**
   * Creates a new immutable list from the input array.
   * @param elements that will be added to the newly-created list
   * @return an immutable list
   */
  @Override
  public List newImmutableList(Object[] elements) {
    // Arrays.asList is backed by the array, so later writes to elements show through the returned
    // list. A null array gives an empty list.
    return elements != null ?
        Collections.unmodifiableList(Arrays.asList(elements)) :
        Collections.unmodifiableList(new ArrayList<>());
  }

  /**
   * Creates a new immutable list containing the same elements as the given list.
   * @param list to be made immutable
   * @return an immutable list
   */
  @Override
  public List newImmutableList(List list) {
    // This is a view of list, so later changes to list are visible. A null list gives an empty
    // list.
    return list != null ?
        Collections.unmodifiableList(list) :
        Collections.unmodifiableList(new ArrayList<>());
  }

  public static class BasicThunkTypeProvider implements ThunkTypeProvider {

    /**
     * Insertion order is kept, so getAllDatatypes and getAllDatatypeIds list types in the order
     * they were first added.
     */
    final Map<Long, PortableDatatype> datatypesById = new LinkedHashMap<>();
    /**
     * This maps local part to namespace URI to datatype. Several namespaces may share one local
     * part.
     */
    final Map<String, Map<String, PortableDatatype>> datatypesByLocalPartOfQName = new HashMap<>();

    public BasicThunkTypeProvider() {}

    public BasicThunkTypeProvider(List<PortableDatatype> datatypes) {
      addDatatypes(datatypes);
    }

    @Override
    public PortableDatatype getDatatypeById(Long id) {
      return datatypesById.get(id);
    }

    @Override
    public PortableDatatype getDatatypeByQName(QName qName) {
      // An unknown local part falls back to an empty map, so the lookup yields null instead of a
      // NullPointerException.
      return datatypesByLocalPartOfQName.getOrDefault(qName.getLocalPart(), Collections.emptyMap())
        .get(qName.getNamespaceURI());
    }

    @Override
    public PortableDatatype getDatatypeByLocalPartOfQName(String localPartOfQName) {
      Map<String, PortableDatatype> datatypesByNamespace =
        datatypesByLocalPartOfQName.getOrDefault(localPartOfQName, Collections.emptyMap());
      if (datatypesByNamespace.size() > 1) {
        throw new AppianRuntimeException(ErrorCode.TYPE_AMBIGUOUS, localPartOfQName);
      }
      return datatypesByNamespace.isEmpty() ? null : datatypesByNamespace.entrySet().iterator().next().getValue();
    }

    @Override
    public List<PortableDatatype> getAllDatatypes() {
      // This returns a copy, so callers may modify it without changing the provider.
      return new ArrayList<>(datatypesById.values());
    }

    @Override
    public List<Long> getAllDatatypeIds() {
      return new ArrayList<>(datatypesById.keySet());
    }

    @Override
    public final void addDatatypes(List<PortableDatatype> datatypes) {
      for (PortableDatatype datatype : datatypes) {
        // The first datatype added for an id wins. A later one with that id is ignored entirely,
        // including its qualified name. Different ids sharing a qualified name both stay in the id
        // map, but the later one replaces the earlier in the name lookup.
        if (!datatypesById.containsKey(datatype.getId())) {
          datatypesById.put(datatype.getId(), datatype);

          QName qualifiedName = datatype.getQualifiedName();
          if (qualifiedName != null) {
            String localPart = qualifiedName.getLocalPart();
            Map<String, PortableDatatype> dataTypeByNamespace =
              datatypesByLocalPartOfQName.computeIfAbsent(localPart, k -> new HashMap<>());
            dataTypeByNamespace.put(datatype.getQualifiedName().getNamespaceURI(), datatype);
          }
        }
      }
    }
  }
}
