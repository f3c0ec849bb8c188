package com.torneno.suiteapi.type;

import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import javax.xml.namespace.QName;

/**
 * Looks up datatypes by id or by qualified name.
 */
public interface TypeService {

  /**
   * The datatype with the given id.
   * @throws InvalidTypeException if no type has that id
   */
  Datatype getType(Long id) throws InvalidTypeException;

  /**
   * The datatypes with the given ids, in the same order.
   * @throws InvalidTypeException if any id is unknown
   */
  Datatype[] getTypes(Long[] ids) throws InvalidTypeException;

  /**
   * The active datatype with the given qualified name, or null if there is none.
   */
  Datatype getTypeByQualifiedName(QName qualifiedName);

  /**
   * The active datatypes with the given qualified names, in the same order; an unknown name gives a
   * null entry.
   */
  Datatype[] getTypeByQualifiedNames(QName[] qualifiedNames);

  /**
   * The most recent deactivated version of the type with the given qualified name, or null if it
   * has none.
   */
  Datatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qualifiedName);

  /**
   * The structural properties (base, foundation, typeof, list, flags) of the type with the given id.
   * @throws InvalidTypeException if no type has that id
   */
  DatatypeProperties getDatatypeProperties(Long id) throws InvalidTypeException;

  /**
   * The instance properties (the fields, for a record type) of the type with the given id.
   */
  default NamedTypedValue[] getInstanceProperties(Long id) throws InvalidTypeException {
    return getType(id).getInstanceProperties();
  }
}
