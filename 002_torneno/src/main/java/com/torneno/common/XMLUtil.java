package com.torneno.common;

import com.torneno.util.ClassLoaderUtils;
import com.torneno.util.DOMUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.jdom.DefaultJDOMFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

  private static final Logger LOG = Logger.getLogger(XMLUtil.class);
  private static final String TARGET_NAMESPACE = "targetNamespace";

  /**
   * Gets all the child nodes of the given node that are also of type Element.
   * 
   * @param n_ Node
   * @return all the child nodes of the given node that are also of type Element
   */
  public static Element[] getChildElements(Node n_) {
    ArrayList<Node> al = new ArrayList<Node>();

    NodeList nl = n_.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node child = nl.item(i);
      if (child instanceof Element) {
        al.add(child);
      }
    }
    return al.toArray(new Element[al.size()]);
  }

  /**
   * Will create an array object of the correct type based on the child_ and type_ passed in.
   * 
   * @param type_ The static type of the array.
   * @param child_ The element to get the details of the array from; it will contain it's value
   *          attribute.
   * @return Array object
   */
  private static Object[] createNonBeanArrayFromElement(Class type_, Node child_) {
    Object[] args = null;
    String[] s = DOMUtils.getValue(child_).split(",");
    Class componentType = type_.getComponentType();
    if (boolean.class.equals(componentType) || Boolean.class.equals(componentType)) {
      Boolean[] b = new Boolean[s.length];
      for (int i = 0; i < s.length; i++) {
        b[i] = new Boolean(s[i]);
      }
      args = b;
    } else if (String.class.equals(componentType)) {
      args = s;
    } else if (int.class.equals(componentType) | Integer.class.equals(componentType)) {
      Integer[] b = new Integer[s.length];
      for (int i = 0; i < s.length; i++) {
        b[i] = new Integer(s[i]);
      }
      args = b;
    } else if (long.class.equals(componentType) || Long.class.equals(componentType)) {
      Long[] b = new Long[s.length];
      for (int i = 0; i < s.length; i++) {
        b[i] = new Long(s[i]);
      }
      args = b;
    } else if (double.class.equals(componentType) || Double.class.equals(componentType)) {
      Double[] b = new Double[s.length];
      for (int i = 0; i < s.length; i++) {
        b[i] = new Double(s[i]);
      }
      args = b;
    } else if (Class.class.equals(componentType)) {
      Class[] b = new Class[s.length];
      for (int i = 0; i < s.length; i++) {
        try {
          b[i] = Class.forName(s[i]);
        } catch (Exception e) {
          LOG.error(e, e);
          return null;
        }
      }
      args = b;
    } else {
      throw new IllegalArgumentException("Type " + type_);
    }
    return args;
  }

  /**
   * Creates valid object of the correct type based on the type_ passed in.
   * 
   * @param type_ Class
   * @param child Node
   * @return Object
   */
  private static Object createNonBeanNonArray(Class type_, Node child) {
    Object val = null;
    if (boolean.class.equals(type_) || Boolean.class.equals(type_)) {
      boolean b = DOMUtils.getBooleanValue(child);
      val = new Boolean(b);
    } else if (String.class.equals(type_)) {
      val = DOMUtils.getValue(child);
    } else if (int.class.equals(type_) | Integer.class.equals(type_)) {
      Long lv = DOMUtils.getLongValueOrNull(child);
      if (lv != null) {
        val = new Integer(lv.intValue());
      }
    } else if (long.class.equals(type_) || Long.class.equals(type_)) {
      Long lv = DOMUtils.getLongValueOrNull(child);
      if (lv != null) {
        val = new Long(lv.longValue());
      }
    } else if (double.class.equals(type_) || Double.class.equals(type_)) {
      val = DOMUtils.getDoubleValueOrNull(child);
    } else if (Timestamp.class.equals(type_)) {
      Long lv = DOMUtils.getLongValueOrNull(child);
      if (lv != null) {
        val = new Timestamp(lv.longValue());
      }
    } else if (Date.class.equals(type_)) {
      Long lv = DOMUtils.getLongValueOrNull(child);
      if (lv != null) {
        val = new Date(lv.longValue());
      }
    } else if (Time.class.equals(type_)) {
      Long lv = DOMUtils.getLongValueOrNull(child);
      if (lv != null) {
        val = new Time(lv.longValue());
      }
    } else if (Class.class.equals(type_)) {
      String s = DOMUtils.getValue(child);

      try {
        val = Class.forName(s);
      } catch (Exception e) {
        LOG.error(e, e);
        return null;
      }
    } else {
      throw new IllegalArgumentException("Type " + type_);
    }
    return val;
  }

  /**
   * Tells whether the type is one of the simple value types (primitives, their wrappers, String,
   * Class and the SQL date/time types) that are handled as plain values rather than as beans.
   * 
   * @param type_ Class
   * @return is non bean
   */
  private static boolean isNonBeanNonArray(Class type_) {
    return (boolean.class.equals(type_) || Boolean.class.equals(type_)
        || String.class.equals(type_) || int.class.equals(type_)
        || Integer.class.equals(type_) || long.class.equals(type_) || Long.class.equals(type_)
        || double.class.equals(type_) || Double.class.equals(type_) || Class.class.equals(type_)
        || Timestamp.class.equals(type_) || Date.class.equals(type_) || Time.class.equals(type_));
  }

  private static boolean isMap(Class type_) {
    if (Map.class.isAssignableFrom(type_)) {
      return true;
    }
    Class[] interfaces = type_.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      if (interfaces[i].equals(Map.class)) {
        return true;
      }
    }
    if (type_.getSuperclass() != null) {
      return isMap(type_.getSuperclass());
    }
    return false;
  }

  /**
   * Code to create array objects for polymorphic and non-polymorphic arrays.
   * 
   * @param type_ Class
   * @param kids Array of Elements that are nodes in type_
   * @return array of object that is typed correctly
   * @throws Exception Uknown type
   */
  private static Object createArray(Class type_, Element[] kids) throws Exception {
    Object valArray = null;
    Class componentType = type_.getComponentType();
    valArray = Array.newInstance(componentType, kids.length);
    for (int j = 0; j < kids.length; j++) {
      Class targetType = null;
      String typeAttribute = DOMUtils.findAttribute(kids[j], "javaclass");
      if (typeAttribute != null) {
        targetType = loadDeclaredSubtype(typeAttribute, componentType);
      } else {
        targetType = componentType;
      }
      boolean isNonBeanNonArray = isNonBeanNonArray(targetType);
      if (isNonBeanNonArray) {
        Array.set(valArray, j, createNonBeanNonArray(targetType, kids[j]));
      } else {
        Object temp = targetType.newInstance();
        populateObject(temp, kids[j]);
        Array.set(valArray, j, temp);
      }
    }
    return valArray;
  }

  /**
   * Loads the class named by a 'javaclass' attribute and checks that it can stand in for the
   * declared type.
   * 
   * @param className_ name of the class to load
   * @param declaredType_ the static type the loaded class must conform to
   * @return the loaded class
   * @throws Exception if the class cannot be loaded or does not conform to the declared type
   */
  private static Class loadDeclaredSubtype(String className_, Class declaredType_) throws Exception {
    Class c = ClassLoaderUtils.loadClassFromClasspath(className_);
    if (c == null || (!declaredType_.isAssignableFrom(c) && isPolymorphic(declaredType_, c))) {
      throw new IllegalArgumentException("Type " + className_ + " is not a "
          + declaredType_.getName());
    }
    return c;
  }

  private static Map createMap(Class targetType_, Element child_) throws Exception {
    Map m;
    try {
      m = (Map) targetType_.newInstance();
    } catch (Exception e) {
      m = new HashMap();
    }
    Element[] e = getChildElements(child_);
    for (int i = 0; i < e.length; i++) {
      Element child = e[i];
      Class targetType = null;
      try {
        String typeAttribute = DOMUtils.findAttribute(child, "javaclass");
        targetType = ClassLoaderUtils.loadClassFromClasspath(typeAttribute);
      } catch (Exception ex) {
        // no usable javaclass attribute; falls back to String below
      }
      if (targetType == null) {
        targetType = String.class;
      }
      Object val = null;
      if (targetType.isArray()) {
        Element[] kids = getChildElements(child);
        val = createArray(targetType, kids);
      } else if (isNonBeanNonArray(targetType)) {
        val = createNonBeanNonArray(targetType, child);
      } else if (isMap(targetType)) {
        val = createMap(targetType, child);
      } else {
        val = targetType.newInstance();
        populateObject(val, child);
      }
      m.put(child.getNodeName(), val);
    }
    return m;
  }

  /**
   * Helper method for populating beans from XML. Parameter cannot be a reference to primitive. For
   * each writable property it will search the associated XML node for that node. If it is an
   * attribute of the node it will use the value of the attribute as the value for the bean. If it
   * is a child element of the node it is handled as an array, a simple value, a map or a nested
   * bean that is populated with populateObject. 'javaclass' attribute is used for polymorphic data
   * types.
   * 
   * @param o_ The bean to populate.
   * @param n_ The node that contains the data to populate the bean.
   * @throws Exception any sort of exception
   */
  public static void populateObject(Object o_, Node n_) throws Exception {
    Node n = null;
    if (n_.getNodeType() == Node.DOCUMENT_NODE) {
      n = ((Document) n_).getDocumentElement();
    } else {
      n = n_;
    }

    NamedNodeMap attrs = n.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      PropertyDescriptor d = PropertyUtils.getPropertyDescriptor(o_, attr.getNodeName());
      if (d != null && d.getWriteMethod() != null) {
        Class targetType = d.getPropertyType();
        Object val = null;
        if (targetType.isArray() && (isNonBeanNonArray(targetType.getComponentType()))) {
          val = createNonBeanArrayFromElement(targetType, attr);
          if (val != null && targetType.getComponentType().isPrimitive()) {
            Object[] boxed = (Object[]) val;
            val = Array.newInstance(targetType.getComponentType(), boxed.length);
            for (int k = 0; k < boxed.length; k++) {
              Array.set(val, k, boxed[k]);
            }
          }
        } else if (isNonBeanNonArray(targetType)) {
          val = createNonBeanNonArray(targetType, attr);
        }
        if (val != null) {
          PropertyUtils.setProperty(o_, d.getName(), val);
        }
      }
    }
    Element[] e = getChildElements(n);
    for (int i = 0; i < e.length; i++) {
      Element child = e[i];
      // If this is a read only property, or the XML contains a nodename that does not match this
      // object - just skip it.
      PropertyDescriptor d = PropertyUtils.getPropertyDescriptor(o_, child.getNodeName());
      if (d != null && d.getWriteMethod() != null) {
        Class targetType = null;
        // Real type for polymorphic arrays needs the javaclass attribute
        String typeAttribute = DOMUtils.findAttribute(e[i], "javaclass");
        if ((typeAttribute != null)) {
          targetType = loadDeclaredSubtype(typeAttribute, d.getPropertyType());
        } else {
          targetType = d.getPropertyType();
        }
        Object val = null;
        if (targetType.isArray()) {
          Element[] kids = getChildElements(child);
          val = createArray(targetType, kids);
        } else if (isNonBeanNonArray(targetType)) {
          val = createNonBeanNonArray(targetType, child);
        } else if (isMap(targetType)) {
          val = createMap(targetType, child);
        } else {
          val = targetType.newInstance();
          populateObject(val, child);
        }
        if (val != null) {
          PropertyUtils.setProperty(o_, d.getName(), val);
        }
      }
    }
  }

  /**
   * Given a type_ and an JDOM element, constructs a String representing the object as a value in a
   * simple element. This is used for creating human readable XML.
   * 
   * @param type_ Class
   * @param e_ Element with a value that will be the String representation of the object.
   * @param value_ Object to create value from.
   */
  private static void buildNonBeanNonArray(Class type_, org.jdom.Element e_, Object value_) {
    if (boolean.class.equals(type_) || Boolean.class.equals(type_)) {
      e_.setText("" + value_);
    } else if (String.class.equals(type_)) {
      e_.setText((String) value_);
    } else if (int.class.equals(type_) | Integer.class.equals(type_)) {
      e_.setText("" + value_);
    } else if (long.class.equals(type_) || Long.class.equals(type_)) {
      e_.setText("" + value_);
    } else if (double.class.equals(type_) || Double.class.equals(type_)) {
      e_.setText("" + value_);
    } else if (value_ instanceof java.util.Date) {
      e_.setText("" + ((java.util.Date) value_).getTime());
    } else if (Class.class.equals(type_)) {
      e_.setText("" + ((Class) value_).getName());
    }
  }

  private static final void buildArray(String parentName_, org.jdom.Element parent_,
      Object valueArray_, Map arrayToArrayElement_) throws Exception {
    String elementName = (String) arrayToArrayElement_.get(parentName_);

    // Without a mapping, the element name is the parent name minus its last character
    if (elementName == null) {
      elementName = parentName_.substring(0, (parentName_.length() - 1));
    }

    DefaultJDOMFactory factory = new DefaultJDOMFactory();

    Class staticType = valueArray_.getClass().getComponentType();
    for (int j = 0; j < Array.getLength(valueArray_); j++) {
      org.jdom.Element ee = factory.element(elementName);
      Object element = Array.get(valueArray_, j);
      Class dynamicType = element.getClass();
      if (isNonBeanNonArray(element.getClass())) {
        buildNonBeanNonArray(element.getClass(), ee, element);
      } else {
        buildElement(element, ee, arrayToArrayElement_);
      }
      if (isPolymorphic(staticType, dynamicType)) {
        ee.setAttribute("javaclass", dynamicType.getName());
      }
      parent_.addContent(ee);
    }
  }

  /**
   * Given an object creates a JDOM element that represents the object. In this case XML is used for
   * readability. This generic method can create an XML representation of any bean. Keep in mind
   * that there are restrictions to how a bean is defined if it can be automatically presented as
   * XML. 1. The class must have a constructor that takes no parameters. 2. The class must have a
   * get and set method for each property (<i>write-only properties are not permissible</i>). 3.
   * Arrays of polymorphic types must also be noted. This is a result of how XML Schema handles
   * polymorphic types in XML.
   * 
   * @param o_ Object to construct XML from.
   * @param e_ JDOM Element to use as a base to construct the new XML element. It must have at least
   *          the object name initialized in it.
   * @throws Exception any sort of exception
   */
  public static void buildElement(Object o_, org.jdom.Element e_, Map arrayToArrayElement_)
      throws Exception {
    DefaultJDOMFactory factory = new DefaultJDOMFactory();

    PropertyDescriptor[] ds = PropertyUtils.getPropertyDescriptors(o_);

    for (int i = 0; i < ds.length; i++) {
      PropertyDescriptor d = ds[i];

      if (d.getWriteMethod() != null && d.getReadMethod() != null) {

        String name = d.getName();

        Object prop = PropertyUtils.getProperty(o_, name);
        if (prop != null) {
          org.jdom.Element child = factory.element(d.getName());
          Class staticType = d.getPropertyType();
          Class dynamicType = prop.getClass();

          if (isNonBeanNonArray(dynamicType)) {
            buildNonBeanNonArray(dynamicType, child, prop);
          } else if (dynamicType.isArray()) {
            buildArray(name, child, prop, arrayToArrayElement_);
          } else {
            buildElement(prop, child, arrayToArrayElement_);
          }

          if (isPolymorphic(staticType, dynamicType)) {
            child.setAttribute("javaclass", dynamicType.getName());
          }

          e_.addContent(child);
        }
      }
    }
  }

  /**
   * compares the two classes to see if they are a polymorphic type. This test is used to determine
   * if the static type and the dynamic type of an object are the same and if they aren't it is
   * polymorphic. In the case of primitives this test also compares to see if they are a wrapper of
   * the class.
   * 
   * @param static_ Class type of the variable.
   * @param dynamic_ Class type of the object assigned to the variable.
   * @return true if the two class objects are polymorphic, otherwise false.
   */
  private static boolean isPolymorphic(Class static_, Class dynamic_) {
    if (static_.equals(dynamic_)) {
      return false;
    } else if (static_.isPrimitive() != dynamic_.isPrimitive()) {
      // do wrapper class comparison here
      Class primitive = null;
      Class wrapper = null;
      if (static_.isPrimitive()) {
        primitive = static_;
        wrapper = dynamic_;
      } else {
        primitive = dynamic_;
        wrapper = static_;
      }
      if (Boolean.class.equals(wrapper) && boolean.class.equals(primitive)) {
        return false;
      } else if (Integer.class.equals(wrapper) && int.class.equals(primitive)) {
        return false;
      } else if (Long.class.equals(wrapper) && long.class.equals(primitive)) {
        return false;
      } else if (Double.class.equals(wrapper) && double.class.equals(primitive)) {
        return false;
      } else {
        return true;
      }
    }
    return true;
  }

  /**
   * Used to convert an array of DOM Documents into an array of Strings.
   * 
   * @param documents_ Array of DOM documents.
   * @return String[]
   */
  public static String[] getDocumentsAsString(Document[] documents_) {
    if ((documents_ == null) || (documents_.length == 0)) {
      return new String[0];
    } else {
      String[] documentsAsString = new String[documents_.length];
      for (int i = 0; i < documents_.length; i++) {
        documentsAsString[i] = DOMUtils.nodeToStringSafe(documents_[i].getDocumentElement());
      }
      return documentsAsString;
    }
  }

  public static String getTargetNamespace(Document document_) {
    Element schemaElem = document_.getDocumentElement();
    String targetNamespace = schemaElem.getAttribute(TARGET_NAMESPACE);
    return targetNamespace == null ? "" : targetNamespace;
  }
}
