package com.torneno.common.config;

import com.torneno.common.XMLUtil;
import com.torneno.util.DOMUtils;

import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.DefaultJDOMFactory;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A class with utility methods for serializing and deserializing beans to XML.
 */
public class XmlBeanSerializer {
  private static final String LOG_NAME = XmlBeanSerializer.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);

  /**
   * Read the given xml into the given bean.
   * 
   * @param root the name of the xml element which contains the bean
   * @param xml the xml string
   * @param bean the bean
   */
  public static Object deserialize(String root, String xml, Object bean) throws Exception {
    // The bean goes in as a one-element array, so the returned object is that same bean, populated
    // in place.
    Object[] ret = deserialize(root, xml, new Object[] { bean });
    return ret[0];
  }

  /**
   * Read the given xml into the given beans.
   * 
   * @param root the name of the xml element which contains the bean
   * @param xml  the xml string
   * @param beans the beans
   */
  public static Object[] deserialize(String root, String xml, Object[] beans) throws Exception {
    // The root element must be present in the xml; every bean is then populated from that same
    // root node, so each bean reads all of its children.
    Document document = DOMUtils.parseDOM3Document(xml);
    // Just read the top node
    Node rootNode = DOMUtils.findFirstChildNamed(document, root);
    rootNode.getChildNodes();
    // Populate each bean from the top node
    int n = beans.length;
    for (int i = 0; i < n; i++) {
      XMLUtil.populateObject(beans[i], rootNode);
    }
    return beans;
  }
  

  /**
   * Serialize the given bean into xml.
   * 
   * @param root the name of the xml element which will contain the bean
   * @param bean the bean
   * 
   * @return the xml string
   */
  public static String serialize(String root, Object bean, Map arrayToArrayElement) {
    return serialize(root, new Object[] { bean }, arrayToArrayElement);
  }

  /**
   * Serialize the given beans into xml.
   * 
   * @param root the name of the xml element which will contain the beans
   * @param beans the beans
   * 
   * @return the xml string
   */
  public static String serialize(String root, Object[] beans, Map arrayToArrayElement) {
    org.jdom.Document document = new org.jdom.Document();
    DefaultJDOMFactory factory = new DefaultJDOMFactory(); 
    // Failures while building or writing are only logged, and the method then returns null instead
    // of throwing.
    try {
      Element rootElement = factory.element(root);
      document.addContent(rootElement);      
      int n = beans.length;
      for (int i = 0; i < n; i++) {
        // All beans become children of one root element, in array order; arrayToArrayElement is
        // passed unchanged to element building.
        XMLUtil.buildElement(beans[i], rootElement, arrayToArrayElement);
      }
      // Pretty format adds indentation and line breaks to the returned string.
      XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
      StringWriter writer = new StringWriter();
      out.output(document, writer);
      return writer.getBuffer().toString();
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return null;
  }
}
