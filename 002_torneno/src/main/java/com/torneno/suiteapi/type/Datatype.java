package com.torneno.suiteapi.type;

import com.torneno.suiteapi.common.LocaleString;

import java.sql.Timestamp;

import javax.xml.namespace.QName;

/**
 * A datatype as the type service describes it: its structural properties, its names, its instance
 * properties (the fields of a record type) and its type properties (facts about the type itself,
 * such as the member types of a union or the XSD facets of an imported type).
 */
public class Datatype extends DatatypeProperties {

  private static final long serialVersionUID = 1L;

  /**
   * Flag of the types the system defines; these are the types mapped to XSD.
   */
  private static final int FLAG_SYSTEM = 8;

  private String name;
  private String namespace;
  private String nameWithinNamespace;
  private String description;
  private LocaleString localDescription;
  private String creator;
  private Timestamp creationTime;
  private NamedTypedValue[] instanceProperties;
  private NamedTypedValue[] typeProperties;
  private TypedValue defaultValue;
  private TypedValue nullValue;
  private Long boundType;
  private boolean latestVersionModeOnForRules;
  private boolean latestVersionModeOnForProcessModels;
  private boolean latestVersionModeOnForDataStores;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  /**
   * The local part of the qualified name; blank for an anonymous type.
   */
  public String getNameWithinNamespace() {
    return nameWithinNamespace;
  }

  public void setNameWithinNamespace(String nameWithinNamespace) {
    this.nameWithinNamespace = nameWithinNamespace;
  }

  /**
   * The qualified name {namespace}nameWithinNamespace, or null for a type without a name within
   * its namespace.
   */
  public QName getQualifiedName() {
    if (nameWithinNamespace == null || nameWithinNamespace.isEmpty()) {
      return null;
    }
    return new QName(namespace == null ? "" : namespace, nameWithinNamespace);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public LocaleString getLocalDescription() {
    return localDescription;
  }

  public void setLocalDescription(LocaleString localDescription) {
    this.localDescription = localDescription;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public Timestamp getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(Timestamp creationTime) {
    this.creationTime = creationTime;
  }

  /**
   * The fields of a record type, in order; null or empty for other types.
   */
  public NamedTypedValue[] getInstanceProperties() {
    return instanceProperties;
  }

  public void setInstanceProperties(NamedTypedValue[] instanceProperties) {
    this.instanceProperties = instanceProperties;
  }

  /**
   * The instance property of the given name, or null if the type has none.
   */
  public NamedTypedValue getInstanceProperty(String propertyName) {
    return find(instanceProperties, propertyName);
  }

  public NamedTypedValue[] getTypeProperties() {
    return typeProperties;
  }

  public void setTypeProperties(NamedTypedValue[] typeProperties) {
    this.typeProperties = typeProperties;
  }

  /**
   * The type property of the given name, or null if the type has none.
   */
  public NamedTypedValue getTypeProperty(String propertyName) {
    return find(typeProperties, propertyName);
  }

  private static NamedTypedValue find(NamedTypedValue[] properties, String propertyName) {
    if (properties == null || propertyName == null) {
      return null;
    }
    for (NamedTypedValue property : properties) {
      if (property != null && propertyName.equals(property.getName())) {
        return property;
      }
    }
    return null;
  }

  /**
   * The value a new instance of this type starts with.
   */
  public TypedValue getDefault() {
    return defaultValue;
  }

  public void setDefault(TypedValue defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * The value that stands for null in this type.
   */
  public TypedValue getNull() {
    return nullValue;
  }

  public void setNull(TypedValue nullValue) {
    this.nullValue = nullValue;
  }

  /**
   * The id of the external type this type is bound to, or null for a type defined here.
   */
  public Long getBoundType() {
    return boundType;
  }

  public void setBoundType(Long boundType) {
    this.boundType = boundType;
  }

  public boolean isSystemType() {
    return hasFlag(FLAG_SYSTEM);
  }

  public boolean isLatestVersionModeOnForRules() {
    return latestVersionModeOnForRules;
  }

  public void setLatestVersionModeOnForRules(boolean latestVersionModeOnForRules) {
    this.latestVersionModeOnForRules = latestVersionModeOnForRules;
  }

  public boolean isLatestVersionModeOnForProcessModels() {
    return latestVersionModeOnForProcessModels;
  }

  public void setLatestVersionModeOnForProcessModels(boolean latestVersionModeOnForProcessModels) {
    this.latestVersionModeOnForProcessModels = latestVersionModeOnForProcessModels;
  }

  public boolean isLatestVersionModeOnForDataStores() {
    return latestVersionModeOnForDataStores;
  }

  public void setLatestVersionModeOnForDataStores(boolean latestVersionModeOnForDataStores) {
    this.latestVersionModeOnForDataStores = latestVersionModeOnForDataStores;
  }

  @Override
  public String toString() {
    return "Datatype[id=" + getId() + ", qualifiedName=" + getQualifiedName() + "]";
  }
}
