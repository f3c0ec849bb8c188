package com.torneno.type.handlers;

import com.torneno.type.AppianTypeLong;
import com.torneno.type.xmlconversion.exceptions.ToXsdLexicalConversionException;

import javax.xml.bind.DatatypeConverter;

/**
 * Writes values of one primitive type (Text, Number (Integer), Number (Decimal) or Boolean) in the
 * lexical form of the matching XSD type.
 */
public class PrimitiveTypeHandler {

  private final Long typeId;

  PrimitiveTypeHandler(Long typeId) {
    this.typeId = typeId;
  }

  /**
   * The XSD lexical form of the value; null gives null.
   * @throws ToXsdLexicalConversionException if the value is not of the handler's type
   */
  public String convertToXsdLexicalString(Object value) {
    if (value == null) {
      return null;
    }
    try {
      if (AppianTypeLong.STRING.equals(typeId)) {
        return (String) value;
      } else if (AppianTypeLong.INTEGER.equals(typeId)) {
        return DatatypeConverter.printInt((Integer) value);
      } else if (AppianTypeLong.DOUBLE.equals(typeId)) {
        return DatatypeConverter.printDouble((Double) value);
      } else {
        return DatatypeConverter.printBoolean(((Integer) value).intValue() != 0);
      }
    } catch (RuntimeException e) {
      throw new ToXsdLexicalConversionException(value, e);
    }
  }
}
