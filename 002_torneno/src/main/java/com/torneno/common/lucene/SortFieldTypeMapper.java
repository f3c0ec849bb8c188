package com.torneno.common.lucene;

import org.apache.lucene.search.SortField;

public class SortFieldTypeMapper {
  /**
   * Any class not listed, such as Float or String, maps to SortField.STRING. A null class throws
   * NullPointerException from isAssignableFrom.
   */
  public int getSortFieldType(final Class<?> propertyClazz) {
     if (Integer.class.isAssignableFrom(propertyClazz)) {
        return SortField.INT;
     } else if (Long.class.isAssignableFrom(propertyClazz)) {
        return SortField.LONG;
     } else if (Double.class.isAssignableFrom(propertyClazz)) {
        return SortField.DOUBLE;
     } else if (Short.class.isAssignableFrom(propertyClazz)) {
        return SortField.SHORT;
     } else if (Byte.class.isAssignableFrom(propertyClazz)) {
        return SortField.BYTE;
     } else {
        return SortField.STRING;
     }
  }
}
