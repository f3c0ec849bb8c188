package com.torneno.common.xml;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts typed values to the Java objects that JAXB binds to their types. The typed value is
 * written as the XML of its datatype (each field of a record an element named after the field, in
 * the namespace of the record's type, each item of a list a repeated element) and that XML is read
 * by JAXB into the class.
 */
public final class JaxbConverter {

  private JaxbConverter() {
  }

  /**
   * The object of the class that the typed value's XML binds to. Fields of the type Any Type keep
   * their typed value as it is.
   *
   * @throws JaxbConversionException when the type is unknown or the XML does not bind to the class
   */
  public static <T> T toObject(TypedValue typedValue, Class<T> type, TypeService typeService)
      throws JaxbConversionException {
    if (typedValue == null || typedValue.getValue() == null) {
      return null;
    }
    try {
      Datatype datatype = typeService.getType(typedValue.getInstanceType());
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = document.createElementNS(datatype.getNamespace(), datatype.getName());
      document.appendChild(root);
      // Typed values of fields of Any Type are not written out: JAXB makes an empty typed value for
      // each, in document order, and the listener hands each its original.
      final Deque<PortableTypedValue> anyTypedValues = new ArrayDeque<PortableTypedValue>();
      writeContent(root, datatype, typedValue.getValue(), typeService, anyTypedValues);

      Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
      unmarshaller.setListener(new Unmarshaller.Listener() {
        @Override
        public void afterUnmarshal(Object target, Object parent) {
          if (target instanceof TypedValue && !anyTypedValues.isEmpty()) {
            PortableTypedValue original = anyTypedValues.removeFirst();
            ((TypedValue) target).setInstanceType(original.getInstanceType());
            ((TypedValue) target).setValue(original.getValue());
          }
        }
      });
      return unmarshaller.unmarshal(root, type).getValue();
    } catch (JAXBException | ParserConfigurationException e) {
      throw new JaxbConversionException("Cannot convert the value of type " + typedValue.getInstanceType() + " to " +
          type.getName(), e);
    } catch (RuntimeException e) {
      throw new JaxbConversionException("Cannot convert the value of type " + typedValue.getInstanceType() + " to " +
          type.getName(), e);
    } catch (Exception e) {
      throw new JaxbConversionException("Unknown type " + typedValue.getInstanceType(), e);
    }
  }

  private static void writeContent(Element element, Datatype datatype, Object value, TypeService typeService,
      Deque<PortableTypedValue> anyTypedValues) throws Exception {
    if (value instanceof PortableTypedValue) {
      anyTypedValues.addLast((PortableTypedValue) value);
    } else if (datatype.isRecordType()) {
      NamedTypedValue[] fields = datatype.getInstanceProperties();
      for (int i = 0; i < fields.length && i < Array.getLength(value); i++) {
        Object fieldValue = Array.get(value, i);
        if (fieldValue != null) {
          writeField(element, datatype.getNamespace(), fields[i], fieldValue, typeService, anyTypedValues);
        }
      }
    } else {
      element.setTextContent(toLexical(value));
    }
  }

  private static void writeField(Element parent, String namespace, NamedTypedValue field, Object fieldValue,
      TypeService typeService, Deque<PortableTypedValue> anyTypedValues) throws Exception {
    Datatype fieldType = typeService.getType(field.getInstanceType());
    if (fieldType.isListType() && fieldValue.getClass().isArray()) {
      Datatype itemType = typeService.getType(fieldType.getTypeof());
      for (int j = 0; j < Array.getLength(fieldValue); j++) {
        Object item = Array.get(fieldValue, j);
        if (item != null) {
          writeContent(appendChild(parent, namespace, field.getName()), itemType, item, typeService, anyTypedValues);
        }
      }
    } else {
      writeContent(appendChild(parent, namespace, field.getName()), fieldType, fieldValue, typeService, anyTypedValues);
    }
  }

  private static Element appendChild(Element parent, String namespace, String name) {
    Element child = parent.getOwnerDocument().createElementNS(namespace, name);
    parent.appendChild(child);
    return child;
  }

  private static String toLexical(Object value) {
    if (value instanceof Boolean) {
      return XsdLexicalValueConverter.convertToXsdLexicalBoolean((Boolean) value);
    }
    if (value instanceof Double || value instanceof Float) {
      return XsdLexicalValueConverter.convertToXsdLexicalDouble(((Number) value).doubleValue());
    }
    if (value instanceof Timestamp) {
      return XsdLexicalValueConverter.convertToXsdLexicalDateTime((Timestamp) value);
    }
    if (value instanceof Date) {
      return XsdLexicalValueConverter.convertToXsdLexicalDate((Date) value);
    }
    if (value instanceof Time) {
      return XsdLexicalValueConverter.convertToXsdLexicalTime((Time) value);
    }
    return String.valueOf(value);
  }
}
