package com.torneno.environments.core;

import com.torneno.core.expr.portable.TypeDataType;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.core.type.PortableDatatype;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The qualified name of each built-in type, by type id: those of {@link BuiltInDatatypes} and of
 * the types that exist only in Java and are named here.
 */
public final class BuiltInTypeIdToQname {

  private static final Map<Long, QName> QNAMES_BY_ID = new HashMap<>();

  static {
    for (PortableDatatype datatype : BuiltInDatatypes.ALL_DATATYPES) {
      QNAMES_BY_ID.put(datatype.getId(), datatype.getQualifiedName());
    }
    QNAMES_BY_ID.put(CoreTypeLong.ASYNC_VALUE, new QName(TypeDataType.APPIAN_NAMESPACE, "AsyncValue"));
    QNAMES_BY_ID.put(CoreTypeLong.LIST_OF_ASYNC_VALUE, new QName(TypeDataType.APPIAN_NAMESPACE, "AsyncValue?list"));
  }

  private BuiltInTypeIdToQname() {
  }

  /**
   * @return the qualified name of the built-in type, or null when the id is of no built-in type
   */
  public static QName getQnameFromId(Long typeId) {
    return QNAMES_BY_ID.get(typeId);
  }
}
