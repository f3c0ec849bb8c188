package com.torneno.common.lucene;

import org.apache.lucene.search.SortField;

public class SortFieldTypeMapper {
  /**
   * Any class not listed, such as Float or String, maps to SortField.Type.STRING. A null class throws
   * NullPointerException from isAssignableFrom.
   */
  public SortField.Type getSortFieldType(final Class<?> propertyClazz) {
     if (Integer.class.isAssignableFrom(propertyClazz)) {
        return SortField.Type.INT;
     } else if (Long.class.isAssignableFrom(propertyClazz)) {
        return SortField.Type.LONG;
     } else if (Double.class.isAssignableFrom(propertyClazz)) {
        return SortField.Type.DOUBLE;
     } else if (Short.class.isAssignableFrom(propertyClazz)) {
        return SortField.Type.SHORT;
     } else if (Byte.class.isAssignableFrom(propertyClazz)) {
        return SortField.Type.BYTE;
     } else {
        return SortField.Type.STRING;
     }
  }
}
