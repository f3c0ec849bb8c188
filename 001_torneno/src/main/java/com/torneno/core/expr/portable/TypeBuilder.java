/*
 * Collects the settings of one Type through chained setters, then creates it in build(), which
 * also registers the Type as built-in when it has an id. Default and null storage values come from
 * the storage unless they are set explicitly, so the constructor rejects a null storage.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.type.PortableDatatype;

class TypeBuilder<T> {
  private final Long typeId;
  private final Storage<T> storage;
  private Type<?> externalType;
  private PortableDatatype portableDatatype;
  private NumericClass numericClass;
  private boolean isJavaOnly;
  private Type.UI ui;

  /**
   * Each flag records whether a value was given, so an explicit null can still replace the
   * storage's own default or null value.
   */
  private boolean useStorageDefault = true;
  private T defaultStorageValue;
  private boolean useStorageNull = true;
  private T nullStorageValue;

  TypeBuilder(Long typeId, Storage<T> storage) {
    if (storage == null) throw new NullPointerException("TypeBuilder requires non-null storage.");
    this.typeId = typeId;
    this.storage = storage;
  }

  TypeBuilder<T> externalType(Type<?> externalType) {
    this.externalType = externalType;
    return this;
  }

  TypeBuilder<T> portableDatatype(PortableDatatype portableDatatype) {
    this.portableDatatype = portableDatatype;
    return this;
  }

  TypeBuilder<T> numericClass(NumericClass numericClass) {
    this.numericClass = numericClass;
    return this;
  }

  TypeBuilder<T> isJavaOnly() {
    this.isJavaOnly = true;
    return this;
  }

  TypeBuilder<T> ui(Type.UI ui) {
    this.ui = ui;
    return this;
  }

  TypeBuilder<T> defaultStorageValue(T defaultStorageValue) {
    this.useStorageDefault = false;
    this.defaultStorageValue = defaultStorageValue;
    return this;
  }

  TypeBuilder<T> nullStorageValue(T nullStorageValue) {
    this.useStorageNull = false;
    this.nullStorageValue = nullStorageValue;
    return this;
  }

  Type<T> build() {
    // Storage values are read only at build time and only while their flag is still true; for
    // example, after nullStorageValue(null) the Type gets null rather than storage.getNull().
    Type<T> t = new Type<>(typeId, storage, portableDatatype, numericClass, externalType, ui, isJavaOnly,
      useStorageDefault ? storage.getDefault() : defaultStorageValue,
      useStorageNull ? storage.getNull() : nullStorageValue);
    if (typeId != null) {
      // only types with an id are registered
      Type.registerBuiltInType(t);
    }
    return t;
  }
}
