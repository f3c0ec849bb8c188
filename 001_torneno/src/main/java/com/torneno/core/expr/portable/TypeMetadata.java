/*
 * Resolves a datatype by numeric id or by qualified name through the current evaluation
 * environment's thunk, and picks the Storage that holds its values. Both constructors start from
 * the datatype's foundation. A list foundation takes the array form of its element type's storage.
 * A name with custom storage loads a storage class reflectively. Otherwise the base or foundation
 * storage is used. The name-based constructor also turns lookup failures into type exceptions and
 * can fall back to the latest deactivated version.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.cdt.CustomStorageProvider;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.expr.portable.storage.StorageObject;
import com.torneno.core.expr.portable.storage.StorageRecordMap;
import com.torneno.core.type.PortableDatatype;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.InvocationTargetException;

import javax.xml.namespace.QName;

/**
 * <p>
 * Holds metadata about a type. Streamlines the creation and error handling of this metadata
 * </p>
 * <p>
 * To use: <nl>
 * <li>Instantiate for a type.</li>
 * <li>Call {@link #getDatatype()} to retrieve the associated datatype.</li>
 * <li>Call {@link #getStorage()} to retrieve the associated storage.</li>
 * </nl>
 * </p>
 */
class TypeMetadata {
  private final Storage storage;
  private final PortableDatatype datatype;

  public TypeMetadata(Long longTypeId) {
    this.datatype = EvaluationEnvironment.getThunk().getDatatype(longTypeId);
    if (this.datatype == null) {
      throw new InvalidTypeException("Cannot getType for type with id: " + longTypeId);
    }

    Long foundation = this.datatype.getFoundation();
    if (foundation == null) {
      throw new InvalidTypeException("Cannot getType for type with null foundation");
    }
    Storage storage;
    // When the foundation equals the id itself, the type is its own foundation and gets object
    // storage; for example, id 5 with foundation 5 skips every branch below.
    if (!foundation.equals(longTypeId)) {
      Type foundationType = Type.getType(foundation);
      // List storage comes from the base of the element type. A null base or a list base is
      // rejected, so lists of lists fail. Custom storage registered under the element's name takes
      // priority over the base's storage.
      if (foundationType.equals(Type.LIST)) {
        Long typeofLong = this.datatype.getTypeof();
        Type typeOf = Type.getType(typeofLong);
        Type baseTypeOfType = typeOf.getBase();
        Storage baseTypeOfStorage = baseTypeOfType.getStorage();
        if (baseTypeOfStorage == null) {
          throw new InvalidTypeException("Invalid type definition: list of null base");
        }
        if (baseTypeOfStorage.isList()) {
          throw new InvalidTypeException("Invalid type definition: list of list base");
        }
        if (CustomStorageProvider.getCustomStorageOrNull(typeOf.getQName()) != null) {
          storage = typeOf.getStorage().getArrayStorage();
        } else {
          storage = baseTypeOfStorage.getArrayStorage();
        }
        if (storage == null) {
          throw new InvalidTypeException("Invalid type definition: base has null null");
        }
      } else if (CustomStorageProvider.getCustomStorageOrNull(this.datatype.getQualifiedName()) != null) {
        storage = this.getCustomStorage(this.datatype.getQualifiedName());
      } else {
        Long base = this.datatype.getBase();
        if (base == null) { throw new InvalidTypeException("Cannot getType for type with null base"); }
        Type baseType = Type.getType(base);
        storage = baseType.getStorage();
      }
    } else {
      storage = StorageObject.getInstance();
    }
    // This catches a null from a base type without storage or from a custom getInstance, so this
    // constructor never leaves storage null.
    if (storage == null) {
      storage = StorageObject.getInstance();
    }
    this.storage = storage;
  }

  /**
   * Returns the datatype, or {@code null} if none is found.
   *
   * @param qualifiedTypeName Name of type to retrieve.
   * @param fallBackToLatestDeactivatedVersion If want to fall back to latest deactivated version if
   * valid version is not found.
   * @return datatype, or {@code null}
   */
  private static PortableDatatype createPortableDatatype(QName qualifiedTypeName,
      boolean fallBackToLatestDeactivatedVersion) {
    // Lookup by name runs first. If it throws or returns null, and fallback was requested for a
    // name that is not itself deactivated, the latest deactivated version is tried. When that
    // fallback fails inside the catch, the original exception is rethrown. After a null result,
    // the fallback's own result, possibly null, is returned.
    try {
      PortableDatatype tempDt = EvaluationEnvironment.getThunk().getDatatype(qualifiedTypeName);
      if (tempDt != null) {
        return tempDt;
      }

    } catch (RuntimeException e) {
      if (fallBackToLatestDeactivatedVersion && !TypeDeactivation.isDeactivated(qualifiedTypeName)) {
        PortableDatatype tempDt = EvaluationEnvironment.getThunk()
            .getLastVersionOfDeactivatedTypeByQualifiedName(qualifiedTypeName);
        if (tempDt != null) {
          return tempDt;
        }
      }
      throw e;
    }

    if (fallBackToLatestDeactivatedVersion && !TypeDeactivation.isDeactivated(qualifiedTypeName)) {
      return EvaluationEnvironment.getThunk().getLastVersionOfDeactivatedTypeByQualifiedName(qualifiedTypeName);
    }

    return null;
  }

  /**
   * A namespace is ambiguous when it is null, empty or the wildcard marker, meaning only the local
   * part identifies the type.
   */
  private static boolean isAmbiguous(String ns) {
    return ns == null || ns.length() == 0 || "!WILDCARD!".equals(ns);
  }

  /**
   * An empty local part gives a bare InvalidTypeException. An ambiguous namespace gives a runtime
   * exception with ErrorCode.TYPE_AMBIGUOUS carrying the local part. Anything else gives
   * InvalidTypeException with the full name; for example, local part Foo with an empty namespace
   * reports ambiguity.
   */
  private static RuntimeException invalidType(Exception e, QName qualifiedTypeName) {
    final String localPart = qualifiedTypeName.getLocalPart();

    if (localPart == null || localPart.length() == 0) {
      return new InvalidTypeException(e);
    }

    final String ns = qualifiedTypeName.getNamespaceURI();

    if (isAmbiguous(ns)) {
      return new AppianRuntimeException(e, ErrorCode.TYPE_AMBIGUOUS, new Object[]{localPart});
    }

    return new InvalidTypeException(qualifiedTypeName.toString(), e);
  }

  /**
   * Constructs a {@code TypeMetadata} object for a qualified type name.
   *
   * @param qualifiedTypeName Name of type to retrieve.
   * @param fallBackToLatestDeactivatedVersion If want to fall back to latest deactivated version if
   * valid version is not found.
   */
  public TypeMetadata(QName qualifiedTypeName, boolean fallBackToLatestDeactivatedVersion) {
    // The IllegalArgumentException clause must stay ahead of the catch-all so it is rethrown
    // unwrapped. NullDatatypeWrapperException becomes a type exception with no cause.
    try {
      this.datatype = createPortableDatatype(qualifiedTypeName, fallBackToLatestDeactivatedVersion);
    } catch (NullDatatypeWrapperException ndw) {
      throw invalidType(null, qualifiedTypeName);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Exception e) {
      throw invalidType(e, qualifiedTypeName);
    }
    // A lookup that found nothing reports only the local part when the namespace is ambiguous,
    // otherwise the full qualified name.
    if (this.datatype == null) {
      String ns = qualifiedTypeName.getNamespaceURI();
      if (isAmbiguous(ns)) {
        throw new InvalidTypeException(qualifiedTypeName.getLocalPart());
      }
      throw new InvalidTypeException(qualifiedTypeName.toString());
    }

    // A missing foundation falls back to the datatype's own id, unlike the id-based constructor,
    // which throws.
    Long foundation = this.datatype.getFoundation();
    if (foundation == null) {
      foundation = this.datatype.getId();
    }
    if (foundation == null) {
      throw new InvalidTypeException("Cannot getType for type with null foundation");
    }

    Type foundationType = Type.getType(foundation);
    // For lists, custom storage registered under the element type's name wins. Otherwise storage
    // is chosen from the element's foundation, while the list datatype itself is checked for
    // record-proxy or custom storage. Either way the array form is kept.
    if (foundationType.equals(Type.LIST)) {
      if (CustomStorageProvider.getCustomStorageOrNull(Type.getType(this.datatype.getTypeof()).getQName()) != null) {
        this.storage = this.getCustomStorage(Type.getType(this.datatype.getTypeof()).getQName()).getArrayStorage();
      } else {
        Storage scalarStorage = getStorageForScalarFoundationType(Type.getType(
            this.datatype.getTypeof()).getFoundation(), this.datatype);
        this.storage = scalarStorage.getArrayStorage();
      }
    } else {
      this.storage = getStorageForScalarFoundationType(foundationType, this.datatype);
    }
  }

  /**
   * Record-proxy datatypes always get record map storage, even when custom storage is registered
   * for the same name.
   */
  static Storage getStorageForScalarFoundationType(Type scalarFoundationType, PortableDatatype actualType) {
    if (RecordProxyDatatypeUtils.isRecordProxyDatatype(actualType.getQualifiedName())) {
      return StorageRecordMap.getInstance();
    }
    if (CustomStorageProvider.getCustomStorageOrNull(actualType.getQualifiedName()) != null) {
      return getCustomStorage(actualType.getQualifiedName());
    } else {
      return scalarFoundationType.getStorage();
    }
  }

  /**
   * Loads the class named by the custom storage provider through this class's loader and calls its
   * static no-argument getInstance. A missing class or a failed call becomes
   * IllegalStateException.
   */
  @SuppressWarnings("unchecked")
  private static Storage getCustomStorage(QName qName) {
    String typeName = CustomStorageProvider.getCustomStorageOrNull(qName);
    try {
      Class<? extends Storage> storageClass = (Class<? extends Storage>) TypeMetadata.class.getClassLoader()
          .loadClass(typeName);
      return (Storage) storageClass.getMethod("getInstance").invoke(null);
    } catch (ClassNotFoundException e1) {
      throw new IllegalStateException("Cannot find custom storage class for type", e1);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e2) {
      throw new IllegalStateException("Error calling constructor for custom storage class", e2);
    }
  }

  public Storage getStorage() {
    return this.storage;
  }

  public PortableDatatype getDatatype() {
    return this.datatype;
  }

}
