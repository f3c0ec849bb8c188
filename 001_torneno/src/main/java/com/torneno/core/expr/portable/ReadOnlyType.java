package com.torneno.core.expr.portable;

import com.torneno.cache.CoupledValue;
import com.torneno.core.data.CoreData;
import com.torneno.suiteapi.common.DeepCloneable;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A read-only view of a Type, for use when we don't want descriptors to be changed.
 */
public interface ReadOnlyType extends CoupledValue, CoreData, DeepCloneable, Serializable {
  /**
   * Covariant return type so that a clone keeps the read-only view.
   */
  @Override
  ReadOnlyType clone();

  /**
   * ObjectiveCName fixes the Objective-C selector name. Renaming the Java method does not change
   * the selector, so both must be kept in step.
   */
  @ObjectiveCName("ui")
  Type.UI getUI();

  boolean isUI();

  boolean isSystemType();

  int getEpoch();

  /**
   * @return The legacy {@code Long} type id otherwise NULL if none.
   */
  @ObjectiveCName("typeId")
  Long getTypeId();

  /**
   * Gets the string id for cross-package/cross-node Data Smasher representation of the type
   *
   * @return The string id of this type (can be used to specify a persisted type)
   */
  @ObjectiveCName("externalTypeId")
  String getExternalTypeId();

  /**
   * @return {@code numericClass} if a numeric type; default null.
   */
  NumericClass getNumericClass();

  /**
   * Returns ReadOnlyPropertyDescriptor, so the read-only view does not expose mutable descriptors.
   */
  @ObjectiveCName("instanceProperties")
  ReadOnlyPropertyDescriptor[] getInstanceProperties();

  KeysOptimized keys();

  @ObjectiveCName("keyLength")
  int getKeyLength();

  @ObjectiveCName("key")
  String getKey(int index);

  @ObjectiveCName("keyType")
  ReadOnlyType getKeyType(int index);

  /**
   * Key lookups come in four forms: case-sensitive or case-insensitive, each as a nullable Integer
   * or as an int that takes defaultN.
   */
  @ObjectiveCName("caseSensitiveKeyIndexForKey:")
  Integer getKeyIndexCaseSensitive(String key);

  /**
   * Selector colons match the argument count: two here, for key and defaultN.
   */
  @ObjectiveCName("caseSensitiveKeyIndexForKey:orDefault:")
  int getKeyIndexCaseSensitiveOr(String key, int defaultN);

  @ObjectiveCName("caseInsensitiveKeyIndexForKey:")
  Integer getKeyIndexCaseInsensitive(String key);

  /**
   * Case-insensitive counterpart of the int form above, taking the same defaultN.
   */
  @ObjectiveCName("caseInsensitiveKeyIndexForKey:orDefault:")
  int getKeyIndexCaseInsensitiveOr(String key, int defaultN);

  /**
   * @return {@code >= 0}, the zero-based index matching the given property name
   * @throws IllegalArgumentException if the given property does not match
   */
  @ObjectiveCName("instancePropertyIndexForProperty:")
  int getInstancePropertyIndex(String property);

  /**
   * Returns a name for the type, for use in readable debug output.
   * <p>
   * May be {@code null}.
   *
   * @return A name for the type, if there is one associated, else null
   *
   * @see #getQNameAsString()
   * @see #getExternalTypeId()
   */
  @ObjectiveCName("typeName")
  String getTypeName();

  /**
   * @see Type#getProxyTypeNameNullable()
   */
  @ObjectiveCName("proxyTypeNameNullable")
  String getProxyTypeNameNullable();

  /**
   * Returns a fully qualified name associated with the type.
   * <p>
   * May be {@code null} if a name is not known at the current stage of defining the type.
   *
   * @return the name associated with the type
   *
   * @see #getQNameAsString()
   * @see #getExternalTypeId()
   */
  @ObjectiveCName("qName")
  QName getQName();

  /**
   * @return A readable description of the {@link QName} for debugging.
   */
  @ObjectiveCName("qNameString")
  String getQNameAsString();

  /**
   * @return The string description of a data type, or null if none
   */
  @ObjectiveCName("datatypeDescription")
  String getDescription();

  /**
   * A selector ending in a colon marks the single argument.
   */
  @ObjectiveCName("isNull:")
  boolean isNull(Object o);

  /**
   * @return the externability of the type
   */
  boolean isExternal();

  /**
   * @return {@code true} if the corresponding {@code Type} is a plural/bulk type
   */
  boolean isBulk();

  /**
   * @return A corresponding non-bulk {@code Type} if this is a plural type, otherwise
   * {@code this}
   */
  ReadOnlyType nonBulk();

  Object[] emptyOf();

  ReadOnlyType listOf();

  ReadOnlyType typeOf();

  boolean isListType();

  boolean isRecordType();

  boolean isFieldAddressable();

  boolean isEnumType();

  /**
   * @param as The test type
   *
   * @return true if {@code this} is the given type or an instance of the given type
   */
  @ObjectiveCName("isType:")
  boolean isType(ReadOnlyType as);

  /**
   * Returns a {@code ReadOnlyType} that it is based on, before any refinement.
   *
   * @return The type, or null if there is none
   */
  @ObjectiveCName("base")
  ReadOnlyType getBase();

  /**
   * Returns the foundation {@code ReadOnlyType} of this type.
   *
   * @return The type.
   */
  @ObjectiveCName("foundation")
  ReadOnlyType getFoundation();

  boolean isVariant();

  /**
   * @return true if unionType
   */
  boolean isUnionType();

  boolean isVariantOrListOfVariant();

  boolean isLValueContextReferenceType();

  boolean isLValueSaveType();

  boolean isLValueReactionTreeType();

  boolean isEvaluationErrorType();

  boolean isLValueNoContextReferenceType();

  boolean isLValueType();

  /**
   * @return The uuid of this record type or null if this is not a record type
   */
  @ObjectiveCName("uuid")
  String getUuid();
}
