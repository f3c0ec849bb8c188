/*
 * Mutable bean holding one datatype's description: identifiers, names, related type ids, a flag
 * bit set and arrays of instance and type property descriptors. Setters store what they are given,
 * and the getters hand the same references back. The by-name lookups scan those arrays linearly
 * through the shared indexOf helper. The list, record, union and record-proxy predicates compare
 * the stored foundation or base id against constants. The qualified name is not stored; it is
 * rebuilt from namespace and nameWithinNamespace. equals and hashCode cover the stored fields, so
 * two instances with the same settings compare equal.
 */
package com.torneno.core.type;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.PropertyDescriptorValue;
import com.torneno.type.AppianTypeLong;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Concrete implementation of {@link PortableDatatype}.
 */
public final class PortableDatatypeImpl implements PortableDatatype, Serializable {

  private static final long serialVersionUID = 1L;

  private PropertyDescriptor[] instanceProperties;
  private PropertyDescriptorValue[] typeProperties;
  private PortableTypedValue defaultValue;
  private PortableTypedValue nullValue;

  private Long id;
  private String name;
  private String namespace;
  private String nameWithinNamespace;
  private String description;
  private Long base;
  private Long foundation;
  private Long typeOf;
  private Long list;
  private String mask;
  private int flags;

  private String localizedName;
  private boolean latestVersionModeOnForRules;

  /**
   * Linear scan that returns the position of the first descriptor whose name matches, so with
   * duplicate names the earliest wins. A null array gives -1. A null name matches the first
   * descriptor whose own name is null. getTypeProperty passes its PropertyDescriptorValue array
   * here as well.
   */
  private int indexOf(PropertyDescriptor[] props, String name) {
    if (props == null) {
      return -1;
    }
    int len = props.length;
    if (name == null) {
      for (int i = 0; i < len; i++) {
        if (null == props[i].getName()) {
          return i;
        }
      }
    } else {
      for (int i = 0; i < len; i++) {
        if (name.equals(props[i].getName())) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Returns an instance property descriptor by name.
   *
   * @param name name of instance property
   * @return the instance property descriptor
   */
  @Override
  public PropertyDescriptor getInstanceProperty(String name) {

    PropertyDescriptor[] props = getInstanceProperties();
    int index = indexOf(props, name);
    // A miss returns null rather than throwing, so callers must check the result.
    return index < 0 ? null : props[index];
  }

  /**
   * Returns a type property descriptor by name.
   *
   * @param name name of type property
   * @return the type property descriptor
   */
  @Override
  public PropertyDescriptorValue getTypeProperty(String name) {

    PropertyDescriptorValue[] props = getTypeProperties();
    int index = indexOf(props, name);
    return index < 0 ? null : props[index];
  }

  @Override
  public PropertyDescriptor[] getInstanceProperties() {
    return instanceProperties;
  }

  public void setInstanceProperties(PropertyDescriptor[] instanceProperties) {
    this.instanceProperties = instanceProperties;
  }

  @Override
  public PropertyDescriptorValue[] getTypeProperties() {
    return typeProperties;
  }

  public void setTypeProperties(PropertyDescriptorValue[] typeProperties) {
    this.typeProperties = typeProperties;
  }

  @Override
  public PortableTypedValue getDefault() {
    return defaultValue;
  }

  public void setDefault(PortableTypedValue defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  public PortableTypedValue getNull() {
    return nullValue;
  }

  public void setNull(PortableTypedValue nullValue) {
    this.nullValue = nullValue;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  @Override
  public String getNameWithinNamespace() {
    return nameWithinNamespace;
  }

  public void setNameWithinNamespace(String nameWithinNamespace) {
    this.nameWithinNamespace = nameWithinNamespace;
  }

  @Override
  public QName getQualifiedName() {
    // QName rejects a null local part, so a missing local name gives null instead of a QName. A
    // null namespace is accepted by QName and becomes the empty namespace URI.
    if (this.nameWithinNamespace == null) {
      return null;
    }
    return new QName(this.namespace, this.nameWithinNamespace);
  }

  public void setQualifiedName(QName qualifiedName) {
    if (qualifiedName == null) {
      this.namespace = null;
      this.nameWithinNamespace = null;
    } else {
      // QName.getNamespaceURI returns the empty string when there is no namespace, so after this
      // call namespace is "" rather than null.
      this.namespace = qualifiedName.getNamespaceURI();
      this.nameWithinNamespace = qualifiedName.getLocalPart();
    }
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public Long getBase() {
    return base;
  }

  public void setBase(Long base) {
    this.base = base;
  }

  @Override
  public Long getFoundation() {
    return foundation;
  }

  public void setFoundation(Long foundation) {
    this.foundation = foundation;
  }

  @Override
  public Long getTypeof() {
    return typeOf;
  }

  public void setTypeof(Long typeOf) {
    this.typeOf = typeOf;
  }

  @Override
  public boolean isListType() {
    // List, record and union checks look at foundation, while the record-proxy check below looks
    // at base.
    return AppianTypeLong.LIST.equals(getFoundation());
  }

  @Override
  public boolean isRecordType() {
    return AppianTypeLong.RECORD.equals(getFoundation());
  }

  @Override
  public boolean isRecordProxyType() {
    return CoreTypeLong.RECORD_MAP.equals(getBase());
  }

  @Override
  public boolean isUnionType() {
    return AppianTypeLong.UNION.equals(getFoundation());
  }
  
  
  @Override
  public boolean isSystemType() {
    // Passes the single bit value 8 through hasFlag, so any other bits in flags do not affect the
    // result.
    return hasFlag(8);
  }

  @Override
  public Long getList() {
    return list;
  }

  public void setList(Long list) {
    this.list = list;
  }

  @Override
  public String getMask() {
    return mask;
  }

  public void setMask(String mask) {
    this.mask = mask;
  }

  @Override
  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  @Override
  public String getLocalizedName(Locale locale) {
    // The locale argument is not used; the stored name is returned for every locale.
    return localizedName;
  }

  public void setLocalizedName(String localizedName) {
    this.localizedName = localizedName;
  }

  @Override
  public boolean hasFlag(int flag) {
    // True only when every bit of flag is also set in flags. For example, with flags 10 (binary
    // 1010), hasFlag(8) gives 8 & 10 = 8, which is true, while hasFlag(12) gives 8, which is not
    // 12, so it is false. hasFlag(0) is always true.
    return (flag & this.flags) == flag;
  }

  @Override
  public boolean isLatestVersionModeOnForRules() {
    return latestVersionModeOnForRules;
  }

  public void setLatestVersionModeOnForRules(boolean latestVersionModeOnForRules) {
    this.latestVersionModeOnForRules = latestVersionModeOnForRules;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PortableDatatypeImpl that = (PortableDatatypeImpl) o;
    // Property arrays are compared element by element with each element's equals. The default and
    // null values go through Objects.deepEquals, which also handles array values.
    return flags == that.flags
        && latestVersionModeOnForRules == that.latestVersionModeOnForRules
        && Arrays.equals(instanceProperties, that.instanceProperties)
        && Arrays.equals(typeProperties, that.typeProperties)
        && Objects.deepEquals(defaultValue, that.defaultValue)
        && Objects.deepEquals(nullValue, that.nullValue)
        && Objects.equals(id, that.id)
        && Objects.equals(name, that.name)
        && Objects.equals(namespace, that.namespace)
        && Objects.equals(nameWithinNamespace, that.nameWithinNamespace)
        && Objects.equals(description, that.description)
        && Objects.equals(base, that.base)
        && Objects.equals(foundation, that.foundation)
        && Objects.equals(typeOf, that.typeOf)
        && Objects.equals(list, that.list)
        && Objects.equals(mask, that.mask)
        && Objects.equals(localizedName, that.localizedName);
  }

  @Override
  public int hashCode() {
    // defaultValue and nullValue are left out of the hash. Equal objects still get equal hashes,
    // because equals checks a superset of these fields.
    int result = Objects.hash(
        id,
        name,
        namespace,
        nameWithinNamespace,
        description,
        base,
        foundation,
        typeOf,
        list,
        mask,
        flags,
        localizedName,
        latestVersionModeOnForRules
    );
    // The property arrays are folded in separately because Objects.hash would use the arrays'
    // identity hashes. That would break consistency with Arrays.equals in equals.
    result = 31 * result + Arrays.hashCode(instanceProperties);
    result = 31 * result + Arrays.hashCode(typeProperties);
    return result;
  }
}
