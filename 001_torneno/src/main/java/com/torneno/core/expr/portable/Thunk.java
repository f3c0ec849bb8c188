/*
 * Declares one access point for creating typed values, local objects, their arrays and immutable
 * collections, and for looking up datatypes by id or qualified name. TypeMetadata reaches it
 * through EvaluationEnvironment.getThunk() and uses only the datatype lookups.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.expr.portable.storage.StorageArray;
import com.torneno.core.type.PortableDatatype;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public interface Thunk {
  PortableTypedValue newTypedValue();

  PortableTypedValue newTypedValue(Long typeId);

  PortableTypedValue newTypedValue(Long typeId, Object value);

  PortableTypedValue newTypedValue(PortableTypedValue pt);

  Value fromTypedValue(PortableTypedValue pt);

  PortableTypedValue newTypedVariable(PortableTypedValue pt);

  PortableTypedValue[] newTypedValueArray(int length);

  /**
   * TypeMetadata treats a null result here as an unknown id and throws InvalidTypeException.
   */
  PortableDatatype getDatatype(Long typeId);

  PortableDatatype getDatatype(QName typeName);

  PortableDatatype getInternalDatatype(Long typeId);

  /**
   * TypeMetadata calls this only as a fallback for a name not already ending in '^' and digits,
   * and treats a null result as not found.
   */
  PortableDatatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qualifiedTypeName);

  Storage getStorageActivityClassParameter();

  StorageArray getStorageActivityClassParameterArray();

  Storage getStorageActivityClassPseudoArrayParameter();

  PortableLocalObject newLocalObject();

  PortableLocalObject newNullLocalObject();

  PortableLocalObject newLocalObject(Integer id, String type);

  PortableLocalObject newLocalObject(Integer id, Long type);

  Variant convertLocalObjectToVariant(PortableLocalObject localObject);

  PortableLocalObject[] newLocalObjectArray(int length);

  PortableLocalObject[][] newLocalObjectArrayArray(int length);

  Map newImmutableMap(Map map);

  List newImmutableList(Object[] objs);

  List newImmutableList(List list);

  Long[] getValidDatatypeIds();
}
