package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads values out of XML text: for the text and an XPath expression, the text content of every
 * node the expression selects, in document order. For example
 * xmlparse("&lt;a&gt;&lt;b&gt;1&lt;/b&gt;&lt;b&gt;2&lt;/b&gt;&lt;/a&gt;", "/a/b") gives {"1", "2"}
 * and an attribute path such as "/a/@id" gives the attribute's value.
 */
public class XmlParse extends PublicSignature {

  public static final String FN_NAME = "xmlparse";

  public XmlParse() {
    super(Type.LIST_OF_STRING, new Type[] {Type.STRING, Type.STRING});
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    String xml = (String) params[0].getValue();
    String xpath = (String) params[1].getValue();
    return Type.LIST_OF_STRING.valueOf(parse(xml, xpath));
  }

  /**
   * Empty text gives no values.
   *
   * @throws FunctionException when the text is not XML or the path is not an XPath expression
   */
  public static String[] parse(String xml, String xpath) {
    if (xml == null || xml.isEmpty()) {
      return new String[0];
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // Parse errors reach the caller as the exception below instead of being printed.
      builder.setErrorHandler(new DefaultHandler());
      Document document = builder.parse(new InputSource(new StringReader(xml)));
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
          .evaluate(xpath == null ? "" : xpath, document, XPathConstants.NODESET);
      String[] values = new String[nodes.getLength()];
      for (int i = 0; i < values.length; i++) {
        values[i] = nodes.item(i).getTextContent();
      }
      return values;
    } catch (Exception e) {
      throw new FunctionException("Cannot read the XML text with the path " + xpath + ": " + e.getMessage(), e);
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_STRING);
  }
}
