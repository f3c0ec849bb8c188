package com.torneno.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading XML through the DOM.
 */
public final class DOMUtils {
  private DOMUtils() {
  }

  /**
   * Parses namespace-aware, without loading external entities or DTDs.
   *
   * @throws IllegalArgumentException when the XML cannot be parsed
   */
  public static Document parseDOM3Document(InputStream in) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setExpandEntityReferences(false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(in);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot parse the XML document", e);
    }
  }

  public static Document parseDOM3Document(String xml) {
    return parseDOM3Document(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Evaluates the XPath expression against the node, returning the given kind of result (an
   * {@link javax.xml.xpath.XPathConstants} value).
   */
  public static Object evaluateXpathQuery(Node node, String expression, QName returnType) throws XPathExpressionException {
    return XPathFactory.newInstance().newXPath().evaluate(expression, node, returnType);
  }

  /**
   * The first element child of the node (for a document, its root) with the given name, searching
   * depth first, or null.
   */
  public static Node findFirstChildNamed(Node node, String name) {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
        return child;
      }
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node found = findFirstChildNamed(children.item(i), name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The attribute's value, or null when the node is no element or lacks the attribute.
   */
  public static String findAttribute(Node node, String name) {
    if (!(node instanceof Element) || !((Element) node).hasAttribute(name)) {
      return null;
    }
    return ((Element) node).getAttribute(name);
  }

  /**
   * The node's text, trimmed.
   */
  public static String getValue(Node node) {
    String text = node.getTextContent();
    return text == null ? null : text.trim();
  }

  public static boolean getBooleanValue(Node node) {
    return Boolean.parseBoolean(getValue(node));
  }

  /**
   * The node's text as a number, or null when it is blank.
   */
  public static Long getLongValueOrNull(Node node) {
    String value = getValue(node);
    return value == null || value.isEmpty() ? null : Long.valueOf(value);
  }

  public static Double getDoubleValueOrNull(Node node) {
    String value = getValue(node);
    return value == null || value.isEmpty() ? null : Double.valueOf(value);
  }

  /**
   * The node written as XML, or its toString() when it cannot be written.
   */
  public static String nodeToStringSafe(Node node) {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      return String.valueOf(node);
    }
  }
}
